/*
 * Holds a subscriber's MSISDN and IMSI, their replacement values, and a lock key, with two ways to
 * compare them. fullMatch compares the four identifier fields exactly and ignores the lock key.
 * equals is looser: it accepts a match on the lock key, or on this MSISDN against the other's lock
 * key, MSISDN or new MSISDN, all ignoring case. Every equals call prints a line to standard
 * output.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriberID_ORG {
	
	private String msisdn = null;
	
	private String imsi = null;
	
	private String newMsidn = null;

	private String newImsi = null;
	
	private String lockKey = null;
	

	
	
	public SubscriberID_ORG(){
		
	}
	
	public SubscriberID_ORG(String msisdn,
			String imsi,
			String newMsidn,
			String newImsi,
			String lockKey) {
			
			this.msisdn = msisdn;
			
			this.imsi = imsi;
			
			this.newMsidn = newMsidn;
			
			this.newImsi = newImsi;			
			
			this.lockKey = lockKey;
			
		}	
	
	
	public String getLockkey() {
		return lockKey;
	}

	/**
	 * @param lockKey
	 * the lockkey to set
	 */
	public void setLockKey(String lockKey) {
		this.lockKey = lockKey;
	}

	/**
	 * @return the msisdn
	 */
	public String getMsisdn() {
		return msisdn;
	}

	/**
	 * @param msisdn the msisdn to set
	 */
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	/**
	 * @return the imsi
	 */
	public String getImsi() {
		return imsi;
	}

	/**
	 * @param imsi the imsi to set
	 */
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	
	public String getNewMsidn() {
		return newMsidn;
	}
	
	public void setNewMsidn(String newMsidn) {
		this.newMsidn = newMsidn;
	}

	
	public String getNewImsi() {
		return newImsi;
	}

	public void setNewImsi(String newImsi) {
		this.newImsi = newImsi;
	}

	/**
	 * A case-sensitive comparison of the four identifier fields in which two nulls count as equal
	 * and the lock key plays no part.
	 */
	public boolean fullMatch(SubscriberID_ORG other){
		
		if (this == other)
			return true;
		if (other == null)
			return false;
		
		if (imsi == null) {
			if (other.imsi != null)
				return false;
		} else if (!imsi.equals(other.imsi))
			return false;
		if (msisdn == null) {
			if (other.msisdn != null)
				return false;
		} else if (!msisdn.equals(other.msisdn))
			return false;
		if (newImsi == null) {
			if (other.newImsi != null)
				return false;
		} else if (!newImsi.equals(other.newImsi))
			return false;
		if (newMsidn == null) {
			if (other.newMsidn != null)
				return false;
		} else if (!newMsidn.equals(other.newMsidn))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		System.out.println("############ equal Enter ");
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SubscriberID_ORG other = (SubscriberID_ORG) obj;
		
		// Each test reads this object's fields against the other's, so the result can depend on
		// which side calls. With no lock keys, a.msisdn "123" and b.newMsidn "123", a.equals(b) is
		// true. b.equals(a) is false if b.msisdn is "999" and a has no new MSISDN.
		if(!(lockKey == null)){
			// Matches when the lock keys agree or this MSISDN equals the other's lock key.
			if(lockKey.equalsIgnoreCase(other.lockKey)||(msisdn != null && msisdn.equalsIgnoreCase(other.lockKey))){
				return true;
			}		
		}
		
		// Reached when this lock key is null or the lock-key test failed; a null MSISDN here gives
		// false.
		if(!(msisdn == null)){
			if(msisdn.equalsIgnoreCase(other.msisdn)||msisdn.equalsIgnoreCase(other.newMsidn)){
				return true;
			}		
		}
		
		return false;
		
	}
	
	@Override
	public String toString(){
		// The lock key is left out of the text.
		return "MSISDN:"+this.msisdn+",IMSI:"+this.imsi+",NEWMSISDN:"+this.newMsidn+",NEWIMSI:"+this.newImsi;
	}
	
	
	/**
	 * Prints an empty list twice, before and after clear.
	 */
	public static void mainz(String args[]){
		CopyOnWriteArrayList<SubscriberID_ORG> keys = new CopyOnWriteArrayList<SubscriberID_ORG>();
		
		System.out.println(keys);
		keys.clear();
		System.out.println(keys);
	}	
	
	
}
