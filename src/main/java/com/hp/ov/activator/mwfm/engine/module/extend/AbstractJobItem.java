/*
 * Base for job items that wait on several candidate dispatch queues and end up in one. Each item
 * observes its candidate queues. When a queue reports a change and no longer holds an item of the
 * same subscriber, the item drops that queue. Once exactly one candidate is left, the item joins
 * that queue. Subclasses supply the subscriber key, the same-subscriber test and the ordering.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public abstract class AbstractJobItem implements JobItemIF, Observer, Comparable {

	Logger logger = Logger.getLogger(this.getClass());

	/**
	 * 该对象对应的候选队列，因为通常一个订单的候选队列有可能为多个
	 */
	private java.util.List<PriorityDispatchQueue> candidateQueue =null;

	
	
	public java.util.List<PriorityDispatchQueue> getCandidateQueue() {
		return candidateQueue;
	}


	public void setCandidateQueue(java.util.List<PriorityDispatchQueue> candidateQueue) {
		this.candidateQueue = candidateQueue;
	}


	/**
	 * 获取按订户分组的订户标识
	 */
	public abstract SubscriberID getSubscriberIdentifer();

	/**
	 * 判断是否同一订户，是的话参与竞争。
	 */
	public abstract boolean isSameSubscriber(JobItemIF jobItemIF);

	/**
	 * 候选队列异动时触发
	 */
	public void update(Observable o, Object arg) {

		PriorityDispatchQueue pdq = (PriorityDispatchQueue) o;
		// While the notifying queue still holds an item of this subscriber, the item keeps waiting
		// on it; candidateQueue must have been set before the item observes any queue.
		if (!DispatchUtils.hasSameSubscriberInQueue(pdq, this)) {

			synchronized (this) {

				//从候选队列中移除
				this.candidateQueue.remove(pdq);

				//删除队列观察者
				pdq.deleteObserver(this);
				
				// 添加到队列
				if (this.candidateQueue.size()==1) {
					this.candidateQueue.get(0).add(this);
					logger.debug("add order " + this.toString()+" to queue"+this.candidateQueue.get(0).getIndex());
					System.out.println("########### AbstractJobItem.update add order " + this.toString()+" to queue"+this.candidateQueue.get(0).getIndex());
				}
			}

		}
	}

	/**
	 * 比较规则
	 */
	public abstract int compareTo(Object o);

}
