/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm;

/** A unit of work the listener modules queue for their threads. */
public interface EngineWorkItem {

    long getJobId();

    int getPriority();
}
