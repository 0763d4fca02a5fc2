/*
 * Rejects every token with the message "Invalid Token"; it is the fallback for unmatched action
 * codes.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.validation;

public class UnknownTokenValidation extends TokenValidation {

	UnknownTokenValidation() {
	}

	@Override
	public ValidationResult validate() {
		ValidationResult retVal = new ValidationResult();
		retVal.setAvailable(false);
		retVal.setMessage("Invalid Token");
		return retVal;
	}
}
