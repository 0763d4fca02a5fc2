/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.util;

import java.util.Date;

/** A message received by a listener module, as kept in the host's table DATABASE_MESSAGE. */
public class DatabaseMessagesDescriptor {

    private final long messageId;

    private final byte[] databaseMessage;

    private final String hostName;

    private final String originalHostName;

    private final String moduleName;

    private final long jobId;

    private final Date createDate;

    public DatabaseMessagesDescriptor(long messageId, byte[] databaseMessage, String hostName, String originalHostName,
                                      String moduleName, long jobId, Date createDate) {
        this.messageId = messageId;
        this.databaseMessage = databaseMessage;
        this.hostName = hostName;
        this.originalHostName = originalHostName;
        this.moduleName = moduleName;
        this.jobId = jobId;
        this.createDate = createDate == null ? new Date() : createDate;
    }

    public long getMessageId() {
        return messageId;
    }

    public byte[] getDatabaseMessage() {
        return databaseMessage;
    }

    String getHostName() {
        return hostName;
    }

    String getOriginalHostName() {
        return originalHostName;
    }

    String getModuleName() {
        return moduleName;
    }

    long getJobId() {
        return jobId;
    }

    Date getCreateDate() {
        return createDate;
    }
}
