package com.hp.ov.activator.inventory;

/**
 * A sub-order row: one part of a parent order, identified by its PsID.
 */
public class SubOrder {

	private int psid;

	public int getPsid() {
		return psid;
	}
}
