/*
 * A background thread wakes once per interval, reads the orders whose status equals
 * OrderBean.SUCCESS_STATUS, and starts the configured workflow once per order, passing the order
 * as "parent_order". The setters must run before init, because init checks the workflow name,
 * turns the interval from minutes into milliseconds and then starts the thread. Before each start
 * the thread blocks while the local job count is at or above 1024, until notifyDecreaseInJobCount
 * wakes it, and then waits for ThreadManager's permitted run time. shutdown sets a flag and cuts
 * the current sleep short, and database connectivity failures are reported to the "keep_alive"
 * module.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.db.DBUtils;
import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFConnectivityException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.engine.ThreadManager;
import com.hp.ov.activator.mwfm.engine.module.KeepAliveModule;
import com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule;
import com.hp.ov.activator.mwfmNLS.MsgHandler;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;

public class UpdateSRModule extends WorkflowManagerModule implements Runnable
{
    private static final String WORKFLOW = "workflow";

    private static final String UpdateSR_SLEEPINTERVAL = "interval";

    /**
     * name of the workflow started for each order found
     */
    private String workflow = null;

    /**
     * Holds the value from setInterval in minutes until init converts it to milliseconds; zero
     * means use the one-minute default.
     */
    private long sleep_interval = 0;

    private boolean shutdown = false;

    private Thread updateSRThread = null;

    private final Object waitObject = new Object();

    private final Object jobCountWaitObject = new Object();

    public void setWorkflow(String s)
    {
        this.workflow = s;
    }

    public void setInterval(String s) throws WFConfigException
    {
        // A value such as "-5" is rejected here before parsing; a null value reaches parseLong,
        // whose NumberFormatException is caught below and reported with the same message.
        if (s != null && s.trim().startsWith("-"))
        {
            throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"), s,
                    UpdateSR_SLEEPINTERVAL));
        }

        try
        {
            this.sleep_interval = Long.parseLong(s);
        }
        catch (Exception e)
        {
            throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"), s,
                    UpdateSR_SLEEPINTERVAL));
        }

    }

    @Override
    public void init(java.util.HashMap params) throws WFConfigException, WFException
    {
        super.init(params);

        if (workflow == null)
        {
            throw new WFConfigException(MessageFormat.format(MsgHandler.getString("1375", "parameter {0} is mandatory"), WORKFLOW));
        }
        // the interval is given in minutes, default is one minute
        if (sleep_interval == 0)
        {
            // An unset or zero interval becomes 60000 ms.
            sleep_interval = 60000;
        }
        else
        {
            // For example, an interval of "5" becomes 5 * 60 * 1000 = 300000 ms.
            sleep_interval = sleep_interval * 60 * 1000;
        }
        // The thread is started last because run relies on the workflow name and the converted
        // interval being set.
        updateSRThread = new Thread(this, "Update SR Module " + context.getModuleName());
        updateSRThread.start();

    }

    public void run()
    {
        context.logInfo(Thread.currentThread().getName() + " Start... ");
        Connection con = null;
        OrderDescriptor orderDesc[] = null;
        while (!shutdown)
        {
            context.logInfo("Update SR Module loop .....");
            try
            {

                // Sleeping happens before the query, so the first lookup comes one interval after
                // init; shutdown ends this wait early through waitObject.
                sleep();

                // A read-only connection is enough, because only the order query uses it.
                con = getConnection(true);
                orderDesc = OrderBean.getOrdersByPsStatus(con, OrderBean.SUCCESS_STATUS);
                // The connection is released before the slow per-order loop so that it is not held
                // while waiting; con is nulled so the finally block receives null instead of the
                // same connection again.
                releaseConnection(con);
                con = null;

                if (orderDesc != null)
                {
                    context.logDebug("Update SR Module the length of array is " + orderDesc.length);
                    for (int i = 0; i < orderDesc.length; i++)
                    {

                        context.logDebug("display message " + orderDesc[i].getPsID() + "...");
                        HashMap<String, Object> hmWfParams = new HashMap<String, Object>();
                        hmWfParams.put("parent_order", orderDesc[i]);

                        // The count is checked once with if, not while, so a single notify lets
                        // the thread continue without rechecking the count; shutdown does not wake
                        // this wait.
                        synchronized (jobCountWaitObject)
                        {
                            int currentJobCount = context.getRemoteInterface().getLocalJobCount();

                            // The threshold is fixed at 1024 jobs and is not taken from
                            // configuration.
                            int wf_max_work_lenght = 1024;

                            // wait until notified that the job count has gone below the limit
                            if (currentJobCount >= wf_max_work_lenght)
                            {
                                try
                                {
                                    context.logInfo(MsgHandler.getString("1527",
                                            "The current job count exceeded the configured max work length list, waiting till it goes below the threshold value"));
                                    jobCountWaitObject.wait();
                                }
                                catch (InterruptedException ie)
                                {
                                    context.logError("Exception while waiting in the run() call, before reading the message!");
                                }
                            }
                        }

                        // blocks the current thread in case the current thread time is not permitted to run
                        ThreadManager.waitUntilOKTimeToRun();

                        context.logDebug("starting workflow instance '" + workflow + "' ...");
                        // Shutdown is checked again after the possibly long waits above, so no job
                        // starts once shutdown has been requested; the remaining orders are still
                        // iterated but skipped.
                        if (!shutdown)
                        {
                            try
                            {
                                // Any failure in startJob is logged inside the loop, so one failed
                                // order does not stop the remaining orders in the array.
                                context.getRemoteInterface().startJob(workflow, hmWfParams);
                            }
                            catch (RemoteException e)
                            {
                                context.logError("unexpected error starting workflow: " + e.toString());
                            }
                            catch (com.hp.ov.activator.mwfm.component.WFConnectivityException wfCEx)
                            {
                                context.logInfo("Database connectivity error: " + wfCEx.toString());
                                // A connectivity failure raises the keep_alive module's
                                // database-failure flag; the loop then goes on to the next order.
                                KeepAliveModule keep_alive_module = (KeepAliveModule) context.getModule("keep_alive");
                                keep_alive_module.setDbFailureOnTakeover(true);
                            }
                            catch (WFException e)
                            {
                                context.logError("unexpected error starting workflow: " + e.toString());
                            }
                            catch (WFConfigException e)
                            {
                                context.logError("unexpected error starting workflow: " + e.toString());
                            }
                        }
                    }
                }
            }
            catch (com.hp.ov.activator.mwfm.component.WFConnectivityException wfCEx)
            {
                context.logInfo("Database connectivity error: " + wfCEx.toString());
                KeepAliveModule keep_alive_module = (KeepAliveModule) context.getModule("keep_alive");
                keep_alive_module.setDbFailureOnTakeover(true);

            }
            catch (RemoteException e)
            {
                context.logError("unexpected error starting workflow: " + e.toString());
            }
            catch (SQLException e)
            {
                context.logError("unexpected error when retrieving the initial parent order: " + e.toString());
                // Only SQL errors that DBUtils classifies as a lost connection raise the
                // keep_alive flag; other SQL errors are only logged.
                if (DBUtils.isDBConnectionFailure(e))
                {
                    KeepAliveModule keep_alive_module = (KeepAliveModule) context.getModule("keep_alive");
                    keep_alive_module.setDbFailureOnTakeover(true);
                }
            }
            finally
            {
                // Runs even when getConnection failed, so con may be null.
                releaseConnection(con);
                con = null;
            }
        }
        context.logInfo(Thread.currentThread().getName() + " Close ....");

    }

    /**
     * Wakes up the module thread waiting for the job count to go below the limit
     */
    public void notifyDecreaseInJobCount()
    {

        synchronized (jobCountWaitObject)
        {
            // notify wakes at most one waiter, and the run thread is the only one that waits on
            // this object.
            jobCountWaitObject.notify();
            context.logInfo(MsgHandler.getString("1529",
                    "Notified the cabsAdaptor module that current job count has gone below configured max work length list"));
        }
    }

    public void shutdown()
    {
        shutdown = true;
        // This wakes only the timed wait in sleep(); a thread blocked on the job-count limit or in
        // ThreadManager stays blocked until that wait ends by itself.
        synchronized (waitObject)
        {
            waitObject.notifyAll();
        }
    }

    private java.sql.Connection getConnection(boolean ro) throws com.hp.ov.activator.mwfm.component.WFConnectivityException
    {
        return DBUtils.getSystemDBConnection(ro);
    }

    private void releaseConnection(java.sql.Connection c)
    {
        DBUtils.releaseSystemDBConnection(c);
    }

    private void sleep()
    {
        context.logDebug2(Thread.currentThread().getName() + " begin sleep.... ");
        // The start time is recorded so that the debug log shows how long the thread actually
        // slept, for example 60000 ms, or less when shutdown woke it early.
        long sleep_begin_time = System.currentTimeMillis();
        try
        {
            synchronized (waitObject)
            {
                // A timed wait instead of Thread.sleep lets shutdown's notifyAll end the pause at
                // once; an interrupt also ends it and is ignored.
                waitObject.wait(sleep_interval);
            }
        }
        catch (InterruptedException ie)
        {
        }
        long sleep_period = System.currentTimeMillis() - sleep_begin_time;
        context.logDebug2(Thread.currentThread().getName() + " already sleep " + sleep_period + " milliseconds; and wakeup now.... ");
    }

}
