/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine.module;

/** Collects the failure flags the modules report; the host's fail-over is not rebuilt. */
public class KeepAliveModule extends WorkflowManagerModule {

    private volatile boolean dbFailureOnTakeover;

    private volatile boolean stateNotificationFailure;

    public void setDbFailureOnTakeover(boolean failure) {
        dbFailureOnTakeover = failure;
        context.logWarning("keep alive: database failure on takeover = " + failure);
    }

    public void setStateNotificationFailure(boolean failure) {
        stateNotificationFailure = failure;
        context.logWarning("keep alive: state notification failure = " + failure);
    }
}
