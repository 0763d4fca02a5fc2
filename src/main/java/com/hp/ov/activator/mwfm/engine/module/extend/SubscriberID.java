/*
 * Holds a subscriber's MSISDN and IMSI, their replacement values, and a lock key. equals treats
 * two instances as the same when their lock keys match, ignoring case. fullMatch compares the four
 * identifier fields exactly and ignores the lock key. Two objects can therefore be equal without
 * fully matching, and fully match without being equal.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriberID {
	
	private String msisdn = null;
	
	private String imsi = null;
	
	private String newMsidn = null;

	private String newImsi = null;
	
	/**
	 * The only field that equals compares.
	 */
	private String lockKey = null;
	

	
	
	public SubscriberID(){
		
	}
	
	public SubscriberID(String msisdn,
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
	
	

	
	
	/**
	 * @return the lockkey
	 */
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

	/**
	 * @return the newMsidn
	 */
	public String getNewMsidn() {
		return newMsidn;
	}

	/**
	 * @param newMsidn the newMsidn to set
	 */
	public void setNewMsidn(String newMsidn) {
		this.newMsidn = newMsidn;
	}

	/**
	 * @return the newImsi
	 */
	public String getNewImsi() {
		return newImsi;
	}

	/**
	 * @param newImsi the newImsi to set
	 */
	public void setNewImsi(String newImsi) {
		this.newImsi = newImsi;
	}

	/**
	 * Compares imsi, msisdn, newImsi and newMsidn in that order, case-sensitively, and returns
	 * false at the first difference; two nulls count as equal.
	 */
	public boolean fullMatch(SubscriberID other){
		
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

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SubscriberID other = (SubscriberID) obj;
		
		// A null lock key on this side makes the result false against any other instance, even one
		// with a null key, so only the identity check above can return true. Keys "K1" and "k1"
		// are equal whatever the MSISDNs are.
		if(!(lockKey == null)){
			if(lockKey.equalsIgnoreCase(other.lockKey)){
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
	public static void main(String args[]){
		CopyOnWriteArrayList<SubscriberID> keys = new CopyOnWriteArrayList<SubscriberID>();
		
		System.out.println(keys);
		keys.clear();
		System.out.println(keys);
	}	
	
	
}
