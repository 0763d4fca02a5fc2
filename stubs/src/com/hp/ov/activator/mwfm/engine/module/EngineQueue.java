/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine.module;

import com.hp.ov.activator.mwfm.EngineWorkItem;

/** A queue of work items; its users also take it as the monitor they wait on. */
public interface EngineQueue {

    void add(EngineWorkItem item);

    EngineWorkItem remove();

    boolean isEmpty();

    int size();
}
