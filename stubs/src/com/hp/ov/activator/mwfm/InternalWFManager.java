/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm;

import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFDBException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.component.WFModuleNotDefinedException;
import com.hp.ov.activator.mwfm.engine.module.ClusterNodeBean;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Vector;

/** The workflow manager as the modules reach it through their context. */
public interface InternalWFManager extends WFManager {

    String getHostName() throws RemoteException;

    int getLocalJobCount() throws RemoteException;

    void startJob(String workflow, HashMap params) throws RemoteException, WFException, WFConfigException;

    HashMap<String, Object> startAndWaitForJob(String workflow, HashMap params)
        throws RemoteException, WFException, WFConfigException;

    /** The node where the named module is master. */
    String getMaster(String moduleName) throws RemoteException, WFDBException, WFModuleNotDefinedException;

    Vector<ClusterNodeBean> getAllClusterNodes() throws RemoteException;
}
