/*
 * A transfer time selects the period validator. Without one, the file order "FIFO" (exact case)
 * selects the FIFO validator, and any other order the sequence validator.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import java.util.List;

public class FTPFileValidatorFactory {
	public static FTPFileValidator createValidator(FTPFileValidateRule rule)
	{
		if (StringUtils.isEmptyString(rule.getTransferTime()))
		{
			if ("FIFO".equals(rule.getFileOrder()))
				return new FTPFileFIFOValidator();
				
			return new FTPFileSeqValidator();
		}
		else
		{
			return new FTPFilePeriodValidator();
		}
	}
	
	public static FTPFileValidator createValidator(List<FTPFileValidateRule> rules)
	{
		// Only the first rule decides; an empty list yields null.
		if (rules.size() == 0)
			return null;
		
		return createValidator(rules.get(0));
	}
}
