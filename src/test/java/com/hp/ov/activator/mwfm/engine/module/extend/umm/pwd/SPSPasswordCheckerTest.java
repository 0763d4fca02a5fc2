/*
 * Checks which passwords checkPassword accepts: in these cases, eight characters or more holding
 * an uppercase and a lowercase letter, a digit and a symbol, with no blank.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.umm.pwd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SPSPasswordCheckerTest {

    private static boolean check(String password) {
        return new SPSPasswordChecker("ovactusr", password).checkPassword();
    }

    @Test
    public void acceptsEightCharactersOfEveryClass() {
        assertTrue(check("Abcdef1!"));
        // Backslash and double quote count as symbols.
        assertTrue(check("x\\Y\"9zzzz"));
    }

    @Test
    public void refusesShortBlankOrIncompletePasswords() {
        // Null is refused rather than thrown on.
        assertFalse(check(null));
        assertFalse(check("Abcde1!"));
        assertFalse(check("Abcd ef1!"));
        assertFalse(check("abcdef1!"));
        assertFalse(check("ABCDEF1!"));
        assertFalse(check("Abcdefg!"));
        assertFalse(check("Abcdefg1"));
    }
}
