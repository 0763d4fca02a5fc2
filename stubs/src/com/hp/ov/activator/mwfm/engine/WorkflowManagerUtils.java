/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class WorkflowManagerUtils {

    /** This machine's host name: the single node of the cluster. */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
