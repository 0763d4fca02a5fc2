/*
 * Lists a directory on every host named in the distribute.hosts property and returns the parsed
 * ResultFile lists keyed by host. The host matching this machine's name runs ls -l directly, and
 * other hosts are reached over ssh as ovactusr through su. Each command runs in ksh, and its
 * output goes straight into LsParser. The main method prints each file's name and modification
 * date per host.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.distribute;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DistributeCommandExecutor {
	private static final LsParser PARSER = new LsParser();
	// the cluster hosts, comma-separated in the system property distribute.hosts
	private static final String[] HOSTS = System.getProperty("distribute.hosts", "node-a.example,node-b.example").split(",");
	public static Map<String, List<ResultFile>> execute(String directory){
		Map<String, List<ResultFile>> result = new HashMap<String, List<ResultFile>>();
		String localhost = null;
		try {
			localhost = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// Unless the host list has an empty entry, no host can match, so every host is then
			// listed through ssh.
			localhost = "";
			e.printStackTrace();
		}
		for(int i = 0; i < HOSTS.length; i++){
			String host = HOSTS[i];
			// The comparison ignores case, and a local result is keyed by this machine's own
			// spelling of its name. A repeated host overwrites its earlier entry.
			if(localhost.equalsIgnoreCase(host))
				result.put(localhost, executeCommand("ls -l " + shellQuote(directory)));
			else
				result.put(host, executeCommand("su - ovactusr -c " + shellQuote("ssh ovactusr@" + host + " ls -l " + shellQuote(shellQuote(directory)))));
		}
		return result;
	}
	
	private static String shellQuote(String value) {
		// Each ' becomes '\'' (close, escaped quote, reopen), so it's turns into 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Returns null for a missing file or any read error, and joins lines without separators, so
	 * "a\nb" gives "ab".
	 */
	public static String readFileContent(String filePath) {
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				return null;
			}
			String retval = "";
			String line = null;
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			while ((line = br.readLine()) != null) {
				retval += line;
			}
			return retval;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static List<ResultFile> executeCommand(String command){
		try {
			String[] commands = new String[] {"/usr/bin/ksh", "-c", command};
			// The error output goes to this program's own, so neither pipe can fill up and block it.
			Process process = new ProcessBuilder(commands).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			InputStream is = process.getInputStream();
			// Reading stdout to its end before waiting keeps the child from blocking on a full
			// pipe.
			List<ResultFile> retVal = PARSER.parse(is);
			process.waitFor();
			is.close();
			return retVal;
		} catch (Exception e) {
		    e.printStackTrace();
		}
		// A failure yields an empty list, which looks the same as an empty directory.
		return Collections.emptyList();
	}
	
	private static void executeLocal(String command) {
		try {
			Process process = Runtime.getRuntime().exec(command);
			process.waitFor();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws Exception{
		if(args.length == 0) return;
		Map<String, List<ResultFile>> files = execute(args[0]);
		for(Map.Entry<String, List<ResultFile>> entry : files.entrySet()){
			System.out.println(entry.getKey() + ":");
			for(ResultFile rf : entry.getValue()){
				System.out.println(rf.getFileName() + ": " + new Date(rf.getLastModifiedTime()));
			}
		}
	}
}
