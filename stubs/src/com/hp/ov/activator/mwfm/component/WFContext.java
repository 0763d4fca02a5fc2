/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.component;

/** What the host hands a running workflow: here, the look-up of the loaded modules. */
public interface WFContext {

    Object getModule(String name);
}
