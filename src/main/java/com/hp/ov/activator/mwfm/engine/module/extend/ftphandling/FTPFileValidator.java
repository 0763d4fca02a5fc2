/*
 * Contract for judging a batch of listed file names against rules and status, with a settable
 * handle.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import java.util.List;

public interface FTPFileValidator {
	public ValidateResult validate(FTPStatusMonitor status, String[] fileList,
			List<FTPFileValidateRule> rules);

	public void setDAO(FTPFileHandleDAO dao);
}
