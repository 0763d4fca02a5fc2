package com.hp.ov.activator.inventory;

import java.sql.Timestamp;

/**
 * A row of HGC_REPLY: a result kept for a CSS that was not logged in when it was sent.
 */
public class Reply {

	private int id;

	private Timestamp createdate;

	private String feedbackcode;

	private String reply;

	private String cssid;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setCreatedate(Timestamp createdate) {
		this.createdate = createdate;
	}

	public String getFeedbackcode() {
		return feedbackcode;
	}

	public void setFeedbackcode(String feedbackcode) {
		this.feedbackcode = feedbackcode;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public String getCssid() {
		return cssid;
	}

	public void setCssid(String cssid) {
		this.cssid = cssid;
	}
}
