/*
 * Serializable value object for one HGC_PROVISION row, filled column by column by
 * OrderBean.construct. JobItem reads it to build the subscriber key from msisdn, imsi, the new
 * msisdn and imsi, and the token. It also uses psID, fileID and the token for sorting, and
 * psServiceType for hashing.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import java.io.Serializable;

public class OrderDescriptor implements Serializable {
	private long psID;

	private int psServiceType;

	private int serviceId;

	private String targetParam;

	private String msisdn;

	private String imsi;

	private int fileID;

	private String newMsisdn;

	private String newImsi;

	private int psStatus;

	private int subType;

	private int prioLevel;

	private int actionId;

	private String networkType;

	/**
	 * Holds the Notes column, because construct stores column 15 here.
	 */
	private String hostname;

	/**
	 * JobItem reads a LOCKKEY field from this value, and a value of NMT, ignoring case, sorts the
	 * order ahead of others.
	 */
	private String token;
	
	private String psnetcode;
	
	private int orderType;
	
	private int priority;
	
	public int getOrderType() {
		return orderType;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public String getPsnetcode() {
		return psnetcode;
	}

	public void setPsnetcode(String psnetcode) {
		this.psnetcode = psnetcode;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public OrderDescriptor() {

	}

	/**
	 * Sets every field except hostname, token, psnetcode and priority, which keep their defaults
	 * of null or 0.
	 */
	public OrderDescriptor(long psID, int psServiceType, int serviceId,
			String targetParam, String msisdn, String imsi, int fileID,
			String newMsisdn, String newImsi, int psStatus, int subType,
			int prioLevel, int actionId, String networkType, int orderType) {

		this.psID = psID;
		this.psServiceType = psServiceType;
		this.serviceId = serviceId;
		this.targetParam = targetParam;
		this.msisdn = msisdn;
		this.imsi = imsi;
		this.fileID = fileID;
		this.newMsisdn = newMsisdn;
		this.newImsi = newImsi;
		this.psStatus = psStatus;
		this.subType = subType;
		this.prioLevel = prioLevel;
		this.actionId = actionId;
		this.networkType = networkType;
		this.orderType = orderType;

	}

	/**
	 * PsID is the final tie-breaker in JobItem.compareTo, and the bulk status update lists PsIDs
	 * literally.
	 */
	public long getPsID() {
		return psID;
	}

	public void setPsID(long psID) {
		this.psID = psID;
	}

	public int getPsServiceType() {
		return psServiceType;
	}

	public void setPsServiceType(int psServiceType) {
		this.psServiceType = psServiceType;
	}

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public String getTargetParam() {
		return targetParam;
	}

	public void setTargetParam(String targetParam) {
		this.targetParam = targetParam;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	/**
	 * A FileID of 0 sorts ahead of non-zero values in JobItem.compareTo. Together with service
	 * type 92 it also decides whether OrderBean returns the order through QUERY1 or QUERY2.
	 */
	public int getFileID() {
		return fileID;
	}

	public void setFileID(int fileID) {
		this.fileID = fileID;
	}

	public String getNewMsisdn() {
		return newMsisdn;
	}

	public void setNewMsisdn(String newMsisdn) {
		this.newMsisdn = newMsisdn;
	}

	public String getNewImsi() {
		return newImsi;
	}

	public void setNewImsi(String newImsi) {
		this.newImsi = newImsi;
	}

	public int getPsStatus() {
		return psStatus;
	}

	public void setPsStatus(int psStatus) {
		this.psStatus = psStatus;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public int getPrioLevel() {
		return prioLevel;
	}

	public void setPrioLevel(int prioLevel) {
		this.prioLevel = prioLevel;
	}

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}
	
	

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

}
