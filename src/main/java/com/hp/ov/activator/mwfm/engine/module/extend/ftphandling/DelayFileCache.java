package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Delayed files cache for storing & validating those files which are delayed.
 *
 */
public class DelayFileCache {
	public static DelayFileCache instance = new DelayFileCache();
	
	private Map cache = new ConcurrentHashMap();
	
	private DelayFileCache(){}
	
	public static DelayFileCache getInstance(){
		return instance;
	}
	
	/**
	 * Does nothing.
	 * @param fileName
	 */
	public void load(String fileName){
		
	}
	
	/**
	 * To add the delayed ftp file with its dead line to cache.
	 */
	public void addDelayFile(String fileName, Date deadLine){
		// Each add also purges every entry whose deadline has already passed, including the new
		// one if its deadline is already past.
		cache.put(fileName, deadLine);
		
		//remove the obsolete cached delayed files.
		Set keySet = cache.keySet();
		Iterator it = keySet.iterator();
		while(it.hasNext()){
			String key = (String) it.next();
			Date keyDeadLine = (Date)cache.get(key);
			// Iterating while removing is allowed because the map is a ConcurrentHashMap.
			if(keyDeadLine.before(Calendar.getInstance().getTime())){
				cache.remove(key); //remove the obsolete cache.
			}
		}
	}
	
	/**
	 * To remove the cached delayed ftp file.
	 */
	public void removeDelayFile(String fileName){
		cache.remove(fileName);
	}
	
	/**
	 * Check a given ftp file: whether it is cached as delayed and its
	 * dead line has not passed yet.
	 * @param fileName
	 */
	public boolean isAnValidDelayFile(String fileName){
		Date deadLine = (Date)cache.get(fileName);
		if(deadLine == null) return false;
		Date curDate = Calendar.getInstance().getTime();
		// A deadline equal to the current time counts as expired.
		if(deadLine.after(curDate)){
			return true;
		}
		return false;
	}
}
