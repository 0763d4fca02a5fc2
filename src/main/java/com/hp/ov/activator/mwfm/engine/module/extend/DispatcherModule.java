/*
 * Polls the system database for new orders and hands each one to pools of worker threads that
 * start the "Controller" workflow and block until it ends. init turns the configured interval and
 * concurrency values into a millisecond interval and two queue pools. It starts one
 * StartAndWaitJobThread per queue, then two dispatcher threads that share this Runnable, one for
 * token orders and one for FTP orders. Each dispatcher thread waits on its monitor, skips polling
 * when another host is reported as master of "dispatcher_monitor", and routes every fetched order
 * to the FTP or the token pool. shutdown sets a flag and wakes the dispatcher's monitors.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.db.DBUtils;
import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFConnectivityException;
import com.hp.ov.activator.mwfm.component.WFDBException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.component.WFMasterSlaveException;
import com.hp.ov.activator.mwfm.component.WFModuleNotDefinedException;
import com.hp.ov.activator.mwfm.component.WFUniqueWorkflowException;
import com.hp.ov.activator.mwfm.engine.ThreadManager;
import com.hp.ov.activator.mwfm.engine.module.ClusterNodeBean;
import com.hp.ov.activator.mwfm.engine.module.KeepAliveModule;
import com.hp.ov.activator.mwfm.engine.module.SolutionXMLLogModule;
import com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.StringUtils;
import com.hp.ov.activator.mwfmNLS.MsgHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Module that is both the workflow-manager module and the Runnable behind the two dispatcher
 * threads; the thread name chosen in init decides which kind of order a run() loop fetches.
 */
public class DispatcherModule extends WorkflowManagerModule implements Runnable{

	/*
	 * The interval that how long the dispatcher runs to get new orders from
	 * database. prompt: the parameter is configured as seconds to run the
	 * Dispatcher module, so it needs to be translated into milliseconds for
	 * timer based events.
	 */
	private static final String DISPATCHER_SLEEPINTERVAL = "interval";
        /**
         * Parameter name reported in the error message of both concurrency setters.
         */
        private static final String DISPATCHER_CONCURRENCY = "concurrency";

	/**
	 * Holds seconds as parsed by setInterval; init converts it in place to milliseconds, so every
	 * wait after init uses milliseconds.
	 */
	private long sleep_interval = 0L;

	private boolean shutdown = false;
        
        /**
         * Dispatcher thread whose name contains "Token"; run() keys on that word to pick type 0.
         */
        private Thread dispatcherTokenThread = null;
        private Thread dispatcherFtpThread = null;
        
        /**
         * Static, so the count of pending token notifications is shared by every instance; guarded
         * by tokenObject.
         */
        private static int tokenOrderCount = 0;
        /**
         * Static counter guarded by ftpObject; run() clamps it at zero after each batch.
         */
        private static int ftpOrderCount = 0;
        
        /**
         * Monitor the token dispatcher thread waits on; orderNotify and shutdown notify it.
         */
        private Object tokenObject = new Object();
        /**
         * Monitor the FTP dispatcher thread waits on; shutdown notifies it.
         */
        private Object ftpObject = new Object();

	/*
	 * Used for lock.
	 */
	private Object waitObject = new Object();

	/**
	 * Monitor used to hold a dispatcher thread while the local job count is at or above 1024;
	 * notifyDecreaseInJobCount releases one waiter.
	 */
	private Object jobCountWaitObject = new Object();

        /**
         * Number of token worker threads and token queues; stays 20 unless setConcurrency parses a
         * value first.
         */
        private int concurrency = 20;
        private int ftpconcurrency = 20;
        
        /**
         * Token-order queues, one per worker thread; created in init, so they are null until init
         * runs.
         */
        private DispatchQueuePool jobQueues = null;
        private DispatchQueuePool ftpJobQueues = null;

	/**
	 * Set by run() from the "dispatcher_log" module; while null, the logInfo, logDebug, logDebug2
	 * and logError overrides drop their messages.
	 */
	SolutionXMLLogModule logModule = null;

        private DispatcherDebug printdebug = new DispatcherDebug();        
        
	public DispatcherModule() {

	}

	/**
	 * Parses the polling interval in seconds. A value whose trimmed form starts with "-" is
	 * rejected up front; null or non-numeric text fails in Long.parseLong and is reported with the
	 * same WFConfigException. For example "45" stores 45, which init later makes 45000 ms.
	 */
	public void setInterval(String sleepIntervalStr)
			throws WFConfigException {

		if ((sleepIntervalStr != null)
				&& (sleepIntervalStr.trim().startsWith("-"))) {

			throw new WFConfigException(MessageFormat.format(MsgHandler
					.getString("1156",
							"''{0}'' is not a valid value for parameter {1}"),
					sleepIntervalStr, DISPATCHER_SLEEPINTERVAL));

		}

		try {

			sleep_interval = Long.parseLong(sleepIntervalStr);
		} catch (Exception exce) {
			throw new WFConfigException(MessageFormat.format(MsgHandler
					.getString("1156",
							"''{0}'' is not a valid value for parameter {1}"),
					sleepIntervalStr, DISPATCHER_SLEEPINTERVAL));
		}
	}
        /**
         * Parses the FTP worker count with the same rules as setInterval: leading "-" rejected,
         * and any parse failure, null included, becomes a WFConfigException.
         */
        public void setFtpconcurrency(String concurrencyFtpStr)
			throws WFConfigException {
		if ((concurrencyFtpStr != null)
				&& (concurrencyFtpStr.trim().startsWith("-"))) {

			throw new WFConfigException(MessageFormat.format(MsgHandler
					.getString("1156",
							"''{0}'' is not a valid value for parameter {1}"),
					concurrencyFtpStr, DISPATCHER_CONCURRENCY));

		}

		try {

			ftpconcurrency = Integer.parseInt(concurrencyFtpStr);
		} catch (Exception exce) {
			throw new WFConfigException(MessageFormat.format(MsgHandler
					.getString("1156",
							"''{0}'' is not a valid value for parameter {1}"),
					concurrencyFtpStr, DISPATCHER_CONCURRENCY));
		}

	}
  
	/**
	 * Parses the token worker count; "-3" is rejected before parsing and "abc" fails in
	 * Integer.parseInt, both as WFConfigException.
	 */
	public void setConcurrency(String concurrencyStr)
			throws WFConfigException {
		if ((concurrencyStr != null)
				&& (concurrencyStr.trim().startsWith("-"))) {

			throw new WFConfigException(MessageFormat.format(MsgHandler
					.getString("1156",
							"''{0}'' is not a valid value for parameter {1}"),
					concurrencyStr, DISPATCHER_CONCURRENCY));

		}

		try {

			concurrency = Integer.parseInt(concurrencyStr);
		} catch (Exception exce) {
			throw new WFConfigException(MessageFormat.format(MsgHandler
					.getString("1156",
							"''{0}'' is not a valid value for parameter {1}"),
					concurrencyStr, DISPATCHER_CONCURRENCY));
		}

	}
        
        
	/**
	 * Initializes this module
	 */
	@Override
	public void init(HashMap parameters) throws WFConfigException,
			WFException {
		// Runs the parent's init before anything here reads sleep_interval or the concurrency
		// fields.
		super.init(parameters);
                // Sets up the master/slave state that getMaster reports on the next line.
                createMasterSlaveState();
                context.logDebug("master:"+getMaster());
                
                context.logDebug("concurrency:"+concurrency);
		/*
		 * check validation of parameter sleepinterval , change it from s to ms.
		 */
		if (sleep_interval == 0) {
			sleep_interval = 30000;
		} else {
			sleep_interval = sleep_interval * 1000;
		}
                // The pools must exist before the worker threads below, because each thread is
                // bound to one queue taken from them by index.
                jobQueues = new DispatchQueuePool(concurrency);
                ftpJobQueues = new DispatchQueuePool(ftpconcurrency);
                
                System.out.println("Concurrency: "+Integer.toString(concurrency));
                System.out.println("ftpConcurrency :"+Integer.toString(ftpconcurrency));
                
                // One worker per queue index, so concurrency 20 gives queues 0 to 19, each drained
                // by its own thread named like "StartAndWaitJobThreadNONFTP" followed by the
                // index.
                for(int i = 0; i < concurrency; i++) {
                    StartAndWaitJobThread thread = new StartAndWaitJobThread(jobQueues.getQueue(i),"NONFTP");
                    thread.start();
                }
                for(int i = 0; i < ftpconcurrency; i++) {
                    StartAndWaitJobThread thread = new StartAndWaitJobThread(ftpJobQueues.getQueue(i),"FTP");
                    thread.start();
                }
                // Both dispatcher threads run this same object's run(); only the word "Token" in
                // the first name makes its loop fetch type 0 orders.
                dispatcherTokenThread = new Thread(this,"Dispatcher Token "+context.getModuleName());
                dispatcherFtpThread = new Thread(this,"Dispatcher FTP "+context.getModuleName());
                dispatcherTokenThread.start();
                dispatcherFtpThread.start();
	}

	/**
	 * True for null or text that is empty after trimming, such as "   ".
	 */
	public boolean isEmptyString(String str) {
		if (str == null) {
			return true;
		} else if (str.trim().equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Wakes the token dispatcher only when the count goes from 0 to 1, since that thread waits
	 * only while the count is zero; a second call before the next batch just raises the count to
	 * 2.
	 */
	public void orderNotify(){
		synchronized (tokenObject){
			tokenOrderCount++;
			if (tokenOrderCount == 1){
				tokenObject.notifyAll();
			}
		}
	}
        
        /**
         * An order goes to the FTP pool when it has a non-zero file ID and an empty or null token;
         * for example file ID 7 with token "" is FTP, while file ID 7 with any token is not.
         */
        private boolean isFTPOrder(OrderDescriptor order){
            
            if ((order.getFileID() != 0) && (StringUtils.isEmptyString(order.getToken()))){
                return true;
            }
            return false;
        }
        
	/**
	 * Main loop for both dispatcher threads: wait, confirm this host is the dispatcher master,
	 * fetch orders above the psID cursor, queue each one, then lower the pending count and move
	 * the cursor.
	 */
	public void run() {

		// Cursor passed to OrderBean.getOrders; kept per thread, starts at 0 and moves after each
		// non-null batch.
		long minPsID = 0;
                OrderDescriptor[] orders = null ;
                // Stays -1 (FTP) unless the thread name contains "Token".
                int type = -1;// 0-- token ; -1--ftp
                context.logInfo(Thread.currentThread().getName()+" Start... ");
                if (Thread.currentThread().getName().contains("Token")){
                    type = 0;
                }
                try{
                    // A failed lookup leaves logModule null, so the module's own log methods write
                    // nothing for this thread.
                    logModule =  (SolutionXMLLogModule) context.getModule("dispatcher_log");
                } catch(Exception e){
                    e.printStackTrace();
                }
                try {
                    // Fixed 120-second pause before the first poll; a shutdown during it is seen
                    // only at the loop test.
                    Thread.sleep(120000L);
                } catch (Exception e) {
                }
                
		while (!shutdown) {
			Connection c = null;

			try {

                                // The thread waits only when no notifications are pending, and
                                // then for at most sleep_interval, so it polls at least once per
                                // interval even without notifications.
                                if(type == 0){
                                    synchronized (tokenObject){
                                        if (tokenOrderCount == 0){
                                            try {
                                                tokenObject.wait(sleep_interval);
                                            } catch (InterruptedException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                } else {
                                    synchronized (ftpObject){
                                        if (ftpOrderCount == 0){
                                            try {
                                                ftpObject.wait(sleep_interval);
                                            } catch (InterruptedException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                String nodeName = "";
                                try {
                                    // The master reported for "dispatcher_monitor" decides which
                                    // host fetches orders; if the lookup throws, nodeName keeps
                                    // its empty-string start value.
                                    nodeName = context.getRemoteInterface().getMaster("dispatcher_monitor");
                                    logDebug("nodeName : "+nodeName);
                                } catch (WFDBException e1) {
                                    e1.printStackTrace();
                                    logError(e1.getMessage());
                                } catch (WFModuleNotDefinedException e1) {
                                    e1.printStackTrace();
                                    logError(e1.getMessage());
                                }
                                String hostname = context.getRemoteInterface().getHostName();
                                try{
                                // A non-master host sleeps a full interval and returns to the loop
                                // test without touching the database; an exception thrown by the
                                // check is logged and the loop goes on to fetch orders.
                                if (!nodeName.equalsIgnoreCase(hostname)){
                                    try {
                                        Thread.sleep(sleep_interval);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                    continue;
                                }
                                } catch (Exception e){
                                    e.printStackTrace();
                                    logError(e.getMessage());
                                }

				// Opened per pass and released in the finally block, whether the pass fails or
				// succeeds.
				c = getConnection(false);

                                System.out.println("getOrders : , initial status: " + Integer.toString(OrderBean.INITIAL_STATUS) + " ,retry status: "
                                        + Integer.toString(OrderBean.RETRY_STATUS) + ", minPSID:" + Long.toString(minPsID) + ", type:"
                                        + Integer.toString(type));
                                printdebug.printDebug("Debug","start getOrders : , initial status: " + Integer.toString(OrderBean.INITIAL_STATUS) + " ,retry status: "
                                        + Integer.toString(OrderBean.RETRY_STATUS) + ", minPSID:" + Long.toString(minPsID) + ", type:"
                                        + Integer.toString(type));
                                // Fetches orders in initial or retry status past minPsID, filtered
                                // by this thread's type.
                                orders = OrderBean.getOrders(c, OrderBean.INITIAL_STATUS, OrderBean.RETRY_STATUS, minPsID, type);
                                System.out.println("##### ... finish getOrders : ... ");

                                if (orders != null) {
                                    System.out.println("Dispatcher Module the length of array is " + orders.length);
                                    for (int index = 0; index < orders.length; index++) {
                                        OrderDescriptor newbie = orders[index];
                                        // Null entries in the returned array are skipped but still
                                        // count toward orders.length when the pending counter is
                                        // lowered.
                                        if (newbie == null) {
                                            continue;
                                        }
                                        System.out.println("tokenOrderCount " + Integer.toString(tokenOrderCount));
                                        System.out.println("ftpOrderCount " + Integer.toString(ftpOrderCount));
                                        // The LOCKKEY token field is only extracted for debug
                                        // output while token notifications are pending, and
                                        // only from an order that has a token.
                                        if (!StringUtils.isEmptyString(newbie.getToken()) && tokenOrderCount > 0) {
                                            String[] lockey = TokenParseUtil.extractTokenField("LOCKKEY=\\d+", newbie.getToken());
                                            printdebug.printDebug("Debug ", "lockey: " + lockey[1]);
                                        }
				
/*
					 * Got here through normal processing workflow - process
					 * always the parent of the order.
					 */
					String workflowName = "Controller";

					if (workflowName != null) {

						// Parameters handed to the workflow: the order itself under "parent_order"
						// and its priority under "PRIORITY".
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("parent_order", newbie);

						map.put("PRIORITY", newbie.getPriority());
						logDebug("parent_order : " + newbie.getPsID());
                                                System.out.println("parent_order : " + newbie.getPsID());
                                                printdebug.printDebug("Debug","parent_order : " + newbie.getPsID());
						synchronized (jobCountWaitObject) {
                                                    System.out.println("start calling : "+workflowName+" order : "+newbie.getPsID());
                                                    // Back-pressure: once the local job count reaches
                                                    // 1024, the thread waits on jobCountWaitObject until
                                                    // notifyDecreaseInJobCount or shutdown notifies it.
                                                    int currentJobCount = context.getRemoteInterface().getLocalJobCount();
                                                    int wf_max_work_lenght = 1024;
							if (currentJobCount >= wf_max_work_lenght) {
								try {
									logInfo(MsgHandler
											.getString(
													"1527",
													"The current job count exceeded the configured max work length list, "
															+ "waiting till it goes below the threshold value"));
									jobCountWaitObject.wait();

								} catch (InterruptedException ex) {
									
									logError("Exception while waiting in the run() call, before reading the message!");
								}
							}
						}
                                                
                                                // Called before each order is queued, after the
                                                // job-count check.
                                                ThreadManager.waitUntilOKTimeToRun();
/*
							 * Even if our thread is notified to wakeup or
							 * sleep-time expires shutdown remains true, so that
							 * the thread stops its functionality.
							 */
						if (shutdown == false) {
							try {
                                                            // FTP orders go to ftpJobQueues and all others to
                                                            // jobQueues, whichever dispatcher thread fetched
                                                            // them.
                                                            if (isFTPOrder(newbie)){
                                                                logDebug("add to ftp job queue:" +newbie.getPsID());
                                                                ftpJobQueues.addFTPJobItem(new JobItem(workflowName,map,newbie));
                                                                System.out.println("add to ftp JOB queue:" +newbie.getPsID());
                                                            } else {
                                                                logDebug("add to token job queue:" +newbie.getPsID());
                                                                jobQueues.addJobItem(new JobItem(workflowName,map,newbie));
                                                                System.out.println("add to token job queue:" +newbie.getPsID());
                                                                printdebug.printDebug("Debug","added to token job queue -- order :"+newbie.getPsID() + ", msisdn: "+newbie.getMsisdn()+", imsi: "+newbie.getImsi());
                                                            }
							} catch (Exception e) {
                                                            e.printStackTrace();
								context
										.logError("unexpected error starting workflow: 0-->"
												+ e
														.toString());
							}
						}
                                        }
                                        // Lowers the pending count by the whole batch size and
                                        // clamps at zero; with 3 pending notifications and 5
                                        // orders fetched, 3 - 5 = -2 becomes 0, so the next pass
                                        // waits again.
                                        if (type == 0){
                                            synchronized (tokenObject){
                                                tokenOrderCount = tokenOrderCount - orders.length;
                                                if (tokenOrderCount < 0){
                                                    tokenOrderCount = 0;
                                                } 
                                            }
                                        } else {
                                            synchronized (ftpObject){
                                                ftpOrderCount = ftpOrderCount - orders.length;
                                                if (ftpOrderCount < 0){
                                                    ftpOrderCount = 0;
                                                } 
                                            }
                                        }
                                    }
                                    // Advances the cursor to the psID of the last order in the array.
                                    for (OrderDescriptor last : orders) {
                                        // After the loop minPsID holds the psID of the last
                                        // non-null order in the array, whatever its size, and the
                                        // next getOrders call starts from it.
                                        if (last != null) minPsID = last.getPsID();
                                    }
                                    System.out.println(System.currentTimeMillis() + ": current min psid is" + minPsID);
                                }

			} catch (RemoteException ex) {

				logError("unexpected error starting workflow: 1->"
						+ ex.toString());

			} catch (WFConnectivityException wfConnEx) {
				// Connectivity failures are logged at info level and flagged to the "keep_alive"
				// module through setDbFailureOnTakeover(true).
				logInfo("Database connectivity error: " + wfConnEx.toString());
				KeepAliveModule keepAliveModule = (KeepAliveModule) context
						.getModule("keep_alive");
				keepAliveModule.setDbFailureOnTakeover(true);

			} catch (SQLException ex) {

				logError("unexpected error when retrieving the initial parent order: "
						+ ex.toString());
				// Only SQL errors that DBUtils classifies as connection failures set the
				// keep-alive flag; others are logged and the next pass retries.
				if (DBUtils.isDBConnectionFailure(ex)) {
					KeepAliveModule keepAliveModule = (KeepAliveModule) context
							.getModule("keep_alive");
					keepAliveModule.setDbFailureOnTakeover(true);
				}
			} finally {
				releaseConnection(c);
			}
		}
		logInfo(Thread.currentThread().getName()+" Close ....");
                System.out.println(Thread.currentThread().getName()+" Close ....");
	}

	/**
	 * Wakes at most one dispatcher thread held by the job-count limit; it uses notify, while
	 * shutdown uses notifyAll.
	 */
	public void notifyDecreaseInJobCount() {
		synchronized (jobCountWaitObject) {
			jobCountWaitObject.notify();
			logInfo(MsgHandler
					.getString("1529",
							"Notified the cabsAdaptor module that current job count has "
									+ "gone below configured max work length list"));
		}
	}

	/**
	 * Sets the flag first, so every thread woken below sees shutdown when it tests it, then
	 * removes this node's master/slave entry.
	 */
	public void shutdown() {

		shutdown = true;

		/*
		 * To wait the thread to shutdown even if there are no orders to process
		 */
		synchronized (waitObject) {
			// Releases a thread waiting inside sleep() so it does not sit out the rest of its
			// interval.
			waitObject.notifyAll();
		}
                
                synchronized (tokenObject){
                    tokenObject.notifyAll();
                }
                synchronized (ftpObject){
                    ftpObject.notifyAll();
                }

		// Releases dispatcher threads held by the job-count limit; once released they skip queuing
		// because shutdown is already true.
		synchronized (jobCountWaitObject) {
			jobCountWaitObject.notifyAll();
		}
                
                try {
                    deleteMasterSlaveEntry();
                } catch (WFMasterSlaveException ex) {
                    Logger.getLogger(DispatcherModule.class.getName()).log(Level.SEVERE, null, ex);
                } catch (WFConnectivityException ex) {
                    Logger.getLogger(DispatcherModule.class.getName()).log(Level.SEVERE, null, ex);
                }
	}

	private Connection getConnection(boolean forUpdate)
			throws WFConnectivityException {

		// forUpdate is passed straight to DBUtils; run() always asks with false.
		return DBUtils.getSystemDBConnection(forUpdate);
	}

	private void releaseConnection(Connection conn) {
		DBUtils.releaseSystemDBConnection(conn);
	}

	/**
	 * Timed wait of sleep_interval on waitObject that shutdown can cut short; it logs how many
	 * milliseconds were actually spent.
	 */
	private void sleep() {

		context.logDebug2(Thread.currentThread().getName()+" begin sleep.... ");
		long sleep_begin_time = System.currentTimeMillis();
		try {
			synchronized (waitObject) {
				waitObject.wait(sleep_interval);
			}
		} catch (InterruptedException e) {

		}
		long sleep_period = System.currentTimeMillis() - sleep_begin_time;
		context.logDebug2(Thread.currentThread().getName()+" already sleep " + sleep_period
				+ " milliseconds; and wakeup now.... ");

	}
        
    /**
     * Unbounded FIFO guarded by lock.
     */
    public  class SynQueue {
	 
            /**
             * Guarded by lock on every access; items leave in the order they were added.
             */
            private List<Object> queue = new LinkedList<Object>();
            private Object lock = new Object();	 
            /** 
             * Add a new task
             * @param newObj 
             */ 
            public void addObject(Object newObj){
                // Notifies only when the queue goes from empty to one item, the only state in
                // which removeObj waits.
                synchronized(lock) {
                    queue.add(newObj);
                    if(queue.size()==1) {
                        lock.notifyAll();
                    }
                }
            } 

             /** 
              * Get one available task
              * @return 
              */  
             public Object removeObj(){ 
                // On an interrupted wait the stack trace is printed and null is returned.
                Object o = null;
                try {
                    synchronized(lock) {
                        if(queue.isEmpty()) {
                            lock.wait();
                        }
                        o =  queue.remove(0);
                    }	                    
                } catch(Exception e) {
                    e.printStackTrace();
                }
              return o;
             } 

        }
        /**
         * Array of SynQueue with sticky routing: orders sharing an MSISDN or an IMSI land on the
         * same queue while earlier ones with that key are still counted, so one worker handles
         * them in order.
         */
        public class JobQueues{
            SynQueue[] queues = null;
            private Object lock = new Object();
            
            /**
             * MSISDN to counter and queue index; an entry stays while its count is above zero.
             */
            private  Map subMapByMsisdn = new HashMap();
            private  Map subMapByImsi = new HashMap();
            
            private int generateKey(OrderDescriptor order) {
                // Uses Integer.parseInt, so an MSISDN outside int range throws
                // NumberFormatException here instead of falling back to queue 0.
                return Integer.parseInt(order.getMsisdn()) % queues.length;
            }
            
            public JobQueues(int size){
                queues = new SynQueue[size];
                for(int i=0;i<size;i++){
                    queues[i] = new SynQueue();
                }
            }
           
            public  JobItem removeJobItem(int queueIndex){
              return (JobItem) queues[queueIndex].removeObj();
            }
            
            /**
             * Parses the MSISDN as a long and takes it modulo the queue count; for "4915112345678"
             * and 20 queues the last two digits 78 give 78 % 20 = 18. Text that does not parse
             * maps to queue 0.
             */
            public  int generateKeyByMsisdn(String msisdn) {
                int key = 0;
                try{
                    long tmp = Long.parseLong(msisdn);
                    key = (int) ( tmp % queues.length);
                }catch(Exception e){
                }
                return key;
            }
            
            /**
             * FTP jobs are spread by service type modulo the queue count, for example type 45 with
             * 20 queues goes to queue 5; an ArithmeticException from zero queues is swallowed and
             * leaves index 0.
             */
            public void addFTPJobItem(JobItem job){
                synchronized(lock) {
                    int serviceType = job.getOrder().getPsServiceType();
                    int hash=0;
                    try{
                        hash = serviceType % queues.length;
                    }catch(Exception e){}
                    
                    queues[hash].addObject(job);
                }
            }
            public void addJobItem(JobItem job){
              synchronized(lock){
                String msisdn = job.getOrder().getMsisdn();
                // A null MSISDN or IMSI is keyed as "1", so all such orders share one counter and
                // follow one queue.
                if (msisdn == null) {
                    msisdn = "1"; // default queue
                }
                CounterAndQueueIndex countByMsisdn = (CounterAndQueueIndex)subMapByMsisdn.get(msisdn);
                String imsi = job.getOrder().getImsi();
                if (imsi == null){
                    imsi = "1";
                }
                CounterAndQueueIndex countByImsi = (CounterAndQueueIndex)subMapByImsi.get(imsi);
                
                int queueIndex = 0;
                // Neither key seen before: the MSISDN hash picks the queue, and both keys are
                // recorded with count 1 pointing at it.
                if(countByMsisdn == null && countByImsi == null ){
                    queueIndex = generateKeyByMsisdn(msisdn);
                    queues[queueIndex].addObject(job);                    
                    countByMsisdn = new CounterAndQueueIndex(1, queueIndex);
                    this.subMapByMsisdn.put(msisdn, countByMsisdn);
                    context.logDebug("add msisdn;"+msisdn);
                    countByImsi = new CounterAndQueueIndex(1, queueIndex);
                    subMapByImsi.put(imsi, countByImsi);
                    context.logDebug("add imsi;"+imsi);
                    
                }else if(countByMsisdn != null && countByImsi == null){
                    queueIndex = countByMsisdn.getQueueIndex();
                    queues[queueIndex].addObject(job);
                    countByImsi = new CounterAndQueueIndex(1, queueIndex);
                    subMapByImsi.put(imsi, countByImsi);
                    context.logDebug("add imsi;"+imsi);
                    countByMsisdn.setCount(countByMsisdn.getCount() + 1);
                    
                }else if(countByMsisdn == null && countByImsi !=null){
                    queueIndex = countByImsi.getQueueIndex();
                    queues[queueIndex].addObject(job);
                    countByMsisdn = new CounterAndQueueIndex(1, queueIndex);
                    subMapByMsisdn.put(msisdn, countByMsisdn);
                    context.logDebug("add msisdn;"+msisdn);
                    countByImsi.setCount(countByImsi.getCount() + 1);
                    
                }else{
                    queueIndex = countByMsisdn.getQueueIndex();
                    queues[queueIndex].addObject(job);
                    countByImsi.setCount(countByImsi.getCount() + 1);
                    countByMsisdn.setCount(countByMsisdn.getCount() + 1);
                }
                
                context.logDebug("msisdn:"+msisdn+";imsi:"+imsi+";psid"+job.getOrder().getPsID()+";queueIndex:"+queueIndex);
              }
            }
            /**
             * Undoes one addJobItem for the job's MSISDN and IMSI; a counter reaching zero is
             * removed, so the next order with that key is hashed afresh. For example, count 2
             * drops to 1 and stays pinned, while count 1 drops to 0 and is removed.
             */
            public void decreaseCount(JobItem job){
                if(job == null){
                    return;
                }
                synchronized(lock){
                    String msisdn = job.getOrder().getMsisdn();
                    // Looks up the raw MSISDN, not the "1" substitute addJobItem uses for null.
                    CounterAndQueueIndex countAndQueueIndex = (CounterAndQueueIndex)subMapByMsisdn.get(msisdn);
                    if(countAndQueueIndex != null){
                        int count = countAndQueueIndex.getCount();
                        count = count - 1;
                        if(count == 0){
                            subMapByMsisdn.remove(msisdn);
                            context.logDebug("remove msisdn;"+msisdn);
                        }else{
                            countAndQueueIndex.setCount(count);
                        }
                    }
                    String imsi = job.getOrder().getImsi();
                    countAndQueueIndex = (CounterAndQueueIndex)subMapByImsi.get(imsi);
                    if(countAndQueueIndex != null){
                        int count = countAndQueueIndex.getCount();
                        count = count - 1;
                        if(count == 0){
                            subMapByImsi.remove(imsi);
                            context.logDebug("remove imsi;"+imsi);
                        }else{
                            countAndQueueIndex.setCount(count);
                        }
                    }
                }
            }
            
            /**
             * Number of outstanding jobs for one key and the queue index those jobs were sent to.
             */
            public class CounterAndQueueIndex {
                    private int count = 0;
                    private int queueIndex = -1;
                    
                    public CounterAndQueueIndex(int count,int queueIndex){
                        this.count = count;
                        this.queueIndex = queueIndex;
                    }
                    public int getCount() {
                        return count;
                    }
                    public void setCount(int count) {
                        this.count = count;
                    }
                    public int getQueueIndex() {
                        return queueIndex;
                    }
                    public void setQueueIndex(int queueIndex) {
                        this.queueIndex = queueIndex;
                    }    

            }
        }
        
        /**
         * Worker bound to one PriorityDispatchQueue; loops forever taking jobs and running each
         * one synchronously through the remote interface.
         */
        public class StartAndWaitJobThread extends Thread{
            private PriorityDispatchQueue queue = null;
          
            private DispatcherDebug printdebug = new DispatcherDebug();
            
            public StartAndWaitJobThread(PriorityDispatchQueue queue,String type){
                this.queue= queue;
                super.setName("StartAndWaitJobThread"+type+queue.getIndex());
            }
            
              @Override
            public void run(){
              while(true){
                    JobItem job = null;
                    try{
                    // Blocks in take until a job is available; a null job is skipped.
                    job = (JobItem) queue.take();
                    System.out.println("DispatcherModule.run taking Queue "+queue.getIndex()+"removejob: "+job+";left size"+queue.size());
                    
                    if(job == null){
                        continue;
                    }
                    System.out.println("startAndWaitForJob workflowname:"+job.getWorkflowName()+";psid:"+job.getOrder().getPsID());
                    printdebug.printDebug("Debug","startAndWaitForJob workflowname:"+job.getWorkflowName()+";psid:"+job.getOrder().getPsID());
                    
                    // Labeled loop that repeats the start attempt after a
                    // WFUniqueWorkflowException and is left by the break at its end in every other
                    // case.
                    startAndWaitForJob:while(true){
                    try{
                        boolean jobExecuted = false;
                        
                        Vector <ClusterNodeBean> clusterNodes = context.getRemoteInterface().getAllClusterNodes();
                        // Looks for the cluster node whose host name matches the order's hostname,
                        // ignoring case; only the first match is tried.
                        for (int i=0; i<clusterNodes.size(); i++){
                            ClusterNodeBean bean = clusterNodes.get(i);
                            String hostName = bean.getHostName();
                            String orderHostname = job.getOrder().getHostname();
                            if (!hostName.equalsIgnoreCase(orderHostname)) continue;
                            DispatcherModule.this.logDebug("start orderId: "+job.getOrder().getPsID()+" on hostname:"+hostName);
                            
                            try{
                                printdebug.printDebug("Debug","start orderId: "+job.getOrder().getPsID()+" on hostname: "+hostName +" MSISDN : "+ job.getOrder().getMsisdn() + " IMSI : "+ job.getOrder().getImsi());
                                // Blocks until the workflow finishes; any exception here is
                                // printed and leaves jobExecuted false.
                                HashMap<String, Object> hmap = context.getRemoteInterface().startAndWaitForJob(job.getWorkflowName(), job.getParamMap());
                                System.out.println("orderId: "+job.getOrder().getPsID()+"hmap.toString : "+hmap.toString());
                                jobExecuted = true;
                                printdebug.printDebug("Debug"," ++++++ finish orderId:"+job.getOrder().getPsID()+" on hostname:"+hostName);
                            } catch(Exception e){
                                System.out.println("#################### Exception while calling start startAndWaitForJob");
                                System.out.println("Exception orderId:"+job.getOrder().getPsID()+" on hostname:"+hostName);
                                e.printStackTrace();
                            }
                             // Leaves the node scan after the first matching node, whether its
                             // call succeeded or failed.
                             break;
                        }
                        // When no node matched, or the matched node's call threw, the job is
                        // started through the default remote call.
                        if (!jobExecuted){
                            printdebug.printDebug("Debug", "===== start_orderId: "+job.getOrder().getPsID()+" on hostname:"+context.getRemoteInterface().getHostName());
                            logInfo("start workflow:" +job.getWorkflowName()+" by default");
                            context.getRemoteInterface().startAndWaitForJob(job.getWorkflowName(), job.getParamMap());
                            printdebug.printDebug("Debug", "===== finish orderId: "+job.getOrder().getPsID()+" on hostname:"+context.getRemoteInterface().getHostName());
                        }
                        break startAndWaitForJob;
                    }
                    catch(WFUniqueWorkflowException e){
                        try{
                        Thread.sleep(1000);
                        System.out.println("=x=x=x=x=x=x= ErrorstartAndWaitForJob1 =x=x=x=x=x=x=x=x ");
                        } catch (Exception ex){
                            System.out.println("=x=x=x=x=x=x= ErrorstartAndWaitForJob2 =x=x=x=x=x=x=x=x ");
                            ex.printStackTrace();
                        }
                    }
                }
                    } catch(RemoteException remoteExpn){
                        remoteExpn.printStackTrace();
                        logError("unexpected error starting workflow: 2--> "
                                    + remoteExpn.toString());
                    }catch (WFConnectivityException wfConnEx) {
                        logInfo("Database connectivity error: " + wfConnEx.toString());
                        KeepAliveModule keepAliveModule = (KeepAliveModule) context
                                            .getModule("keep_alive");
                        keepAliveModule.setDbFailureOnTakeover(true);
                   } catch (WFException wfExpn){
                       wfExpn.printStackTrace();
                        logError("unexpected error starting workflow: 3--> "
                                        + wfExpn.toString());
                   } catch (WFConfigException wfConfigExpn){
                        logError("unexpected error starting workflow: 4--> "
                                        + wfConfigExpn.toString());
                    } catch (Exception e){
                        e.printStackTrace();
                    } finally{
                        // Runs after every taken job, including null ones and failed ones.
                        queue.notifyWaitingQueue();
                    }
                }
            }
        }
        
        /**
         * Asks to become master, passing null as the host name; failures are only printed.
         */
        public void resume() {
            try {
                becomeMaster(null);
            } catch (WFConnectivityException ex) {
                ex.printStackTrace();
            } catch (WFMasterSlaveException ex) {
                ex.printStackTrace();
            }
        }
        /**
         * The node-down, node-suspended and node-locked callbacks all pass the affected node's
         * host name to becomeMaster.
         */
        public void nodeDown(ClusterNodeBean node) {
            changeState(node);

        }
        public void nodeSuspended(ClusterNodeBean node) {
            changeState(node);
        }
        public void nodeLocked(ClusterNodeBean node) {
            changeState(node);
        }
        /**
         * Handled like resume: becomeMaster(null).
         */
        public void unlocked() {
            try {
                becomeMaster(null);
            } catch (WFConnectivityException ex) {
                ex.printStackTrace();
            } catch (WFMasterSlaveException ex) {
                ex.printStackTrace();
            }
        }
        /**
         * Wraps becomeMaster so the callbacks need not handle its exceptions; they are printed and
         * swallowed.
         */
        private void changeState(ClusterNodeBean node){
            try {
                becomeMaster(node.getHostName());
            } catch (WFConnectivityException ex) {
                ex.printStackTrace();
            } catch (WFMasterSlaveException ex) {
                ex.printStackTrace();
            }
        }
        
        /**
         * Writes the local host address and message to standard output without a newline.
         */
        public void printNode(String msg){
            try {
                System.out.print(InetAddress.getLocalHost()+":"+msg);
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
            }
        }
        
    /**
     * Queues the message at level 2 with source "Dispatcher" on the dispatcher_log logger; the
     * debug variants use 3 and 4, errors use 0.
     */
    protected void logInfo(String message) {
		if (logModule != null) {
                    com.hp.ov.activator.log.Logger logger = logModule.getLogger();
		    logger.enqueue(2, 0, "Dispatcher", -1, null, message);
		}
	}


    protected void logDebug(String message) {
        if (logModule != null) {
                    com.hp.ov.activator.log.Logger logger = logModule.getLogger();
 		    logger.enqueue(3, 0, "Dispatcher", -1, null, message);
		}
	}
    protected void logDebug2(String message) {
        if (logModule != null) {
                    com.hp.ov.activator.log.Logger logger = logModule.getLogger();
		    logger.enqueue(4, 0, "Dispatcher", -1, null, message);
		}
	}
    
    protected void logError(String message) {
		if (logModule != null) {
                    com.hp.ov.activator.log.Logger logger = logModule.getLogger();
		    logger.enqueue(0, 0, "Dispatcher", -1, null, message);
		}
	}

}
