/*
 * Plain mutable holder for a network code, a host IP, a connection count and a counter, with no
 * behaviour of its own.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

public class NetConfigElement {
	private String psNetCode;
	private String hostIp;
	private int connNumber;
	private int counter;
	
	public String getPsNetCode() {
		return psNetCode;
	}
	public void setPsNetCode(String psNetCode) {
		this.psNetCode = psNetCode;
	}
	public String getHostIp() {
		return hostIp;
	}
	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}
	public int getConnNumber() {
		return connNumber;
	}
	public void setConnNumber(int connNumber) {
		this.connNumber = connNumber;
	}
	public int getCounter() {
		return counter;
	}
	public void setCounter(int counter) {
		this.counter = counter;
	}

	
}
