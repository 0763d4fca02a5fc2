/*
 * Runs a TCP server on a configured port and starts the configured workflow for each message
 * received on an accepted connection, referring to the message by a URL. init checks the values
 * set by the setters, creates the message directories, starts min_threads worker threads, then
 * opens the server socket and starts the accept thread that runs run(). The accept thread passes
 * each accepted socket to the workers through a weighted queue. Each worker reads messages in
 * processSocketListenerWorkItem and stores them either as files or as database rows. The accept
 * thread and the workers share waitObject for suspend and lock, queueLengthWaitObject for the
 * queue limit and jobCountWaitObject for the job-count limit; shutdown sets the flag, notifies
 * them and waits until activeThreads is empty. Subclasses frame messages through getDataBytes and
 * handle them through procMessage and connectionErrorHandle.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.db.DBUtils;
import com.hp.ov.activator.mwfm.InternalWFManager;
import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFConnectivityException;
import com.hp.ov.activator.mwfm.component.WFDBException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.engine.ThreadManager;
import com.hp.ov.activator.mwfm.engine.WorkflowManagerUtils;
import com.hp.ov.activator.mwfm.engine.module.EngineQueue;
import com.hp.ov.activator.mwfm.engine.module.KeepAliveModule;
import com.hp.ov.activator.mwfm.engine.module.ModuleContext;
import com.hp.ov.activator.mwfm.engine.module.SolutionXMLLogModule;
import com.hp.ov.activator.mwfm.engine.module.WeightedEngineQueue;
import com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule;
import com.hp.ov.activator.mwfmNLS.MsgHandler;
import com.hp.ov.activator.util.DatabaseMessageBean;
import com.hp.ov.activator.util.DatabaseMessagesDescriptor;
import com.hp.ov.activator.util.WFDBSequenceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 *  TCP socket listener mwfm module base class. Accepts connections on the
 *  configured port, reads the data packets of each connection and starts
 *  the configured workflow for every message received.
 *  Subclasses read and handle the data packets.
 */
public abstract class TCPSocketListenerModule extends WorkflowManagerModule
        implements Runnable {
	/**
	 * Parameter names used in the text of configuration error messages.
	 */
	private static final String PARAM_WORKFLOW = "workflow";
	private static final String PARAM_PORT = "port";
	private static final String PARAM_MIN_THREADS = "min_threads";
	private static final String PARAM_MAX_THREADS = "max_threads";
	private static final String PARAM_WRITE_MESSAGE_TO_DB = "write_message_to_db";
	private static final String PARAM_MAX_QUEUE_LENGTH = "max_queue_length";
	private static final String PARAM_LOG_MODULE = "log_module";
	private static final String PARAM_DB = "db";
	private static final String PARAM_NETWORK = "network";
	
	private static final String WORKFLOW = "workflow";
	private static final String RECOVER = "recover";
	/**
	 * Default subdirectory of the mwfm var directory for received message files; setDirectory
	 * replaces it.
	 */
	private static final String MESSAGES_DIR = "received_messages";
	/**
	 * Subdirectory that gets a second copy of each message file, used only when save_messages is
	 * true.
	 */
	private static final String MESSAGES_LOG  =	"received_messages_log";
	private static final String PORT = "port";
	private static final String NETWORK = "network";
	private static final String SAVE_MESSAGES  = "save_messages";
	private static final String DIRECTORY = "directory";
    /**
     * Subdirectory where writeToFile moves a message file whose write failed.
     */
    private static final String ERROR_MESSAGES = "error_messages";
    private static final String LOG_MODULE = "log_module";

    public static final String MAX_QUEUE_LENGTH = "max_queue_length";
    public static final String MAX_THREADS = "max_threads";
    public static final String MIN_THREADS = "min_threads";
    public static final String WRITE_MESSAGE_TO_DB = "write_message_to_db";
    public static final String STARTJOB_SLEEPINTERVAL = "startjob_sleepinterval";
    public static final String TAKEOVER_SLEEPINTERVAL = "takeover_sleepinterval";

    public static final String PROCESS_CLIENTSOCKET_SLEEPINTERVAL ="process_clientsocket_sleepinterval";
    public static final String STOREMESSAGE_SLEEPINTERVAL ="storemessage_sleepinterval"; 
    /**
     * Used when no network is configured or the configured value is blank; every started workflow
     * gets it as its network parameter.
     */
    public static final String DEFAULT_NETWORK="3G";
    
    /**
     * Return codes of procMessage. processSocketListenerWorkItem only tests for ACTION_SKIP, which
     * drops the message and reads the next one; every other value leads to normal storage and
     * workflow start.
     */
    protected static final int ACTION_BREAK = 1;
    protected static final int ACTION_SKIP = 2;
    protected static final int ACTION_ACCEPT = 0;
    /**
     * Place of the request type field in a message: 5 bytes starting at offset 19, so bytes 19 to
     * 23. isLoginPkt compares this field with TRX_CODE_LOGIN.
     */
    protected static final int REQ_OFFSET_REQTY = 19;
    protected static final int LEN_REQTYPE = 5 ;
    protected static final String TRX_CODE_LOGIN = "88888";
    
	/**
	 * Directory for message files, created in init, written by writeToFile and listed by
	 * recoverMessages.
	 */
	private File					fDir;
	/**
	 * Non-null only when bSaveMessages is true; writeToFile uses the null test to decide whether
	 * to write the copy.
	 */
	private File					fDirLog;
	private String					workflow = null;
	private boolean					bRecover = false;
	private boolean					bSaveMessages = false;
	/**
	 * Number used for the next message file name. init seeds it from the clock, and writeToFile
	 * raises it by one per message, so a seed of 5000 gives 5000.xml, then 5001.xml.
	 */
	private long					fileId;
	
	// ap params
	private int						port = 0;
    private String network = DEFAULT_NETWORK;
	private String directory = MESSAGES_DIR;
	private String logModuleName = null;
    /**
     * init resolves it from logModuleName. The log helpers at the end of the class drop their text
     * while it is null.
     */
    private SolutionXMLLogModule logModule =null;
    /**
     * Chooses how messages are stored: false means files, with recovery from fDir; true means
     * database rows, with recovery from the database and support for takeover.
     */
    private boolean writeMessageToDb = false;
   
    /**
     * Waits applied before takeover and before each workflow start when the value is positive; a
     * value of zero means no wait.
     */
    private long takeoverSleepInterval;
    private long  startJobSleepInterval;
    private long processClientSocketSleepInterval;
    private long storeMessageSleepInterval ;
    
    /**
     * Bounds of the worker pool; init replaces a zero with 1 and 3. init starts min_threads
     * workers, and startNewThreadIfNecessary adds more on demand, up to max_threads.
     */
    private int min_threads = 1;
    private int max_threads = 3;
    
    // STATUS
    protected boolean shutdown = false;
    /**
     * Starts as true, so the accept thread blocks on its first pass until resume is called.
     */
    private boolean isSuspended = true;
    /**
     * Set by locked and cleared by unlocked. Like isSuspended, it holds both accepting and
     * workflow starts, but unlocking runs no recovery.
     */
    private boolean isLocked = false;
    /**
     * Monitor for isSuspended and isLocked. run() and the workers wait on it while either flag is
     * set; resume, unlocked and shutdown notify all waiters.
     */
    private Object waitObject = new Object();
    /**
     * Monitor the accept thread waits on while the local job count is at its limit;
     * notifyDecreaseInJobCount and shutdown wake it.
     */
    private Object jobCountWaitObject = new Object();
    /**
     * Set by discard(). The first worker to reach the check drops its current message, clears the
     * flag and leaves its connection loop.
     */
    private boolean discard = false;
    
//  THREAD MNGMNT
    private Thread	listeningThread = null;
    /**
     * Carries work items from the accept thread, through addWorkItem, to the workers. It is also
     * the lock for maxWorkLengthListExceed and is notified in shutdown.
     */
    private EngineQueue queue;
	/**
	 * Number of worker threads started so far, guarded by the module's monitor; used to name new
	 * threads and to enforce max_threads.
	 */
	private int 					current_threads = 0;    // current number of handling engine threads
    /**
     * Number of workers inside processSocketListenerWorkItem. When it equals current_threads,
     * every worker is busy and another may be spawned.
     */
    private int 					active_threads = 0;     // active engine handling threads

    /**
     * Workers in the middle of a message pass, keyed by thread name. shutdown polls its size until
     * it reaches zero, and isActive reports it once shutdown is set.
     */
    private HashMap<String, Thread> activeThreads ;
    
    //Max Work queue length
    private int maxQueueLength = 0;
    private final int DEFAULT_QUEUE_LENGTH = 50;
    /**
     * addWorkItem sets it when the queue reaches maxQueueLength. The next worker that starts on an
     * item clears it and wakes the accept thread.
     */
    private boolean maxWorkLengthListExceed = false;
    /**
     * Monitor the accept thread waits on while the queue holds maxQueueLength items or more.
     */
    private Object queueLengthWaitObject = new Object();
    
    // communication
    private ServerSocket		dataSocket = null;
	
	//*************************************************************************
	// 		AP METHODS
	//*************************************************************************

	// log_module
	/**
	 *	Name of the log module to use
	 */
	public void setLog_module(String value)
	{
		this.logModuleName = value;
	}
	
	// workflow
	/**
	 *	Workflow to start upon message receipt
	 */
	public void setWorkflow(String value)
	{
		this.workflow = value;
	}

	// recover
	/**
	 *	flag which whether to recover a previous set of messages
	 */
	public void setRecover(String value)
	{
	    // Only the exact, case-sensitive string "true" turns recovery on; "TRUE" or "yes" turn it
	    // off.
	    bRecover = value.equals("true");
	}

	// save_messages
	/**
	 *	flag which when true, also keeps a copy of each message in the
	 *	received_messages_log directory
	 */
	public void setSave_messages(String value)
	{
	    // Same rule as setRecover: only the exact string "true" turns on the extra copy in
	    // received_messages_log.
	    bSaveMessages = value.equals("true");
	}
	
	// network 
	/**
	 *	Is this port to  2G/3G?
	 */
	public void setNetwork(String value)  
		throws  WFConfigException
	{
		// init replaces a null or blank value with DEFAULT_NETWORK.
		network = value;
	}
	
	// port
	/**
	 *	Server socket port
	 */
	public void setPort(String value)  
		throws  WFConfigException
	{
		try
		{
			// Any text that does not parse as an int is rejected. A value of 0 passes here, but
			// init then rejects it as a missing port.
			port = Integer.parseInt(value);
		}
		catch (Exception e)
		{
			System.out.println(" ##############  1518 - {0}is not a valid value for parameter {1}");
			throw new WFConfigException( MessageFormat.format(
				MsgHandler.getString("1518", "{0}is not a valid value for parameter {1}"),
				value, PARAM_PORT ));
		}
	}
    
	// directory
	/**
	 *	Directory to store the messages received
	 */
	public void setDirectory(String value)
	{
		directory = value;
	}
	
    
    // write_message_to_db
    /**
     *  Flag to store the received message in db.
     */
    public void setWrite_message_to_db(String value) throws WFConfigException
    {
        // Accepts only "true" or "false", in any letter case; null, blank or any other text throws
        // WFConfigException.
        if ( ( value == null )
                || value.trim().length() == 0)
        {
        	System.out.println(" ##############  1156 -- is not a valid value for parameter {1}");
            throw new WFConfigException(MessageFormat.format(MsgHandler
                    .getString("1156",
                            "''{0}'' is not a valid value for parameter {1}"),
                    value, PARAM_WRITE_MESSAGE_TO_DB));
        }
        else if(!(value.equalsIgnoreCase("true"))
        		&& !(value.equalsIgnoreCase("false")))
        {
        	System.out.println(" ##############  \"1156-2 {0}'' is not a valid value for parameter {1}");
        	throw new WFConfigException(MessageFormat.format(MsgHandler
                    .getString("1156",
                            "''{0}'' is not a valid value for parameter {1}"),
                    value, PARAM_WRITE_MESSAGE_TO_DB));
        }
               
           writeMessageToDb = Boolean.parseBoolean(value);

    }
    
    // max_queue_length
    /**
	 *	Maximum number of work items in the internal queue.
	 */
	public void setMax_queue_length(String value)  
		throws  WFConfigException
	{
		// A value with a leading minus sign is rejected before parsing, so "-5" fails even though
		// it is a valid int. Zero is accepted here, and init turns it into the default.
		if(value!=null && (value.trim().startsWith("-") )){
			System.out.println(" ##############  setMax_queue_length - 1 1156-2 {0}'' is not a valid value for parameter {1}");
        	throw new WFConfigException(MessageFormat.format(MsgHandler
                    .getString("1156",
                            "''{0}'' is not a valid value for parameter {1}"),
                    value, PARAM_MAX_QUEUE_LENGTH));
		}
		try
		{
			maxQueueLength = Integer.parseInt(value);
		}
		catch (Exception e)
		{
			System.out.println(" ##############  setMax_queue_length - 2 1156-2 {0}'' is not a valid value for parameter {1}");
			throw new WFConfigException( MessageFormat.format(
				MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"),
				value, PARAM_MAX_QUEUE_LENGTH ));
		}
	}
	
    public void setMin_threads(String num) throws WFConfigException
    {
        try
        {
            // Only text that does not parse is rejected. init replaces a zero with 1; negative
            // values are kept as they are.
            min_threads = Integer.parseInt(num);
        }
        catch (NumberFormatException e)
        {System.out.println(" ##############  setMin_threads ");
            throwInvalidConfigItem(num, PARAM_MIN_THREADS);
        }
    }
    
    public void setMax_threads(String num) throws WFConfigException
    {
        try
        {
            max_threads = Integer.parseInt(num);
        }
        catch (NumberFormatException e)
        {
        	System.out.println(" ##############  setMax_threads ");
            throwInvalidConfigItem(num, PARAM_MAX_THREADS);
        }
    }
	
    /**
     * Builds the error text from the rejected value followed by the parameter name.
     */
    private void throwInvalidConfigItem(String num, String value) throws WFConfigException
    {
    	System.out.println(" ##############  throwInvalidConfigItem ");
        throw new WFConfigException("Invalid config value, " + num + ".  " +
            value + " must be set to an integer value.");
    }

	//*************************************************************************
	// 		ENGINEMODULE METHODS
	//*************************************************************************
	
	/**
	 * Called by the workflow manager module loader.
	 */
	@Override
	public void init(HashMap paramHashMap)
		throws 	WFConfigException, 
				WFException
	{
		// The base class setup runs first; init() then checks the configuration and starts the
		// module.
		super.init(paramHashMap);
		init();
	}

    
	/**
	 * Order matters. The checks and defaults come first, then the directories, the queue and the
	 * initial workers, and the server socket opens last. This way the accept thread cannot queue a
	 * work item before the queue and at least min_threads workers exist.
	 */
	public void init()
		throws 	WFConfigException, 
				WFException
	{
	    // A network value made only of spaces also counts as missing.
	    if ( (network == null) || network.trim().equals(""))
        {
	        network = DEFAULT_NETWORK;
        }
	    
		if ( port == 0)
		{
			throw new WFConfigException( MessageFormat.format(
				MsgHandler.getString("1375", "parameter {0} is mandatory"),
				PARAM_PORT ));
		}

		if ( workflow == null)
		{
			throw new WFConfigException( MessageFormat.format(
				MsgHandler.getString("1375", "parameter {0} is mandatory"),
				PARAM_WORKFLOW ));
		}

    	// The named module must exist and be a SolutionXMLLogModule. A missing module gives
    	// WFConfigException; a module of another type fails the cast with ClassCastException.
    	if(logModuleName!=null)
    	{
	    	logModule = (SolutionXMLLogModule)context.getModule(logModuleName);

	    	if(logModule==null)
	    		throw new WFConfigException
	    			("Invalid config value " + PARAM_LOG_MODULE + "[" + logModuleName + "]");
    	}
    	else
    	{
    		throw new WFConfigException( MessageFormat.format(
                    MsgHandler.getString("1375", "parameter {0} is mandatory"),
                    PARAM_LOG_MODULE ));
    	}
    	
        // Zero stands for "not configured" in these three fields and is replaced by the defaults.
        if ( min_threads == 0)
        {
            min_threads = 1;
        }
        if ( max_threads == 0)
        {
            max_threads = 3;
        }
        if(maxQueueLength == 0)
        {
        	maxQueueLength = DEFAULT_QUEUE_LENGTH;
        }
        activeThreads = new HashMap<String, Thread>(); 
        
        // initialize message files handler
		fileId = System.currentTimeMillis();
		// Paths are resolved below the mwfm var directory; mkdirs leaves a directory that already
		// exists untouched.
		fDir = new File(context.getMwfmVar(), directory);
		fDir.mkdirs();
		if (bSaveMessages)
		{
			fDirLog  = new File(context.getMwfmVar(), MESSAGES_LOG);
			fDirLog.mkdirs();
		}
         
		// A single queue instance is shared by all workers, including those started later in
		// startNewThreadIfNecessary.
		queue = new WeightedEngineQueue();

		// we're going to go ahead and start a bunch of threads
		boolean dynamic;
		// Starts workers until min_threads exist, with dynamic set to false. Names are the simple
		// class name plus an index, so a subclass Foo with min_threads 2 gets Foo0 and Foo1.
		while(getCurrent_threads() < min_threads)
        {
            dynamic = false;
            String simpleName = this.getClass().getName();
            simpleName = simpleName.substring(simpleName.lastIndexOf(".") + 1);
            
            String threadName = new StringBuilder().append(simpleName)
                    .append(getCurrent_threads()).toString();
            
            // The counter goes up before the thread starts, so the loop condition counts this
            // thread on its next check.
            incCurrent_threads();

            TCPSocketListenerThread tlThread = new TCPSocketListenerThread(this, threadName, queue,
                    dynamic, logModule);
            tlThread.start();
            logDebug2(threadName + " started");
        }
		
        
        // open server socket and start listening thread
        _startServer();
	}

	/**
	 *	Opens the server socket and starts the accept thread.
	 */
	private void _startServer()
		throws WFException
	{
		// open server socket
		try
		{
			logInfo( MessageFormat.format(
				MsgHandler.getString("1519", "opening TCP server socket on port {0}"),
				Integer.toString(port)));
			// Binds to every local address on the configured port. A failure, such as the port
			// being in use, becomes WFException and stops init.
			dataSocket = new ServerSocket(port);
			// With a 3000 ms accept timeout, run() rechecks shutdown and its wait gates at least
			// every three seconds while no client connects.
			dataSocket.setSoTimeout(3000);
		}
		catch (IOException e)
		{
			System.out.println( "############ _startServer : 1520 Error opening server socket on port {0}: {1}");
			throw new WFException( MessageFormat.format(
				MsgHandler.getString("1520", "Error opening server socket on port {0}: {1}"),
				Integer.toString(port), e.toString() ));
		}
		// start accept thread
		listeningThread = new Thread(this, 
				context.getModuleName() + " accept");
		listeningThread.start();
	}

	/**
	 * The thread counters use the module's own monitor, which startNewThreadIfNecessary and
	 * canSpawnNewThread also hold.
	 */
	synchronized int getCurrent_threads()
    {
        return current_threads;
    }
    
    private synchronized void incCurrent_threads()
    {
        current_threads++;
    }
    
    synchronized void decCurrent_threads()
    {
        current_threads--;
    }
    
	/**
	 * Wakes the accept thread waiting for the job count to go down.
	 */
    public void notifyDecreaseInJobCount()
    {
        // notify wakes a single waiter. In this class only run() waits on jobCountWaitObject.
        synchronized (jobCountWaitObject)
        {
            jobCountWaitObject.notify();
            logInfo(MsgHandler
                    .getString("1529",
                            "Notified the socketlistener module that current job count has gone below configured max work length list"));
        }
    }
    
    /**
     * Called from processSocketListenerWorkItem when a worker starts on an item after the queue
     * had reached its limit. It releases the accept thread from its queue-length wait in run().
     */
    public void  notifyDecreaseInQueueLength()
    {
    	 synchronized (queueLengthWaitObject)
         {
             queueLengthWaitObject.notify();
             System.out.println( "##########  notifyDecreaseInQueueLength : 2953" +
                     " Notified module {0} that the current count in the internal queue has gone below configured max queue length.");
             logInfo(MessageFormat.format(MsgHandler
                     .getString("2953",
                             "Notified module {0} that the current count in the internal queue has gone below configured max queue length."),
                     context.getModuleName()));
         }
    }
    
    /**
     *         Socket listening thread run().
     */
    public void run()
    {
        Socket clientSocket = null;
        int i;
        // Each pass goes through three gates in order (suspend or lock, queue length, local job
        // count), then accepts at most one connection and queues it.
        while (!shutdown)
        {
            try
            {
                
                synchronized (waitObject)
                {
                    // if there is a suspend command, wait here
                    if (isSuspended || isLocked)
                    {
                        try
                        {
                            waitObject.wait();
                        }
                        catch (InterruptedException e)
                        {
                        	System.out.println("########### Exception1 while waiting in the run() call, " +
                            "before reading the message!");
                            logError("Exception while waiting in the run() call, " +
                                     "before reading the message!");
                        }
                    }
                }
                synchronized (queueLengthWaitObject)
                {
                	// Example: with maxQueueLength 50 and 50 items queued, the accept thread waits
                	// here until a worker starts on an item and calls notifyDecreaseInQueueLength.
                	if(queue.size() >= maxQueueLength)
                	{
                		try
                		{
                			logInfo( MessageFormat.format(
                                    MsgHandler.getString("2943",
                                            "The current count in the internal queue of module {0} exceeded the configured max queue length, waiting till it goes below the threshold value."),
                                    context.getModuleName() ));
                			queueLengthWaitObject.wait(); 
                		}
                		catch (InterruptedException e)
                		{
                			System.out.println( "################  Exception2 while waiting in the run() call, " +
                            "before reading the message!");
                        
                			logError("Exception while waiting in the run() call, " +
                                     "before reading the message!");
                		}
                 	}
                }
                
             // check to see if we are at our max WF instances 
                synchronized (jobCountWaitObject)
                {
                    // The count comes from the workflow manager's remote interface. At 1024 or
                    // more local jobs, accepting stops until notifyDecreaseInJobCount or shutdown
                    // wakes the thread.
                    i = context.getRemoteInterface().getLocalJobCount();

                    int wf_max_work_lenght = 1024;
                    if (i >= wf_max_work_lenght)
                    {
                        try
                        {
                        	logInfo( MsgHandler.getString("1527",
                                "The current job count exceeded the configured max work length list, waiting till it goes below the threshold value"));
                            jobCountWaitObject.wait();
                        }
                        catch (InterruptedException e)
                        {
                        	System.out.println( "#############  Exception3 while waiting in the run() call, " +
                            "before reading the message!");
                            logError("Exception while waiting in the run() call, " +
                                     "before reading the message!");
                        }
                    }
                }
                
        
                ThreadManager.waitUntilOKTimeToRun();
               	logDebug("Thread " + Thread.currentThread().getName() + " receive dataSocket: "+dataSocket);
               	// Without a connection, accept gives up after 3000 ms with SocketTimeoutException.
               	// That is an InterruptedIOException, which is ignored below, so the loop simply
               	// starts over.
               	clientSocket = dataSocket.accept();
               	logDebug(new StringBuilder().append(
                        "new connection:")
                        .append("remote port=")
                        .append(clientSocket.getPort())
                        .append(";localport=")
                        .append(clientSocket.getLocalPort())
                        .append(";remote ip=")
                        .append(clientSocket.getRemoteSocketAddress()).toString());
                // Linger is off, so close returns at once. The 3000 ms read timeout lets readFull
                // in a worker check the shutdown flag between reads.
                clientSocket.setSoLinger(false, 0);
                clientSocket.setSoTimeout(3000);
           		// From here the client socket belongs to the work item; addWorkItem may also start
           		// another worker.
           		addWorkItem(new TCPSocketListenerWorkItem(clientSocket));	              
			}
            catch (InterruptedIOException e)
            {
                // ignore, most likely a timeout
            }
            catch (IOException e)
            {
                // server socket select error
                logError(MessageFormat.format(MsgHandler.getString("1528", "unexpected IO error: {0}"),e.toString()));
            }
        }

        try
        {
            // shutdown() may already have closed the server socket, which ends a blocked accept
            // with a SocketException that the IOException handler above logs.
            dataSocket.close();
        }
        catch (IOException e)
        {
        	System.out.println("###########3   1528 unexpected IO error: {0}" );
        }
        logInfo(MessageFormat.format(
                MsgHandler.getString("1229", "{0} gracefully shutting down"),
                Thread.currentThread()));
    }
    
	//*************************************************************************
	// 		IEngineModule METHODS
	//*************************************************************************

	/**
	 * Called by the workflow manager module loader to shutdown this module.
	 */
	public void shutdown()
	{
        logDebug("TCP socket Listener module shutdown ");
	    // Set before the notifies below, so every loop they wake sees the flag and can stop.
	    shutdown = true;
		
        // wake the threads waiting on the suspend lock
        synchronized (waitObject)
        {
            // Releases the accept thread and any worker held by suspend or lock.
            waitObject.notifyAll();
        }

        // wake the threads waiting on the queue
        synchronized (queue)
        {
            // Wakes every thread waiting on the queue's monitor.
            queue.notifyAll();
        }
        
        synchronized (jobCountWaitObject)
        {
            jobCountWaitObject.notifyAll();
        }
        
        try
        {
            System.out.println("close socket "+dataSocket.getLocalPort());
            logDebug("close socket "+dataSocket.getLocalPort());
            // Closing the socket here ends a blocked accept() in run() at once, instead of after
            // the 3000 ms timeout.
            dataSocket.close();
        }
        catch (Exception e)
        {
        	System.out.println("###########4   1528 unexpected IO error: {0}" );
        }
        
        // Polls every 500 ms until no worker is registered in activeThreads. shutdown therefore
        // returns only after every worker has finished its current message pass.
        while(true){
        synchronized (activeThreads)
            {
        	if(activeThreads.size() > 0)
        	{
        		
                try
                {
                	activeThreads.wait(500);
                }
                catch (InterruptedException e)
                {
                	System.out.println("###########5   1528 unexpected IO error: {0}" );
                }
        	}
        	else
        		break;
            }
        }
        System.out.println("TCP socket Listener module shutdown ");
	}

	/**
	 * Method called to determine if module is active.
	 */
	public boolean isActive()
	{
		// Before shutdown the module is active while the accept thread is alive. After shutdown it
		// stays active until every worker has left activeThreads.
		if(!shutdown)
			return listeningThread.isAlive();
		
		synchronized (activeThreads)
        {
			return (activeThreads.size() > 0);
        }
	}

	/**
	 * Called by the workflow manager module loader to suspend this module.
	 */
	public void suspend()
	{
	    // Only sets the flag. The accept thread and the workers see it at their next wait check,
	    // not at once.
	    logDebug2("Inside SocketListenerModule.suspend()");
        synchronized (waitObject)
        {
            isSuspended = true;
        }  
	
	}

	/**
	 * Called by the workflow manager module loader to resume this module.
	 */
	public void resume()
	{
	    logDebug2("Inside SocketListenerModule.resume()");
        synchronized (waitObject)
        {
            isSuspended = false;
            waitObject.notifyAll();
        }
        // Replays stored messages from files or from the database, depending on
        // write_message_to_db. Both recovery methods do nothing unless recover is true.
        if (!writeMessageToDb)
        {
            recoverMessages();
        }
        else
        {
            recoverMessagesFromDb();
        }
	}

	/**
	 * Called by the workflow manager module loader to lock this module
	 */
	public void locked()
	{
	    logDebug2("Inside SocketListenerModule.locked()");
        synchronized (waitObject)
        {
            isLocked = true;
        }
	}

	/**
	 * Called by the workflow manager module loader to unlock this module
	 */
	public void unlocked()
	{
	    logDebug2("Inside SocketListenerModule.unlocked()");
        synchronized (waitObject)
        {
            // Unlike resume, unlocking starts no recovery.
            isLocked = false;
            waitObject.notifyAll();
        }
	}

	/**
	 * Called by the workflow manager module loader to determine if the
	 * module is suspended.
	 */
    public boolean isSuspended()
	{
		// Read without taking waitObject, so the result may lag a concurrent suspend or resume.
		return isSuspended;
	}

	synchronized boolean getShutdown()
	{
		return shutdown;
	}
	
	//*************************************************************************
	// 		PRIVATE METHODS
	//*************************************************************************
    
    /**
     * Recovers the messages stored in the messages directory. Invoked on resume.
     * Starts the workflow again for each stored message file.
     */
	private void recoverMessages()
	{
		int n = 0;
		// Runs only when recover is true; each stored message file is passed to a new workflow
		// instance.
		if (bRecover)
		{

			logDebug2("recovering received messages...");	
			File[] files = fDir.listFiles();
			for (int i=0; i<files.length; i++)
			{
                // Only names ending in .xml are replayed, which matches the names writeToFile
                // creates. The shown code leaves each file in place after its workflow is started.
                if(files[i].toString().endsWith(".xml")){
                
    				try
    				{
    				    logDebug("recovering message " + files[i] + "...");	
    					HashMap<String, Object> hash = new HashMap<String, Object>();
                        // The workflow gets the file as a "file:" URL, the same form the worker
                        // uses when it stores a message.
                        hash.put("message_url", "file:" + files[i].toString());
                        hash.put("network", network);
                        hash.put("hostname",getContext().getRemoteInterface().getHostName());
    					
                        logDebug("starting workflow instance '" + workflow + 
						"' with " +
						"message in file " + files[i] + "...");
    					// recover message
    					InternalWFManager mgr = context.getRemoteInterface();
    					// Recovery calls startJob, while workers call startAndWaitForJob. An
    					// exception for one file is logged, and the loop goes on with the next
    					// file.
    					mgr.startJob(workflow, hash);
    					n++;
    				}
    				// log errors
    				catch (Exception e)
    				{				    
    					System.out.println( "###########  unexpected error recovering received messages: " +
							e.toString());
                        logError("unexpected error recovering received messages: " +
                                e.toString());
					}
                }
			}
			// n counts only the files whose startJob call returned without an exception.
			System.out.println( Integer.toString(n) + 
							  " received messages recovered.");
			logDebug2( Integer.toString(n) +
					  " received messages recovered.");
		}
	}
	
    /**
    * Recovers the messages stored in the database. Invoked on resume.
    * Starts the workflow again for each stored message.
    */
    private void recoverMessagesFromDb()
    {
            if (bRecover)
            {
                    logDebug2("recovering received messages...");
                    Connection connection = null;
                    DatabaseMessagesDescriptor[] databaseMessageDescriptors = null;
                    HashMap<String, Object> hash = null;
                    long id = 0;
                    
                    try
                    {                            
                            connection = getConnection(true);
                            // Reads the message rows recorded for this host and this module name.
                            // Each row becomes a workflow whose message_url is "db:" plus the row
                            // id, for example db:42.
                            databaseMessageDescriptors = DatabaseMessageBean.getDBMsgByHostNameAndModName
                                            (connection, WorkflowManagerUtils.getHostName(), context.getModuleName(),
                                                                true, null);
                            if (databaseMessageDescriptors != null)
                            {
                                for (int i = 0; i < databaseMessageDescriptors.length; i++)
                                {
                                    id = databaseMessageDescriptors[i].getMessageId();
                                    hash = new HashMap<String, Object>();
                                    hash.put("module_name", context.getModuleName());
                                    hash.put("message_url", "db:" + id);
                                    hash.put("network", network);
                                    hash.put("hostname",
                                                    getContext().getRemoteInterface().getHostName());
                                    logDebug("starting workflow instance '" +
                                                    workflow + "' with " + "message id in db " + id + "...");
                                    System.out.println("starting workflow instance '" +
                                                    workflow + "' with " + "message id in db " + id + "...");
                                    // The loop runs inside the single try block, so an exception
                                    // for one row skips all the rows after it.
                                    context.getRemoteInterface().startJob(workflow, hash);                                    
                                }
                                logDebug2(databaseMessageDescriptors.length + " received messages recovered.");
                            }                                
                    }
                    // log errors
                    catch (RemoteException e)
                    {
                            System.out.println("######## unexpected error recovering message received by " +
                            		WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                            e.toString());
                            logError("unexpected error recovering message received by " +
                            		WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                            e.toString());
                    }
                    catch(WFConnectivityException e)
                    {
                            System.out.println("########2 unexpected error recovering message received by " +
                            		WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                            e.toString());
                            logError("unexpected error recovering message received by " +
                            		WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                            e.toString());
                            // A lost database connection also sets the state notification failure
                            // flag on the keep_alive module.
                            KeepAliveModule keepAliveModulecmdHandlerModule = (KeepAliveModule)context.getModule("keep_alive");
                            keepAliveModulecmdHandlerModule.setStateNotificationFailure(true);
                    }
                    catch (WFException e)
                    {
                            System.out.println("########3 unexpected error recovering message received by " +
                            		WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                            e.toString());
                            logError("unexpected error recovering message received by " +
                            		WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                            e.toString());
                    }
                    catch (WFConfigException e)
                    {
                            System.out.println("########4 unexpected error recovering message received by " +
                            		WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                            e.toString());
                            logError("unexpected error recovering message received by " +
                            		WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                            e.toString());
                    }
                    catch (SQLException e)
                    {
                        System.out.println("########5 unexpected error recovering message received by " +
                                WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                e.toString());
                        logError("unexpected error recovering message received by " +
                                WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                e.toString());
                        // Only SQL errors that DBUtils recognises as a lost connection set the
                        // flag on the keep_alive module.
                        if (DBUtils.isDBConnectionFailure(e))
                        {
                            KeepAliveModule keepAliveModulecmdHandlerModule = (KeepAliveModule)context.getModule("keep_alive");
                            keepAliveModulecmdHandlerModule.setStateNotificationFailure(true);
                        }
                    }
                    catch(ClassNotFoundException e)
                    {
                            System.out.println( "########1 " +  
                                            "unexpected error: " +
                                             e.toString());
                            logError("unexpected error: " +
                                      e.toString());
                    }
                    catch(IOException e)
                    {
                            System.out.println( "########2 " +  
                                            "unexpected error: " +
                                             e.toString());
                            logError("unexpected IO error while recovering: " +
                                      e.toString());
                    }
                    finally
                    {
                            // Runs on every path; connection is still null if getConnection threw.
                            releaseConnection(connection);
                    }
            }
    }
    
    private Connection getConnection(boolean autoCommit)
                    throws WFConnectivityException
    {
            Connection conn;
            // The system database connection is opened with autoCommit true for recovery reads and
            // false for takeover, which commits on its own.
            conn = DBUtils.getSystemDBConnection(autoCommit);
            return conn;
    }

    private void releaseConnection(Connection conn)
    {
            DBUtils.releaseSystemDBConnection(conn);
    }
   
    /**
     * Subclass hook, called once for each message read, before it is stored. ACTION_SKIP drops the
     * message; any other value lets it be stored and passed to a workflow, unless it is a login
     * packet.
     */
    protected abstract int procMessage(Socket clientSocket, byte[] readBuff) throws Exception;
    
    /**
     * Subclass hook, called when reading from the client fails with an IOException, including the
     * peer closing the connection. After it returns, the worker leaves its loop for this
     * connection.
     */
    protected abstract int connectionErrorHandle(Socket clientSocket) throws Exception;

    
    
    
    //
    //	Workflow manager methods.
    //  Callback for TCP socket listener thread and message startup processing
    //
    /**
     *         Reads the messages from the client socket of the work item and
     *         starts a workflow instance for each of them until the connection
     *         fails or processing is stopped.
     */
    public void processSocketListenerWorkItem(
        TCPSocketListenerWorkItem item)
    {
        System.out.println("processSocketListenerWorkItem called");
        // The first worker that starts on an item after the queue reached maxQueueLength clears
        // the flag and releases the accept thread.
        synchronized (queue)
        {
        	if(maxWorkLengthListExceed)
        	{
        		maxWorkLengthListExceed = false;
        		notifyDecreaseInQueueLength();
        	}
        }
        System.out.println("reading message from socket "
                + item.getClientSocket() + "...");
        logDebug("reading message from socket "
                + item.getClientSocket() + "...");
        HashMap<String, Object> hash = new HashMap<String, Object>();

        String filename = null;
        boolean retry = false;

        // The worker counts as active for the whole connection, so canSpawnNewThread treats it as
        // busy until the connection loop ends.
        incActive_threads();
        byte[] readBuff = null;
        // Each pass handles one message on this connection: continue goes to the next message, and
        // break ends the connection.
        while (true)
        {
        	String threadName = Thread.currentThread().getName();
        	// The thread registers at the start of every pass, and the finally block removes it at
        	// the end, so shutdown waits only for a pass that is in progress.
        	synchronized(activeThreads)
        	{
        		activeThreads.put(threadName, Thread.currentThread());
        	}
        	try
            {
                if(!retry)
                {
                    try
                    {
                        InputStream is = item.getClientSocket()
                                        .getInputStream();
                        try
                        {
                            // getDataBytes returns null when the peer has closed the connection.
                            // Below, that becomes an IOException, so the connection goes to
                            // connectionErrorHandle.
                            readBuff = getDataBytes(is);

                        } catch (SocketException ex)
                        {
                            ex.printStackTrace();
                            throw new SocketException(
            						"Socket Exception, socket local port"
            								+ item.getClientSocket()
            										.getLocalPort()
            								+ "; remote port:"
            								+ item.getClientSocket().getPort());
                        }
                        catch(NumberFormatException ex)
                        {
                            // A bad length field drops only that read; the loop then tries the
                            // next message on the same connection.
                            System.out.println("Token length given incorrectly in first five digits of token");
                            ex.printStackTrace();
                            continue;
                        }
                        if(readBuff == null)
                        {
    						throw new IOException(
    								"Connection is closed by peer, socket local port"
    										+ item.getClientSocket()
    												.getLocalPort()
    										+ "; remote port:"
    										+ item.getClientSocket().getPort());

                        }
                        System.out.println("data received is "+new String(readBuff));

                    }
                    catch (IOException e)
                    {
                        System.out
                                .println("##########11 unexpected error: "
                                        + e.toString());
                        e.printStackTrace();
                        // After the subclass handles the broken connection, the worker leaves the
                        // loop; no message is stored and no workflow is started.
                        connectionErrorHandle( item.getClientSocket() );
                        break;
                    
                    }
                    // to decide whether we should do later operation according
                    // to the result, such as to send out responsing packet or
                    // not. it's done mainly in derived class.
                    int action = procMessage(item.getClientSocket(), readBuff);
                    System.out.println("action value is "+action);
                    // Only ACTION_SKIP changes the flow here. ACTION_BREAK and ACTION_ACCEPT both
                    // go on to storage.
                    if(action==ACTION_SKIP){
                    	System.out.println("action value is SKIP");
                    	continue;
                    }
                    // A login packet, whose bytes 19 to 23 read 88888, is handled by procMessage
                    // alone. Every other message is stored and gets a workflow.
                    if(!isLoginPkt(readBuff)){
	                    // write the message to db/file system
	                    if (!writeMessageToDb) 					
	                    {
	                        // In file mode, message_url becomes "file:" followed by the path that
	                        // writeToFile returns.
	                        filename = writeToFile(readBuff);
	                        hash.put("message_url", "file:"+filename);
						}
	                    else
	                    {
	                        boolean isStored = false;
	                        // In database mode, the insert is retried after each connectivity
	                        // failure until it succeeds or shutdown is set. Other database errors
	                        // go to the outer handlers.
	                        while (!isStored && !getShutdown())
	                        {
	                            try
	                            {
	                                // The new row id identifies the message, so id 42 gives
	                                // message_url db:42.
	                                filename = String.valueOf(storeMessageInDB(readBuff));
	                                System.out.println("stored message in DB");
	                                hash.put("module_name", context.getModuleName());
	                                hash.put("message_url", "db:"+filename);
	                                isStored = true;
	                            }
	                            catch (WFConnectivityException e)
	                            {
	                                System.out.println("########22 unexpected error: "
	                                        + e.toString());
	                                e.printStackTrace();
	                                ThreadManager.waitUntilOKTimeToRun();
	                            }
	                        }
	                        System.out.println("Befpre get Shutdown");
	                        // If shutdown ended the retries, the message was never stored, and the
	                        // loop for this connection ends.
	                        if (getShutdown())
	                        {
	                            context.logWarning(MessageFormat.format(MsgHandler
	                                    .getString("1531",
	                                            "Stopping processing of message in socket listener {0} since shutdown flag is set, message not stored "),
	                                    context.getModuleName()));
	                            break;
	                                    
	                        }
	                        System.out.println("after get Shutdown");
	                        
	                    }
	                    
	                    // Suspend
	                    System.out.println("before synchronized");
	                    boolean replayedOnResume;
	                    // A message that arrives while the module is suspended or locked waits
	                    // here, already stored, until resume or unlock.
	                    synchronized (waitObject)
	                    {
	                        // With recover set, resume starts the kept message, so this thread does
	                        // not start it again.
	                        replayedOnResume = isSuspended && bRecover;
	                        if (isSuspended || isLocked)
	                        {
	                            try
	                            {
	                                waitObject.wait();
	                            }
	                            catch (InterruptedException ie)
	                            {
	                                System.out
	                                        .println("#########  Exception while waiting in the run() call, "
	                                                + "after reading the message!");
	                                logError("Exception while waiting in the run() call, "
	                                        + "after reading the message!");
	                            }
	                        }
	                    }
	                    System.out.println("after synchronized");
	                    // The stored message is left for recovery. The loop reads the next message
	                    // without starting a workflow.
	                    if (replayedOnResume)
	                    {
	                        retry = false;
	                        continue;
	                    }
	
	                    // pause for restart
	                    ThreadManager.waitUntilOKTimeToRun();
	                    System.out.println("after  waitUntilOKTimeToRun");
                    }
					else{
						// login packets are handled by procMessage only, no
						// workflow instance is started for them
						retry = false;
						continue;
					}
                }

                else
                {
                    // Retry pass: a connectivity error on the previous pass set retry. The stored
                    // message is started again without reading from the socket, because filename
                    // and hash still hold its reference.
                    logDebug("Retrying to start workflow instance '" + workflow
                            + "' with message " + filename + "...");
                }
                
                System.out.println("before sleep");
                // Optional wait before each workflow start; with zero or less, the start happens
                // at once.
                if ((startJobSleepInterval > 0))
                {
                    logInfo(MessageFormat.format(MsgHandler.getString("1532",
                            "Attempting to start workflow {0} for message {1}"),
                            workflow, filename));
                    Object sleepLock = new Object();
                    try {
                        synchronized (sleepLock) {
                            sleepLock.wait(startJobSleepInterval);
                        }
                    } catch (InterruptedException ie) {
                        System.out.println("########## localInterruptedException2");
                    }
                   
                }
                System.out.println("after sleep");
                // The discard flag belongs to the whole module, so only the first worker to get
                // here uses it up. That worker skips the start and leaves its connection loop.
                if (discard)
                {
                    context.logWarning(MessageFormat.format(MsgHandler.getString("1533",
                            "Stopping processing of message in socket listener {0} for message {1} since discard flag is set "),
                        context.getModuleName(), filename));
                    discard = false;
                    break;
                    
                }
                System.out.println("after discard");

                // While shutdown is set, no workflow is started, and the loop goes back to read
                // the next message.
                if (!getShutdown())
                {
                    // network and hostname are added on every start, next to the message_url and
                    // module_name already placed in hash.
                    hash.put("network", network);
                    hash.put("hostname", getContext().getRemoteInterface().getHostName());

                    System.out.println("starting workflow instance '" + workflow
                            + "' with " + "message " + filename + "...");
                    context.getRemoteInterface().startAndWaitForJob(workflow, hash);
                    
                }
                retry = false;                
                System.out.println("starting workflow instance");	
                continue;
			
            }
            // log errors
            catch (WFConnectivityException e)
            {
                System.out.println("$$$$$$$$$$$$$$$  1534 Database connectivity error: {0}");
                logError(MessageFormat.format( 
                        MsgHandler.getString("1534", "Database connectivity error: {0}"),
                         e.toString() )
                    );
                // A connectivity error keeps the stored message and sets retry, so the next pass
                // starts its workflow again instead of reading a new message.
                retry = true;
            }
            catch (RemoteException e)
            {
                System.out.println("$$$$$$$$$$$$$$$1  1535 unexpected error starting workflow: {0}");
                        logError( MessageFormat.format(
                                MsgHandler.getString("1535", "unexpected error starting workflow: {0}"),
                                 e.toString() ));
                 // These errors drop the current attempt and go to the next pass, where retry
                 // keeps the value it had.
                 continue;
            
            }
            catch (IOException e)
            {
                System.out.println("$$$$$$$$$$$$$$$  1528 unexpected IO error: {0}");
                logError(MessageFormat.format(
                        MsgHandler.getString("1528", "unexpected IO error: {0}"),
                        e.toString()));
                continue;
            }
            catch (WFDBSequenceException e)
            {
                System.out.println("$$$$$$$$$$$$$$$$ 2427 unexpected error starting workflow");
 logError(MessageFormat.format(
         MsgHandler.getString("2247", "unexpected error starting workflow : {0}"),
          e.toString() ));
                continue;
            }
            catch (WFException e)
            {
                System.out.println("#################2 1535 unexpected error starting workflow");
                logError( MessageFormat.format(
                        MsgHandler.getString("1535", "unexpected error starting workflow: {0}"),
                         e.toString() ));
                continue;
            	
            }
            catch (WFConfigException e)
            {
                System.out.println("#################3 1535 unexpected error starting workflow");
                logError( MessageFormat.format(
                        MsgHandler.getString("1535", "unexpected error starting workflow: {0}"),
                         e.toString() ));
                continue;
                
            }
            catch (Exception e)
            {
                System.out.println("###############4 1535 unexpected error starting workflow");
                e.printStackTrace();
                logError( MessageFormat.format(
                        MsgHandler.getString("1535", "unexpected error starting workflow: {0}"),
                         e.toString() ));
                // Any other exception ends the loop for this connection, including one thrown by
                // procMessage or by connectionErrorHandle.
                break;
            }
            finally{
            	// Runs after every pass, including those that end with continue or break.
            	synchronized (activeThreads) {
            		System.out.println("remove tcp thread "+threadName);
            		activeThreads.remove(threadName);
            	}
            }
        }
        // Matches incActive_threads at the start, so the worker counts as idle again once the
        // connection loop ends.
        decActive_threads();
    }


    /**
     * Reads data from the input stream into the specified buffer
     * <b>length</b> bytes or the input stream doesn't have data anymore.
     * 
     * @param is
     *            InputStream to read
     * @param buffer
     *            buffer to store the data
     * @param offset
     *            offset in the buffer
     * @param length
     *            amount of data to read
     * 
     * @return bytes actually read, or -1 at end of stream or on shutdown
     */
    protected int readFull(InputStream is, byte[] buffer, int offset, int length)
    	throws IOException
    {
        int nRead = 0;
        int n = 0;
        // Loops because one read may return fewer bytes than asked: for length 10, reads of 4 and
        // then 6 return 10. A read timeout does not end the read; it only retries, unless shutdown
        // is set, in which case the method returns -1. At end of stream it returns -1, even if
        // some bytes were already read.
        while(nRead<length){
        	try
				{
            	n = is.read(buffer, offset+nRead, length-nRead);
                
            	System.out.println("read "+new String(buffer));
            	if (n==-1)
            		return n;
            	nRead += n;
            	
        	}
            catch (SocketTimeoutException e)
            {
                if (shutdown)
                    return -1;
            }
        }
        return nRead;
    }

	/**
	 * Writes the message received to file.
	 */
	private synchronized String writeToFile(byte[] msg)
		throws IOException
	{
		// The method is synchronized on the module, so concurrent workers each get a distinct
		// fileId and so a distinct file name.
		FileOutputStream	fos = null;
		File				file = null;
        FileOutputStream    fosLog = null;
		try
		{
            // The log copy takes fileId before the next line increments it, so both files share a
            // name: with fileId 5000, log/5000.xml and dir/5000.xml are written and fileId becomes
            // 5001.
            if (fDirLog != null)
                fosLog = new FileOutputStream(
                        new File(fDirLog , fileId + ".xml"));
            
            file = new File(fDir, fileId++ + ".xml");
            
            fos = new FileOutputStream(file);
			fos.write(msg);
            if (fDirLog != null)
                fosLog.write(msg);
            fos.flush();
			// Forces the data to disk before the path is returned and passed to a workflow.
			fos.getFD().sync(); // make sure written to disk
            if (fDirLog != null)
            {
                fosLog.flush();
                fosLog.getFD().sync();
            }
			return file.toString();
		}
		// if we failed to store the message, then store it in an error directory and throw an exception
		catch (IOException e)
		{			
		    System.out.println("$$$$$$$#####@@@@@@@1 EROOROROR ");
			// On failure, the partly written file is moved to error_messages under a clock-based
			// name and the exception is rethrown. The worker logs it and continues with the next
			// message.
			if (file != null)
			{
				new File(context.getMwfmVar(), ERROR_MESSAGES).mkdirs();
				file.renameTo(new File(context.getMwfmVar() + File.separator
				        + ERROR_MESSAGES, System.currentTimeMillis()
				        + ".xml"));
			}
			throw e;
		}
		finally
		{
			try
			{
                if (fos != null)
                    fos.close();
                if (fosLog != null)
                    fosLog.close();
            }
            catch (Exception e)
			{
                System.out.println("$$$$$$$#####@@@@@@@2 EROOROROR ");
            }
		}
	}
	
	/**
	 * Subclass hook that reads one message from the connection. It must return null once the peer
	 * has closed it; a NumberFormatException drops only that read.
	 */
	protected abstract byte[] getDataBytes(InputStream is) throws IOException ;
		
    private long storeMessageInDB(byte[] msg)
            throws WFConnectivityException, WFDBException,
            WFDBSequenceException, IOException
    {
        long id;
        // The descriptor carries id 0, the payload, this host and this module name; the value that
        // writeDataToDb returns is used as the message id.
        DatabaseMessagesDescriptor desc = new DatabaseMessagesDescriptor(0, msg,
                WorkflowManagerUtils.getHostName(), null , context
                        .getModuleName(), 0, null);
        id = context.writeDataToDb(desc, 0);
        return id;
    }
	/**
	 *	Add an work item to the item queue.
	 */
	private void addWorkItem( TCPSocketListenerWorkItem item)
	{
		synchronized (queue)
		{
			// notify wakes a single worker waiting on the queue. The flag below records that the
			// queue reached maxQueueLength, so a worker that takes an item later releases the
			// accept thread.
			queue.add(item);
			queue.notify();
            if(queue.size()>=maxQueueLength)
            	maxWorkLengthListExceed = true;
		}
		// if thread count is limited ensure that there is a thread available
		startNewThreadIfNecessary();
	}	
		    
  	/**
	 *	Starts another listener thread if all current ones are busy and the
	 *	maximum thread count allows it.
	 */
	private void startNewThreadIfNecessary()
	{
		boolean dynamic = true;
		String name = null;
		// The check and the counter increment happen under one lock, so two concurrent calls
		// cannot both get past max_threads; the thread itself is started after the lock is
		// released.
		synchronized (this)
		{
			if (!canSpawnNewThread())
				return;
            // Threads started once min_threads exist are marked dynamic. With min 1 and max 3, a
            // second thread started while the first is busy gets dynamic true.
            dynamic = (getCurrent_threads() >= min_threads);

            name = "UDPSocketListener Thread " + getCurrent_threads();
            incCurrent_threads();
		}
        
		TCPSocketListenerThread thread = new TCPSocketListenerThread(this, name, queue, dynamic,logModule);
		thread.start();
        logDebug("Starting a new dynamic SocketListener thread: " + thread.getName());
	}
	
	/**
	 *	return whether another thread can be spawned.
	 */
	private synchronized boolean canSpawnNewThread()
	{
		// Returns true only when every started worker is busy and fewer than max_threads exist.
		// Example: max 3 and current 2 give true when active is 2 and false when active is 1.
		if (getActive_threads()==getCurrent_threads() && getCurrent_threads() < max_threads)
			return true;
		return false;
	}
	
	public synchronized int getActive_threads()
	{
		return active_threads;
	}

	//************************************************************************* 
	//		Thread counter methods 
	//*************************************************************************
	
	/**
	 *	Increment active thread count.
	 */

	synchronized void incActive_threads()
	{
		active_threads += 1;
	}
	
	/**
	 *	Decrement active thread count.
	 */
	synchronized void decActive_threads()
	{
		active_threads -= 1;
	}


	//************************************************************************* 
	//		GENERIC MWFM METHODS
	//*************************************************************************
	
	public void takeover(String hostName)
    {
	    // Takeover applies only in database mode; in file mode it returns at once.
	    if (!writeMessageToDb)
	    {
	        return;
        }
        Connection connection = null;
        DatabaseMessagesDescriptor[] databaseMessageDescriptors = null;
        HashMap<String, Object> hash = null;
        long id = 0;
        
        try
        {
            // When positive, waits takeoverSleepInterval milliseconds before claiming any
            // messages.
            if ((takeoverSleepInterval > 0))
            {
                logDebug2("Attempting to takeover messages received by failed cluster node "
                        + hostName);

                Object sleepLock = new Object();
                try {
                    synchronized (sleepLock) {
                        sleepLock.wait(takeoverSleepInterval);
                    }
                } catch (InterruptedException ie) {
                	System.out.println("$$$$$$$#####@@@@@@@ takeover EROOROROR ");
                }
                
              }
           
            // Manual commit: takeoverMessages receives the failed host, this module and this host.
            // The commit comes before any workflow is started for the rows it returns.
            connection = getConnection(false);
            databaseMessageDescriptors = DatabaseMessageBean.takeoverMessages(
                    connection, hostName, context.getModuleName(), WorkflowManagerUtils
                            .getHostName(), true);
            connection.commit();
            if (databaseMessageDescriptors != null)
                {
                    for (int i = 0; i < databaseMessageDescriptors.length; i++)
                    {
                        id = databaseMessageDescriptors[i].getMessageId();
                        hash = new HashMap<String, Object>();
                        hash.put("module_name", context.getModuleName());
                        hash.put("message_url", "db:" + id);
                        hash.put("network", network);
                        hash.put("hostname",
                                getContext().getRemoteInterface().getHostName());

                        System.out.println("starting workflow instance '" +
                                        workflow + "' with " + "message id in db " + id + "...");
                        // The commit has already happened, so an exception here skips the
                        // remaining rows and leaves them claimed.
                        context.getRemoteInterface().startJob(workflow, hash);

                    }
                }                
            }        
        // log errors
        catch (RemoteException e)
        {
                System.out.println("############xxx unexpected error recovering message received by " +
                		WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                e.toString());
                logError("unexpected error recovering message received by " +
                		WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                e.toString());
        }
        catch(WFConnectivityException e)
        {
                System.out.println();
                logError("######0 unexpected error recovering message received by " +
                		WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                e.toString());
                // A lost database connection sets the state notification failure flag on the
                // keep_alive module, as in recoverMessagesFromDb.
                KeepAliveModule keepAliveModulecmdHandlerModule = (KeepAliveModule)context.getModule("keep_alive");
                keepAliveModulecmdHandlerModule.setStateNotificationFailure(true);
        }
        catch (WFException e)
        {
                System.out.println("####1 unexpected error recovering message received by " +
                		WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                e.toString());
                logError("unexpected error recovering message received by " +
                		WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                e.toString());
        }
        catch (WFConfigException e)
        {
                System.out.println("####2 unexpected error recovering message received by " +
                		WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                e.toString());
                logError("unexpected error recovering message received by " +
                		WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                                e.toString());
        }
        catch (SQLException e)
        {
            System.out.println("#####3 unexpected error recovering message received by " +
                    WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                    e.toString());
            logError("unexpected error recovering message received by " +
                    WorkflowManagerUtils.getHostName() + " to start workflow " + workflow + " : " + 
                    e.toString());
            if (DBUtils.isDBConnectionFailure(e))
            {
                KeepAliveModule keepAliveModulecmdHandlerModule = (KeepAliveModule)context.getModule("keep_alive");
                keepAliveModulecmdHandlerModule.setStateNotificationFailure(true);
            }
        }
        finally
        {
                releaseConnection(connection);
        }
    }
	
    public long getProcessClientSocketSleepInterval()
    {
        return processClientSocketSleepInterval;
    }
      
    public void discard()
    {
        discard = true;
    }

    public ModuleContext getContext()
    {
        return context;
    }
    
	/**
	 * Each of the four log helpers passes its own fixed level to the log module's logger. They
	 * drop the text while logModule is null, which is the case for messages from the setters
	 * before init resolves it.
	 */
	protected void logInfo(String msg)
	{
		if(logModule!=null)
		logModule.getLogger().enqueue(
				2, 0,
				"TCPSocketListenerModule", -1, null,
				msg);
	}
	
	protected void logDebug(String msg)
	{
		if(logModule!=null)
		logModule.getLogger().enqueue(
				3, 0,
				"TCPSocketListenerModule", -1, null,
				msg);
	}
	
	protected void logDebug2(String msg)
    {
		if(logModule!=null)
			logModule.getLogger().enqueue(
				4, 0,
				"TCPSocketListenerModule", -1, null,
						msg);
	}
	
	protected void logError(String msg)
    {
		if(logModule!=null)
		logModule.getLogger().enqueue(
				0, 0,
				"TCPSocketListenerModule", -1, null,
				msg);
	}
	
	private String getReqType(byte[] buff){
		try{
			// Reads the 5 bytes at offset 19 using the platform charset. A null buffer or one
			// shorter than 24 bytes throws; the method then returns "", which never equals the
			// login code.
			String reqType = new String(buff, REQ_OFFSET_REQTY, LEN_REQTYPE);
	
			return reqType;
		}catch(Exception ex){
			System.out.println("Incorrect Token ");
			return "";
		}
	}

    
	/**
	 * True only when the request type field holds exactly TRX_CODE_LOGIN; such packets are
	 * answered by procMessage without a workflow start.
	 */
	private boolean isLoginPkt(byte[] buff){
		String trmType = getReqType(buff);
		if(TRX_CODE_LOGIN.equals(trmType)){
			return true;
		}
		return false;
	}

}
