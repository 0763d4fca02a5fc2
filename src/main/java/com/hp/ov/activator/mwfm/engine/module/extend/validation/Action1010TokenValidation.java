/*
 * Accepts action 1010 tokens without any check. It returns a new ValidationResult without calling
 * setAvailable, unlike the other validators here.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.validation;

public class Action1010TokenValidation extends TokenValidation {
	
	private final Token token;
	
	Action1010TokenValidation(Token token) {
		this.token = token;
	}	

	public ValidationResult validate() {
		ValidationResult retVal = new ValidationResult();
		
		return retVal;	
	}
}
