package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

/**
 * An action of a validation rule (a row of HGC_FTP_FILE_MISS_ACTION), run when files of the rule
 * are missing.
 */
public abstract class FTPFileMissingAction {

	private int id;

	private int validateRuleId;

	private String action;

	private String param;

	public abstract void action(String[] missingFileList, FTPStatusMonitor status, FTPFileValidateRule rule);

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setValidateRuleId(int validateRuleId) {
		this.validateRuleId = validateRuleId;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
