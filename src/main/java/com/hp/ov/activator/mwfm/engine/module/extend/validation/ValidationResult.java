package com.hp.ov.activator.mwfm.engine.module.extend.validation;

/**
 * The outcome of a token validation: whether the token is available and, when it is not, why.
 */
public class ValidationResult {

	private boolean available;

	private String message;

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
