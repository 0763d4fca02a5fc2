/*
 * Validates action 1001 tokens. It requires a non-blank line number and then a non-blank IMSI,
 * reports the first one missing, and otherwise returns a result marked available.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.validation;

public class Action1001TokenValidation extends TokenValidation {

	private final Token token;
	
	Action1001TokenValidation(Token token) {
		this.token = token;
	}

	public ValidationResult validate() {
		if (isBlank(token.getLineNo())) {
			return error4Missing("LINENO");
		}
		if (isBlank(token.getImsi())) {
			return error4Missing("IMSI");
		}
		ValidationResult retVal = new ValidationResult();
		retVal.setAvailable(true);
		return retVal;
	}
	
}
