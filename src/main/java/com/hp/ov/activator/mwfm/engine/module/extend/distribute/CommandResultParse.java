/*
 * Parses a string of ls -l output by handing its default-charset bytes to one shared LsParser.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.distribute;

public class CommandResultParse{
	private static final LsParser PARSER = new LsParser();
	
	public static Object parse(String result){
		return PARSER.parse(new java.io.ByteArrayInputStream(result.getBytes()));
	}
}
