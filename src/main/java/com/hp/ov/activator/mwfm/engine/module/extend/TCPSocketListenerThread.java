/*
 * Worker loop that takes accepted-connection work items from a shared EngineQueue and passes each
 * one to TCPSocketListenerModule.processSocketListenerWorkItem. The queue object serves as both
 * the lock and the wait/notify monitor shared with whatever enqueues items. The module supplies
 * the shutdown, suspend and throttle settings and tracks the live thread count. Each pass takes
 * the lock to wait or exit, releases it to sleep and wait for run time, then retakes it to remove
 * one item.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.mwfm.engine.ThreadManager;
import com.hp.ov.activator.mwfm.engine.WorkflowManagerUtils;
import com.hp.ov.activator.mwfm.engine.module.EngineQueue;
import com.hp.ov.activator.mwfm.engine.module.SolutionXMLLogModule;
import com.hp.ov.activator.mwfmNLS.MsgHandler;

import java.text.MessageFormat;

public class TCPSocketListenerThread extends Thread
{
	private boolean			dynamic;
	private EngineQueue		queue;
	private TCPSocketListenerModule	module;
	
	/**
	 * Optional; when it is null, the log helpers below write nothing.
	 */
	SolutionXMLLogModule logModule=null;
	
	public TCPSocketListenerThread(TCPSocketListenerModule module, String name, EngineQueue queue, boolean dynamic, SolutionXMLLogModule logModule)
	{
		super(name);
		this.queue = queue;
		this.module = module;
		this.dynamic = dynamic;
		this.logModule=logModule;
	}	
	
	public void run()
	{
		try
		{
		while (true)
		{
			TCPSocketListenerWorkItem 	socketListenerworkItem = null;
			synchronized(queue)
			{
				if (queue.isEmpty())
				{
					// Dynamic workers exit as soon as the queue is empty instead of waiting, so
					// only non-dynamic workers stay resident.
					if (dynamic)
					{
						return;
					}

					try
					{
						queue.wait();
					}
					catch (InterruptedException e)
					{
						System.out.println("####### localInterruptedException1 "+e.toString());
					}
				}

				// Checked after every wake-up, so a notify during shutdown ends the worker even if
				// items remain queued.
				if (module.getShutdown())
				{
					logDebug2(Thread.currentThread().getName() + " shutdown");
					return;
				}
				
				// A wake-up with nothing queued, after an interrupt or when another worker took
				// the item, goes back to the top of the loop.
				if (queue.isEmpty())
				{
					continue;
				}
			}

				// The queue is not held while the worker sleeps or waits for its run time.
				if(module.getProcessClientSocketSleepInterval() > 0){
					String msgtemp = MsgHandler.getString("2248", "Attempting to pick socket requests from queue in cluster node {0}");
					String msg = MessageFormat.format(msgtemp, new Object[] {WorkflowManagerUtils.getHostName()});
					module.getContext().logInfo(msg);
					try
					{
						Object sleepLock = new Object();
						synchronized (sleepLock)
						{
							// Timed wait on a private object, used as a plain sleep that nothing
							// else can notify.
							sleepLock.wait(module.getProcessClientSocketSleepInterval());
						}
					}
					catch (InterruptedException e)
					{
						System.out.println("####### localInterruptedException2 "+e.toString());
					}
				}
				
				if(module.isSuspended()){
					String msgtemp = MsgHandler.getString("1546", "Attempting to check if OK to run before picking socket requests from queue in cluster node {0}");
					String msg = MessageFormat.format(msgtemp, new Object[] {WorkflowManagerUtils.getHostName()});
					module.getContext().logInfo(msg);
					ThreadManager.waitUntilOKTimeToRun();
				}

			// Checked again under the lock because other workers may have emptied the queue while
			// this one slept.
			synchronized(queue)
			{
				if (queue.isEmpty())
				{
					continue;
				}
				socketListenerworkItem = (TCPSocketListenerWorkItem) queue.remove();
			}

			// Processing runs outside the lock so other workers can dequeue in parallel.
			module.processSocketListenerWorkItem(socketListenerworkItem);
		}
		}
		finally
		{
			// Runs on every exit path, including exceptions from processing, so the module's
			// thread count stays accurate.
			module.getContext().logDebug("Shutting down tcp socketlistener thread: " + getName());
			module.decCurrent_threads();
		}

	}
	
 /**
  * Writes a level 2 entry; logDebug, logDebug2 and logError use levels 3, 4 and 0 with the same
  * source name.
  */
 protected void logInfo(String message)
    {
	  if(logModule!=null){
        Logger logger = logModule.getLogger();
        logModule.getLogger();
        logger.enqueue(2, 0, "TCPSocketListenerModule", -1, null, message);
	  }
    }

    protected void logDebug(String message)
    {
  	  if(logModule!=null){
        Logger logger = logModule.getLogger();
        logModule.getLogger();
        logger.enqueue(3, 0, "TCPSocketListenerModule", -1, null, message);
  	  }
        
    }

    protected void logDebug2(String message)
    {
  	  if(logModule!=null){
        Logger logger = logModule.getLogger();
        logModule.getLogger();
        logger.enqueue(4, 0, "TCPSocketListenerModule", -1, null, message);
  	  }
        
    }

    protected void logError(String message)
    {
  	  if(logModule!=null){
        Logger logger = logModule.getLogger();
        logModule.getLogger();
        logger.enqueue(0, 0, "TCPSocketListenerModule", -1, null, message);
  	  }
        
    }
	
};
