package com.hp.ov.activator.mwfm.engine.module.extend;

import org.apache.log4j.Logger;

/**
 * The log of the dispatch queues.
 */
public class DispatcherLog {

	private static final Logger LOGGER = Logger.getLogger(DispatcherLog.class);

	public static Logger getLogger() {
		return LOGGER;
	}
}
