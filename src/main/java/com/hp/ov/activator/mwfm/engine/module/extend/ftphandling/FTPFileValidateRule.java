/*
 * Mutable settings for one monitored file sequence, read by the validator factory,
 * FTPFileSeqValidator and FileNameComparator. The pattern string defines the slots of a file set,
 * the file order drives sorting, and the reset text controls when a period restarts. Actions for
 * missing files are kept in a list.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import java.util.LinkedList;
import java.util.List;

public class FTPFileValidateRule {
	private int id = 0;
	private int ftpFileSeqId = 0;
	/**
	 * One or more patterns, split by extractFileNamePattern; pattern i fixes slot i of every file
	 * set. Pattern 0 alone supplies the groups used for ordering and reset checks.
	 */
	private String fileNamePatter = null;
	/**
	 * Any non-empty value makes the factory choose the period validator.
	 */
	private String transferTime = null;
	private String offset = null;
	private String inCurrentTime = null;
	private String inCurrentTimeUnit = null;
	/**
	 * Parsed by the comparator into name-group and direction pairs. An empty value skips ordering,
	 * and exactly "FIFO" selects the FIFO validator when no transfer time is set.
	 */
	private String fileOrder = null;
	/**
	 * Text of the form "name=[period,initial]"; an empty value turns reset detection off.
	 */
	private String sequenceReset = null;
	private String sequenceFormat = null;
	
	/**
	 * Starts as an empty list; after setActionList, addAction appends to the list that was
	 * supplied.
	 */
	private List<FTPFileMissingAction> actionList = new LinkedList<FTPFileMissingAction>(); 

	public FTPFileValidateRule() {
		
	}

	/**
	 * Sets only id, pattern, transfer time and offset; the other fields keep their defaults.
	 */
	public FTPFileValidateRule(int id, String fileNamePattern, String transferTime, String offset) {
		super();
		this.id = id;
		this.transferTime = transferTime;
		this.fileNamePatter = fileNamePattern;
		this.offset = offset;
	}

	public List<FTPFileMissingAction> getActionList() {
		return actionList;
	}

	public void setActionList(List<FTPFileMissingAction> actionList) {
		this.actionList = actionList;
	}
	
	public void addAction(FTPFileMissingAction action) {
		this.actionList.add(action);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFtpFileSeqId() {
		return ftpFileSeqId;
	}

	public void setFtpFileSeqId(int ftpFileSeqId) {
		this.ftpFileSeqId = ftpFileSeqId;
	}

	public String getFileNamePatter() {
		return fileNamePatter;
	}

	public void setFileNamePatter(String fileNamePatter) {
		this.fileNamePatter = fileNamePatter;
	}

	public String getTransferTime() {
		return transferTime;
	}

	public void setTransferTime(String transferTime) {
		this.transferTime = transferTime;
	}

	public String getOffset() {
		return offset;
	}

	public void setOffset(String offset) {
		this.offset = offset;
	}

	public String getInCurrentTime() {
		return inCurrentTime;
	}

	public void setInCurrentTime(String inCurrentTime) {
		this.inCurrentTime = inCurrentTime;
	}

	public String getInCurrentTimeUnit() {
		return inCurrentTimeUnit;
	}

	public void setInCurrentTimeUnit(String inCurrentTimeUnit) {
		this.inCurrentTimeUnit = inCurrentTimeUnit;
	}

	public String getFileOrder() {
		return fileOrder;
	}

	public void setFileOrder(String fileOrder) {
		this.fileOrder = fileOrder;
	}

	public String getSequenceReset() {
		return sequenceReset;
	}

	public void setSequenceReset(String sequenceReset) {
		this.sequenceReset = sequenceReset;
	}

	public String getSequenceFormat() {
		return sequenceFormat;
	}

	public void setSequenceFormat(String sequenceFormat) {
		this.sequenceFormat = sequenceFormat;
	}
}
