package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

/**
 * What a validator decided for an upstream: result 0 accepts the matched files, 1 reports them as
 * missing (the triggered rule's actions run), 2 holds.
 */
public class ValidateResult {

	private int result;

	private FTPFileValidateRule triggedRule;

	private String[] matchedFiles;

	public ValidateResult() {
	}

	public ValidateResult(int result) {
		this.result = result;
	}

	public ValidateResult(int result, FTPFileValidateRule triggedRule, String[] matchedFiles) {
		this.result = result;
		this.triggedRule = triggedRule;
		this.matchedFiles = matchedFiles;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public FTPFileValidateRule getTriggedRule() {
		return triggedRule;
	}

	public void setTriggedRule(FTPFileValidateRule triggedRule) {
		this.triggedRule = triggedRule;
	}

	public String[] getMatchedFiles() {
		return matchedFiles;
	}

	public void setMatchedFiles(String[] matchedFiles) {
		this.matchedFiles = matchedFiles;
	}
}
