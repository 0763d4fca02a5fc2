/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine.module;

import com.hp.ov.activator.mwfm.InternalWFManager;
import com.hp.ov.activator.mwfm.engine.WorkflowManagerUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The workflow manager of this single node. The workflows are not part of this project: starting
 * one records it (number, workflow, params) in <var>/jobs.log and on standard output; it ends at once.
 */
public class LocalWFManager implements InternalWFManager {

    private final File jobsLog;

    private final AtomicLong jobs = new AtomicLong();

    LocalWFManager(File var) {
        jobsLog = new File(var, "jobs.log");
    }

    public String getHostName() {
        return WorkflowManagerUtils.getHostName();
    }

    public int getLocalJobCount() {
        return 0;
    }

    public void startJob(String workflow, HashMap params) {
        record(workflow, params);
    }

    public HashMap<String, Object> startAndWaitForJob(String workflow, HashMap params) {
        record(workflow, params);
        return new HashMap<String, Object>(params);
    }

    private synchronized void record(String workflow, HashMap params) {
        String line = "job " + jobs.incrementAndGet() + " " + workflow + " " + params;
        System.out.println(line);
        try (PrintWriter out = new PrintWriter(new FileWriter(jobsLog, true))) {
            out.println(line);
        } catch (IOException e) {
            System.err.println("jobs log: " + e);
        }
    }
}
