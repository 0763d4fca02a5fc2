package com.hp.ov.activator.mwfm.engine.module.extend.mmlmapping;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the MML command template: one "command name = MML command text" per line.
 */
public class MmlCommandMappingHandler {

	private static volatile Map<String, String> commandMapping = new HashMap<String, String>();

	/**
	 * Reads the template file and replaces the previous mapping; a file that cannot be read
	 * throws and leaves the previous mapping in place.
	 */
	public static void reload(String template) throws IOException {
		if (template == null) {
			throw new IOException("no command template configured");
		}
		Map<String, String> mapping = new HashMap<String, String>();
		BufferedReader reader = new BufferedReader(new FileReader(template));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				int eq = line.indexOf('=');
				if (line.trim().startsWith("#") || eq < 0) {
					continue;
				}
				mapping.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} finally {
			reader.close();
		}
		commandMapping = mapping;
	}
}
