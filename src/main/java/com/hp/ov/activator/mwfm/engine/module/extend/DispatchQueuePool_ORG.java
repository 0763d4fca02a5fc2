/*
 * Spreads job items over an array of PriorityDispatchQueue instances so that one subscriber's jobs
 * are kept in one queue where possible. addJobItem first looks in the waiting queue for a parked
 * item of the same subscriber. It then asks DispatchUtils which queues already hold or run that
 * subscriber, and uses that queue, the next round-robin queue, or the waiting queue when several
 * match. Parked items are registered on each candidate queue, and entries whose candidate list has
 * shrunk below two are dropped during later scans. Consumers pull work by queue index with
 * takeJobItem or takeJobItemAndNotify.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The class DispatchQueuePool_ORG maintains a number of priority-based queues.
 * A job item of a subscriber that is already present in one queue goes to that
 * queue; if it is present in several queues, the item is put on a waiting
 * queue; otherwise the queues are chosen round robin.
 */
public class DispatchQueuePool_ORG {

    Logger logger = Logger.getLogger(DispatchQueuePool_ORG.class);

    /**
     * Any index at or above the number of queues falls back to queue 0, so in a single-queue pool
     * every such index returns the same queue.
     */
    public PriorityDispatchQueue getQueue(int index) {
        if (index >= queues.length) {
            return queues[0];
        }
        return queues[index];
    }

    private PriorityDispatchQueue[] queues = null;

    /**
     * Shared ticket counter for placing subscribers not yet found in any queue; it is atomic so
     * concurrent callers each get a distinct ticket.
     */
    private AtomicInteger roundRobinIndex = new AtomicInteger(0);

    /**
     * job items waiting because their subscriber is already present in more
     * than one queue
     */
    private BlockingQueue<JobItemIF> waitingQueue = new LinkedBlockingQueue<JobItemIF>();

    private DispatcherDebug printdebug = new DispatcherDebug();

    /**
     * Builds a pool of one queue, in which addJobItem always takes its single-queue shortcut and
     * never uses the waiting queue.
     */
    public DispatchQueuePool_ORG() {
        int queueSize = 1;
        queues = new PriorityDispatchQueue[queueSize];
        for (int i = 0; i < queueSize; i++) {
            queues[i] = new PriorityDispatchQueue(i);
        }
    }

    /**
     * create pool with the specified size of queue, an regard each queue with
     * 0,1,2,3,4...
     * 
     * @param queueSize
     */
    public DispatchQueuePool_ORG(int queueSize) {
        // Each queue is given its array position as its index; a queueSize of 0 leaves the array
        // empty.
        queues = new PriorityDispatchQueue[queueSize];
        for (int i = 0; i < queueSize; i++) {
            queues[i] = new PriorityDispatchQueue(i);
        }
    }

    /**
     * Scans parked items in arrival order, dropping stale ones along the way, and returns the
     * first one of the same subscriber, or null if there is none.
     */
    public JobItemIF findSameSubscriberInWaitQueue(JobItemIF item) {
        Iterator<JobItemIF> it = waitingQueue.iterator();
        while (it.hasNext()) {
            JobItemIF tmp = it.next();
            // an item whose candidates came down to one queue has been moved there
            if (tmp.getCandidateQueue().size() < 2) {
                it.remove();
            } else if (tmp.isSameSubscriber(item)) {
                return tmp;
            }
        }
        return null;
    }

    /**
     * Collects, in array order, every queue whose running job or pending items belong to the
     * item's subscriber; an empty list means the subscriber has nothing in the pool.
     */
    public List<PriorityDispatchQueue> findQueues(JobItemIF item) {
        List<PriorityDispatchQueue> retval = new LinkedList<PriorityDispatchQueue>();
        for (PriorityDispatchQueue queue : queues) {
            if (DispatchUtils.hasSameSubscriberInQueue(queue, item)) {
                retval.add(queue);
                System.out.println("findQueues : queue.size() " + Integer.toString(queue.size()) + " item :"
                        + item.toString());
                System.out.println("findQueues : the queue " + queue.getIndex() + " already hasSameSubscriber of "
                        + item);

            }
        }
        return retval;
    }

    public void addFTPJobItem(JobItemIF item) {
        int hash = 0;
        try {
            // generateHashKey must return a value from 0 to length-1; if it throws, hash stays 0
            // and the item goes to queue 0.
            hash = item.generateHashKey(queues.length);
        } catch (Exception e) {

        }
        queues[hash].add(item);
    }

    public void addJobItem(JobItemIF item) {
        // With one queue there is nothing to balance, so the item goes straight to queue 0.
        if (queues.length == 1) {
            queues[0].add(item);
            return;
        }
        System.out.println("addJobItem Enter : " + item);
        // The waiting queue is checked before the queues, so a new job of an already parked
        // subscriber waits on the same candidate queues instead of landing ahead of the parked
        // one.
        JobItemIF itemInWaitQueue = findSameSubscriberInWaitQueue(item);

        if (itemInWaitQueue != null) {
            logger.debug("Token: add order " + item + " to waitingQueue");
            System.out.println("Token: add order " + item + " to waitingQueue");
            // The new item reuses the parked item's candidate list.
            addJobItemToWaitList(item, itemInWaitQueue.getCandidateQueue());
            printdebug.printDebug("Debug", "Token: added order " + item + " to waitingQueue");
            return;
        }

        // queues that already hold a job of the same subscriber
        List<PriorityDispatchQueue> candidateQueue = findQueues(item);
        if (candidateQueue.size() == 1) {
            candidateQueue.get(0).add(item);
            System.out.println("add order " + item + " to queue :" + candidateQueue.get(0).getIndex());
            logger.debug("add order " + item + " to queue : " + candidateQueue.get(0).getIndex());
            printdebug.printDebug("Debug",
                    "added order " + item + " to queue : " + candidateQueue.get(0).getIndex());
        } else if (candidateQueue.isEmpty()) {
            // With 3 queues, tickets 0, 1, 2, 3 give queues 0, 1, 2, 0; floorMod keeps the index
            // between 0 and 2 even after the counter wraps to negative values.
            int index = Math.floorMod(roundRobinIndex.getAndIncrement(), queues.length);
            logger.debug("candidateQueue.isEmpty() : add order " + item + " to queue" + index);
            queues[index].add(item);
            System.out.println("add order " + item + " to queue " + index);
            printdebug.printDebug("Debug", "add order " + item + " to queue " + index);
        } else { // candidateQueue.size() > 1
            // Several queues already hold this subscriber, so the item is parked instead of being
            // placed in any of them.
            addJobItemToWaitList(item, candidateQueue);
            System.out.println("more than one job item ...." + item + " : " + candidateQueue.get(0).getIndex());
            System.out.println("calling : addJobItemToWaitList ");
        }
    }

    private void addJobItemToWaitList(JobItemIF item, List<PriorityDispatchQueue> existed) {
        // The cast requires a JobItem; any other JobItemIF implementation throws
        // ClassCastException here.
        JobItem itemInstance = (JobItem) item;
        System.out.println("addJobItemToWaitList Enter " + item);
        for (PriorityDispatchQueue queue : existed) {
            System.out.println("addJobItemToWaitList:Token: in WaitList " + queue.getIndex()
                    + " has same subcriber " + item);
            queue.addObserver(itemInstance);
        }
        // The candidate list is set before the item enters waitingQueue, so a scan in
        // findSameSubscriberInWaitQueue never meets a parked item without candidates.
        itemInstance.setCandidateQueue(existed);
        waitingQueue.add(item);
        System.out.println("addJobItemToWaitList: add order " + item + " to waitingQueue");
        printdebug.printDebug("Debug", "addJobItemToWaitList: add order " + item + " to waitingQueue");
    }

    /**
     * this method must be blocked
     * 
     * @param queueIndex
     */
    public JobItemIF takeJobItem(int queueIndex) {
        System.out.println("DispatcherModule.JobIterIF taking Queue  ###############");
        printdebug.printDebug("Debug", "DispatcherModule.JobIterIF takeJobItem taking Queue no : "
                + Integer.toString(queueIndex) + "  ############### ");
        // Unlike getQueue, an out-of-range index is not mapped to queue 0.
        return (JobItemIF) queues[queueIndex].take();
    }

    public JobItemIF takeJobItemAndNotify(int queueIndex) {
        // Delegates to the queue's own takeJobItemAndNotify, and the debug line is written only
        // after the item is taken.
        JobItemIF retval = (JobItemIF) queues[queueIndex].takeJobItemAndNotify();
        printdebug.printDebug("Debug", "DispatcherModule takeJobItemAndNotify : "
                + Integer.toString(queueIndex) + "  ############### ");
        return retval;
    }

    public int getQueueSize(int queueIndex) {
        return queues[queueIndex].size();
    }

    public int getWaitingQueueSize() {
        // The count includes stale entries whose candidates dropped below two, because those are
        // removed only during the next scan in addJobItem.
        return waitingQueue.size();
    }
}
