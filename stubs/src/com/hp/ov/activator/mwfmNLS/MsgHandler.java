/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfmNLS;

/** The host's message catalogue; the stand-in has none and answers the default text. */
public class MsgHandler {

    public static String getString(String key, String defaultText) {
        return defaultText;
    }
}
