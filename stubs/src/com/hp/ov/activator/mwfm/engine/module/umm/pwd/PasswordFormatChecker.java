/* Stand-in for the absent workflow engine host: written from how the modules call it. */
package com.hp.ov.activator.mwfm.engine.module.umm.pwd;

/** Base of the password policies that the host's user management calls. */
public abstract class PasswordFormatChecker {

    protected String user;

    protected String password;

    public PasswordFormatChecker(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public abstract boolean checkPassword();
}
