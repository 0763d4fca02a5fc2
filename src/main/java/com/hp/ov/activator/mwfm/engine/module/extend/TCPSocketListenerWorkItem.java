/*
 * Work item that wraps one accepted client socket, tagged with a class-wide sequential job id and
 * a fixed priority of -1.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.mwfm.EngineWorkItem;

import java.net.Socket;

/** 
 * WorkItem that encapsulates an accepted client socket.
 *  
 */
public class TCPSocketListenerWorkItem implements EngineWorkItem
{
	private Socket clientSocket;
   private long jobId;
   private static Long count = new Long(0);
	
	
	public TCPSocketListenerWorkItem(Socket clientSocket) {
		this.clientSocket = clientSocket;
	    synchronized(TCPSocketListenerWorkItem.class) 
        {
            // Ids start at 1 and are assigned under the class lock; when the counter reaches
            // Long.MAX_VALUE it resets to 0, so the item after the one with id Long.MAX_VALUE gets
            // id 1.
            jobId = ++count;
            if (count.longValue() == Long.MAX_VALUE)
            {
                count = new Long(0);
            }
		}
	}
	
	public Socket getClientSocket() {
		return clientSocket;
	}
	public void setClientSocket(Socket clientSocket) {
		this.clientSocket = clientSocket;
	}
	
	
	public long getJobId()
    {
        return jobId;
    }
    
    public int getPriority()
    {
        return -1;
    }
}
