/*
 * Validates change-MSISDN requests (action 1008) with a fixed sequence of checks on the token and
 * returns the first failure found. If every check passes, it delegates to the shared
 * validateChangeMsisdn check.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.validation;

class Action1008TokenValidation extends TokenValidation {

	private final Token token;

	Action1008TokenValidation(Token token) {

		this.token = token;
	}

	@Override
	public ValidationResult validate() {
		if (isBlank(token.getLineNo())) {
			return error4Missing("LINENO");
		}
		if (isBlank(token.getImsi())) {
			return error4Missing("IMSI");
		}
		 
		if (isBlank(token.getAttrValue("NEWMSISDN"))) {
			return error4Missing("NEWMSISDN");
		}

		
		// Each name is copied into the other when absent, so whichever one is missing gets filled.
		// If both are absent, both keys end up mapped to null. These calls modify the token that
		// validateChangeMsisdn later sees.
		token.resetIfNull("FIRSTNAME", "LASTNAME");
		token.resetIfNull("LASTNAME", "FIRSTNAME");
		
		if (equalsToEachOther(token.getAttrValue("NEWMSISDN"), token.getLineNo())) {
			return error4Others("NEW MSISDN and OLD MSISDN are the same");
		}
		// A prepaid voice flag of Y rejects the request. The two video MSISDN checks below run
		// only when the video flag is Y.
		if ("Y".equals(token.getAttrValue("PPAID-CORE_VOICE"))) {
			return error4Others("CHANGE MSISDN action is not allowed for Prepaid SIM");
		}
		if ("Y".equals(token.getAttrValue("VIDEO-CORE_VIDEO"))) {
			if (isBlank(token.getAttrValue("NEWVMSISDN"))) {
				return error4Missing("NEWVMSISDN");
			}
			if (isBlank(token.getAttrValue("VMSISDN"))) {
				return error4Missing("VMSISDN");
			}
		}

		return validateChangeMsisdn(token);
	}

}
