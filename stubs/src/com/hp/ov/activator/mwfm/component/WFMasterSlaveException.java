/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.component;

public class WFMasterSlaveException extends WFException {

    public WFMasterSlaveException(String message) {
        super(message);
    }
}
