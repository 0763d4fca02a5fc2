/*
 * Holds its own copy of a request's attribute pairs and reads IMSI, LINENO and the LTE flag from
 * it once, at construction. After that, the map can still change through resetIfNull.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.validation;

import java.util.HashMap;
import java.util.Map;

public class Token {

	private final String imsi;

	private final String lineNo;

	private final boolean lte;

	private final Map<String, String> attributes = new HashMap<String, String>();

	/**
	 * A null map makes putAll throw NullPointerException. The cached IMSI and line number do not
	 * follow later map changes, and LTE is true only for exactly Y.
	 */
	Token(Map<String, String> pairs) {
		this.attributes.putAll(pairs);
		this.imsi = this.attributes.get("IMSI");
		this.lineNo = this.attributes.get("LINENO");
		this.lte = "Y".equals(this.attributes.get("LTE"));
	}

	public final String getImsi() {
		return imsi;
	}

	
	public final String getLineNo() {
		return lineNo;
	}

	
	public final boolean isLte() {
		return lte;
	}
	
	public final String getAttrValue(String attrName) {
		return attributes.get(attrName);
	}
	
	/**
	 * Fills target from source only when target is absent or null. For example, with FIRSTNAME=X
	 * and no LASTNAME, resetIfNull("FIRSTNAME", "LASTNAME") sets LASTNAME to X, while an existing
	 * LASTNAME is kept.
	 */
	public void resetIfNull(String source, String target) {
		String value = attributes.get(target);
		if (value != null) {
			return;
		}
		attributes.put(target, attributes.get(source));  
		
	}
}
