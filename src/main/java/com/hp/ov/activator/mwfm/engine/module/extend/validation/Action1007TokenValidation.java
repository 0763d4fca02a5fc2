/*
 * Action 1007 tokens are validated exactly like action 1006 tokens by inheriting its checks.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.validation;

class Action1007TokenValidation extends Action1006TokenValidation {

	public Action1007TokenValidation(Token token) {
		super(token);
	}
}
