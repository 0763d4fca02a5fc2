/*
 * Worker loop that takes datagram work items from a shared EngineQueue and passes each one to
 * UDPSocketListenerModule.processSocketListenerWorkItem. It follows the same lock, wait, throttle
 * and suspend sequence as the TCP worker. The queue is the monitor that producers notify, while
 * the module supplies shutdown and suspend state and tracks the live thread count. Interrupts
 * during either wait are swallowed, so the loop simply checks its conditions again.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.mwfm.engine.ThreadManager;
import com.hp.ov.activator.mwfm.engine.WorkflowManagerUtils;
import com.hp.ov.activator.mwfm.engine.module.EngineQueue;
import com.hp.ov.activator.mwfmNLS.MsgHandler;

import java.text.MessageFormat;

public class UDPSocketListenerThread extends Thread
{
	private boolean			dynamic;
	private EngineQueue		queue;
	private UDPSocketListenerModule	module;
	
	public UDPSocketListenerThread(UDPSocketListenerModule module, String name, EngineQueue queue, boolean dynamic)
	{
		super(name);
		this.queue = queue;
		this.module = module;
		this.dynamic = dynamic;
	}

	public void run()
	{
		try
		{
		while (true)
		{
			UDPSocketListenerWorkItem 	socketListenerworkItem = null;
			synchronized(queue)
			{
				if (queue.isEmpty())
				{
					// Dynamic workers end once the queue is empty; only the others block on the
					// queue monitor.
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
					}
				}

				if (module.getShutdown())
				{
					return;
				}
				
				// Nothing to take after a wake-up, so the loop starts over and waits again.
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
							sleepLock.wait(module.getProcessClientSocketSleepInterval());
						}
					}
					catch (InterruptedException e)
					{
					}
				}
				
				// While the module is suspended, the worker blocks here until the thread manager
				// allows work, before any item is removed.
				if(module.isSuspended()){
					String msgtemp = MsgHandler.getString("1546", "Attempting to check if OK to run before picking socket requests from queue in cluster node {0}");
					String msg = MessageFormat.format(msgtemp, new Object[] {WorkflowManagerUtils.getHostName()});
					module.getContext().logInfo(msg);
					ThreadManager.waitUntilOKTimeToRun();
				}

			// Retaken to remove an item because another worker may have drained the queue during
			// the sleep.
			synchronized(queue)
			{
				if (queue.isEmpty())
				{
					continue;
				}
				socketListenerworkItem = (UDPSocketListenerWorkItem) queue.remove();
			}

			module.processSocketListenerWorkItem(socketListenerworkItem);
		}
		}
		finally
		{
			module.getContext().logDebug("Shutting down udp socketlistener thread: " + getName());
			// Decremented on every exit, including the dynamic-empty and shutdown returns and any
			// exception.
			module.decCurrent_threads();
		}

	}
};
