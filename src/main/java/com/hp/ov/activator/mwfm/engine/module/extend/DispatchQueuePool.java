/*
 * Spreads incoming orders over a fixed array of PriorityDispatchQueue instances so that an order
 * for a subscriber lands in the queue that already holds one for that subscriber. addJobItem asks
 * DispatchUtils which queues contain the same subscriber: exactly one means append there, none
 * means the next queue round robin, and more than one means sleep and retry through
 * addBlockedItem. FTP items skip this check and go by hash key. Consumers take work by queue
 * index, and the retry count and interval are read once from a properties file when the class
 * loads.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class DispatchQueuePool {
	Logger logger = Logger.getLogger(DispatchQueuePool.class);
	private PriorityDispatchQueue[] queues = null;
	private AtomicInteger roundRobinIndex = new AtomicInteger(0);
	private BlockingQueue<JobItemIF> waitingQueue = new LinkedBlockingQueue<JobItemIF>();
	private DispatcherDebug printdebug = new DispatcherDebug();
	private static int noOfRetries;
	private static int retryInterval ;
	
	/**
	 * Defaults of 3 retries and 10 seconds remain if the properties file is missing, unreadable or
	 * lacks a numeric value.
	 */
	static
	{
	  noOfRetries = 3;
	  retryInterval = 10;
	  
	  try
	   {
		  System.out.println("DispatchQueuePool loaded");
		  String custconfigFileName = "/opt/OV/ServiceActivator/solutions/OPERATOR_SPS/etc/config/sps_custom.properties";
		  File file = new File(custconfigFileName);
		  FileInputStream fileInput = new FileInputStream(file);
		  Properties properties = new Properties();
		  properties.load(fileInput);
		  fileInput.close();
		  // If the first value parses and the second does not, noOfRetries keeps the value from
		  // the file while retryInterval stays 10.
		  noOfRetries = Integer.parseInt(properties.getProperty("WAITING_QUEUE_RETRIES"));
		  retryInterval=Integer.parseInt(properties.getProperty("WAITING_QUEUE_RETRY_INTERVAL"));
		
		  DispatcherLog.getLogger().info("Configuration for waiting queue: No of retries#"+noOfRetries+
				                         "] Retry Interval["+retryInterval+" seconds]");}
	  catch (FileNotFoundException e) { e.printStackTrace();}
	   catch (IOException | NumberFormatException e) {e.printStackTrace();}
	}
	
	/**
	 * An index past the end falls back to queue 0, e.g. with 2 queues index 5 returns queue 0; a
	 * negative index still throws.
	 */
	public PriorityDispatchQueue getQueue(int index) {
		if (index >= queues.length)
			return queues[0];
		return queues[index];
	}

	/**
	 * With a single queue findQueues returns at most one queue, so addJobItem never reaches its
	 * retry branch.
	 */
	public DispatchQueuePool() {
		int queueSize=1;
		queues = new PriorityDispatchQueue[queueSize];	
		for (int i = 0; i < queueSize; i++) {
			queues[i] = new PriorityDispatchQueue(i);
		}
	}	
	
	/**
	 * queueSize must be positive: with zero, Math.floorMod throws ArithmeticException during
	 * round-robin placement, and a negative size throws on array creation.
	 */
	public DispatchQueuePool(int queueSize) {
		queues = new PriorityDispatchQueue[queueSize];	
		for (int i = 0; i < queueSize; i++) {
			queues[i] = new PriorityDispatchQueue(i);
		}
	}

	/**
	 * Returns each queue that already holds an order for the same subscriber as item, in array
	 * order; the list is empty when none does.
	 */
	public List<PriorityDispatchQueue> findQueues(JobItemIF item) {
		List<PriorityDispatchQueue> retval = new LinkedList<PriorityDispatchQueue>();
		for (PriorityDispatchQueue queue : this.queues) {
			if (DispatchUtils.hasSameSubscriberInQueue(queue, item)) {
				retval.add(queue);
				System.out.println("findQueues : queue.size() "+Integer.toString(queue.size())+" item :"+item.toString());
				System.out.println("findQueues : the queue "+queue.getIndex()+" already hasSameSubscriber of "+item);
			}
		}

		return retval;
	}

	/**
	 * Unlike normal orders, FTP items are placed by their hash key
	 * (queue 0 if the key cannot be computed).
	 */
	public void addFTPJobItem(JobItemIF item){
		int hash = 0;
		try {
			// The key is used directly as the array index; if generateHashKey throws, hash stays 0
			// and the item goes to queue 0.
			hash = item.generateHashKey(queues.length );
			DispatcherLog.getLogger().info("Added FTP Item " + item + " to queue "+ hash);
		} catch (Exception e) {
		}
		queues[hash].add(item);
	}
	
	
	/**
	 * Placements happen one at a time: while one order sleeps through its retries, every other
	 * addJobItem caller waits on this pool.
	 */
	public synchronized void addJobItem(JobItemIF item) {
		try {
			DispatcherLog.getLogger().info("Order received for processing:  " + item);
			List<PriorityDispatchQueue> candidateQueue = findQueues(item);
			DispatcherLog.getLogger().info("Number of candidate queues found for the order " + item + " is " + candidateQueue.size());
			/**
			 * If we find one queue, we simply add the job to this queue in the
			 * 'same' order. If we find more than one queue, we retry a
			 * configured number of times, waiting the configured interval
			 * before each attempt. If we do not find any queue, we simply add
			 * this to one of the queues in a round robin fashion.
			 */
			int cnt;
			if (candidateQueue.size() == 1) {
				candidateQueue.get(0).add(item);
				DispatcherLog.getLogger().info("Unprocessed Order for Same Subscriber exists in the Queue: add order " + item + " to queue "	+ candidateQueue.get(0).getIndex());
			} 
			else if (!candidateQueue.isEmpty()) {
				boolean processed = false;
				DispatcherLog.getLogger().info("More than one candidate queues found for the order " + item+ " candidate queues size is " + candidateQueue.size());
				// With the defaults this waits up to 3 x 10 = 30 seconds; each attempt repeats the
				// whole search and succeeds once the candidates drop to one or none.
				for (cnt = 0; cnt < noOfRetries; cnt++) {
					try {
						// An interrupt restores the flag and ends the retries, so the order is
						// then logged as never processed.
						Thread.sleep(retryInterval * 1000);
					} catch (InterruptedException e) {e.printStackTrace(); Thread.currentThread().interrupt(); break;}
					processed = addBlockedItem(item);
					if (processed) {
						DispatcherLog.getLogger().info("Waiting Job is processed " + item);
						break;
					}
				}

				if (!processed)	DispatcherLog.getLogger().error("Job is never processed, manual intervention is required: " + item + " "+ item.getSubscriberIdentifer().toString());
				else return;
			} 
			else {
					// floorMod keeps the index in range even after the counter wraps past
					// Integer.MAX_VALUE: counter 7 with 3 queues gives queue 1, and a wrapped
					// negative counter still maps into 0 to 2.
					int index = Math.floorMod(this.roundRobinIndex.getAndIncrement(), this.queues.length);
					DispatcherLog.getLogger().info("No Pending orders exists for the same subscriber: add order " + item+ " to queue " + index);
					this.queues[index].add(item);
			}
		} catch (Exception ex) {
			DispatcherLog.getLogger().error("Exception while processing the order " + item, ex);
		}

	}

	public JobItemIF takeJobItem(int queueIndex) {
	    System.out.println("DispatcherModule.JobIterIF taking Queue  ###############");
	    printdebug.printDebug("Debug","DispatcherModule.JobIterIF takeJobItem taking Queue no : "+Integer.toString(queueIndex)+"  ############### ");
		return (JobItemIF) this.queues[queueIndex].take();
	}

	public JobItemIF takeJobItemAndNotify(int queueIndex) {
		 JobItemIF retval = (JobItemIF) this.queues[queueIndex].takeJobItemAndNotify();
		 printdebug.printDebug("Debug","DispatcherModule takeJobItemAndNotify : "+Integer.toString(queueIndex)+"  ############### ");
		return retval;
	}
	
	public int getQueueSize(int queueIndex) {
		return this.queues[queueIndex].size();
	}

	public int getWaitingQueueSize() {
		return waitingQueue.size();
	}

	
	/**
	 * Returns true only when item was placed, which happens when one or no queue holds the same
	 * subscriber; more than one candidate, or an exception, returns false so the caller tries
	 * again.
	 */
	private boolean addBlockedItem(JobItemIF item) {
		try {
			DispatcherLog.getLogger().info(
					"Blocked Order received for processing:  " + item);
			List<PriorityDispatchQueue> candidateQueue = findQueues(item);

			if (candidateQueue.size() == 1) {
				candidateQueue.get(0).add(item);
				DispatcherLog.getLogger().info(
						"added blocked order " + item + " to queue "
								+ candidateQueue.get(0).getIndex());
				return true;
			} 
			else if (candidateQueue.isEmpty()) {
				int index = Math.floorMod(this.roundRobinIndex.getAndIncrement(), this.queues.length);
				DispatcherLog.getLogger().info("added blocked order " + item + " to queue " + index);
				this.queues[index].add(item);
				return true;
			}
		} 
		catch (Exception ex) {
			DispatcherLog.getLogger().error(
					"Exception while processing:  "
							+ "blocked order " + item, ex);
		}
		
		DispatcherLog
				.getLogger()
				.error(
						"Blocked order could not be processed "
								+ item);
		return false;
	}
}
