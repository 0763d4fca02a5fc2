/*
 * Tracks how many SOAP connections are in use for each network code and caps each at a configured
 * number. init, and reconfigure through init, calls retrieveData, which reads every NetConfig row
 * whose protocol is SOAP. It publishes a map from psNetCode to a NetConfigElement that holds the
 * host, the allowed connection number and a counter starting at zero. Callers pair
 * reserveConnection, which raises a counter while it is below its limit, with releaseConnection,
 * which lowers it. Both lock the element itself, so different codes never block each other, and
 * the map must be loaded before either is called.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.db.DBUtils;
import com.hp.ov.activator.inventory.NetConfig;
import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFConnectivityException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;

public class SOAPConnectionsManagerModule extends WorkflowManagerModule {
	
	/**
	 * Parameter names that reconfigure reads from its map.
	 */
	public static final String RETRY = "retry";
	
	public static final String RETRY_COUNT = "retry_count";

	public static final String RETRY_INTERVAL = "retry_interval";
	
	public static final String DATABASE_MODULE = "database_module";
	
	private static final String TRUE = "true";

	/**
	 * Turns on the bounds that init applies; only the exact lowercase string "true" sets it.
	 */
	private boolean retry;
	
	private int retryCount;
		
	private int retryInterval;
	
	private String databaseModule;
	
	/**
	 * retrieveData replaces the whole map at once; volatile makes the new map visible to other
	 * threads as soon as it is assigned, after it has been filled.
	 */
	private volatile HashMap<String,Object> netConfigData = null;
	


	public void setRetry(String value) {
		
		// A null value throws NullPointerException here, which reconfigure turns into a false
		// result.
		retry = value.equals(TRUE);
	}
	
	public boolean getRetry() {
		
		return retry;
	}
	
	public void setRetry_count(String value) 
	throws WFConfigException {
		
		try {
			
			// Any NumberFormatException, including one from a null value, becomes a
			// WFConfigException.
			retryCount = Integer.parseInt(value);
			
		} catch (Exception e) {
			
			throw new WFConfigException(value + "is not a valid value for parameter " + RETRY_COUNT);
		}
	}
	
	public int getRetryCount() {
		
		return retryCount;
	}
	
	public void setRetry_interval(String value) 
	throws WFConfigException {
		
		try {
			
			retryInterval = Integer.parseInt(value);
			
		} catch (Exception e) {
			
			throw new WFConfigException(value + "is not a valid value for parameter " + RETRY_INTERVAL);
		}
	}
	
	public int getRetryInterval() {
		
		return retryInterval;
	}
	
	public void setDatabase_module(String value)
	throws WFConfigException { 
		
		// Null or empty input falls back to the module name "db".
		if(value != null && !value.equals("")){
			
			databaseModule = value;
		}
		else{
			
			databaseModule = "db";
		}
	}
		
    @Override
    public void init(HashMap params) throws WFConfigException, WFException {
    	
    	super.init(params);
    	
    	//check configuration parameters
    	if(retry) {
    		
    		if(retryCount < 1) retryCount = 1;
    		if(retryInterval < 1) retryInterval = 1000;
    	}
    	
    	
    	System.out.println("retry: " + retry);
    	System.out.println("retryCount: " + retryCount);
    	System.out.println("retryInterval: " + retryInterval);
    	System.out.println("databaseModule: " + databaseModule);
    	
        context.logInfo("retry["+retry+"]");
        context.logInfo("retryCount["+retryCount+"]");
        context.logInfo("retryInterval["+retryInterval+"]");    
        context.logInfo("databaseModule["+databaseModule+"]");
        
        // retrieveData catches its own database errors, so init still completes and keeps the
        // previous map, or none on first start.
        retrieveData();
    }
    
    /**
     * Returns one slot for psNetCode and ignores an unknown code. The lock on the element makes
     * the read and decrement atomic with concurrent reserves. The counter never drops below zero:
     * releasing at 0 leaves 0.
     */
    public void releaseConnection(String psNetCode){
    	System.out.println("---- releaseConnection ---- ");
    	if(netConfigData.containsKey(psNetCode)){//PSNETCODE existe
    		NetConfigElement neData = (NetConfigElement) netConfigData.get(psNetCode);
    		synchronized (neData) {
	    		if(neData.getCounter() >  0){
	    			neData.setCounter(neData.getCounter()-1);
	    		}else{
	    			neData.setCounter(0);
	    		}
			}
    		System.out.println(">>>>Counter - "+neData.getCounter());
    		System.out.println(">ConnNumber - "+neData.getConnNumber());
    	}
    }
    
    /**
     * Takes a slot and returns true while the counter is below connNumber. With connNumber 3,
     * counters 0, 1 and 2 give true and leave 3, and later calls return false until a release. The
     * check and the increment share one lock, so two callers cannot both take the last slot. For
     * an unknown code, get returns null and synchronized throws NullPointerException; the catch
     * logs a reload request and returns false.
     */
    public boolean reserveConnection(String psNetCode) throws WFException, InterruptedException {
    	System.out.println("- validateCounter -");
    	Calendar startDate = Calendar.getInstance();
    	try{
    		NetConfigElement neData = (NetConfigElement) netConfigData.get(psNetCode); 
    		synchronized (neData) {
    			long time= startDate.getTimeInMillis();
    			System.out.println(time+">>PsNetCode - "+neData.getPsNetCode());
    			System.out.println(time+">>>>Counter - "+neData.getCounter());
    			System.out.println(time+">ConnNumber - "+neData.getConnNumber());
    			
    	    	if(neData.getCounter() <  neData.getConnNumber()){//CONTADOR es menor al numero de conexiones
					neData.setCounter(neData.getCounter() + 1);
					return true;
				}
			}
    	}catch(Exception e){
    		context.logError("The Module needs to be reloaded, please reload configuration through HPSA GUI: " + e.getMessage());
    	}
    	return false;
    }
    
    public void retrieveData() throws WFConnectivityException{
    	
    	System.out.println("retrieveData");
    	Connection con = null;
    	try {

			con = getConnection(false);
			
			// A fresh map, filled before it replaces the old one, so every counter restarts at
			// zero and slots reserved before a reload are forgotten.
			HashMap<String, Object> data = new HashMap<String, Object>();
						
			// Only SOAP rows are loaded, so codes for other protocols get no entry and
			// reserveConnection returns false for them.
			String selectExpression = "PROTOCOL = 'SOAP'";				
			NetConfig[] netConfigList = NetConfig.findAll(con, selectExpression);

			for(NetConfig element: netConfigList){
				
				context.logInfo("PsNetCode[" + element.getPsnetcode() + "] HostIp [" + element.getHostip() + "] ConnNumber [" + element.getConnnumber() + "]");
				
				NetConfigElement neData = new NetConfigElement();
				neData.setPsNetCode(element.getPsnetcode());
				neData.setHostIp(element.getHostip());
				neData.setConnNumber(element.getConnnumber());
				neData.setCounter(0);
				// The map is keyed by psNetCode, so a later row with a duplicate code replaces the
				// earlier one.
				data.put(neData.getPsNetCode(), neData);
				
			}		
			// The map is published only after the loop finishes. If the query fails, the catch
			// blocks run and the previous map stays in place.
			netConfigData = data;
			
			for(NetConfig element: netConfigList){
	    		System.out.println(">>>Psnetcode - "+element.getPsnetcode());
	    		System.out.println(">>>>>>Hostip - "+element.getHostip());
	    		System.out.println(">>ConnNumber - "+element.getConnnumber());
	    		System.out.println("-----------------------------------");
	    	}
			
		} 
    	catch (SQLException e) {
			// Connectivity failures go to the module log; other SQL errors reach only standard
			// error.
			if (DBUtils.isDBConnectionFailure(e)) {
			    context.logError("Database Failure: " + e.getMessage());
			} else {
			    e.printStackTrace();
			}
		} 
		catch (Exception e) {
		    e.printStackTrace();
		}
    	finally {
			// The database connection is returned on every path, including after a failure.
			if (con != null)
			    releaseConnection(con);
		}
    }

    
    
    private Connection getConnection(boolean autoCommit) throws WFConnectivityException{
    
        return DBUtils.getSystemDBConnection(autoCommit);
        
    }
    private void releaseConnection(Connection con) {
    	DBUtils.releaseSystemDBConnection(con);
    }

    
    
    @Override
    public boolean reconfigure(HashMap params) {

        try{
        
        	// The setters run before super.reconfigure and init, so init sees the new values. A
        	// missing key passes null; setRetry, setRetry_count or setRetry_interval then throws
        	// and the method returns false.
        	setRetry((String)params.get(RETRY));
    		setRetry_count((String)params.get(RETRY_COUNT));
    		setRetry_interval((String)params.get(RETRY_INTERVAL));
    		setDatabase_module((String)params.get(DATABASE_MODULE));
    		
    		super.reconfigure(params);    		
    		
    		// Any exception from super.init or from the checks inside init also makes the result
    		// false.
    		init(params);

        }catch(Exception e){
        	e.printStackTrace();
            return false;
        }

        return true;
    }
}
