/*
 * Receives UDP datagrams on a configured port and turns each one into a workflow job in the
 * engine. The listening thread in run() reads each datagram into a string, wraps it in a work item
 * and queues it; worker threads pass queued items to processSocketListenerWorkItem. That method
 * stores the text either as an .xml file or as a database row, then starts the configured workflow
 * with a message_url pointing at it. run() pauses while the module is suspended or locked, while
 * the internal queue is full, or while the engine job count is high; other methods wake it through
 * shared monitor objects. The setters must run before init, which checks port, workflow and
 * log_module and then starts the workers and the socket.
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
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Runnable because run() is the receive loop, executed by the thread that _startServer creates;
 * worker threads are separate UDPSocketListenerThread instances sharing the queue.
 */
public class UDPSocketListenerModule extends WorkflowManagerModule
  implements Runnable
{
  private static final String WORKFLOW = "workflow";
  private static final String RECOVER = "recover";
  private static final String MESSAGES_DIR = "received_messages";
  private static final String MESSAGES_LOG = "received_messages_log";
  private static final String PORT = "port";
  private static final String SAVE_MESSAGES = "save_messages";
  private static final String DIRECTORY = "directory";
  private static final String ERROR_MESSAGES = "error_messages";
  private static final String LOG_MODULE = "log_module";

  public static final String MAX_QUEUE_LENGTH = "max_queue_length";

  public static final String MAX_THREADS = "max_threads";

  public static final String MIN_THREADS = "min_threads";

  public static final String WRITE_MESSAGE_TO_DB = "write_message_to_db";

  public static final String STARTJOB_SLEEPINTERVAL = "startjob_sleepinterval";

  public static final String TAKEOVER_SLEEPINTERVAL = "takeover_sleepinterval";

  public static final String PROCESS_CLIENTSOCKET_SLEEPINTERVAL = "process_clientsocket_sleepinterval";

  public static final String STOREMESSAGE_SLEEPINTERVAL = "storemessage_sleepinterval";

  /**
   * Datagrams longer than this are cut to 4096 bytes by DatagramSocket.receive, and the rest is
   * lost.
   */
  private static final int BUFFER_SIZE = 4096;
  /**
   * Target directory under the mwfm var directory for message files when messages are not written
   * to the database; init creates it.
   */
  private File fDir;
  /**
   * Stays null unless save_messages is true; _readMessage writes a second copy only when it is
   * set.
   */
  private File fDirLog;
  private String workflow = null;

  private boolean bRecover = false;
  private boolean bSaveMessages = false;
  /**
   * Seeded with the current time in milliseconds in init and raised by one per file, so file names
   * are unique within one run.
   */
  private long fileId;
  private int port = 0;
  private String directory = "received_messages";

  private String logModuleName = null;
  private SolutionXMLLogModule udpLogModule = null;
  private boolean writeMessageToDb = false;

  /**
   * When positive, takeover waits this many milliseconds before reading the failed node's
   * messages.
   */
  private long takeoverSleepInterval;
  private long startJobSleepInterval;
  private long processClientSocketSleepInterval;
  private long storeMessageSleepInterval;

  /**
   * A value of 0 from configuration is turned back into 1 by init.
   */
  private int min_threads = 1;

  /**
   * A value of 0 from configuration is turned back into 3 by init.
   */
  private int max_threads = 3;

  /**
   * Read by the receive loop and, through getShutdown, by message processing; once set, no further
   * workflows are started.
   */
  private boolean shutdown = false;
  /**
   * Starts true, so run() blocks before its first receive until resume() is called.
   */
  private boolean isSuspended = true;
  private boolean isLocked = false;
  /**
   * Monitor guarding isSuspended and isLocked; run() and processSocketListenerWorkItem wait on it,
   * while resume, unlocked and shutdown notify it.
   */
  private Object waitObject = new Object();
  /**
   * run() waits here while the engine's local job count is at or above 1024;
   * notifyDecreaseInJobCount wakes it.
   */
  private Object jobCountWaitObject = new Object();

  /**
   * One-shot flag: the next message to reach the check in processSocketListenerWorkItem is dropped
   * and the flag is cleared.
   */
  private boolean discard = false;
  private Thread listeningThread = null;

  /**
   * Shared with the worker threads and also used as their monitor; addWorkItem notifies it after
   * each add.
   */
  private EngineQueue queue;

  /**
   * Count of worker threads started, while active_threads counts those currently inside
   * processSocketListenerWorkItem; canSpawnNewThread compares the two.
   */
  private int current_threads = 0;
  private int active_threads = 0;
  /**
   * Keyed by thread name; shutdown polls until this map is empty.
   */
  private HashMap<String, Thread> activeThreads;
  /**
   * A value of 0 means not configured; init replaces it with DEFAULT_QUEUE_LENGTH.
   */
  private int maxQueueLength = 0;
  private final int DEFAULT_QUEUE_LENGTH = 50;
  /**
   * Set by addWorkItem when the queue reaches maxQueueLength and cleared by the next processed
   * item, which then wakes run().
   */
  private boolean maxWorkLengthListExceed = false;
  private Object queueLengthWaitObject = new Object();
  private DatagramSocket dataSocket = null;

  public void setLog_module(String value)
  {
    this.logModuleName = value;
  }

  public void setWorkflow(String value)
  {
    this.workflow = value;
  }

  /**
   * The comparison is case-sensitive: only the exact string "true" turns recovery on.
   */
  public void setRecover(String value)
  {
    this.bRecover = value.equals("true");
  }

  public void setSave_messages(String value)
  {
    this.bSaveMessages = value.equals("true");
  }

  /**
   * Any parse failure becomes a WFConfigException; 0 is accepted here but rejected later by init
   * as missing.
   */
  public void setPort(String value)
    throws WFConfigException
  {
    try {
      this.port = Integer.parseInt(value); } catch (Exception e) {
      throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1518", "{0}is not a valid value for parameter {1}"), new Object[] { value, "port" }));
    }
  }

  public void setDirectory(String value)
  {
    this.directory = value;
  }

  /**
   * Accepts "true" or "false" in any letter case; null, blank or any other text is rejected.
   */
  public void setWrite_message_to_db(String value)
    throws WFConfigException
  {
    if ((value == null) || (value.trim().length() == 0)) {
      System.out.println("##############1 " + MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"), new Object[] { value, "write_message_to_db" }));
      throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"), new Object[] { value, "write_message_to_db" }))
      ;
    }if ((value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("false"))) {
      this.writeMessageToDb = Boolean.parseBoolean(value);
    } else {
      System.out.println("##############2 " + MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"), new Object[] { value, "write_message_to_db" }));
      throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"), new Object[] { value, "write_message_to_db" }));
    }
  }

  /**
   * A leading minus sign is rejected before parsing, so "-5" fails; null passes that check, then
   * fails in parseInt and is reported the same way; "0" is allowed and later becomes 50.
   */
  public void setMax_queue_length(String value)
    throws WFConfigException
  {
    if ((value != null) && (value.trim().startsWith("-"))) {
      System.out.println("##############3 " + MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"), new Object[] { value, "max_queue_length" }));
      throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"), new Object[] { value, "max_queue_length" }));
    }try
    {
      this.maxQueueLength = Integer.parseInt(value);
    } catch (Exception e) {
      System.out.println("##############4  " + MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"), new Object[] { value, "max_queue_length" }));

      throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"), new Object[] { value, "max_queue_length" }));
    }
  }

  /**
   * Only NumberFormatException is caught, which parseInt also throws for null; negative numbers
   * are accepted as they are.
   */
  public void setMin_threads(String num)
    throws WFConfigException
  {
    try
    {
      this.min_threads = Integer.parseInt(num);
    } catch (NumberFormatException e) {
      System.out.println("###########33 setMin_threads throwInvalidConfigItem(num, MIN_THREADS);");
      throwInvalidConfigItem(num, "min_threads");
    }
  }

  public void setMax_threads(String num)
    throws WFConfigException
  {
    try
    {
      this.max_threads = Integer.parseInt(num);
    } catch (NumberFormatException e) {
      System.out.println("###########33 setMax_threads throwInvalidConfigItem(num, MAX_THREADS);");
      throwInvalidConfigItem(num, "max_threads");
    }
  }

  /**
   * Always throws; num holds the rejected value and value holds the parameter name.
   */
  private void throwInvalidConfigItem(String num, String value) throws WFConfigException
  {
    System.out.println("#############  Invalid config value, " + num + ".  " + value + " must be set to an integer value.");

    throw new WFConfigException("Invalid config value, " + num + ".  " + value + " must be set to an integer value.");
  }

  /**
   * Checks run in this order: port, workflow, then log_module, which must name a module the
   * context can find. Only then are defaults applied, directories created, the minimum workers
   * started and the socket bound.
   */
  public void init(HashMap params)
    throws WFConfigException, WFException
  {
    super.init(params);

    // A port of 0 means setPort was never called, or was called with "0".
    if (this.port == 0) {
      System.out.println("############0  " + MessageFormat.format(MsgHandler.getString("1375", "parameter {0} is mandatory"), new Object[] { "port" }));
      throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1375", "parameter {0} is mandatory"), new Object[] { "port" }));
    }if (this.workflow == null) {
      System.out.println("############ null  " + MessageFormat.format(MsgHandler.getString("1375", "parameter {0} is mandatory"), new Object[] { "workflow" }));
      throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1375", "parameter {0} is mandatory"), new Object[] { "workflow" }));
    }

    if (this.logModuleName != null) {
      this.udpLogModule = ((SolutionXMLLogModule)this.context.getModule(this.logModuleName));
      if (this.udpLogModule == null) {
        System.out.println("++++++++++  Invalid config value log_module[" + this.udpLogModule + "]");
        throw new WFConfigException("Invalid config value log_module[" + this.udpLogModule + "]");
      }

      // Zero counts are treated as unset and replaced by the same defaults as the field
      // initialisers.
      if (this.min_threads == 0) {
        this.min_threads = 1;
      }
      if (this.max_threads == 0) {
        this.max_threads = 3;
      }
      if (this.maxQueueLength == 0) {
        this.maxQueueLength = DEFAULT_QUEUE_LENGTH;
      }
      this.activeThreads = new HashMap();
      // Time-based seed, so names from a new run start beyond those of a run that began earlier.
      this.fileId = System.currentTimeMillis();
      this.fDir = new File(this.context.getMwfmVar(), this.directory);

      // mkdirs also creates missing parents and does nothing if the directory already exists.
      this.fDir.mkdirs();

      if (this.bSaveMessages) {
        this.fDirLog = new File(this.context.getMwfmVar(), "received_messages_log");
        this.fDirLog.mkdirs();
      }

      this.queue = new WeightedEngineQueue();
      // Starts min_threads fixed workers, each with dynamic false. With min_threads 2 these are
      // "UDPSocketListener Thread 0" and "Thread 1"; the name is taken before the counter is
      // raised.
      while (getCurrent_threads() < this.min_threads) {
        boolean dynamic = false;
        String threadName = "UDPSocketListener Thread " + getCurrent_threads();

        incCurrent_threads();
        UDPSocketListenerThread listenerThread = new UDPSocketListenerThread(this, threadName, this.queue, dynamic);

        listenerThread.start();
      }

      // The socket is bound last, once workers exist to drain what it receives.
      _startServer();
    } else {
      System.out.println("###############3 " + MessageFormat.format(MsgHandler.getString("1375", "parameter {0} is mandatory"), new Object[] { "log_module" }));
      throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1375", "parameter {0} is mandatory"), new Object[] { "log_module" }))
      ;
    }
  }

  /**
   * Binds the UDP port and starts the listening thread that runs run().
   */
  private void _startServer()
    throws WFException
  {
    try
    {
      this.context.logInfo("opening UDP server socket on port " + Integer.toString(this.port));
      // Created unbound (null address) so that SO_REUSEADDR can be set before bind, as the option
      // requires.
      this.dataSocket = new DatagramSocket(null);
      this.dataSocket.setReuseAddress(true);
      // Binds the wildcard address on the configured port.
      this.dataSocket.bind(new InetSocketAddress(this.port));
      // With a 1000 ms timeout, receive returns through SocketTimeoutException at least once a
      // second, so run() can notice shutdown and the pause flags.
      this.dataSocket.setSoTimeout(1000);
    } catch (SocketException e) {
      System.out.println("######3 _startServer Error opening server socket on port " + Integer.toString(this.port) + ": " + e.toString());

      throw new WFException("Error opening server socket on port " + Integer.toString(this.port) + ": " + e.toString());
    }

    this.listeningThread = new Thread(this, this.context.getModuleName() + " accept");

    this.listeningThread.start();
  }

  /**
   * The thread counters are guarded by the module's own lock; startNewThreadIfNecessary calls them
   * while already holding it, which Java allows.
   */
  synchronized int getCurrent_threads()
  {
    return this.current_threads;
  }

  private synchronized void incCurrent_threads()
  {
    this.current_threads += 1;
  }

  synchronized void decCurrent_threads()
  {
    this.current_threads -= 1;
  }

  /**
   * Wakes one thread waiting on jobCountWaitObject; in this class that waiting thread is the
   * listener in run().
   */
  public void notifyDecreaseInJobCount()
  {
    synchronized (this.jobCountWaitObject) {
      this.jobCountWaitObject.notify();
      this.context.logInfo(MsgHandler.getString("1529", "Notified the socketlistener module that current job count has gone below configured max work length list"));
    }
  }

  /**
   * Called from processSocketListenerWorkItem when the queue-full flag was set; wakes run() if it
   * is waiting for room in the queue.
   */
  public void notifyDecreaseInQueueLength()
  {
    synchronized (this.queueLengthWaitObject) {
      this.queueLengthWaitObject.notify();
      this.context.logInfo(MessageFormat.format(MsgHandler.getString("2953", "Notified module {0} that the current count in the internal queue has gone below configured max queue length."), new Object[] { this.context.getModuleName() }));
    }
  }

  /**
   * Each pass goes through three gates (suspended or locked, queue full, job count), then waits
   * for ThreadManager, then receives one datagram and queues it. Each gate is checked once with
   * if, so after a wake-up the pass goes on to receive without checking again.
   */
  public void run()
  {
    this.context.logInfo(MessageFormat.format(MsgHandler.getString("1526", "{0} accepting connections"), new Object[] { Thread.currentThread() }));

    DatagramPacket dataPacket = null;
    while (!this.shutdown) {
      try {
        synchronized (this.waitObject) {
          if ((this.isSuspended) || (this.isLocked)) {
            try {
              this.waitObject.wait();
            } catch (InterruptedException e) {
              System.out.println("#################  Exception while waiting in the run() call, before reading the message!");

              this.context.logError("Exception while waiting in the run() call, before reading the message!");
            }
          }
        }

        // The queue size is read while holding queueLengthWaitObject, the lock that the notify in
        // notifyDecreaseInQueueLength also uses.
        synchronized (this.queueLengthWaitObject) {
          if (this.queue.size() >= this.maxQueueLength) {
            try {
              this.context.logInfo(MessageFormat.format(MsgHandler.getString("2943", "The current count in the internal queue of module {0} exceeded the configured max queue length, waiting till it goes below the threshold value."), new Object[] { this.context.getModuleName() }));

              this.queueLengthWaitObject.wait();
            } catch (InterruptedException e) {
              System.out.println("#################2  Exception while waiting in the run() call, before reading the message!");

              this.context.logError("Exception while waiting in the run() call, before reading the message!");
            }

          }

        }

        synchronized (this.jobCountWaitObject) {
          // The threshold here is fixed at 1024 jobs and is not read from configuration.
          int currentJobCount = this.context.getRemoteInterface().getLocalJobCount();
          int wf_max_work_lenght = 1024;
          if (currentJobCount >= wf_max_work_lenght) {
            try {
              this.context.logInfo(MsgHandler.getString("1527", "The current job count exceeded the configured max work length list, waiting till it goes below the threshold value"));

              this.jobCountWaitObject.wait();
            } catch (InterruptedException e) {
              this.context.logError("Exception while waiting in the run() call, before reading the message!");
            }

          }

        }

        ThreadManager.waitUntilOKTimeToRun();
        this.context.logDebug("Thread " + Thread.currentThread().getName() + " receive dataSocket: " + this.dataSocket);

        // A fresh buffer per datagram; only the first getLength() bytes are used below.
        byte[] receiveByte = new byte[BUFFER_SIZE];
        dataPacket = new DatagramPacket(receiveByte, receiveByte.length);
        this.dataSocket.receive(dataPacket);

        // Decoded with the platform default charset; a 10-byte datagram yields the text of exactly
        // those 10 bytes.
        String receiveStr = new String(receiveByte, 0, dataPacket.getLength());
        logInfo("receive udp token: [" + receiveStr + "]; the length is " + receiveStr.length());
        addWorkItem(new UDPSocketListenerWorkItem(receiveStr));
      } catch (InterruptedIOException e) {
      } catch (IOException e) {
        System.out.println("######################" + MessageFormat.format(MsgHandler.getString("1528", "unexpected IO error: {0}"), new Object[] { e.toString() }));
        this.context.logError(MessageFormat.format(MsgHandler.getString("1528", "unexpected IO error: {0}"), new Object[] { e.toString() }));
      }

    }

    // Only the listening thread closes the socket, after the loop ends.
    if (this.dataSocket != null) {
      this.dataSocket.close();
    }
    this.context.logInfo(MessageFormat.format(MsgHandler.getString("1229", "{0} gracefully shutting down"), new Object[] { Thread.currentThread() }));
  }

  /**
   * Sets the flag and wakes threads waiting on waitObject, the queue and jobCountWaitObject. It
   * then polls every 500 ms until no thread is registered in activeThreads. It does not wait for
   * the listening thread, which exits on its next pass.
   */
  public void shutdown()
  {
    this.shutdown = true;

    synchronized (this.waitObject) {
      this.waitObject.notifyAll();
    }

    synchronized (this.queue) {
      this.queue.notifyAll();
    }

    synchronized (this.jobCountWaitObject) {
      this.jobCountWaitObject.notifyAll();
    }

    while (true) {
      synchronized (this.activeThreads) {
        if (this.activeThreads.size() <= 0) break;
        try {
          this.activeThreads.wait(500L);
        } catch (InterruptedException ie) {
        }
      }
    }
  }

  /**
   * Before shutdown this reports whether the listening thread is alive; after shutdown it reports
   * whether any worker is still processing a message.
   */
  public boolean isActive()
  {
    if (!this.shutdown) {
      return this.listeningThread.isAlive();
    }

    synchronized (this.activeThreads) {
      return this.activeThreads.size() > 0;
    }
  }

  /**
   * Sets the flag only and notifies no one; run() blocks at its next gate check, after any receive
   * already in progress.
   */
  public void suspend()
  {
    this.context.logDebug2("Inside SocketListenerModule.suspend()");
    synchronized (this.waitObject) {
      this.isSuspended = true;
    }
  }

  /**
   * Clears suspension and wakes all waiters, then replays stored messages on the caller's thread:
   * from files when messages go to files, otherwise from the database.
   */
  public void resume()
  {
    this.context.logDebug2("Inside SocketListenerModule.resume()");
    synchronized (this.waitObject) {
      this.isSuspended = false;
      this.waitObject.notifyAll();
    }
    if (!this.writeMessageToDb)
      recoverMessages();
    else
      recoverMessagesFromDb();
  }

  /**
   * Independent of isSuspended; the gates block while either flag is true, so both must be
   * cleared.
   */
  public void locked()
  {
    this.context.logDebug2("Inside SocketListenerModule.locked()");
    synchronized (this.waitObject) {
      this.isLocked = true;
    }
  }

  public void unlocked()
  {
    this.context.logDebug2("Inside SocketListenerModule.unlocked()");
    synchronized (this.waitObject) {
      this.isLocked = false;
      this.waitObject.notifyAll();
    }
  }

  public boolean isSuspended()
  {
    return this.isSuspended;
  }

  synchronized boolean getShutdown()
  {
    return this.shutdown;
  }

  /**
   * Runs only when recover is true. It starts one workflow per .xml file in fDir, with message_url
   * "file:<path>". A failure on one file is logged and the rest continue; with 3 files and one
   * failure the log reads "2 received messages recovered." The files are left in place.
   */
  private void recoverMessages()
  {
    int messages = 0;

    if (this.bRecover) {
      this.context.logInfo("recovering received messages...");

      File[] af = this.fDir.listFiles();

      for (int i = 0; i < af.length; i++) {
        if (af[i].toString().endsWith(".xml"))
          try {
            this.context.logDebug("recovering message " + af[i] + "...");

            HashMap<String, Object> hash = new HashMap();
            hash.put("message_url", "file:" + af[i].toString());

            this.context.logDebug("starting workflow instance '" + this.workflow + "' with " + "message in file " + af[i] + "...");

            InternalWFManager mgr = this.context.getRemoteInterface();
            mgr.startJob(this.workflow, hash);
            messages++;
          } catch (Exception e) {
            System.out.println("########## recoverMessages  unexpected error recovering received messages: " + e.toString());

            this.context.logError("unexpected error recovering received messages: " + e.toString());
          }
      }
      this.context.logInfo(Integer.toString(messages) + " received messages recovered.");
    }
  }

  /**
   * Runs only when recover is true. It loads this host's and this module's stored messages and
   * starts one workflow per message id, with "db:<id>" and module_name. One try block wraps the
   * whole loop, so the first failure skips the remaining messages. Connectivity errors, and SQL
   * errors that DBUtils classifies as connection failures, set the keep_alive module's failure
   * state. The connection is released in finally.
   */
  private void recoverMessagesFromDb()
  {
    if (this.bRecover) {
      this.context.logInfo("recovering received messages...");

      Connection connection = null;
      DatabaseMessagesDescriptor[] descriptors = null;
      HashMap<String, Object> hash = null;
      long messageId = 0L;
      try {
        connection = getConnection(true);

        descriptors = DatabaseMessageBean.getDBMsgByHostNameAndModName(connection, WorkflowManagerUtils.getHostName(), this.context.getModuleName(), true, null);

        if (descriptors != null) {
          for (int i = 0; i < descriptors.length; i++) {
            messageId = descriptors[i].getMessageId();
            hash = new HashMap();
            hash.put("module_name", this.context.getModuleName());

            hash.put("message_url", "db:" + messageId);
            this.context.logDebug("starting workflow instance '" + this.workflow + "' with message id in db " + messageId + "...");

            this.context.getRemoteInterface().startJob(this.workflow, hash);
          }
          this.context.logInfo(descriptors.length + " received messages recovered.");
        }
      } catch (RemoteException e) {
        System.out.println("#### RemoteException unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());

        this.context.logError("unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());
      }
      catch (WFConnectivityException e)
      {
        System.out.println("#### WFConnectivityException unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());

        this.context.logError("unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());

        KeepAliveModule kamodule = (KeepAliveModule)this.context.getModule("keep_alive");
        kamodule.setStateNotificationFailure(true);
      }
      catch (WFException e)
      {
        System.out.println("#### WFException unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());

        this.context.logError("unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());
      }
      catch (WFConfigException e)
      {
        System.out.println("#### WFConfigException unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());

        this.context.logError("unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());
      }
      catch (SQLException sqlException)
      {
        System.out.println("#### sqlException unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + sqlException.toString());

        this.context.logError("unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + sqlException.toString());

        if (DBUtils.isDBConnectionFailure(sqlException)) {
          KeepAliveModule kamodule = (KeepAliveModule)this.context.getModule("keep_alive");
          kamodule.setStateNotificationFailure(true);
        }
      } catch (ClassNotFoundException e) {
        System.out.println("#### ClassNotFoundException unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());

        this.context.logError("unexpected error: " + e.toString());
      } catch (IOException e) {
        System.out.println("#### e unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());

        this.context.logError("unexpected IO error: " + e.toString());
      } finally {
        releaseConnection(connection);
      }

    }
  }

  /**
   * autoCommit is true for the read-only recovery query and false in takeover, which commits
   * explicitly.
   */
  private Connection getConnection(boolean autoCommit)
    throws WFConnectivityException
  {
    Connection connection = DBUtils.getSystemDBConnection(autoCommit);

    return connection;
  }

  private void releaseConnection(Connection connection)
  {
    DBUtils.releaseSystemDBConnection(connection);
  }

  /**
   * Handles one queued item: it wakes run() if the queue had been full, stores the text, waits
   * while suspended or locked, then starts the workflow. A per-pass registration in activeThreads
   * lets shutdown wait for it.
   */
  public void processSocketListenerWorkItem(UDPSocketListenerWorkItem workItem)
  {
    // The flag is tested and cleared under the queue lock, the same lock addWorkItem uses to set
    // it, so each time it is set it leads to one notification.
    synchronized (this.queue) {
      if (this.maxWorkLengthListExceed) {
        this.maxWorkLengthListExceed = false;

        notifyDecreaseInQueueLength();
      }
    }

    this.context.logDebug("reading message from udp socket " + workItem.getContent() + "...");
    HashMap<String, Object> hash = new HashMap();
    String messageFile = null;
    // Becomes true only after a WFConnectivityException, so that the next pass skips storing and
    // calls startJob again with the same hash.
    boolean retry = false;

    // The active count covers the whole loop, retries included; while it equals current_threads,
    // addWorkItem may start another thread.
    incActive_threads();
    // repeats only on connectivity and sequence errors; every other outcome ends processing
    while (true)
    {
      String threadName = Thread.currentThread().getName();
      // Registered at the top of each pass and removed in finally at its end, so shutdown sees
      // this thread only while a pass is running.
      synchronized (this.activeThreads) {
        this.activeThreads.put(threadName, Thread.currentThread());
      }
      try
      {
        if (!retry)
        {
          if (!this.writeMessageToDb) {
            messageFile = _readMessage(workItem.getContent());

            hash.put("message_url", "file:" + messageFile);
          }
          else
          {
            // Keeps retrying the database write after connectivity failures until it succeeds or
            // shutdown is set; any other exception goes to the outer catch blocks.
            boolean stop = false;
            while ((!stop) && (!getShutdown())) {
              try {
                messageFile = String.valueOf(storeMessageInDB(workItem.getContent()));
                stop = true;
              } catch (WFConnectivityException e) {
                ThreadManager.waitUntilOKTimeToRun();
              }
            }

            // On shutdown the message is not stored and no workflow starts; finally still removes
            // the registration.
            if (getShutdown()) {
              this.context.logWarning("Stopping processing of message in socket listener " + this.context.getModuleName() + " since shutdown flag is set, message not stored ");

              break;
            }

            hash.put("module_name", this.context.getModuleName());

            hash.put("message_url", "db:" + messageFile);
          }

          // Waits only after the message is stored, so a message that arrives while suspended or
          // locked is kept and its workflow starts after resume or unlock.
          synchronized (this.waitObject) {
            if ((this.isSuspended) || (this.isLocked)) {
              try {
                this.waitObject.wait();
              } catch (InterruptedException e) {
                this.context.logError("Exception while waiting in the run() call, after reading the message!");
              }
            }
          }

          ThreadManager.waitUntilOKTimeToRun();
          this.context.logDebug(new StringBuilder().append("starting workflow instance '").append(this.workflow).append("' with message ").append(messageFile).append("...").toString());
        }
        else {
          this.context.logDebug("Retrying to start workflow instance '" + this.workflow + "' with message " + messageFile + "...");
        }

        // Checked after storing, so a discarded message stays in its file or row; clearing the
        // flag limits the discard to this one message.
        if (this.discard)
        {
          this.context.logWarning("Stopping processing of message in socket listener " + this.context.getModuleName() + " for message " + messageFile + " since discard flag is set ");

          this.discard = false;

          break;
        }

        // If shutdown was set meanwhile, the stored message gets no job, but the pass still ends
        // normally.
        if (!getShutdown())
          this.context.getRemoteInterface().startJob(this.workflow, hash);

        retry = false;
        break;
      }
      catch (WFConnectivityException wfConnEx)
      {
        System.out.println("###############  Database WFConnectivityException connectivity error: " + wfConnEx.toString());

        this.context.logInfo("Database connectivity error: " + wfConnEx.toString());
        retry = true;
        ThreadManager.waitUntilOKTimeToRun();
        continue;
      }
      catch (RemoteException e)
      {
        System.out.println("###############  unexpected RemoteException error starting workflow: " + e.toString());

        this.context.logError("unexpected error starting workflow: " + e.toString());
        break;
      }
      catch (IOException e)
      {
        System.out.println("###############  unexpected IOException IO error: " + e.toString());

        this.context.logError("unexpected IO error: " + e.toString());
        break;
      }
      catch (WFDBSequenceException e)
      {
        System.out.println("###############  unexpected WFDBSequenceException error starting workflow: " + e.toString());

        this.context.logError("unexpected error starting workflow: " + e.toString());
        continue;
      }
      catch (WFException e)
      {
        System.out.println("###############  unexpected WFException error starting workflow: " + e.toString());

        this.context.logError("unexpected error starting workflow: " + e.toString());
        break;
      }
      catch (WFConfigException e)
      {
        System.out.println("###############  unexpected WFConfigException error starting workflow: " + e.toString());

        this.context.logError("unexpected error starting workflow: " + e.toString());
        break;
      }
      finally
      {
        synchronized (this.activeThreads) {
          this.activeThreads.remove(threadName);
        }
      }
    }

    // Matched with the increment before the loop; this runs after every break.
    decActive_threads();
  }

  /**
   * Synchronized on the module so that concurrent workers cannot share a fileId. With fileId at
   * 5000, the log copy and the main file are both named 5000.xml, because the increment happens
   * only when the main file is named; fileId then becomes 5001. On IOException the main file is
   * renamed into error_messages under a time-based name and the exception is rethrown. Errors
   * while closing are ignored.
   */
  private synchronized String _readMessage(String content) throws IOException
  {
    File file = null;
    FileWriter fw = null;
    FileOutputStream saveMessageFile = null;
    try
    {
      // The log stream is opened before the main file is named, so it must use fileId before the
      // increment below.
      if (this.fDirLog != null) {
        saveMessageFile = new FileOutputStream(new File(this.fDirLog, this.fileId + ".xml"));
      }

      file = new File(this.fDir, this.fileId++ + ".xml");
      fw = new FileWriter(file);
      fw.write(content);
      fw.flush();

      if (this.fDirLog != null) {
        // The log copy is encoded with the default charset and forced to disk with sync; the main
        // file is only flushed.
        byte[] contentBytes = content.getBytes();
        saveMessageFile.write(contentBytes, 0, contentBytes.length);
      }
      if (this.fDirLog != null)
      {
        saveMessageFile.flush();
        saveMessageFile.getFD().sync();
      }

      return file.toString(); } catch (IOException ioe) {
      System.out.println("############# ieo IOException _readMessage");
      if (file != null) {
        file.renameTo(new File(this.context.getMwfmVar() + File.separator + "error_messages", System.currentTimeMillis() + ".xml"));
      }
      throw ioe;
    }
    finally
    {
      try {
        if (fw != null)
          fw.close();
        if (saveMessageFile != null)
          saveMessageFile.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * The content is encoded with the platform default charset; the returned id becomes the
   * "db:<id>" message_url.
   */
  private long storeMessageInDB(String content) throws WFConnectivityException, WFDBException, WFDBSequenceException, IOException
  {
    DatabaseMessagesDescriptor messagesDescriptor = new DatabaseMessagesDescriptor(0L, content.getBytes(), WorkflowManagerUtils.getHostName(), null, this.context.getModuleName(), 0L, null);

    return this.context.writeDataToDb(messagesDescriptor, 0L);
  }

  /**
   * May start a worker before the item is added, so that an idle thread is available. notify wakes
   * one thread waiting on the queue. With maxQueueLength 50, adding the 50th item sets the full
   * flag that run() checks next.
   */
  private void addWorkItem(UDPSocketListenerWorkItem workItem)
  {
    startNewThreadIfNecessary();
    synchronized (this.queue) {
      this.queue.add(workItem);

      this.queue.notify();
      if (this.queue.size() >= this.maxQueueLength) {
        this.maxWorkLengthListExceed = true;
      }
    }
  }

  /**
   * The check and the counter increment share one hold of the module lock, so two calls cannot
   * both claim the last free slot. The thread itself is built and started outside the lock.
   */
  private void startNewThreadIfNecessary() {
    boolean dynamic = true;
    String threadName;
    synchronized (this) {
      if (!canSpawnNewThread()) {
        return;
      }
      // Threads started above min_threads are marked dynamic; with min 1, the second thread ever
      // started gets true.
      dynamic = getCurrent_threads() >= this.min_threads;
      threadName = "UDPSocketListener Thread " + getCurrent_threads();

      incCurrent_threads();
    }
    UDPSocketListenerThread thread = new UDPSocketListenerThread(this, threadName, this.queue, dynamic);

    thread.start();
    this.context.logDebug("Starting a new dynamic SocketListener thread: " + thread.getName());
  }

  /**
   * A new thread is allowed only when every started thread is busy and the maximum is not reached.
   * With max 3: current 1 and active 1 gives true; current 3 gives false whatever the activity.
   */
  private synchronized boolean canSpawnNewThread()
  {
    return (getActive_threads() == getCurrent_threads()) && (getCurrent_threads() < this.max_threads);
  }

  public synchronized int getActive_threads()
  {
    return this.active_threads;
  }

  synchronized void incActive_threads()
  {
    this.active_threads += 1;
  }

  synchronized void decActive_threads()
  {
    this.active_threads -= 1;
  }

  /**
   * Used only when messages are written to the database. It waits takeoverSleepInterval if that is
   * positive, then reassigns the failed node's messages to this host, commits, and starts one
   * workflow per message. Errors are handled as in recoverMessagesFromDb.
   */
  public void takeover(String nodeName)
  {
    if (this.writeMessageToDb) {
      Connection connection = null;
      DatabaseMessagesDescriptor[] descriptors = null;
      HashMap<String, Object> hash = null;
      long messageId = 0L;
      try {
        if (this.takeoverSleepInterval > 0L) {
          this.context.logInfo("Attempting to takeover messages received by failed cluster node " + nodeName);

          // A local monitor that nothing else can notify, so the wait always lasts the full
          // interval unless the thread is interrupted.
          Object waitObject = new Object();
          try {
            synchronized (waitObject) {
              waitObject.wait(this.takeoverSleepInterval);
            }
          } catch (InterruptedException ie) {
          }
        }
        connection = getConnection(false);

        descriptors = DatabaseMessageBean.takeoverMessages(connection, nodeName, this.context.getModuleName(), WorkflowManagerUtils.getHostName(), true);

        // The reassignment is committed before any workflow starts, so a later startJob failure
        // does not undo it.
        connection.commit();
        if (descriptors != null)
          for (int i = 0; i < descriptors.length; i++) {
            messageId = descriptors[i].getMessageId();
            hash = new HashMap();
            hash.put("module_name", this.context.getModuleName());

            hash.put("message_url", "db:" + messageId);
            this.context.logDebug("starting workflow instance '" + this.workflow + "' with message id in db " + messageId + "...");

            this.context.getRemoteInterface().startJob(this.workflow, hash);
          }
      }
      catch (RemoteException e)
      {
        System.out.println("############## RemoteExceptionunexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());

        this.context.logError("unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());
      }
      catch (WFConnectivityException e)
      {
        System.out.println("############## WFConnectivityException unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());

        this.context.logError("unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());

        KeepAliveModule kamodule = (KeepAliveModule)this.context.getModule("keep_alive");
        kamodule.setStateNotificationFailure(true);
      }
      catch (WFException e)
      {
        System.out.println("############## WFException unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());

        this.context.logError("unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());
      }
      catch (WFConfigException e)
      {
        System.out.println("############## WFConfigException unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());

        this.context.logError("unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());
      }
      catch (SQLException e) {
        System.out.println("############## SQLException unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());

        this.context.logError("unexpected error recovering message received by " + WorkflowManagerUtils.getHostName() + " to start workflow " + this.workflow + " : " + e.toString());

        if (DBUtils.isDBConnectionFailure(e)) {
          KeepAliveModule keepAliveModule = (KeepAliveModule)this.context.getModule("keep_alive");
          keepAliveModule.setStateNotificationFailure(true);
        }
      } finally {
        releaseConnection(connection);
      }
    }
  }

  public long getProcessClientSocketSleepInterval()
  {
    return this.processClientSocketSleepInterval;
  }

  /**
   * Affects only the next message to reach the discard check in processSocketListenerWorkItem.
   */
  public void discard()
  {
    this.discard = true;
  }

  public ModuleContext getContext() {
    return this.context;
  }

  /**
   * Sends text to the configured log module's logger instead of the context log; after init,
   * udpLogModule is always set.
   */
  private void logInfo(String message) {
    if (this.udpLogModule != null)
      this.udpLogModule.getLogger().enqueue(2, 0, "UDPSocketListenerModule", -1, null, message);
  }
}
