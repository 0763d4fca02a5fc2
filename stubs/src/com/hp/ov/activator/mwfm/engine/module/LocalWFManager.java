/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine.module;

import com.hp.ov.activator.mwfm.InternalWFManager;
import com.hp.ov.activator.mwfm.engine.WorkflowManagerUtils;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The workflow manager of this single node. The workflows are not part of this project: starting
 * one records it (number, workflow, params in key order) in <var>/jobs.log and on standard output;
 * it ends at once.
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

    /** This single node is the master of every module. */
    public String getMaster(String moduleName) {
        return getHostName();
    }

    public Vector<ClusterNodeBean> getAllClusterNodes() {
        Vector<ClusterNodeBean> nodes = new Vector<ClusterNodeBean>();
        nodes.add(new ClusterNodeBean(getHostName()));
        return nodes;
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

    /** A value as text; a bean without its own toString as its properties. */
    private static String render(Object value) {
        try {
            if (value == null || value.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
                return String.valueOf(value);
            }
            StringBuilder text = new StringBuilder(value.getClass().getSimpleName()).append('[');
            for (PropertyDescriptor property : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
                if (property.getReadMethod() != null) {
                    text.append(text.charAt(text.length() - 1) == '[' ? "" : ", ")
                        .append(property.getName()).append('=').append(property.getReadMethod().invoke(value));
                }
            }
            return text.append(']').toString();
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    private synchronized void record(String workflow, HashMap params) {
        StringBuilder line = new StringBuilder("job " + jobs.incrementAndGet() + " " + workflow + " {");
        for (Object key : new TreeMap<Object, Object>(params).keySet()) {
            line.append(line.charAt(line.length() - 1) == '{' ? "" : ", ").append(key).append('=').append(render(params.get(key)));
        }
        line.append('}');
        System.out.println(line);
        try (PrintWriter out = new PrintWriter(new FileWriter(jobsLog, true))) {
            out.println(line);
        } catch (IOException e) {
            System.err.println("jobs log: " + e);
        }
    }
}
