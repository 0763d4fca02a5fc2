/*
 * Validates action 1002 tokens by handing the whole token to the shared validateModify check of
 * the base class.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.validation;

public class Action1002TokenValidation extends TokenValidation {
	
	private final Token token;
	
	Action1002TokenValidation(Token token) {
		this.token = token;
	}	

	public ValidationResult validate() {		
		return validateModify(token);
	}
}
