/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm;

import java.rmi.Remote;

/** The workflow manager as a signed-in client sees it. */
public interface WFManager extends Remote {
}
