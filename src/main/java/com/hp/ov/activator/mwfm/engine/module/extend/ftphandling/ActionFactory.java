/*
 * Maps an action name, ignoring case, to a new alarm, delay, continue or suspend
 * FTPFileMissingAction, and returns null for any other name or null.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

public class ActionFactory {
	public static FTPFileMissingAction newInstance(String action){
		if("alarm".equalsIgnoreCase(action)){
			return new FTPFileMissingActionAlarm();
		}else if("delay".equalsIgnoreCase(action)){
			return new FTPFileMissingActionDelay();
		}else if("continue".equalsIgnoreCase(action)){
			return new FTPFileMissingActionContinue();
		}else if("suspend".equalsIgnoreCase(action)){
			return new FTPFileMissingActionSuspend();
		}else return null;
	}
}
