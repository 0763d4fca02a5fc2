package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

/**
 * When a file sequence starts again: the sequence part's name, the period and the value it
 * restarts from.
 */
public class ResetRule {

	private String name;

	private String period;

	private String initialValue;

	public ResetRule(String name, String period, String initialValue) {
		this.name = name;
		this.period = period;
		this.initialValue = initialValue;
	}

	public String getName() {
		return name;
	}

	public String getInitialValue() {
		return initialValue;
	}
}
