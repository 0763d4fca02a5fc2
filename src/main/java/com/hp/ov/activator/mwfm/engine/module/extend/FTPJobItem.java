package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.inventory.SubOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * The class FTPJobItem is a job item for a SubOrder. It reports an empty
 * subscriber, matches no other subscriber and always hashes to queue 0.
 */
public class FTPJobItem extends AbstractJobItem {

    /**
     * When order is null, toString and compareTo throw a NullPointerException.
     */
    SubOrder order = null;

    // converts a "key:value|key:value" target parameter into a map;
    // ';' is removed and a key without value maps to ""
    public Map targetparamToMap(String targetparam) {
        // Example: "a:1;|b" becomes {a=1, b=""}. For "a:1:2" only "1" is kept.
        targetparam = targetparam.replace(";", "");
        String[] pairs = targetparam.split("\\|");
        Map retval = new HashMap();
        for (int i = 0; i < pairs.length; i++) {
            String[] kv = pairs[i].split(":");
            if (kv.length < 2) {
                retval.put(kv[0], "");
            } else {
                retval.put(kv[0], kv[1]);
            }

        }
        return retval;
    }

    /**
     * Always returns a new, empty SubscriberID whether or not order is set.
     */
    @Override
    public SubscriberID getSubscriberIdentifer() {
        SubscriberID subscriberID = new SubscriberID();
        if (order == null) {
            return subscriberID;
        }

        return subscriberID;

    }

    /**
     * Always false, so an FTP item never counts as the same subscriber as any item.
     */
    @Override
    public boolean isSameSubscriber(JobItemIF jobItemIf) {

        if (jobItemIf == null) {
            return false;
        }

        return false;

    }

    @Override
    public int generateHashKey(int queueLength) {

        return 0;
    }

    @Override
    public String toString() {
        return "order:" + order.getPsid();
    }

    /*
     * orders by the psid of the order
     */
    @Override
    public int compareTo(Object o) {
        SubOrder other = ((FTPJobItem) o).order;
        if (this.order.getPsid() < other.getPsid()) {
            return -1;
        }
        if (this.order.getPsid() > other.getPsid()) {
            return 1;
        }
        return 0;
    }

}
