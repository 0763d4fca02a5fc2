/*
 * Polls a configured directory on a background thread for token files, and picks up each file only
 * once a companion file with the same name plus ".EOF" exists. init checks the parameters, fills
 * the shared action-code table and starts the thread. run then repeats a cycle: sleep for the
 * interval, wait while suspended or locked, then make one scanning pass. In a pass, a new file's
 * content is stored in the database, and each valid line becomes a parent-order row inserted in
 * batches. The last committed line number is recorded so an interrupted file resumes there, and
 * the file and its marker are then moved into a "process" subdirectory.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.db.DBUtils;
import com.hp.ov.activator.mwfm.component.AuditRecord;
import com.hp.ov.activator.mwfm.component.WFAuditException;
import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFConnectivityException;
import com.hp.ov.activator.mwfm.component.WFDBException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.engine.ThreadManager;
import com.hp.ov.activator.mwfm.engine.module.AuditModule;
import com.hp.ov.activator.mwfm.engine.module.KeepAliveModule;
import com.hp.ov.activator.mwfm.engine.module.SolutionXMLLogModule;
import com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule;
import com.hp.ov.activator.mwfmNLS.MsgHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * Runs as its own thread; the control methods below change flags under waitObject, which the run
 * loop checks before each scan.
 */
public class CabsAdaptorModule extends WorkflowManagerModule implements
		Runnable {
	/**
	 * Parameter names, used only to fill the configuration error messages.
	 */
	private final static String DIRECTORY = "directory";
	private final static String SCANNER_SLEEPINTERVAL = "interval";
	private final static String LOG_MODULE = "log_module";

	/**
	 * Audit targets chosen by writeAuditLog; FAILURE is the status of every audit record it
	 * writes.
	 */
	private final static String HLR = "HLR";
	private final static String HSS = "HSS";
	private final static String CABS_FILE = "CABS_FILE";
	private final static String FAILURE = "failure";

	/**
	 * Maps the action code cut from a token to a readable action name for audit records; static,
	 * so it is shared by all instances and refilled by each init.
	 */
	private static final HashMap<String,String> serviceCodes = new HashMap<String,String>();
	
	private String directory;
	/**
	 * In minutes (but necessarily, it must be milliseconds)
	 */
	private long intervalInMinutes = 30;
	private String logModuleName;
	/**
	 * Looked up by logModuleName during init; the private log helpers write through it and do
	 * nothing while it is null.
	 */
	private SolutionXMLLogModule cabsLogModule = null;
	/**
	 * Name of the subdirectory, under each file's own parent directory, that finished and empty
	 * files are moved into.
	 */
	private final String archiveDirectory = "process";
	
	private Thread schedulerThread = null;
	/**
	 * Set by shutdown; the run loop leaves at its next check of the flag.
	 */
	private boolean shutdown = false;
	/**
	 * Starts true, so the thread scans nothing until resume() has been called.
	 */
	private boolean isSuspended = true;
	private boolean isLocked = false;
	/**
	 * Guards isSuspended and isLocked and is notified by resume, unlocked and shutdown to wake the
	 * waiting run loop.
	 */
	private final Object waitObject = new Object();
	private boolean discard = false;
	/**
	 * Monitor for the timed wait in sleep().
	 */
	private final Object sleepObject = new Object();
	
	/**
	 * Number of accepted lines queued before the batch is executed and committed together with the
	 * file's line position.
	 */
	private static int BATCH_SIZE = 100;
	
	/**
	 * Parent-order insert with 18 placeholders; the four dates come from the database's sysdate
	 * and ISPARENT__ is always 0.
	 */
	private static String CREATE_PARENT_ORDER = "INSERT INTO HGC_PROVISION (" +
			"PsID, OriPsId, SubType, OrderType, PrioLevel, " +
			"PsServiceType, Msisdn, Imsi, SubValidDate, CreateDate, " +
			"StartDate,  StatusDate, ActionId, PsStatus, TargetParam, " +
			"OpId, FeedBackCode, NetworkType, NewMsisdn, NewImsi, " +
			"Token, FileID, ISPARENT__) " +
			" VALUES (?, ?, ?, ?, ?, " + //1,2,3,4,5
			"?, ?, ?, sysdate, sysdate, " + //6,7,8
			"sysdate, sysdate, ?, ?, ?, " +  //9,10,11
			"?, ?, ?, ?, ?, " + //12,13,14,15,16
			"?, ?, 0)";  //17,18
	
	public CabsAdaptorModule() {
	
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * Rejects a value with a leading minus sign, or one that is not a whole number (null included,
	 * since parseLong fails on it); the value stays in minutes until init converts it.
	 */
	public void setInterval(String sleepInterval) throws WFConfigException {
		if (sleepInterval != null && sleepInterval.trim().startsWith("-")) {
			throw new WFConfigException(java.text.MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"), new Object[]{sleepInterval, SCANNER_SLEEPINTERVAL}));
		}
		
		try {
			this.intervalInMinutes = Long.parseLong(sleepInterval);
		}
		catch (Exception e) {
			throw new WFConfigException(java.text.MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"), new Object[]{sleepInterval, SCANNER_SLEEPINTERVAL}));
		}
	}

	public void setLog_module(String logModuleName) {
		this.logModuleName = logModuleName;
	}

	/**
	 * Must run before the thread exists: it fills the action table, converts the interval to
	 * milliseconds, checks the mandatory directory and log module, and starts the scanner thread
	 * last so the thread sees the finished settings.
	 */
	public void init(HashMap parameters) throws WFConfigException, WFException {
		super.init(parameters);
		
		serviceCodes.clear();
		serviceCodes.put("1004", "Create Subscriber");
		serviceCodes.put("1002", "Modify Subscriber");
		serviceCodes.put("1001", "Delete Subscriber");
		serviceCodes.put("1006", "Suspend Subscriber");
		serviceCodes.put("1007", "Resume Subscriber");
		serviceCodes.put("1008", "Change MSISDN");
		serviceCodes.put("1009", "Change IMSI");
		serviceCodes.put("1010", "3G/LTE Query Subscriber");
		serviceCodes.put("2001", "2G Query Subscriber");
		serviceCodes.put("4001", "Delete (AUC)");
		serviceCodes.put("4002", "Delete (SUB + AUC)");
		serviceCodes.put("9997", "Parse CABS Token File");
		serviceCodes.put("9999", "Update SR request from Http");
		serviceCodes.put("FTP_", "FTP Provision");
		serviceCodes.put("SFTP", "SFTP Provision");
		
		// Example: the default 30 gives 30*60*1000 = 1800000 ms, the same value that a configured
		// 0 falls back to.
		if (this.intervalInMinutes == 0) {
			this.intervalInMinutes = 1800000;
		}
		else {
			this.intervalInMinutes = this.intervalInMinutes * 60 * 1000;
		}
		
		if ((this.directory == null) || ("".equals(this.directory.trim())))
        {
            throw new WFConfigException(java.text.MessageFormat.format(MsgHandler.getString("1375", "parameter {0} is mandatory"), new Object[]{DIRECTORY}));
        }
		
		if (this.logModuleName != null) {
			// The cast requires the named module to be a SolutionXMLLogModule; a null result fails
			// init.
			this.cabsLogModule = (SolutionXMLLogModule)this.context.getModule(this.logModuleName);
			
			if (this.cabsLogModule == null) {
				throw new WFConfigException("Invalid config value log_module[" + logModuleName + "]");
			}
		}
		else {
			throw new WFConfigException(java.text.MessageFormat.format(MsgHandler.getString("1375", "parameter {0} is mandatory"), new Object[]{LOG_MODULE})); 
		}

		// The thread name carries the module's context name, which tells instances apart in the
		// logs.
		this.schedulerThread = new Thread(this, "CABS Adaptor Module " + this.context.getModuleName());
		this.schedulerThread.start();
		
	}

	/**
	 * Each loop turn is one pass; an exception ends only the current pass, except RemoteException
	 * and IOException, which end the thread.
	 */
	public void run() {
		this.context.logInfo(Thread.currentThread().getName() + " Start... ");
		
		// Declared outside the loop so the finally block can close whatever the current pass
		// opened.
		Connection con = null;
		PreparedStatement pstmt = null;
		FileInputStream is = null;
		BufferedReader reader = null;
		String line = null;
		
		while (!shutdown) {
			try { 
				sleep();
				
				synchronized (waitObject) {
					// Waits until resume, unlock or shutdown; no scan runs while suspended or
					// locked.
					while ((isSuspended || isLocked) && !shutdown) {
						try {
							waitObject.wait();
						}
						catch (InterruptedException ie) {
							context.logError("Exception while waiting in the run() call, before reading the message!");
						}
					}
				}
				// A shutdown received while waiting skips the scan and lets the loop condition end
				// the thread.
				if (shutdown) continue;
				
				ThreadManager.waitUntilOKTimeToRun();
				
				con = getConnection(false);
				File scanDir = new File(directory);
	            if (scanDir.exists()) {
	            	// 过滤掉 原始 TOKEN 文件 
	            	IOFileFilter fileFilter = FileFilterUtils.fileFileFilter();
	            	// 过滤 .EOF 文件
	            	IOFileFilter notSuffixFilter = FileFilterUtils.notFileFilter(FileFilterUtils.suffixFileFilter(".EOF"));
	            	// Keeps regular files whose names do not end in .EOF, so only data files are
	            	// candidates and each marker is found by name.
	            	FileFilter filters = FileFilterUtils.andFileFilter(fileFilter, notSuffixFilter);
	            	 
	                File[] files = scanDir.listFiles(filters);
	                this.context.logDebug("Under the folder " + this.directory + "; the number of files is "+files.length);
	                
	                for(int file_index=0;file_index<files.length;file_index++){
	                	String eofFileName=files[file_index].getAbsolutePath()+".EOF";
	                	File eofFile = new File(eofFileName);
	                	this.context.logDebug("Under the folder " + this.directory + "; the eof file name is "+eofFileName);
	                	// A data file without its marker is left untouched and checked again on
	                	// the next pass.
	                	if(eofFile.exists()){
	                		
	                		// currentLineNum is the count of lines already committed, index the
	                		// 1-based number of the line being read and rowNum the rows queued in
	                		// the current batch.
	                		int currentLineNum = 0;
	                		int index=1;
	                		int rowNum=0;
	                		
	                		// An empty file is moved with its marker straight into the archive
	                		// directory without any database record.
	                		if(files[file_index].length()==0){
	                			File newObj = new File(files[file_index].getParent()+File.separator+this.archiveDirectory+File.separator+files[file_index].getName());
	                			File newEofObj = new File(newObj.getAbsolutePath()+".EOF");
	                			try{
	                				FileUtils.moveFile(files[file_index], newObj);
	                				FileUtils.moveFile(eofFile, newEofObj);
	                				logWarnig("The empty file "+files[file_index].getName()+" won't be processed. And directly move into "+newObj.getParent()+".");
	                			}catch(IOException e){
	                				logError("Move empty file "+files[file_index].getName()+" into "+newObj.getParent()+" failed. The detail reason is "+e.getMessage());
	                			}
	                		}else{
	                		
	                			// A positive id means the file was stored in an earlier pass under
	                			// this name and directory, so reading resumes after its stored
	                			// line number.
	                			int fileId=FtpInfoBean.retrieveFileIdByFileName(con, files[file_index].getName(), files[file_index].getParent());
	                			
	                			String currentFileName=files[file_index].getName();
	                			if(fileId>0){
	                				
	                				currentLineNum=FtpInfoBean.retrieveCurrentLineNumber(con, files[file_index].getName(), files[file_index].getParent());
	                				
	                			}else{
	                				
	                				// On first sight the file's lines are counted, and its whole
	                				// content is stored with status R and that count. The commit
	                				// makes this record durable before any order row refers to its
	                				// id.
	                				int lineCount=0;
	                				is = new FileInputStream(files[file_index]);
	                				reader = new BufferedReader(new InputStreamReader(is));
	                				while ((line= reader.readLine())!=null){
		                				lineCount++;
		                			}
	                				try{
	                					reader.close();
	                				}catch(IOException e){}
	                				
	                				byte[] fileContent = FileUtils.readFileToByteArray(files[file_index]);
	                				FtpInfoDescriptor ftpInfoDescriptor = new FtpInfoDescriptor();
	                				ftpInfoDescriptor.setServiceName("cabs");
	                				fileId=FtpInfoBean.persistFileContent(con, fileContent, files[file_index].getName(),
	                						null, files[file_index].getParent(), "R", lineCount, ftpInfoDescriptor);
	                				
	                				commitConnection(con);
	                			}
	                			//read the token config from db into a map
								Map<String, Map<String,String>> tokenConfig=TokenParseUtil.retrieveTokenConfigFromDb(con);
		                		
							    is = new FileInputStream(files[file_index]);
								// The file is reopened from its start; lines up to currentLineNum
								// are only counted and skipped.
								reader = new BufferedReader(new InputStreamReader(is));
								
								pstmt=con.prepareStatement(CREATE_PARENT_ORDER);

				    			while ((line= reader.readLine())!=null){
				    				if(index<=currentLineNum){
				    					this.context.logDebug("ignore line "+index+"; the content is "+ line);
				    					index++;
				    					continue;
				    				}
				    				// A null result means the line passed validation; anything
				    				// else is the rejection message used for the audit record.
				    				String resultMsg=TokenParseUtil.validateTokenFormat(con, line);
				    				if(resultMsg==null){
				    					//line is valid, and begin to parse it
				    					
				    					try{
					    					Map<String, Object> tokenFields=TokenParseUtil.parseTokenMessage(line, tokenConfig, con);

											System.out.println("CABS module tokenFields: " +tokenFields);

					    					// An empty field map is logged as a format error but,
					    					// unlike the other rejections, is not audited.
					    					if(tokenFields.size()!=0){
						    					//parent order will be created for this token
							    				Integer parentOrderId=OrderBean.generateParentOrderSequence(con);
							    				
							    				pstmt.setInt(1, parentOrderId);
							    				pstmt.setInt(2, (Integer)tokenFields.get("OriPsId"));
							    				
							    				//subtype, defaults to 3
							    				if(tokenFields.get("SubType")!=null)
							    					pstmt.setInt(3, (Integer)tokenFields.get("SubType"));
							    				else{
							    					pstmt.setInt(3, 3);
							    				}
							    					
							    				//ordertype
							    				if((Integer)tokenFields.get("OrderType")==9)
							    					pstmt.setInt(4, 9);
							    				else
							    					pstmt.setInt(4, 3);
							    					
							    				pstmt.setInt(5, (Integer)tokenFields.get("PrioLevel"));
							    				pstmt.setInt(6, (Integer)tokenFields.get("PsServiceType"));
							    				pstmt.setString(7, (String)tokenFields.get("Msisdn"));
							    				pstmt.setString(8, (String)tokenFields.get("Imsi"));
							    				pstmt.setInt(9, (Integer)tokenFields.get("ActionId"));
							    				// PsStatus always starts at 0 and FeedBackCode at
							    				// null.
							    				pstmt.setInt(10, 0);
							    				pstmt.setString(11, (String)tokenFields.get("TargetParam"));
							    				pstmt.setString(12, (String)tokenFields.get("OpId"));
							    				pstmt.setString(13,null);
							    				pstmt.setString(14,(String)tokenFields.get("NetworkType"));
							    				
							    				if(tokenFields.get("NewMsisdn")!=null)
							    					pstmt.setString(15,(String)tokenFields.get("NewMsisdn"));
							    				else
							    					pstmt.setString(15,null);
							    				
							    				if(tokenFields.get("NewImsi")!=null)
							    					pstmt.setString(16,(String)tokenFields.get("NewImsi"));
							    				else
							    					pstmt.setString(16,null);
							    				
							    				// The raw token line and the owning file id link
							    				// each order row back to its source.
							    				pstmt.setString(17, line);
							    				pstmt.setInt(18, fileId);
							    				
							    				pstmt.addBatch();
							    				
							    				this.logInfo("current line number is "+index+"; order id is "+ parentOrderId+"; process the below token:"+line);
							    				rowNum++;
							    				if(rowNum>=BATCH_SIZE){
							    					pstmt.executeBatch();
							    					FtpInfoBean.updateCurrentLineNumber(con, index, fileId);
			
							    					commitConnection(con);
							    					rowNum=0;
							    				}
					    					}else{
					    						this.logError("current line "+index+" token format is wrong, please check; the token content is "+ line);
					    					}
				    					}catch(Exception e)
				    					{
				    						// A database error of the batch or its commit ends the
				    						// pass; the file resumes from its committed line later.
				    						if(e instanceof SQLException) throw (SQLException) e;
				    						// Any other failure while parsing or binding rejects
				    						// just this line, and the loop goes on with the next
				    						// one.
				    						writeAuditLog("token format is wrong", line, currentFileName); 
				    						this.logError("current line "+index+" token format is wrong, please check; the token content is "+ line);
				    						e.printStackTrace();
				    					}
					    				
				    				}else{
				    					//validate token, the token line is wrong
				    					writeAuditLog(resultMsg, line, currentFileName); 
				    					this.logError("current line "+index+" token format is wrong: "+resultMsg+", please check; the token content is "+ line);		
				    					
				    				}
				    				// index advances for every line read, valid or not, so it
				    				// stays equal to the file's line number.
				    				index++;
				    			}
				    			
				    			// Flushes the final partial batch; index-1 is the last line read,
				    			// so the stored position covers the whole file.
				    			pstmt.executeBatch();
			    				
		    					FtpInfoBean.updateCurrentLineNumber(con, index-1, fileId);
		    					
		    					commitConnection(con);
		    					pstmt.close();
				    			
		    					try{
		    						if(is!=null){
		    							is.close();
		    						}
		    						if(reader!=null){
		    							reader.close();
		    						}
		    					}catch(IOException e){}
		    					// If moving the data file fails, it stays in place with its
		    					// position covering every line, so a later pass inserts nothing
		    					// and tries the move again; the stored path changes only after
		    					// both moves succeed.
		    					File newObj = new File(files[file_index].getParent()+File.separator+this.archiveDirectory+File.separator+files[file_index].getName());
		    					File newEofObj = new File(newObj.getAbsolutePath()+".EOF");
		    					try{
		    						FileUtils.moveFile(files[file_index], newObj);
		    						FileUtils.moveFile(eofFile, newEofObj);
		    						FtpInfoBean.updateFilePath(con, newObj.getParent(), fileId);
			    					commitConnection(con);
		    						this.logInfo("Process "+files[file_index].getName()+" Success. And already move into "+newObj.getParent()+".");
		    					}catch(IOException e){
		    						this.logError("Move "+files[file_index].getName()+" into "+newObj.getParent()+" failed. The detail reason is "+e.getMessage());
		    					}
	                		}
	                	}else{
	                		this.context.logDebug("the eof file doesn't exist ");
	                	}
	                }	
	            }            
			} catch (WFConnectivityException wfConnEx) {
			
		        // The connection failure is reported to the keep_alive module, and the loop
		        // continues with the next pass.
		        this.context.logInfo("Database connectivity error: "+wfConnEx.toString());
		        KeepAliveModule keepAlive = (KeepAliveModule)this.context.getModule("keep_alive");
		        keepAlive.setStateNotificationFailure(true);
		   
			}catch (RemoteException e) {
	            this.context.logError("unexpected error starting workflow: " + e.toString());
	            // RemoteException and general IOException end the loop and so the thread, while
	            // FileNotFoundException, caught first, ends only the pass.
	            break;
			} catch (FileNotFoundException e) {
	            this.context.logError("unexpected error: " + e.toString());
			} catch (IOException e) {
	            this.context.logError("unexpected IO error: " + e.toString());
	            break;
			} catch (SQLException e){
	        	this.context.logError("unexpected error: " + e.toString());
	        	// Only SQL errors recognised as lost connections are reported to keep_alive; any
	        	// SQL error still ends just this pass.
	        	if(DBUtils.isDBConnectionFailure(e))
			    {
			        KeepAliveModule keepAlive = (KeepAliveModule)this.context.getModule("keep_alive");
			        keepAlive.setStateNotificationFailure(true);
			    }
			}finally {
		        // The statement and the file are closed and the connection released after every
		        // pass, whether it succeeded or failed.
		        try {
		        	if(pstmt != null)
		        		pstmt.close();
		        	if(reader != null)
		        		reader.close();
				} catch (Exception e) {
					
				}
				// Also called with null when the pass failed before getConnection returned.
				releaseConnection(con);
			}  
		
		}
		this.context.logInfo(Thread.currentThread().getName() + " close now ... ");
	}

	public void discard() {
		discard = true;
	}
	
	/**
	 * Sets the flag and wakes a loop waiting for resume or unlock; a thread in its timed sleep
	 * notices only when that sleep ends, since sleepObject is not notified here.
	 */
	public void shutdown() {
		shutdown = true;
		synchronized (waitObject) {
			waitObject.notifyAll();
		}
	}
	
	/**
	 * Only sets the flag: a pass already running completes, and the loop then waits before its
	 * next scan.
	 */
	public void suspend() {
		this.context.logDebug2("Inside CabsAdaptorModule.suspend()");
		synchronized (waitObject) {
			isSuspended = true;
		}
	}
	
	/**
	 * Clears the flag and wakes the loop, which scans again only if the module is not also locked.
	 */
	public void resume() {
		this.context.logDebug2("Inside CabsAdaptorModule.resume()");
		synchronized (waitObject) {
			isSuspended = false;
			waitObject.notifyAll();
		}
	}
	
	/**
	 * Like suspend, it only sets the flag, so a running pass finishes first.
	 */
	public void locked() {
		this.context.logDebug2("Inside CabsAdaptorModule.locked()");
		synchronized (waitObject) {
			isLocked = true;
		}
	}
	
	/**
	 * Clears the flag and wakes the loop, which scans again only if the module is not also
	 * suspended.
	 */
	public void unlocked() {
		this.context.logDebug2("Inside CabsAdaptorModule.unlocked()");
		synchronized (waitObject) {
			isLocked = false;
			waitObject.notifyAll();
		}
	}
	
	synchronized boolean getShutdown() {
		return (shutdown);
	}
	
	/**
	 * Builds one FAILURE audit record for a rejected line: the action code comes from fixed
	 * positions in the token, the MSISDN and IMSI from the LINENO= and IMSI= digits, and the LTE
	 * flag picks the target. Errors from the audit module are printed and not passed on, so
	 * auditing never stops the scan.
	 */
	private void writeAuditLog(String content, String token, String fileName){
		AuditModule audit = (AuditModule) this.context.getModule("auditor");
        HashMap<String, String> details = new HashMap<String, String>();
        details.put("FileName", fileName);
        details.put("Token", token);
        
        String msisdn = "";
        String imsi = "";
        String actionName = "Unknown";
        String actionId = "";
        try{
        	// A token too short for the fixed positions leaves actionId empty, which maps to the
        	// name Unknown and the CABS_FILE target.
        	actionId = token.substring(Constants.ACTION_ID_BEGIN_INDEX, Constants.ACTION_ID_END_INDEX);
        }catch(Exception e){}
        if(serviceCodes.containsKey(actionId)){
        	actionName = serviceCodes.get(actionId);
        }
        
        // for msisdn
		String reg = "LINENO=(\\d+)";
        Pattern pattern = java.util.regex.Pattern.compile(reg);
	    Matcher matcher = pattern.matcher(token);
	    // Only the first match is used; without one the field stays empty.
	    if(matcher.find()){
	    	msisdn = matcher.group(1);
	    }
	    
	    // for imsi
	    reg = "IMSI=(\\d+)";
	    pattern = java.util.regex.Pattern.compile(reg);
	    matcher = pattern.matcher(token);
	    if(matcher.find()){
	    	imsi = matcher.group(1);
	    }
	    
	    // for LTE=Y/N
	    String[] lte=null;
	    // The \b keeps a key that merely ends in LTE, such as XLTE=, from matching; the split puts
	    // the value in lte[1], so LTE=Y gives Y.
	    reg = "\\bLTE=\\w+";
	    pattern = java.util.regex.Pattern.compile(reg);
        matcher = pattern.matcher(token);
        if(matcher.find()){
        	String key_value = matcher.group();
        	lte = key_value.split("=");
        }
        
		AuditRecord AuditRecord = null;
        // the audit target depends on the action and the LTE flag of the token
        if (lte != null && "Y".equals(lte[1]) && actionId.equals("1004")) {     //“Create|LTE Subscriber”
                AuditRecord = new AuditRecord(actionName, 0, "SYSTEM", "", (new Date()).getTime(),
                                HSS, content, msisdn, "", imsi, FAILURE, details);
        } else if (actionId.equals("1004")) { // “Create|2G/3G Subscriber”
                AuditRecord = new AuditRecord(actionName, 0, "SYSTEM", "", (new Date()).getTime(),
                                HLR, content, msisdn, "", imsi, FAILURE, details);
        } else {
                AuditRecord = new AuditRecord(actionName, 0, "SYSTEM", "", (new Date()).getTime(),
                                CABS_FILE, content, msisdn, "", imsi, FAILURE, details);
        } 
        
        try {
			audit.writeRecord(AuditRecord);
		} catch (WFConnectivityException e) {
			e.printStackTrace();
		} catch (WFDBException e) {
			e.printStackTrace();
		} catch (WFAuditException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Waits on sleepObject for intervalInMinutes, which init has already turned into milliseconds;
	 * an interrupt just ends the wait early, and the logged time is what actually elapsed.
	 */
	private void sleep() {
        this.context.logDebug(Thread.currentThread().getName() + " begin sleep.... ");
        long sleep_begin_time = System.currentTimeMillis();
        try {
        	synchronized (sleepObject) {
        		sleepObject.wait(this.intervalInMinutes);
        	}
        } catch (InterruptedException ie) { }
        long sleep_period = System.currentTimeMillis() - sleep_begin_time;
        this.context.logDebug(Thread.currentThread().getName() + " already sleep "+sleep_period+" milliseconds; and wakeup now.... ");
	 }
	
	/**
	 * Method used to obtain a database connection.
	 */
	private Connection getConnection(boolean updateConnection) throws WFConnectivityException {
		// updateConnection is passed on unchanged; run always asks for false.
		return DBUtils.getSystemDBConnection(updateConnection);
	}
	
	/**
	 * Called by run after storing a new file, after each full batch with its line position, after
	 * the final batch and after the archive path update.
	 */
	private void commitConnection(Connection con) throws SQLException {		
		con.commit();
	}
	
	private void releaseConnection(Connection con) {
		DBUtils.releaseSystemDBConnection(con);
	}

	/**
	 * The three helpers write through cabsLogModule's logger and differ only in the first argument
	 * to enqueue; they are silent if no log module is set, which init does not allow.
	 */
	private void logInfo(String msg) {
		if (this.cabsLogModule != null) {
			this.cabsLogModule.getLogger().enqueue(2, 0, "CabsAdaptorModule", -1, null, msg);
		}
	}
	
	private void logWarnig(String msg) {
		if (this.cabsLogModule != null) {
			this.cabsLogModule.getLogger().enqueue(1, 0, "CabsAdaptorModule", -1, null, msg);
		}
	}
	private void logError(String msg) {
		if (this.cabsLogModule != null) {
			this.cabsLogModule.getLogger().enqueue(0, 0, "CabsAdaptorModule", -1, null, msg);
		}
	}
}
