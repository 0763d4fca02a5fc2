/*
 * Wraps one provisioning order and its workflow name and parameters as a job, so that jobs for the
 * same subscriber are handled in order. getSubscriberIdentifer builds the subscriber key from the
 * order, and isSameSubscriber compares jobs by that key. The job observes each
 * PriorityDispatchQueue in its candidate list. When a queue reports a change and holds no job for
 * the same subscriber, update drops that queue; once a single queue remains, the job adds itself
 * to it. compareTo sets the order of jobs inside a queue.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.StringUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import org.apache.log4j.Logger;

public class JobItem extends AbstractJobItem{

	Logger logger = Logger.getLogger(getClass());

	private String workflowName = null;

	private HashMap paramMap = null;
	
	private OrderDescriptor order = null;

	/**
	 * The queues this job may still be placed in. update shrinks this list while holding the lock
	 * on this job, so setCandidateQueue must supply a mutable list before any queue notifies the
	 * job.
	 */
	private List<PriorityDispatchQueue> candidateQueue=null;

	@Override
	public List<PriorityDispatchQueue> getCandidateQueue() {
		return candidateQueue;
	}

	@Override
	public void setCandidateQueue(List<PriorityDispatchQueue> candidateQueue) {
		this.candidateQueue = candidateQueue;
	}

	/**
	 * Default constructor.<br>
	 */
	public JobItem() {
	}

	/**
	 * This constructor is used to create a job.<br>
	 * 
	 * @param workflowName
	 *            - hold the name of workflow.
	 * @param paramMap
	 *            - store the parameter for the workflow.
	 * @param order
	 *            - the order handled by this job.
	 */
	public JobItem(String workflowName, HashMap paramMap,OrderDescriptor order) {
		this.workflowName = workflowName;
		this.paramMap = paramMap;
		this.order = order;
	}

	@Override
	public SubscriberID getSubscriberIdentifer(){
		// Returns an empty SubscriberID when there is no order. Otherwise each identity field is
		// copied only when it is non-empty, so blank values leave the key's field unset.
		SubscriberID subscriberID = new SubscriberID();
		if(order == null){return subscriberID;}
		if(!StringUtils.isEmptyString(order.getMsisdn())){
			subscriberID.setMsisdn(order.getMsisdn());
		}
		if(!StringUtils.isEmptyString(order.getImsi())){
			subscriberID.setImsi(order.getImsi());	
		}
		if(!StringUtils.isEmptyString(order.getNewMsisdn())){
			subscriberID.setNewMsidn(order.getNewMsisdn());	
		}
		if(!StringUtils.isEmptyString(order.getNewImsi())){
			subscriberID.setNewImsi(order.getNewImsi());
		}
		if(!StringUtils.isEmptyString(order.getToken())){
			// Pulls the LOCKKEY=digits field out of the token and keeps the second element of the
			// returned array as the lock key.
			String[] lockey= TokenParseUtil.extractTokenField("LOCKKEY=\\d+",order.getToken());
			subscriberID.setLockKey(lockey[1]);
		}	

		return subscriberID;
	}
	
	
	public String getWorkflowName() {
		return workflowName;
	}

	/**
	 * This method is set work flow name.<br>
	 * 
	 * @param workflowName
	 * 
	 */
	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public HashMap getParamMap() {
		return paramMap;
	}

	/**
	 * This method is set parameter map.<br>
	 * 
	 * @param paramMap
	 * 
	 */
	public void setParamMap(HashMap paramMap) {
		this.paramMap = paramMap;
	}

	public OrderDescriptor getOrder() {
		return order;
	}

	/**
	 * This method is set order.<br>
	 * 
	 * @param order
	 * 
	 */
	public void setOrder(OrderDescriptor order) {
		this.order = order;
	}	
	
	@Override
	public synchronized boolean isSameSubscriber(JobItemIF jobItemIf) {
		if(jobItemIf==null){
			return false;
		}
		if(this.getSubscriberIdentifer().equals(jobItemIf.getSubscriberIdentifer())){
			return true;
		}
		return false;
	}

	/**
	 * The bucket is the order's service type modulo length, so type 7 with length 3 gives bucket
	 * 1.
	 */
	public int generateHashKey(int length) {
		return order.getPsServiceType()%length;
	}

	@Override
	public void update(Observable o, Object arg) {
		// Only a PriorityDispatchQueue may notify this job, because the cast fails for any other
		// Observable.
		PriorityDispatchQueue queue = (PriorityDispatchQueue)o;
		if(!DispatchUtils.hasSameSubscriberInQueue(queue,this)){
			synchronized(this){
				// The job stops observing the queue as well, so later changes to that queue no
				// longer reach it.
				candidateQueue.remove(queue);
				queue.deleteObserver(this);
				// once only one candidate queue is left, the job goes into it
				if(candidateQueue.size()==1){
					candidateQueue.get(0).add(this);
					logger.debug("add order "+this+" to queue"+candidateQueue.get(0).getIndex());
					System.out.println("############## JobItem add order "+this+" to <candidateQueue>"+candidateQueue.get(0).getIndex());
				}
			}
		}
	}

	@Override
	public int compareTo(Object o) {
		// Orders whose token equals NMT, ignoring case, sort first. Next come orders with FileID
		// 0, and ties are broken by ascending PsID. For example, two non-NMT orders with FileID 0
		// and PsIDs 12 and 30 compare as -1.
		JobItem item = (JobItem) o;
		if("NMT".equalsIgnoreCase(this.order.getToken()) && !("NMT".equalsIgnoreCase(item.getOrder().getToken()))){
			return -1;
		}else if(!("NMT".equalsIgnoreCase(this.order.getToken()))&& "NMT".equalsIgnoreCase(item.getOrder().getToken())){
			return 1;
		}else if(this.order.getFileID() ==0&& item.getOrder().getFileID()!=0){
			return -1;
		}else if(this.order.getFileID()!=0 && item.getOrder().getFileID()==0){
			return 1;
		}else{
			if (this.order.getPsID() > item.getOrder().getPsID()) {
				return 1;
			} else if (this.order.getPsID() < item.getOrder().getPsID()) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	@Override
	public String toString() {
		return "order:"+order.getPsID();
	}
	
}
