/*
 * Password policy check. A password passes only if it has at least 8 characters, every character
 * is an ASCII letter, a digit or one of a fixed set of punctuation marks, and each of these four
 * kinds appears at least once.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.umm.pwd;

import com.hp.ov.activator.mwfm.engine.module.umm.pwd.PasswordFormatChecker;

import java.util.HashSet;
import java.util.Set;

public class SPSPasswordChecker extends PasswordFormatChecker {
	
	private static final String PUNCTUATION_STRING = "~`!@#$^&*()-_+={}[]|\\;':\"<>?,./";
	
	/**
	 * Built once from the string above, so testing a character is a single hash lookup.
	 */
	private static final Set<Character> PUNCTUATION_CHARS = new HashSet<Character>();
	
	static {
		for (char ch : PUNCTUATION_STRING.toCharArray()) {
			PUNCTUATION_CHARS.add(Character.valueOf(ch));
		}
	}

	public SPSPasswordChecker(String user, String password) {
		super(user, password);
	}

	@Override
	public boolean checkPassword() {
		// Null passwords and anything shorter than 8 characters are rejected before any character
		// is examined.
		if (password == null || password.length() < 8) {
			return false;
		}
		
		boolean containingUpper = false;
		boolean containingLower = false;
		boolean containingDigit = false;
		boolean containingPunc = false;
		
		for (char ch : password.toCharArray()) {
			// Any character outside the allowed kinds, such as a space or a non-ASCII letter,
			// rejects the whole password immediately. Character.isDigit also accepts non-ASCII
			// digits, so those count as digits.
			if (!Character.isDigit(ch) &&
				(ch < 'A' || ch > 'Z') &&
				(ch < 'a' || ch > 'z') &&
				!PUNCTUATION_CHARS.contains(ch)) {
				return false;
			} else if (Character.isDigit(ch)) {
				containingDigit = true;
			} else if (Character.isLowerCase(ch)) {
				containingLower = true;
			} else if (Character.isUpperCase(ch)) {
				containingUpper = true;
			} else if(PUNCTUATION_CHARS.contains(ch)) {
				containingPunc = true;
			} 
		}

		// For example, Abcdef1! passes, while Abcdefg1 fails because it has no punctuation.
		return containingUpper && containingLower && containingDigit && containingPunc;
	}
}
