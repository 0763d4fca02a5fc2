/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.component;

public class WFModuleNotDefinedException extends WFException {

    public WFModuleNotDefinedException(String message) {
        super(message);
    }
}
