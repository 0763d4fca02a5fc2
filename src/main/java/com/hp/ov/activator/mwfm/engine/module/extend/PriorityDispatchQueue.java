/*
 * Holds JobItemIF entries in a PriorityBlockingQueue, so take() hands out the head by the items'
 * ordering and blocks while the queue is empty. take() records the removed item as
 * currentRunningJob. takeJobItemAndNotify() follows a successful take by clearing that field and
 * notifying the Observable observers, which lets a waiting party react each time a job leaves the
 * queue. The index is an identifier chosen by the creator, -1 when none is given.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import java.util.Iterator;
import java.util.Observable;
import java.util.concurrent.PriorityBlockingQueue;

public class PriorityDispatchQueue extends Observable {
    /**
     * No comparator is given, so ordering follows the natural ordering of the JobItemIF elements.
     */
    PriorityBlockingQueue<JobItemIF> queue = new PriorityBlockingQueue<JobItemIF>();

    /**
     * Set by take() and cleared by notifyWaitingQueue(); after a plain take() it stays set until
     * notifyWaitingQueue() is called.
     */
    Object currentRunningJob = null;

    private int index;
    private DispatcherDebug printdebug = new DispatcherDebug();


    public PriorityDispatchQueue(int index) {
        this.index = index;
    }

    public PriorityDispatchQueue() {
        index = -1;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    public Object getCurrentRunningJob() {
        return currentRunningJob;
    }

    public void setCurrentRunningJob(Object currentRunningJob) {
        this.currentRunningJob = currentRunningJob;
    }

    public Object peek() {
        return queue.peek();
    }

    public boolean add(JobItemIF obj) {
        return queue.add(obj);
    }

    /**
     * take out a JobItemIF from queue, waiting if necessary until  it becomes available;
     * returns null if interrupted while waiting
     */
    public Object take() {
        try {
            System.out.println("PriorityDispatchQueue.take taking Queue size "+ Integer.toString(queue.size()));
            printdebug.printDebug("Debug","PriorityDispatchQueue.take taking Queue "+ Integer.toString(queue.size()));

            // Blocks until an element exists; an interrupt lands in the catch, the exception
            // clears the interrupt flag, and null is returned.
            Object obj = queue.take();
            currentRunningJob = obj;

            printdebug.printDebug("Debug","PriorityDispatchQueue.take taking Queue completed "+ Integer.toString(queue.size()));

            if(null != obj) DispatcherLog.getLogger().info("job is taken out of queue for processing " + obj);
            return obj;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public Object[] toArray() {
        return queue.toArray();
    }

    /**
     * Observers are notified right after a job is taken, and the notify also clears currentRunningJob,
     * so it is null again once this returns.
     */
    public  Object takeJobItemAndNotify() {
        Object obj = take();

        if (obj != null) notifyWaitingQueue();
        return obj;
    }

    public void notifyWaitingQueue() {
        // Cleared before notifying, so observers that read getCurrentRunningJob during
        // notification already see null.
        currentRunningJob = null;
        // notifyObservers does nothing unless setChanged was called first.
        setChanged();
        notifyObservers();
    }

    public boolean isEmpty(){
        return queue.isEmpty();
    }

    /**
     * The iterator, like toArray, does not follow priority order.
     */
    public Iterator iterator() {
        return queue.iterator();
    }

    public int size() {
        return queue.size();
    }
}
