/*
 * Polls a configured directory on a background thread and loads each data file that has a
 * companion "<name>.EOF" file into the HGC_PROVISION table, one row per valid line, then moves
 * both files into a "process" subfolder. init checks the settings and starts the thread. run
 * repeatedly sleeps, waits while the module is suspended or locked, and then scans the directory.
 * After every batch of 100 rows, progress is saved per file as a line number through FtpInfoBean,
 * so a pass that stops midway resumes after the last committed line. Lines that fail validation or
 * parsing are written to the "auditor" module and to the CABS log module instead of being
 * inserted.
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
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public class CabsAdaptorModule_ORG extends WorkflowManagerModule implements Runnable {

	/**
	 * Parameter names used only in the configuration error messages below; the values themselves
	 * arrive through the matching setters.
	 */
	private static final String DIRECTORY = "directory";

	private static final String SCANNER_SLEEPINTERVAL = "interval";

	private static final String LOG_MODULE = "log_module";

	// folder path
	private String directory;

	// sleep interval
	private long intervalInMinutes = 30;

	/**
	 * Name of the module looked up in init; the log helpers write to it.
	 */
	private String logModuleName;

	// a module for writing CABS log
	private SolutionXMLLogModule cabsLogModule = null;
	
	/**
	 * Subfolder, under each scanned file's own parent folder, that receives processed and empty
	 * files together with their .EOF markers.
	 */
	private final String archiveDirectory = "process";

	// Thread used to do the work.
	private Thread schedulerThread = null;

	/**
	 * Read by run at the top of each loop; set by shutdown.
	 */
	private boolean shutdown = false;

	/**
	 * isSuspended and isLocked are changed only while holding waitObject, which run waits on while
	 * either is true.
	 */
	private boolean isSuspended = true; // start in suspended state

	private boolean isLocked = false;

	private final Object waitObject = new Object();

	private boolean discard = false;


	// State information/thread control
	private final Object sleepObject = new Object();

	/**
	 * Number of added rows after which run executes the batch, records the line number and
	 * commits.
	 */
	private static int BATCH_SIZE = 100;
	/**
	 * Has 18 placeholders, bound by index in run; the four date columns are filled with sysdate
	 * and ISPARENT__ is always 0.
	 */
	private static String CREATE_PARENT_ORDER="INSERT INTO HGC_PROVISION (PsID, OriPsId, SubType, OrderType, PrioLevel, PsServiceType, Msisdn, "
			+ "Imsi, SubValidDate, CreateDate, StartDate,  StatusDate, ActionId, PsStatus, TargetParam, OpId, FeedBackCode, NetworkType, NewMsisdn, NewImsi, Token, FileID, ISPARENT__)  "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, sysdate, sysdate, sysdate, sysdate, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";

	/**
	 * Set the path of file folder
	 * 
	 * @param value
	 *            String
	 */
	public void setDirectory(String value) {
		this.directory = value;
	}

	/**
	 * Set the sleep interval
	 * 
	 * @throws WFConfigException
	 */
	public void setInterval(String interval) throws WFConfigException {
		// Rejects negative values up front; a null or non-numeric value instead fails
		// Long.parseLong and raises the same message through the catch below.
		if (interval != null && interval.trim().startsWith("-")) {
			throw new WFConfigException(
					MessageFormat
							.format(
									MsgHandler
											.getString(
													"1156",
													"''{0}'' is not a valid value for parameter {1}"),
									interval, SCANNER_SLEEPINTERVAL));
		}
		try {
			this.intervalInMinutes = Long.parseLong(interval);
		} catch (Exception e) {
			throw new WFConfigException(MessageFormat.format(MsgHandler
					.getString("1156",
							"''{0}'' is not a valid value for parameter {1}"),
					interval, SCANNER_SLEEPINTERVAL));
		}

	}

	public void setLog_module(String value) {
		this.logModuleName = value;
	}

	/**
	 * Initializes the module from the values specified in the engine config
	 * file and starts the worker thread.
	 * 
	 * @param parameters
	 *            HashMap
	 * @throws WFConfigException
	 *             If one of the parameters is invalid.
	 */
	public void init(HashMap parameters) throws WFConfigException, WFException {
		super.init(parameters);

		// From here on the field holds milliseconds despite its name, e.g. 5 becomes 5 * 60 * 1000
		// = 300000. A configured 0 falls back to 1800000 ms, the same value the 30-minute default
		// gives when setInterval is never called.
		if (this.intervalInMinutes == 0) {
			this.intervalInMinutes = 1800000; // set a default value for the
												// interval: half an hour
		} else {
			this.intervalInMinutes = this.intervalInMinutes * 60 * 1000;
		}

		// Directory and log module are checked before the thread starts, so run can assume both
		// are set.
		if (this.directory == null || "".equals(this.directory.trim())) {
			throw new WFConfigException(
					MessageFormat
							.format(
									MsgHandler
											.getString("1375",
													"parameter {0} is mandatory"),
									new Object[] { DIRECTORY }));
		} else {
			if (this.logModuleName == null) {
				throw new WFConfigException(MessageFormat.format(MsgHandler
						.getString("1375", "parameter {0} is mandatory"),
						new Object[] { LOG_MODULE }));
			}
			// The cast fails with a ClassCastException if the named module is not a
			// SolutionXMLLogModule; a missing module yields null and the error below.
			cabsLogModule = (SolutionXMLLogModule) context
					.getModule(logModuleName);
			if (cabsLogModule == null) {
				throw new WFConfigException(
						"Invalid config value log_module["
								+ logModuleName + "]");
			}
			// Started last, after all checks pass; it then blocks in run until resume or unlocked,
			// because isSuspended starts true.
			schedulerThread = new Thread(this, "CABS Adaptor Module "
					+ context.getModuleName());
			schedulerThread.start();
		}
	}

	/**
	 * The code that actually does the work. Scans the directory for files that
	 * have a matching .EOF marker, stores one parent order per token line and
	 * moves the processed files into the archive directory.
	 */
	public void run() {
		context.logInfo(Thread.currentThread().getName() + " Start... ");
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		FileInputStream fileInputStream = null;
		BufferedReader bufferedReader = null;
		String lineContent = null;
		// Each loop pass first sleeps for the interval, so even the first scan happens only one
		// full interval after start.
		while (shutdown == false) {
			try {
				sleep(); // Sleep for the configured interval

				/*
				 * This functionality puts the thread on wait when quiesce is
				 * requested.
				 * 
				 * Done here since we cannot start new WFs during
				 * suspend/lock/quiesce etc.
				 */
				synchronized (this.waitObject) {
					// The module starts suspended, so the first pass blocks here until resume(),
					// unlocked() or shutdown() calls notifyAll on waitObject.
					while ((this.isSuspended || this.isLocked) && !shutdown) {
						try {
							/*
							 * Wait until any module needs to resume or shutdown
							 */
							this.waitObject.wait();
						} catch (InterruptedException ex) {
							context
									.logError("Exception while waiting in the run() call, before reading the message!");
						}
					}
				}
				// Skips the scan once shutdown is set; the continue re-checks the loop condition
				// and ends the thread.
				if (shutdown) continue;
				ThreadManager.waitUntilOKTimeToRun();

				// Auto-commit is off, so every insert and line-number update stays pending until
				// an explicit commitConnection.
				connection = getConnection(false);
				
				File ftpDirectory = new File(directory);
				if (ftpDirectory.exists()) {
					// Lists plain files whose names do not end in .EOF; each listed file is
					// processed only if its marker "<absolute path>.EOF" also exists.
					IOFileFilter fileOnlyFilter = FileFilterUtils.fileFileFilter();
			        IOFileFilter notSubfixFilter = FileFilterUtils.notFileFilter(FileFilterUtils.suffixFileFilter(".EOF"));
			        FileFilter filter = FileFilterUtils.andFileFilter(fileOnlyFilter, notSubfixFilter);
			        File[] filelist = ftpDirectory.listFiles(filter);		        
			        context.logDebug("Under the folder " + directory + "; the number of files is " + filelist.length);
			        for(int i=0; i < filelist.length; i++)
			        {

			        	String eofFileName = filelist[i].getAbsolutePath() + ".EOF";
			        	File eofFile = new File(eofFileName);
			        	context.logDebug("Under the folder " + directory + "; the eof file name is " + eofFileName);
			        	if (eofFile.exists()) {
			        		int currentLineNumber = 0;
			        		int index = 1;
			        		int count = 0;
			        		// A zero-length file is only archived with its marker, never recorded
			        		// in the database; if either move fails, the error is logged and the
			        		// file is picked up again on the next pass.
			        		if(filelist[i].length() == 0)
			        		{
			        			File destFile = new File(filelist[i].getParent() + File.separator + archiveDirectory + File.separator + filelist[i].getName());
			        			File eofDestFile = new File(destFile.getAbsolutePath() + ".EOF");
			        			try {
									FileUtils.moveFile(filelist[i], destFile);
									FileUtils.moveFile(eofFile, eofDestFile);
									logWarnig("The empty file " + filelist[i].getName() + " won't be processed. And directly move into " + destFile.getParent() + ".");
								} catch (IOException e) {
									logError("Move empty file " + filelist[i].getName() + " into " + destFile.getParent() + " failed. The detail reason is " + e.getMessage());
								}
			        		}
			        		else
			        		{
				        		// A positive ID means the file was registered on an earlier pass,
				        		// so processing resumes after the stored line number rather than
				        		// starting again.
				        		int fileID = FtpInfoBean.retrieveFileIdByFileName(connection, filelist[i].getName(), filelist[i].getParent());
				        		String currentFileName = filelist[i].getName();
				        		if (fileID > 0)
				        		{
				        			currentLineNumber = FtpInfoBean.retrieveCurrentLineNumber(connection, filelist[i].getName(), filelist[i].getParent());
				        		}
				        		else
				        		{
				        			// A new file is read twice: once here to count its lines for
				        			// the stored record, and once below to insert them.
				        			fileInputStream = new FileInputStream(filelist[i]);
				        			bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
				        			int orderCount = 0;
				        			while ((lineContent = bufferedReader.readLine()) != null) {				        				
				        				orderCount++;
				        			}
				        			bufferedReader.close();
				        			byte[] contentOfArray = FileUtils.readFileToByteArray(filelist[i]);
                                    FtpInfoDescriptor ftpInfoDescriptor = new FtpInfoDescriptor();
                                    ftpInfoDescriptor.setServiceName("cabs");
				        			// The file is stored with status "R" and its line count and
				        			// committed right away, so a later failure still leaves a
				        			// registered file whose ID and line number a later pass can
				        			// resume from.
				        			fileID = FtpInfoBean.persistFileContent(connection, contentOfArray, filelist[i].getName(), filelist[i].getName(), filelist[i].getParent(), "R", orderCount, ftpInfoDescriptor);
				        			this.commitConnection(connection);				        			
				        		}
				        		// Loaded once per file and passed to every parseTokenMessage call
				        		// for that file.
				        		Map<String, Map<String, String>> tokenConfig=TokenParseUtil.retrieveTokenConfigFromDb(connection);
				        		fileInputStream = new FileInputStream(filelist[i]);
				        		bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
				        		preparedStatement = connection.prepareStatement(CREATE_PARENT_ORDER);
								while((lineContent = bufferedReader.readLine()) != null)
								{	
									if(index <= currentLineNumber)
									{
										context.logDebug("ignore line " + index + "; the content is " +lineContent);
									}
									else
									{
										// A non-null result is a validation message; the line is
										// then audited and skipped, and no row is added.
										String errorMessage = TokenParseUtil.validateTokenFormat(connection,lineContent);
										if(errorMessage==null){
										try {
											System.out.println("lineContent : " + lineContent);
											Map<String,Object> tokenFields= TokenParseUtil.parseTokenMessage(lineContent, tokenConfig, connection);
											System.out.println("CABS module tokenFields: "+tokenFields);
											// An empty map is treated as a format error in the
											// else branch below, and no row is added.
											if(tokenFields.size()!=0) {
												Integer orderSequence = OrderBean.generateParentOrderSequence(connection);
												preparedStatement.setInt(1, orderSequence);
												preparedStatement.setInt(2, (Integer) tokenFields.get("OriPsId"));
												if(tokenFields.get("SubType")!=null) {
													preparedStatement.setInt(3, (Integer) tokenFields.get("SubType"));
												}
												else {
													// SubType defaults to 3 when the parsed token lacks
													// it. OrderType is reduced to two values: 9 stays 9
													// and any other value becomes 3.
													preparedStatement.setInt(3, 3);
												}
												if((Integer) tokenFields.get("OrderType")==9) {
													preparedStatement.setInt(4, 9);
												}
												else {
													preparedStatement.setInt(4, 3);
												}												
												preparedStatement.setInt(5, (Integer) tokenFields.get("PrioLevel"));
												preparedStatement.setInt(6, (Integer) tokenFields.get("PsServiceType"));
												preparedStatement.setString(7, (String) tokenFields.get("Msisdn"));
												preparedStatement.setString(8, (String) tokenFields.get("Imsi"));
												preparedStatement.setInt(9, (Integer) tokenFields.get("ActionId"));
												// PsStatus is always inserted as 0 and FeedBackCode
												// as null; the Token column holds the raw line.
												preparedStatement.setInt(10, 0);
												preparedStatement.setString(11, (String) tokenFields.get("TargetParam"));
												preparedStatement.setString(12, (String) tokenFields.get("OpId"));
												preparedStatement.setString(13, null);
												preparedStatement.setString(14, (String) tokenFields.get("NetworkType"));
												if(tokenFields.get("NewMsisdn")!=null) {
													preparedStatement.setString(15, (String) tokenFields.get("NewMsisdn"));
												}
												else {
													preparedStatement.setString(15, null);
												}		
												if(tokenFields.get("NewImsi")!=null) {
													preparedStatement.setString(16, (String) tokenFields.get("NewImsi"));
												}
												else {
													preparedStatement.setString(16, null);
												}										
												preparedStatement.setString(17, lineContent);
												preparedStatement.setInt(18, fileID);
												preparedStatement.addBatch();
												logInfo("current line number is " + index + "; order id is " + orderSequence + "; process the below token:" + lineContent);
												count++;
												// count counts only added rows, so skipped or
												// invalid lines do not move a batch closer. The
												// stored line number is that of the last added row,
												// so a restart skips every line already committed.
												if(count >= BATCH_SIZE)
												{
													preparedStatement.executeBatch();
													FtpInfoBean.updateCurrentLineNumber(connection, index, fileID);
													this.commitConnection(connection);
													count = 0;
												}
										
											}
											else {
												System.out.println("errorMessage : " + errorMessage);
												writeAuditLog("token format is wrong",lineContent,currentFileName);
												logError("current line " + index + " token format is wrong, please check; the token content is " + lineContent);
											}
										}
										catch(Exception e) {
											// A database error of the batch or its commit ends the pass.
											if(e instanceof SQLException) throw (SQLException) e;
											writeAuditLog("token format is wrong",lineContent,currentFileName);
											logError("current line " + index + " token format is wrong, please check; the token content is " + lineContent);
											e.printStackTrace();
										}										
										}
										else{
											System.out.println("errorMessage : " + errorMessage);
											writeAuditLog(errorMessage,lineContent,currentFileName);
											logError("current line " + index + " token format is wrong: " + errorMessage + ", please check; the token content is " + lineContent);
										}
									}
									index++;							
								}
								// Flushes the final partial batch and stores index - 1, the number
								// of the last line read, e.g. 320 for a 320-line file, so a rerun
								// skips the whole file.
								preparedStatement.executeBatch();
								FtpInfoBean.updateCurrentLineNumber(connection, index - 1, fileID);
								this.commitConnection(connection);
								preparedStatement.close();
								try {
									if (fileInputStream != null) { fileInputStream.close(); }
									if (bufferedReader != null) { bufferedReader.close(); }
								} catch (IOException ex) {									
								}
								// Moved only after the rows are committed. If the move fails, the
								// file stays in place with its stored line number at the end, so a
								// later pass inserts nothing more and tries the move again.
								File destFile = new File(filelist[i].getParent() + File.separator + archiveDirectory + File.separator + filelist[i].getName());
			        			File eofDestFile = new File(destFile.getAbsolutePath() + ".EOF");
			        			try {
									FileUtils.moveFile(filelist[i], destFile);
									FileUtils.moveFile(eofFile, eofDestFile);
									// Records the new folder and commits it separately, after both
									// moves succeed.
									FtpInfoBean.updateFilePath(connection, destFile.getParent(),fileID);
									this.commitConnection(connection);
									logInfo("Process " + filelist[i].getName() + " Success. And already move into " + destFile.getParent() + ".");
								} catch (IOException e) {
									logError("Move " + filelist[i].getName() + " into " + destFile.getParent() + " failed. The detail reason is " + e.getMessage());
								}
				        	}				        		
			         }				        
                     else{
			    	     context.logDebug("the eof file doesn't exist ");
		             }
			  }
			}
			}
			catch (WFConnectivityException wfConnEx) {
					context.logInfo("Database connectivity error: "
								+ wfConnEx.toString());
					// A connectivity failure flags the "keep_alive" module, and the loop goes on
					// to the next interval.
					KeepAliveModule keepAliveModule = (KeepAliveModule) context
								.getModule("keep_alive");
					keepAliveModule.setStateNotificationFailure(true);
			}
			catch (RemoteException ex) {
				context.logError("unexpected error starting workflow: "	+ ex.toString());
				// A RemoteException or a general IOException ends the loop and thus the worker
				// thread, while a missing file only ends this pass.
				break;
			}
			catch (FileNotFoundException fnfex) {
				context.logError("unexpected error: " + fnfex.toString());
			}
			catch (IOException ioex) {
				context.logError("unexpected IO error: " + ioex.toString());				
				break;
			}
			catch (SQLException sqleex) {
				context.logError("unexpected error: " + sqleex.toString());				
				// The keep-alive failure flag is set only when DBUtils classifies the SQL error as
				// a lost connection; other SQL errors are only logged.
				if(DBUtils.isDBConnectionFailure(sqleex)) { 
					KeepAliveModule keepAliveModule = (KeepAliveModule) context.getModule("keep_alive");
					keepAliveModule.setStateNotificationFailure(true);
				}
			}
			finally {
				// Closing errors are ignored so that releaseConnection below still runs on every
				// pass.
				try {
					if (preparedStatement != null) {
						preparedStatement.close();
					}
					if (bufferedReader != null) {
						bufferedReader.close();
					}
				} catch (Exception e) {

				}
				this.releaseConnection(connection);
			}
		}
		context.logInfo(Thread.currentThread().getName() + " close now ... ");
	}

	public void discard() {
		discard = true;
	}

	public void shutdown() {
		// Wakes a thread blocked on waitObject. A thread inside sleep() still waits out its
		// interval, because sleepObject is not notified here.
		shutdown = true;
		// Wake up the waiting worker thread
		synchronized (waitObject) {
			this.waitObject.notifyAll();
		}
	}

	/**
	 * This functionality puts the thread on wait when quiesce is requested.
	 */
	public void suspend() {
		// Takes effect at the next wait check in run; a scan already running finishes first.
		context.logDebug2("Inside CabsAdaptorModule.suspend()");
		synchronized (this.waitObject) {
			this.isSuspended = true;
		}
	}

	/**
	 * Releases the thread that waits while the module is suspended.
	 */
	public void resume() {
		context.logDebug2("Inside CabsAdaptorModule.resume()");
		synchronized (this.waitObject) {
			// Clearing the flag wakes the worker only if isLocked is also false; otherwise it goes
			// back to waiting.
			this.isSuspended = false;
			/*
			 * Notify any thread waiting - no matter which operation could start
			 * a WF
			 */
			this.waitObject.notifyAll();
		}
	}

	/**
	 * This functionality puts the thread on wait when the module is locked.
	 */
	public void locked() {
		context.logDebug2("Inside CabsAdaptorModule.locked()");
		synchronized (this.waitObject) {
			// Like suspend, this blocks only the next pass, not a scan already in progress.
			this.isLocked = true;
		}
	}

	/**
	 * Releases the thread that waits while the module is locked.
	 */
	public void unlocked() {
		context.logDebug2("Inside CabsAdaptorModule.unlocked()");
		synchronized (this.waitObject) {
			// The worker resumes only if isSuspended is also false.
			this.isLocked = false;
			/*
			 * Notify any thread waiting - no matter which operation could start
			 * a WF
			 */
			this.waitObject.notifyAll();
		}
	}

	/**
	 * Return the current shutdown state of this module.
	 * 
	 * @return boolean specifying if shutdown.
	 */
	synchronized boolean getShutdown() {
		return shutdown;
	}

	private void writeAuditLog(String errorMessage, String content, String fileName) {

		// Failures of the audit write are printed and swallowed, so one bad audit never stops line
		// processing.
		AuditModule auditModule = (AuditModule) context.getModule("auditor");
		HashMap paramHashMap = new HashMap();
		paramHashMap.put("FileName", fileName);
		paramHashMap.put("Token", content);
		String msisdn = "";
		String imsi = "";
		// The digits after "LINENO=" fill the msisdn slot of the record, and the digits after
		// "IMSI=" fill the imsi slot. For "LINENO=123;IMSI=456", msisdn is "123" and imsi is
		// "456"; a missing match leaves "".
		String regex="LINENO=(\\d+)";
		Pattern pattern =Pattern.compile(regex);
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) {
			msisdn=matcher.group(1);
		}
		regex="IMSI=(\\d+)";
		pattern =Pattern.compile(regex);
		matcher = pattern.matcher(content);
		if (matcher.find()) {
			imsi=matcher.group(1);
		}
		// The record carries the file name and raw line in its parameter map and is always marked
		// "failure".
		AuditRecord auditRecord = new AuditRecord("9997",0L,"SYSTEM","",new Date().getTime(),"CABS_FILE",errorMessage,msisdn,"",imsi,"failure",paramHashMap);
		try {
			auditModule.writeRecord(auditRecord);
		} catch (WFConnectivityException e) {
			e.printStackTrace();
		} catch (WFDBException e) {
			e.printStackTrace();
		} catch (WFAuditException e) {
			e.printStackTrace();
		}

	}

	private void sleep() {
		context.logDebug(Thread.currentThread().getName() + " begin sleep.... ");
		long sleep_begin_time = System.currentTimeMillis();
		try {
			synchronized (sleepObject) {
				// Waits up to intervalInMinutes, which init has already turned into milliseconds.
				// No method here notifies sleepObject, so the wait ends only on timeout or
				// interrupt, and an interrupt is swallowed.
				sleepObject.wait(intervalInMinutes);
			}
		} catch (InterruptedException ex) {

		}
		long sleep_period = System.currentTimeMillis() - sleep_begin_time;
		context.logDebug(Thread.currentThread().getName() + " already sleep "
				+ sleep_period + " milliseconds; and wakeup now.... ");
	}

	/**
	 * Private method to return a database connection.
	 * 
	 * @return Connection A database connection.
	 * @throws WFConnectivityException
	 *             If the connection cannot be obtained.
	 */
	private Connection getConnection(boolean autoCommit)
	throws WFConnectivityException {
		// The autoCommit flag is passed straight to DBUtils; run always asks for false.
		return DBUtils.getSystemDBConnection(autoCommit);
	}

	private void commitConnection(Connection connection) throws SQLException {
		connection.commit();
	}

	private void releaseConnection(Connection connection) {
		DBUtils.releaseSystemDBConnection(connection);
	}


	/**
	 * The three log helpers differ only in the first enqueue argument. Each does nothing while
	 * cabsLogModule is null, i.e. before init resolves it.
	 */
	private void logInfo(String message) {
		if (cabsLogModule != null) {
			cabsLogModule.getLogger().enqueue(
					2, 0,
					"CabsAdaptorModule", -1, null, message);
		}
	}

	private void logWarnig(String message) {
		if (cabsLogModule != null) {
			cabsLogModule.getLogger().enqueue(
					1, 0, "CabsAdaptorModule",
					-1, null, message);
		}
	}

	private void logError(String message) {
		if (cabsLogModule != null) {
			cabsLogModule.getLogger().enqueue(
					0, 0, "CabsAdaptorModule",
					-1, null, message);
		}
	}
}
