/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.component;

/** A failure the caller may retry later. */
public class WFRetryException extends WFException {

    public WFRetryException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
