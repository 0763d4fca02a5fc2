/*
 * Starts the UDP receive thread and returns; that non-daemon thread keeps the JVM running.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.test;

public class UDPThreadReceiveClient {
	
public static void main(String[] args) {
		
		new UDPReceiveThread().start();
	}
}
