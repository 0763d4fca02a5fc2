package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.db.DBUtils;
import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFConnectivityException;
import com.hp.ov.activator.mwfm.component.WFDBException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.component.WFRetryException;
import com.hp.ov.activator.mwfm.engine.module.SenderModule;
import com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule;
import com.hp.ov.activator.mwfmNLS.MsgHandler;
import com.hp.ov.activator.util.DatabaseMessageBean;
import com.hp.ov.activator.util.DatabaseMessagesDescriptor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * This module sends messages over a UDP socket, the messages can be created from either the following sources
 * 1. a byte array
 *
 * Faulty messages will be enqueued and a retry thread will be responsible for attempting
 * to resend enqueued messages
 */
public class UDPSocketSenderModule extends WorkflowManagerModule implements SenderModule, Runnable
{
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String FAULT_TOLERANT = "fault_tolerant";
    private static final String SLEEP_TIME = "sleep_time";
    private static final String PENDING_MESSAGE_DIRECTORY = "pending_message_directory";
    private static final String READ_MESSAGE_FROM_DB = "read_message_from_db";
    private static final String SENDMESSAGE_SLEEPINTERVAL = "sendmessage_sleepinterval";
    private static final String TAKEOVERMESSAGE_SLEEPINTERVAL = "takeovermessage_sleepinterval";
    private static final String READMESSAGE_SLEEPINTERVAL = "readmessage_sleepinterval";

    private static final String TRUE = "true";

    private static final long DEFAULT_SLEEP_TIME = 30000;

    private static final String DEFAULT_PENDING_MESSAGES_DIR = "pending_messages";

    private InetAddress host = null;
    private int port = 0;
    private boolean faultTolerant = false;

    private Object sem = null;

    private String pendingMsgDirName = DEFAULT_PENDING_MESSAGES_DIR;
    private File pendingMsgDir;
    private long sleepTime = DEFAULT_SLEEP_TIME;

    private Thread pendingMessageThread = null;

    private boolean readMessageFromDb = false;

    /**
     * time to wait before sending a message read from the database
     */
    private long sendMessageSleepInterval;

    /**
     * time to wait before reading a message from the database
     */
    private long readMessageSleepInterval;

    private long takeoverMessageSleepInterval;



    /**
     * used in shutdown to make sure all worker threads have been
     * completed before signaling complete for shutdown
     */
    private HashMap<String, Thread> activeThreads;

    private boolean shutdown = false;

    /**
     * used to determine the current status of this module is suspended/resumed
     */
    private Object waitObject = new Object();

    /**
     * used true/false value of isSuspended for this module
     */
    private boolean isSuspended = true;

    public void setHost(String s) throws WFConfigException
    {
        try
        {
            host = InetAddress.getByName(s);
        }
        catch (UnknownHostException e)
        {
            // The host is resolved once here, so later DNS changes are not picked up until the
            // module is configured again.
            throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1548", "no such host {0}: {1}"), s, HOST));
        }
    }

    public void setPort(String s) throws WFConfigException
    {
        try
        {
            // Any parse failure is reported as a config error; zero parses fine here but is
            // rejected in init as a missing port.
            port = Integer.parseInt(s);
        }
        catch (Exception e)
        {
            throw new WFConfigException(MessageFormat
                    .format(MsgHandler.getString("1549", "{0} is not a valid value for parameter {1}"), s, PORT));
        }
    }

    public void setDirectory(String s) throws WFConfigException
    {
        this.pendingMsgDirName = s;
    }

    public void setFault_tolerant(String s)
    {
        // Only the exact lowercase "true" enables fault tolerance; "TRUE" or any other text leaves
        // it off, and a null argument throws.
        this.faultTolerant = s.equals(TRUE);
    }

    public void setSleep_time(String s) throws WFConfigException
    {
        try
        {
            sleepTime = Long.parseLong(s);
        }
        catch (Exception e)
        {
            throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1550", "{0} is not a valid value for parameter {1}"), s,
                    SLEEP_TIME));

        }
    }

    public void setRead_message_from_db(String s) throws WFConfigException
    {
        if (s == null || s.trim().length() == 0)
        {
            throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"), s,
                    READ_MESSAGE_FROM_DB));
        }
        else
        {
            // Unlike setFault_tolerant, this accepts "true" or "false" in any case and rejects
            // everything else.
            if (!s.equalsIgnoreCase(TRUE) && !s.equalsIgnoreCase("false"))
            {
                throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"),
                        s, READ_MESSAGE_FROM_DB));
            }
            this.readMessageFromDb = Boolean.parseBoolean(s);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule#init(java.util.HashMap)
     */
    @Override
    public void init(HashMap params) throws WFConfigException, WFException
    {
        super.init(params);
        if (host == null)
        {
            throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1375", "parameter {0} is mandatory"), HOST));
        }
        // Port 0 doubles as "not set", so an explicit 0 in the configuration is rejected as
        // missing.
        if (port == 0)
        {
            throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1375", "parameter {0} is mandatory"), PORT));
        }
        // This map must exist before any send, since sendMessage and shutdown use it
        // unconditionally.
        activeThreads = new HashMap<String, Thread>();

        if (faultTolerant)
        {
            // The lock, the pending directory and the retry thread exist only in fault tolerant
            // mode; _enqueue and getPendingMessageFiles would fail on a null lock otherwise, and
            // they are only reached when faultTolerant is true.
            sem = new Object[0];
            pendingMsgDir = new File(pendingMsgDirName);
            // A relative directory name is resolved under the workflow manager variable directory,
            // e.g. "pending_messages" becomes <mwfmVar>/pending_messages.
            if (!pendingMsgDir.isAbsolute())
            {
                pendingMsgDir = new File(context.getMwfmVar(), pendingMsgDirName);
            }
            // The result is ignored; if the directory cannot be created, listFiles later returns
            // null.
            pendingMsgDir.mkdirs();

            // start the thread to send all pending messages
            pendingMessageThread = new Thread(this, context.getModuleName() + " retry thread");
            pendingMessageThread.start();
        }

    }

    /**
     * Fetches a stored message by id and sends it, with optional configured delays before reading
     * and before sending.
     */
    public void sendMessage(long messageId) throws WFException
    {
        Connection con = null;
        byte[] message = null;
        Object sleepingObject = null;

        try
        {
            // Both delays default to 0, which skips them.
            if (readMessageSleepInterval > 0)
            {
                context.logInfo(MessageFormat.format(MsgHandler.getString("1560", "Attempting to retrieve message to be sent by by udp sender module {0}"),
                        context.getModuleName()));
                sleepingObject = new Object();
                try
                {
                    synchronized (sleepingObject)
                    {
                        // Waiting on a private local object is a plain timed pause; nothing else
                        // can notify it, and an interrupt just ends the pause early.
                        sleepingObject.wait(readMessageSleepInterval);
                    }
                }
                catch (InterruptedException ie)
                {
                    //do nothing
                }
            }
            // Read-only connection, released in the finally block whatever happens.
            con = DBUtils.getSystemDBConnection(true);

            message = retrieveMessage(con, messageId);
            if (message == null)
            {
                throw new WFException(MessageFormat.format(MsgHandler.getString("1561",
                        "Error when retrieving the message, message id {0} does not exist in DATABASE_MESSAGE table"), messageId));
            }

            if (sendMessageSleepInterval > 0)
            {

                context.logInfo(MessageFormat.format(MsgHandler.getString("1562", "Attempting to send message over socket by udp sender module {0}"),
                        context.getModuleName()));
                sleepingObject = new Object();
                try
                {
                    synchronized (sleepingObject)
                    {
                        sleepingObject.wait(sendMessageSleepInterval);
                    }

                }
                catch (InterruptedException ie)
                {
                    //do nothing
                }

            }
            sendMessage(message, true);
        }
        catch (WFConnectivityException wfce)
        {
            // A lost database connection is turned into a retry exception so the caller can
            // attempt the job again.
            throw new WFRetryException(wfce.getMessage(), wfce);
        }
        catch (IOException ioe)
        {
            throw new WFException(MessageFormat.format(MsgHandler.getString("1563",
                    "Unexpected error sending message over the socket for message id {0} : {1}"), messageId, ioe.getMessage()));
        }
        finally
        {

            if (con != null)
            {
                DBUtils.releaseSystemDBConnection(con);
            }
        }

    }

    private byte[] retrieveMessage(Connection con, long messageId) throws WFConnectivityException, WFDBException
    {
        byte[] message = null;
        try
        {
            DatabaseMessagesDescriptor descriptor = DatabaseMessageBean.getDBMsgByMessageId(con, messageId, null);
            if (descriptor != null)
            {
                message = descriptor.getDatabaseMessage();
            }
        }
        catch (SQLException e)
        {

            // Connection failures and other SQL errors are kept apart so only the former become
            // retryable.
            String msg;
            if (DBUtils.isDBConnectionFailure(e))
            {
                msg = MessageFormat.format(MsgHandler.getString("1564",
                        "Could not retrieve mesage for message id {0} from the table DATABASE_MESSAGE because DB Connectivity lost: {1}"), messageId,
                        e.getMessage());
                throw new WFConnectivityException(msg);
            }
            else
            {
                msg = MessageFormat.format(MsgHandler.getString("1565",
                        "Could not retrieve mesage for message id {0} from the table DATABASE_MESSAGE : {1}"), messageId, e.getMessage());
                throw new WFDBException(msg);
            }

        }
        catch (ClassNotFoundException e)
        {

        }
        catch (IOException ioe)
        {

        }
        // Null means either no such row or a swallowed deserialization error; the caller reports
        // both as a missing id.
        return message;

    }

    /* (non-Javadoc)
     * @see com.hp.ov.activator.mwfm.engine.module.SenderModule#sendMessage(byte[])
     */
    public void sendMessage(byte[] msg) throws IOException, WFException
    {
        context.logDebug("handling request to send message");
        sendMessage(msg, true);
    }

    private void sendMessage(byte[] msg, boolean retryOnFailure) throws IOException, WFException
    {
        DatagramSocket socket = null;
        DatagramPacket packet = null;

        // outputting the name of the current thread. For debugging purpose.
        String currentThreadName = Thread.currentThread().getName();
        context.logDebug2("method sendMessage(): currentThread name is " + currentThreadName);

        try
        {
            // Registered so shutdown waits for in-flight sends; the name is the key, so two
            // threads with the same name would overwrite each other.
            synchronized (activeThreads)
            {
                activeThreads.put(currentThreadName, Thread.currentThread());
            }
            // A new unbound socket per message, closed in finally, so no socket is shared between
            // threads.
            try
            {
                socket = new DatagramSocket();
            }
            catch (SocketException e)
            {
                // Only an error creating the socket is kept out of the queue; an error of send
                // reaches the IOException branch below.
                throw new WFException("SocketException: local_port is already used. " + e.getMessage());
            }

            packet = new DatagramPacket(msg, msg.length, host, port);
            socket.send(packet);

            context.logDebug("successfully sent message to " + host + "/" + port);

        }

        catch (IOException e)
        {
            // Only the first attempt enqueues; the retry thread passes false so a failed retry
            // propagates instead of writing a duplicate file.
            if (faultTolerant && retryOnFailure)
            {
                context.logWarning(MessageFormat.format(MsgHandler.getString("1551", "enqueueing message to send later: {0}"), e.toString()));
                _enqueue(msg);
                // Returns normally once the message is kept, so the caller sees success even though
                // delivery is deferred.
                return;
            }
            else
            {
                throw e;
            }
        }
        finally
        {
            if (socket != null)
            {
                socket.close();
            }
            synchronized (activeThreads)
            {
                activeThreads.remove(currentThreadName);
            }
        }
    }

    /**
     * writes the message to a new file in the pending message directory
     * and wakes up the retry thread
     * 
     * @param msg
     */
    private void _enqueue(byte[] msg) throws IOException
    {
        FileOutputStream out_file_stream = null;
        BufferedOutputStream out_buf_stream = null;
        synchronized (sem)
        {
            try
            {
                // File names are the current millisecond; two enqueues in the same millisecond
                // would write the same file, but holding sem serializes writers within this
                // module.
                out_file_stream = new FileOutputStream(new File(pendingMsgDir, "" + System.currentTimeMillis()));
                out_buf_stream = new BufferedOutputStream(out_file_stream);
                out_buf_stream.write(msg);
                // Forces the bytes to disk before the retry thread is woken. The buffered stream
                // is not flushed first, so this sync may run before the buffered bytes are
                // written; they reach the file when the stream is closed.
                out_file_stream.getFD().sync();
                // Wakes the retry thread blocked in getPendingMessageFiles; it can only proceed
                // once this block releases sem.
                sem.notify();
            }
            catch (IOException e)
            {
                context.logError(MessageFormat.format(MsgHandler.getString("1554", "error writing file in SocketSenderModule: {0}"), e));
                throw e;
            }
            finally
            {
                try
                {
                    if (out_buf_stream != null)
                    {
                        out_buf_stream.close();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * thread that attempts to re-send any messages that have gone bad
     */
    public void run()
    {
        context.logInfo(MessageFormat.format(MsgHandler.getString("1226", "{0} starting"), Thread.currentThread()));
        while (!shutdown)
        {
            File dirContents[];
            // outputting the name of the current thread. For debugging purpose.
            String currentThreadName = Thread.currentThread().getName();
            context.logDebug2("method run(): currentThread name is " + currentThreadName);

            try
            {

                // Checking the status of the module first
                // if the module is currently suspended then the thread waits
                // until the module gets resumed
                synchronized (waitObject)
                {
                    // The module starts suspended, so this thread does nothing until resume is
                    // called; shutdown also notifies to release it.
                    if (isSuspended)
                    {
                        try
                        {
                            waitObject.wait();
                        }
                        catch (InterruptedException ie)
                        {
                            context.logError("Exception while waiting in the run() call, before reading the message!");
                        }
                    }
                }

                synchronized (activeThreads)
                {
                    activeThreads.put(currentThreadName, Thread.currentThread());
                }

                // get a handle on all of the messages we need to send
                dirContents = getPendingMessageFiles();
                if (dirContents != null)
                {
                    // attempt to send each message, one by one
                    // and delete the corresponding file upon successful
                    // send
                    for (int j = 0; !shutdown && j < dirContents.length; j++)
                    {
                        byte msg[] = readFile(dirContents[j]);
                        context.logDebug2("temp file name is " + dirContents[j].getName() + "; content is " + msg);
                        if (msg != null && tryToSendMessageUntilSuccessOrShutdown(msg))
                        {
                            // A file is deleted only after a successful send, so a shutdown
                            // mid-retry leaves it for the next start.
                            dirContents[j].delete();
                        }
                    }
                }
            }
            finally
            {
                synchronized (activeThreads)
                {
                    activeThreads.remove(currentThreadName);
                }
            }
        }
        context.logInfo(MessageFormat.format(MsgHandler.getString("1229", "{0} gracefully shutting down"), Thread.currentThread()));
    }

    private File[] getPendingMessageFiles()
    {
        File dirContents[] = null;

        synchronized (sem)
        {
            // Loops until files exist or shutdown; it blocks while holding sem, which wait
            // releases so _enqueue can add a file.
            while (!shutdown && (dirContents == null || dirContents.length == 0))
            {
                dirContents = pendingMsgDir.listFiles();
                // If the directory is missing, listFiles returns null and the thread waits as for
                // an empty one.
                if (dirContents == null || dirContents.length == 0)
                {
                    context.logDebug2(Thread.currentThread() + " waiting for pending messages to send");
                    try
                    {
                        sem.wait();
                    }
                    catch (InterruptedException ie)
                    {
                        context.logError("Exception while waiting in the run() call, before reading the message!");
                    }
                }
            }
        }
        return dirContents;
    }

    private byte[] readFile(File file)
    {
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            context.logError(MessageFormat.format(MsgHandler.getString("1557", "unexpected error looking for pending messages: {0}"),
                    e.toString()));
            return null;
        }

        // Assumes the file fits in an int-sized array and that one read fills it; a short read
        // leaves trailing zero bytes.
        byte[] data = new byte[(int) file.length()];

        try
        {
            in.read(data, 0, data.length);
        }
        catch (IOException e)
        {
            context.logError(MessageFormat.format(MsgHandler.getString("1558", "error reading pending message file: {0}"), e.toString()));
            return null;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                // too bad, we can't do anything about it, don't propagate an error
            }
        }

        return data;
    }

    private boolean tryToSendMessageUntilSuccessOrShutdown(byte msg[])
    {
        boolean success;
        // Retries the same message every sleepTime ms (default 30000) until it goes out or
        // shutdown is set; one bad message blocks all later ones.
        while (!shutdown)
        {
            try
            {
                success = false;
                // Holding sem keeps _enqueue from writing while a retry is in progress.
                synchronized (sem)
                {
                    sendMessage(msg, false);
                }
                success = true;
                return success;
            }
            catch (IOException e)
            {
                context.logWarning(MessageFormat.format(MsgHandler.getString("1559", "could not send message: {0} retrying later..."), e.toString()));
                context.logDebug2(Thread.currentThread() + " about to sleep for " + sleepTime + " ms...");
                try
                {
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException ie)
                {
                    // don't do anything
                }

            }
            catch (WFException wf_e)
            {
                context.logWarning(MessageFormat.format(MsgHandler.getString("1559", "could not send message: {0} retrying later..."), wf_e
                        .toString()));
                context.logDebug2(Thread.currentThread() + " about to sleep for " + sleepTime + " ms...");
                try
                {
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException ie)
                {
                    // don't do anything
                }

            }
        }
        return false;
    }

    public void shutdown()
    {
        shutdown = true;
        synchronized (waitObject)
        {
            waitObject.notifyAll();
        }

        if (faultTolerant)
        {
            synchronized (sem)
            {
                // Interrupting ends a wait or sleep in the retry thread so it can see the shutdown
                // flag.
                pendingMessageThread.interrupt();
            }
        }
        // Polls every 500 ms until no sender or retry thread is registered; nothing notifies
        // activeThreads, so the timeout drives the loop.
        while (true)
        {
            synchronized (activeThreads)
            {
                if (activeThreads.size() > 0)
                {
                    // wait 1/2 second on the activeThreads object
                    // so that we can be notified when retries are "complete"
                    try
                    {
                        activeThreads.wait(500);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                else
                {
                    break;
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule#isActive()
     */
    public boolean isActive()
    {
        // Only a fault tolerant module has a retry thread; without one the module always reports
        // inactive.
        if (pendingMessageThread != null)
        {
            return (pendingMessageThread.isAlive());
        }
        else
        {
            return false;
        }
    }

    /**
     * a boolean to determine if the module is being shutdown
     * 
     * @return true if module is being shutdown else false
     */
    synchronized boolean getShutdown()
    {
        return this.shutdown;
    }

    /* (non-Javadoc)
     * @see com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule#suspend()
     */
    public void suspend()
    {
        context.logDebug2("Inside UDPSocketSenderModule.suspend()");
        // If the thread is already in the waiting state then
        // do NOT go for a second wait i.e, no need to call wait()
        // again on the waitObject as that will cause the thread to
        // continue waiting, it will prevent the workflow module from
        // getting notified again and again
        // Instead when we next resume we shall call a notifyAll()
        // on the same object to wake up the thread.
        synchronized (waitObject)
        {
            // set the status of the module being suspended
            isSuspended = true;
        }
    }

    /* (non-Javadoc)
     * @see com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule#resume()
     */
    public void resume()
    {
        context.logDebug2("Inside UDPSocketSenderModule.resume()");
        // We shall call notifyAll on the waitObject just like
        // we do in shutdown method, making a disjoint copy
        // of the same call here in the resume method, to make
        // sure that the UDPSocketSenderModule module resumes

        synchronized (waitObject)
        {
            isSuspended = false;
            waitObject.notifyAll();
        }
    }

}
