/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The login service the host binds over RMI under "wfm". */
public interface WFAuthenticator extends Remote {

    WFManager loginLocal(String user, String password) throws RemoteException;
}
