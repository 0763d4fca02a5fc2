/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine.module;

import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFConnectivityException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.component.WFMasterSlaveException;
import com.hp.ov.activator.mwfm.engine.WorkflowManagerUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Base of every module; the host sets the context, then calls init and resume. */
public class WorkflowManagerModule {

    protected ModuleContext context;

    /** For each param a_b, calls the module's public setA_b(String) where there is one. */
    public void init(HashMap params) throws WFConfigException, WFException {
        applyParams(params);
    }

    public boolean reconfigure(HashMap params) throws WFConfigException {
        applyParams(params);
        return true;
    }

    private void applyParams(Map<?, ?> params) throws WFConfigException {
        for (Map.Entry<?, ?> param : params.entrySet()) {
            String name = String.valueOf(param.getKey());
            Method setter;
            try {
                setter = getClass().getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), String.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                setter.invoke(this, param.getValue());
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof WFConfigException) {
                    throw (WFConfigException) e.getCause();
                }
                throw new WFConfigException("parameter " + name + ": " + e.getCause());
            } catch (IllegalAccessException e) {
                throw new WFConfigException("parameter " + name + ": " + e);
            }
        }
    }

    /** Master/slave state of a module that runs on the master node only; this single node is the master. */
    protected void createMasterSlaveState() {
    }

    protected String getMaster() {
        return WorkflowManagerUtils.getHostName();
    }

    protected void becomeMaster(String failedNode) throws WFConnectivityException, WFMasterSlaveException {
    }

    protected void deleteMasterSlaveEntry() throws WFMasterSlaveException, WFConnectivityException {
    }

    public void resume() {
    }

    public void suspend() {
    }

    public void locked() {
    }

    public void unlocked() {
    }

    public void takeover(String failedNode) {
    }

    public void discard() {
    }

    public boolean isActive() {
        return true;
    }

    public void shutdown() {
    }
}
