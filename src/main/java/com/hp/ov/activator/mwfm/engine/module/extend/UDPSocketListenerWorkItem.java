/*
 * Work item that carries the text of one received datagram, with a class-wide sequential job id
 * and a fixed priority of -1.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.mwfm.EngineWorkItem;

/** 
 * WorkItem that encapsulates the content of a received datagram.
 *  
 */
public class UDPSocketListenerWorkItem implements EngineWorkItem
{
	private String content;
	private long jobId;
    private static Long count = new Long(0);
	
	
	public UDPSocketListenerWorkItem(String content) {
		this.content = content;
	    synchronized(UDPSocketListenerWorkItem.class) 
        {
            // Concurrent constructors get distinct ids under the class lock; after Long.MAX_VALUE
            // the count restarts at 0, so the next id is 1.
            jobId = ++count;
            if (count.longValue() == Long.MAX_VALUE)
            {
                count = new Long(0);
            }
		}
	}
	
	public String getContent(){
		return content;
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
