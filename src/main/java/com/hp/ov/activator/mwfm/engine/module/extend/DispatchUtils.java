/*
 * Tells whether a subscriber already has work in a given PriorityDispatchQueue. It checks the
 * queue's running job first and then the SubscriberID of each pending item. DispatchQueuePool_ORG
 * uses hasSameSubscriberInQueue to choose candidate queues.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

/**
 * The class DispatchUtils checks whether a PriorityDispatchQueue already
 * holds or runs a job item of the same subscriber.
 */
public class DispatchUtils {

    public static boolean hasSameSubscriberInQueue(PriorityDispatchQueue queue, JobItemIF item) {
        // The running job counts too, so a subscriber whose pending items have all been taken
        // still ties up its queue.
        if (item.isSameSubscriber((JobItemIF) queue.getCurrentRunningJob())) {
            System.out.println("(JobItemIF)queue.getCurrentRunningJob() is True");
            return true;
        }

        if (!queue.isEmpty()) {
            // Null slots are skipped, and pending items are matched by SubscriberID equals rather
            // than by isSameSubscriber.
            Object[] jobItemArray = queue.toArray();
            for (Object jobItem : jobItemArray) {
                if (jobItem != null) {
                    SubscriberID key = ((JobItemIF) jobItem).getSubscriberIdentifer();
                    if (key.equals(item.getSubscriberIdentifer())) {
                        System.out.println("xxx Lockkey: " + item.getSubscriberIdentifer().getLockkey());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean hasSameLockkeyInQueue(PriorityDispatchQueue queue, JobItemIF item) {

        // Makes the same two checks as hasSameSubscriberInQueue, but also prints every pending key
        // it compares.
        if (item.isSameSubscriber((JobItemIF) queue.getCurrentRunningJob())) {
            return true;
        }

        if (!queue.isEmpty()) {
            Object[] jobItemArray = queue.toArray();
            for (Object jobItem : jobItemArray) {
                if (jobItem != null) {
                    SubscriberID key = ((JobItemIF) jobItem).getSubscriberIdentifer();
                    System.out.println("DispatchUtils.hasSameSubscriberInQueue key : " + key.toString());
                    if (key.equals(item.getSubscriberIdentifer())) {
                        return true;
                    }
                }

            }
        }
        return false;
    }
}
