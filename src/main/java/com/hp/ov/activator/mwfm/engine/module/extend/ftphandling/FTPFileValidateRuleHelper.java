/*
 * Rule loading and per-service rule selection; as shown, both methods return null for any input.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import java.util.List;

public class FTPFileValidateRuleHelper {
	public List<FTPFileValidateRule> loadRules()
	{
		return null;
	}
	
	public List<FTPFileValidateRule> getRulesByServiceName(List<FTPFileValidateRule> fullRuleList, String serviceName)
	{
		return null;
	}
}
