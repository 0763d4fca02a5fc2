/*
 * Logs in to the workflow manager over RMI from the command line. It looks up an authenticator
 * bound as wfm in the registry on port 2000 of the local host, then calls loginLocal with fixed
 * credentials.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.test;

import com.hp.ov.activator.mwfm.WFAuthenticator;
import com.hp.ov.activator.mwfm.WFManager;

import java.io.File;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public class RMILoginDemo {
	public static void main(String[] args) {
		
		try {
			String user = "ovactusr";
			String password = "<PASSWORD>";
			WFAuthenticator wfauth = (WFAuthenticator) Naming
	                .lookup("//:2000/wfm");
			WFManager wfm = wfauth.loginLocal(user, password);
			// A null manager is treated as rejected credentials. Exit code 2 keeps that case apart
			// from lookup and remote failures, which exit with 1.
			if (wfm == null) {
				System.err.println("username/password incorrect");
				System.exit(2);
			}
			System.out.println("login success");
			
			File  file = null;
			
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (RemoteException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (NotBoundException e) {
			e.printStackTrace();
			System.exit(1);
		}

	}

}
