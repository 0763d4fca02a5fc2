/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine.module;

import com.hp.ov.activator.log.Logger;

/** A module through which the host writes its own log. */
public interface LogModule {

    Logger getLogger();
}
