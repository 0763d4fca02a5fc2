/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine.module;

import com.hp.ov.activator.mwfm.component.WFException;

import java.io.IOException;

/** A module that sends messages out of the host, given as bytes or as an id of the message store. */
public interface SenderModule {

    void sendMessage(byte[] message) throws IOException, WFException;

    void sendMessage(long messageId) throws WFException;
}
