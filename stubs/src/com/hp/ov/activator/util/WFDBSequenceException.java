/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.util;

import com.hp.ov.activator.mwfm.component.WFException;

/** The message store could not take a message id from its sequence. */
public class WFDBSequenceException extends WFException {

    public WFDBSequenceException(String message) {
        super(message);
    }
}
