/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.log;

/** The host's log API; levels are the positions in LOG_LEVEL_NAMES. */
public interface Logger {

    String[] LOG_LEVEL_NAMES = {"ERROR", "WARNING", "INFORMATIVE", "DEBUG", "DEBUG2"};

    void enqueue(int level, int id, String component, int part, String topic, String message);

    void enqueueAll(int level, int id, String component, int part, String topic, String message, String detail);

    void setModule(String module);

    void setMaxEntries(int maxEntries);

    void setStatistics(boolean statistics);

    void start();
}
