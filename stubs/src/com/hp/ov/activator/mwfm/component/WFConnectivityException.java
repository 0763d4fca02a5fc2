/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.component;

public class WFConnectivityException extends WFException {

    public WFConnectivityException(String message) {
        super(message);
    }
}
