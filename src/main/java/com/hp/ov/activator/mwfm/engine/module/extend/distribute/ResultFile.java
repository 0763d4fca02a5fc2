package com.hp.ov.activator.mwfm.engine.module.extend.distribute;

/**
 * One file of a directory listing: its name and last modified time in milliseconds.
 */
public class ResultFile {
	private String fileName;
	private long lastModifiedTime;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
