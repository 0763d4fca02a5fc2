/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine.module;

import java.io.Serializable;

/** A node of the cluster; the stand-in's cluster is this single node. */
public class ClusterNodeBean implements Serializable {

    private final String hostName;

    public ClusterNodeBean(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }
}
