/*
 * Validates action 1006 tokens. It requires a non-blank line number and then a non-blank IMSI,
 * returns an error for the first one missing, and otherwise returns a result marked available;
 * action 1007 inherits this unchanged.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.validation;

class Action1006TokenValidation extends TokenValidation {
	
	private final Token token;
	
	public Action1006TokenValidation(Token token) {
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
