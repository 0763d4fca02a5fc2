/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.component;

public class WFUniqueWorkflowException extends WFException {

    public WFUniqueWorkflowException(String message) {
        super(message);
    }
}
