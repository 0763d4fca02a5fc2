/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine;

/** The host's run-time windows; the stand-in has none, so it is always time to run. */
public class ThreadManager {

    public static void waitUntilOKTimeToRun() {
    }
}
