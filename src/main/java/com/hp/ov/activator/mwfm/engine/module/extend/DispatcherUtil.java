package com.hp.ov.activator.mwfm.engine.module.extend;

import java.util.HashMap;
import java.util.Map;

import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.StringUtils;

/**
 * This class holds the helper calculation functions to decide which
 * JobQueue to used while creating JobItem. <br>
 * A JobItem contains MSISDN and IMSI. <br>
 */
public class DispatcherUtil {

    /**
     * These static maps are shared by all callers without synchronization, and they grow until
     * clearTrack is called.
     */
    private static Map<String, Integer> msisdnTrack = new HashMap<String, Integer>();
    private static Map<String, Integer> imsiTrack = new HashMap<String, Integer>();

    /**
     * Example: "12345" with queueSize 4 gives 1. A negative number gives a negative remainder, and
     * an overflowing or non-numeric value gives 0.
     */
    private static int hash(String value, int queueSize) {
        try {
            if (StringUtils.isEmptyString(value)) {
                return 0;
            }
            long lMsisdn = Long.parseLong(value);
            return (int) (lMsisdn % queueSize);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Clears the tracked MSISDN and IMSI queue indexes.
     */
    public static void clearTrack() {
        msisdnTrack.clear();
        imsiTrack.clear();
    }

    /**
     * Returns the queue index for a subscriber:
     * <ul>
     * <li>If msisdn is given, the tracked index of the msisdn is used; if it isn't tracked, the msisdn is hashed and the index stored. <br>
     * <li>If msisdn isn't given, the same is done with imsi. <br>
     * <li>A value that is empty or not a number hashes to 0. <br>
     * <li>The index is also stored for the given imsi (when msisdn is given), newImsi and newMisdn. <br>
     * </ul>
     */
    public static int getQueueIndex(String msisdn, String imsi, String newMisdn, String newImsi,
            int queueSize) {

        // When msisdn is empty, the imsi branch always assigns index, so -1 is never returned.
        Integer index = -1;
        if (!StringUtils.isEmptyString(msisdn)) {
            index = msisdnTrack.get(msisdn);
            if (index == null) {
                index = hash(msisdn, queueSize);
                msisdnTrack.put(msisdn, index);
            }

            if (!StringUtils.isEmptyString(imsi)) {
                // Maps the imsi to the msisdn's queue, so a later call with only that imsi reaches
                // the same queue.
                imsiTrack.put(imsi, index);
            }

            if (!StringUtils.isEmptyString(newImsi)) {
                imsiTrack.put(newImsi, index);
            }

            if (!StringUtils.isEmptyString(newMisdn)) {
                msisdnTrack.put(newMisdn, index);
            }

        } else {
            // An empty or null imsi is looked up and stored as a key as well, so all such calls
            // share one tracked index.
            index = imsiTrack.get(imsi);
            if (index == null) {
                index = hash(imsi, queueSize);
                imsiTrack.put(imsi, index);
            }

            if (!StringUtils.isEmptyString(newImsi)) {
                imsiTrack.put(newImsi, index);
            }

            if (!StringUtils.isEmptyString(newMisdn)) {
                msisdnTrack.put(newMisdn, index);
            }
        }
        return index;
    }
};
