/*
 * Contract a dispatch queue relies on: a subscriber key, a same-subscriber test, the candidate
 * queues, and a hash bucket.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import java.util.List;

public interface JobItemIF{
	
	public SubscriberID getSubscriberIdentifer();
	
	public boolean isSameSubscriber(JobItemIF jobItemIf);

	public List<PriorityDispatchQueue> getCandidateQueue();

	public void setCandidateQueue(List<PriorityDispatchQueue> queues);

	public int generateHashKey(int length);

}
