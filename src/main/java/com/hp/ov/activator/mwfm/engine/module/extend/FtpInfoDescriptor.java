/*
 * Holds one upstream FTP configuration row as filled by FtpInfoBean.construct: the service name,
 * the file path and network type, the parent token mask with its service type, the sub-token mask
 * with its network code and service type, and three flag strings. Every field has a getter and
 * setter. The public no-argument constructor leaves everything null or 0 until the setters run.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import java.io.Serializable;

public class FtpInfoDescriptor implements Serializable {

	private String serviceName;
	private String tokenMask;
	private String filePath;
	private String netWorkType;
	private int psServiceType;
	private String subTokenMask;
	private String subPsNetCode;
	private int subPsServiceType;
	private String eofFlag;
	private String acceptEmptyFile;
	/**
	 * Holds the raw NEED_VALIDATE text. FtpInfoBean.is2Validate treats only "Y" as true when it
	 * reads the same column from the database.
	 */
	private String needValidate;

	public String getNeedValidate() {
		return needValidate;
	}

	public void setNeedValidate(String needValidate) {
		this.needValidate = needValidate;
	}

	public FtpInfoDescriptor() {
	}

	public String getAcceptEmptyFile() {
		return acceptEmptyFile;
	}

	public void setAcceptEmptyFile(String acceptEmptyFile) {
		this.acceptEmptyFile = acceptEmptyFile;
	}

	/**
	 * Sets ten fields but leaves needValidate null. Being private, it can only be called from
	 * inside this class.
	 */
	private FtpInfoDescriptor(String serviceName, String tokenMask, String filePath, String netWorkType, int psServiceType,
			String subTokenMask, String subPsNetCode, int subPsServiceType, String eofFlag, String acceptEmptyFile) {
		this.serviceName = serviceName;
		this.tokenMask = tokenMask;
		this.filePath = filePath;
		this.netWorkType = netWorkType;
		this.psServiceType = psServiceType;

		this.subTokenMask = subTokenMask;
		this.subPsNetCode = subPsNetCode;
		this.subPsServiceType = subPsServiceType;

		this.eofFlag = eofFlag;
		this.acceptEmptyFile = acceptEmptyFile;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getTokenMask() {
		return tokenMask;
	}

	public void setTokenMask(String tokenMask) {
		this.tokenMask = tokenMask;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getNetWorkType() {
		return netWorkType;
	}

	public void setNetWorkType(String netWorkType) {
		this.netWorkType = netWorkType;
	}

	public int getPsServiceType() {
		return psServiceType;
	}

	public void setPsServiceType(int psServiceType) {
		this.psServiceType = psServiceType;
	}

	public String getSubTokenMask() {
		return subTokenMask;
	}

	public void setSubTokenMask(String subTokenMask) {
		this.subTokenMask = subTokenMask;
	}

	public String getSubPsNetCode() {
		return subPsNetCode;
	}

	public void setSubPsNetCode(String subPsNetCode) {
		this.subPsNetCode = subPsNetCode;
	}

	public int getSubPsServiceType() {
		return subPsServiceType;
	}

	public void setSubPsServiceType(int subPsServiceType) {
		this.subPsServiceType = subPsServiceType;
	}

	public String getEOFFlag() {
		return eofFlag;
	}

	/**
	 * The parameter name differs from the field, but it writes eofFlag, the value getEOFFlag
	 * returns.
	 */
	public void setEOFFlag(String eof) {
		this.eofFlag = eof;
	}

}
