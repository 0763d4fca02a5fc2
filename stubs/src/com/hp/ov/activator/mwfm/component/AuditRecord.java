/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.component;

import java.util.Date;
import java.util.Map;

/** One audit trail entry. */
public class AuditRecord {

    private final String action;

    private final long jobId;

    private final String user;

    private final String service;

    private final long time;

    private final String target;

    private final String content;

    private final String msisdn;

    private final String order;

    private final String imsi;

    private final String result;

    private final Map<?, ?> details;

    public AuditRecord(String action, long jobId, String user, String service, long time, String target, String content,
                       String msisdn, String order, String imsi, String result, Map<?, ?> details) {
        this.action = action;
        this.jobId = jobId;
        this.user = user;
        this.service = service;
        this.time = time;
        this.target = target;
        this.content = content;
        this.msisdn = msisdn;
        this.order = order;
        this.imsi = imsi;
        this.result = result;
        this.details = details;
    }

    /** The fields on one line, separated by "|". */
    public String toString() {
        return new Date(time) + "|" + action + "|" + jobId + "|" + user + "|" + service + "|" + target + "|" + content + "|"
            + msisdn + "|" + order + "|" + imsi + "|" + result + "|" + details;
    }
}
