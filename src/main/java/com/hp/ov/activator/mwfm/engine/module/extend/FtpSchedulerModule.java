/*
 * Runs a background thread that, on each interval, scans every configured FTP landing directory
 * and picks out the files that are ready. It stores their content in the database, creates parent
 * orders for them and moves them into a processed subdirectory. init converts the configured
 * interval to milliseconds and starts the thread, and shutdown sets a flag and wakes the thread
 * from its wait on waitObject. Directories marked for validation are checked against status
 * monitors and rules loaded through the DAO, and accepted batches go to processFTP; all other
 * directories go to processFTP_OLD, which branches on the service name. All database work in one
 * pass shares a single non-auto-commit connection, which is released at the end of the pass.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.db.DBUtils;
import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFConnectivityException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.engine.module.KeepAliveModule;
import com.hp.ov.activator.mwfm.engine.module.SolutionXMLLogModule;
import com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FTPFileFIFOValidator;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FTPFileHandleDAO;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FTPFileHandleDAOImpl;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FTPFileMissingAction;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FTPFileMissingActionAlarm;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FTPFileValidateRule;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FTPFileValidator;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FTPFileValidatorFactory;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.FTPStatusMonitor;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.StringUtils;
import com.hp.ov.activator.mwfm.engine.module.extend.ftphandling.ValidateResult;
import com.hp.ov.activator.mwfmNLS.MsgHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * The FTP Scheduler Module class.
 *  
 *  <br>interval: the scheduler interval in minutes; 0 means 10 minutes.
 *  <br>directory: the subdirectory the processed files are moved into.
 *  
 */
public class FtpSchedulerModule  extends WorkflowManagerModule implements Runnable {
        private static final String DIRECTORY = "directory";
        /**
         * SCANNER_SLEEPINTERVAL is the parameter name that setInterval puts into its error
         * message.
         */
        private static final String SCANNER_SLEEPINTERVAL = "interval";
        private static final String INITIAL_STATUS = "0";
        /**
         * INITIAL_STATUS, FTP_ORDER_TYPE and FTP_DEFAULT_PRIOLEVEL are written as PsStatus,
         * OrderType and PrioLevel into every parent-order parameter map built in this class.
         */
        private static final String FTP_ORDER_TYPE = "3";
        private static final String FTP_DEFAULT_PRIOLEVEL = "1";

        /**
         * Holds minutes as set by setInterval until init multiplies it; after that it holds
         * milliseconds and is passed straight to waitObject.wait. For example, 5 becomes 300000.
         */
        private long intervalInMinutes = 1;
        /**
         * Every destination path in this class is built as parent + separator + directory +
         * separator + file name, so processed and .EOF files end up one level below the directory
         * they were found in.
         */
        private String directory = "process";
        /**
         * init looks up the log module by this name. While it is null, run logs a warning on every
         * pass and the private log helpers drop their messages.
         */
        private String logModuleName = null;
        
        // A semaphore variable that is used to shutdown the module  
        private boolean shutdown = false;
        // Thread on which the module will execute its run method
        private Thread schedulerThread = null;
        // Object used to wait the scheduler when it has to go to sleep
        private final Object waitObject = new Object();
        
        /**
         * Set in init from logModuleName. Each of logDebug, logInfo, logWarning and logError does
         * nothing while this is null.
         */
        private SolutionXMLLogModule ftpLogModule = null;
        
	/**
	 * Offsets passed to String.substring in transferToDestPlatform. The end offsets are exclusive,
	 * so each field's end equals the next field's begin, and the indicator runs to the end of the
	 * line.
	 */
	private static final int MSISDN_BEGIN_INDEX = 14;
	private static final int MSISDN_END_INDEX = 30;
	private static final int ACTION_BEGIN_INDEX = 30;
	private static final int ACTION_END_INDEX = 31;
	private static final int CHARGE_CODE_STATUS_BEGIN_INDEX = 31;
	private static final int CHARGE_CODE_STATUS_END_INDEX = 52;
	private static final int LTE_INDICATOR_BEGIN_INDEX = 52;

	/**
	 * transferToDestPlatform fills these templates with replaceAll on %MSISDN% and %ChargeCode%.
	 * The substituted values are therefore read as regex replacement strings, where $ and
	 * backslash have special meaning.
	 */
	private static String ACTIVATE_COMMAND = "ADD PSRVPKG: USRIDENTIFIER=\"852%MSISDN%\", SRVPKGNAME=\"%ChargeCode%\", SRVPKGROAMINGTYPE=NULL;";
	private static String DEACTIVATE_COMMAND = 	"RMV PSRVPKG: USRIDENTIFIER=\"852%MSISDN%\", SRVPKGNAME=\"%ChargeCode%\";";
	
        
        /**
         * Sets the subdirectory the processed files are moved into.
         */
        public void setDirectory(String value) {
            // Stored without checks; moveFile, moveToDestDirectory and processFTP_OLD put this
            // value between the scanned directory and the file name.
            directory = value;
        }

        /**
         * A leading minus sign is rejected explicitly, and anything Long.parseLong cannot read is
         * rejected as well, null included; both paths throw the same WFConfigException naming the
         * interval parameter. For example, "-5" fails the sign check, while "abc" and " 5" fail
         * parsing, because only the sign check trims the value.
         */
        public void setInterval(String value) throws WFConfigException {
            if ((value != null) && (value.trim().startsWith("-"))) {
                throw new WFConfigException(
                        MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"),
                                value, SCANNER_SLEEPINTERVAL));
            }
            // Any exception from parsing is turned into the configuration error, not only
            // NumberFormatException.
            try {
                intervalInMinutes = Long.parseLong(value);
            } catch(Exception e) {
                throw new WFConfigException(
                        MessageFormat.format(MsgHandler.getString("1156", "''{0}'' is not a valid value for parameter {1}"),
                                value, SCANNER_SLEEPINTERVAL));
            }           
        }
        
        /**
         * Only the name is recorded here; init resolves the module, so this setter must run before
         * init to have any effect.
         */
        public void setLog_module(String value){
        	logModuleName = value;
        }
        
        /**
         * It initialize the module according to the parameters read in the constructor
         */
        @SuppressWarnings("unchecked")
		public void init(HashMap params) throws WFConfigException, WFException {
            // intervalInMinutes is read after super.init returns, so whatever value it holds at
            // that point is the one converted below.
            super.init(params);
            
            // Converts minutes to the milliseconds that sleep needs. A value of 0 maps to
            // 10*60*1000 = 600000 (ten minutes), and 2 maps to 120000. As a result the wait time
            // is never zero, so wait(0)'s "wait forever" meaning never applies.
            if(intervalInMinutes == 0){
        		intervalInMinutes = 10*60*1000;
            }else{
               intervalInMinutes = intervalInMinutes*60*1000; 
            }
            
            // If no log module is named, ftpLogModule stays null; the module context's own logging
            // still works.
            if (logModuleName != null){
            	ftpLogModule = (SolutionXMLLogModule) context.getModule(logModuleName);
            }
            
            // The thread starts last, after the interval is converted and ftpLogModule is
            // resolved, so the first pass already sees both.
            schedulerThread = new Thread(this, "FTP Scheduler Module " + context.getModuleName());
            schedulerThread.start();
        }
         
        /**
         * Removes each entry of undone that equals, ignoring case, any name in matchedFiles;
         * matchedFiles must not be null. Walking backwards keeps the lower indexes valid after
         * remove(i), and the break removes each entry at most once. For example, undone [a, B, c]
         * with matched [b] leaves [a, c].
         */
        public void removeMatchedFiles(List<String> undone,String[] matchedFiles)
        {
        	for(int i=undone.size()-1;i>=0;i--)
        	{
        		for(int j=0;j<matchedFiles.length;j++)
        		{
        			if(undone.get(i).equalsIgnoreCase(matchedFiles[j]))
        			{
        				undone.remove(i);
        				break;
        			}
        		}
        	}
        }
        
        /**
         * Each pass sleeps first, so the first scan happens one interval after init. The pass then
         * reloads the rules and monitors, opens a connection and walks every descriptor.
         * Exceptions of the listed types end only the current pass, and the finally block releases
         * the connection so the next pass opens a fresh one.
         */
        public void run() {
        	context.logInfo(Thread.currentThread().getName()+" Start... ");

            Connection connection               = null;
            FtpInfoDescriptor[] ftpDescrs       = null;
            File[] fileArray                    = null;
            String ftpDirectoryName             = null;
            String ftpServiceName               = null;
            String eofFlag                      = null;
            IOFileFilter fileOnlyFilter         = null;
            IOFileFilter notSubfixFilter        = null;
            FileFilter filter                   = null;
            // One DAO serves the whole life of the thread; it is also handed to every validator
            // created below.
            FTPFileHandleDAO dao = new FTPFileHandleDAOImpl();
            /* scheduler loop */
            while(!shutdown) {
                // The shutdown flag is only tested between passes, so a pass that is already
                // running finishes before the loop exits.
                context.logInfo("Ftp Scheduler Module loop .....");
                if(logModuleName == null) context.logWarning("Couldn't find the related FTP Log Module, please dinfine first! Or else the detail information will be lost....");
                // Because sleep comes before the work, a wake-up from shutdown() still lets one
                // more pass run before the flag is checked again.
                try {
                    // sleep for the given milliseconds period
                    sleep();
                    
                    // Rules and monitors are read again on every pass, so changes stored through
                    // the DAO take effect on the next cycle.
                    List<FTPFileValidateRule> rules = dao.loadRules();
                    List<FTPStatusMonitor> fsms = dao.loadFTPStatusMonitors();
                    // statusCache is static, so this size comparison and clear act on state shared
                    // by every instance of the module.
                    if(statusCache.size() == fsms.size())
                    	statusCache.clear();//to aviod statusCache load old data
                    
                    // Auto-commit is off. Inserts become durable only when commitConnection runs,
                    // which each createParentOrder call does; otherwise they are rolled back in
                    // the SQLException handler below.
                    connection = getConnection(false);
                    ftpDescrs = FtpInfoBean.getAllFtpInfoDescriptors(connection);
                    // This returns from run rather than skipping, so the scheduler thread ends.
                    // The finally block still releases the connection.
                    if(ftpDescrs == null) {
                    	logError("no FtpInfoDescriptors found");
                    	return;
                    }
                    // index is used by processFTP_OLD as the position of descr in ftpDescrs.
                    int index = -1;
                    
                    // index is advanced before any skip so that it always matches the position of
                    // descr in ftpDescrs.
                    for (FtpInfoDescriptor descr : ftpDescrs) {
                        index++;
                        File dir = new File(descr.getFilePath());
                        
                        // A missing directory is skipped silently here. processFTP_OLD logs a
                        // warning for the same case only when it is reached.
                        if(!dir.exists())continue;
                        
                        List<String> undone = new ArrayList<String>();
                        // Every entry is listed again on each pass, so files left in place by a
                        // failed step are seen again next time.
                        fileArray = dir.listFiles();
                        
                        // Sorted in place with FileComparator, so undone and the names passed to
                        // validators follow that order.
                        sortFile(fileArray);
                        
                        // With the EOF flag "Y", a file is ready only when a regular file named
                        // <name>.EOF sits beside it. Marker files are listed too, but each needs
                        // its own <name>.EOF.EOF to be added, so in practice they are left out.
                        // Without the flag, every non-directory entry is taken, marker files
                        // included.
                        for(File file:fileArray){
                        	if(file.isDirectory())continue;
                        	
                        	if("Y".equals(descr.getEOFFlag())){
	                        	File eof = new File(dir,file.getName()+".EOF");
	                        	if(eof.exists() && !(eof.isDirectory())){
	                        		undone.add(file.getName());
	                                }
	                        }else {
                            		undone.add(file.getName());
                            	}
                        }
                        
                        boolean validate = false;
                        // Unlike the EOF flag, which must be exactly "Y", this check also accepts
                        // "y".
                        if("Y".equalsIgnoreCase(descr.getNeedValidate())){
                        	validate = true;
                        }
                      if(validate){
                    	  // Used as a set: each monitor maps to itself, so monitors that are equal
                    	  // by FTPStatusMonitor's equals and hashCode are processed once.
                    	  Map<FTPStatusMonitor,FTPStatusMonitor> statuses = new HashMap<FTPStatusMonitor,FTPStatusMonitor>();
                      	  List<FTPFileValidateRule> matchingRules = new ArrayList<FTPFileValidateRule>();
                    		  
	                    		  for(FTPStatusMonitor s:fsms ) {
	                    			  if(s.getServiceName().equals(descr.getServiceName())) {
	                    				  statuses.put(s,s);
	                    			  }//end if status matches rules
	                    		  }//end for status
	                    		  // A descriptor that needs validation but has no monitor for its
	                    		  // service name is logged and skipped, and its files stay where
	                    		  // they are.
	                    		  if(statuses.isEmpty())  {
	                    			  logError("unmatching status with rules");
	                    			  continue;
	                    		  }
	                    		  
	                    		  for(FTPStatusMonitor status:statuses.keySet()) {
	                      			  try{    
	                                    // The clone is taken before any change, so
	                                    // saveFTPStatusMonitor can compare the old and new state
	                                    // and processFTP receives the state as it was before
	                                    // validation.
	                                    FTPStatusMonitor originalStatus = status.clone();
	                                 	  matchingRules.clear();
	                      				// A suspended monitor is skipped without validating or
	                      				// saving anything.
	                      				if("SUSPEND".equalsIgnoreCase(status.getStatus())) continue;//go to next service
	                      				for(FTPFileValidateRule rule:rules) {
	                      					// Only rules whose file sequence id equals this
	                      					// monitor's id go to the factory and the validator.
	                      					if(status.getId() == rule.getFtpFileSeqId()) {//find the corresponding rule
	                      						matchingRules.add(rule);
	                      					}//end if rule get found
	                      				}//end for
	                      				// Cleared before validation, so that isUpdated afterwards
	                      				// reflects only this pass and decides whether the monitor
	                      				// is saved.
	                      				status.setUpdated(false);
	                      			try {
	                      				FTPFileValidator validator = FTPFileValidatorFactory.createValidator(matchingRules);
	                      				// A null validator means no rule applies; continue also
	                      				// skips the save for this monitor.
	                      				if(validator == null) continue; //no related rules exist
	                      				if(validator instanceof FTPFileFIFOValidator)
	                      					((FTPFileFIFOValidator)validator).setDescriptor(descr);
	                      				validator.setDAO(dao);
	                      				ValidateResult result = null;
	                      				
	                      				// The loop repeats while the result is 0. Each accepted
	                      				// batch is processed, then removed from undone again at
	                      				// the top of the next round before the remaining names are
	                      				// validated. For example, with undone [f1, f2, f3], a
	                      				// result matching [f1] processes f1, and the next round
	                      				// validates [f2, f3]. The loop ends at the first result
	                      				// other than 0, after any missing-file actions for result
	                      				// 1.
	                      				do {
		                      				if(result != null)
		                      					removeMatchedFiles(undone, result.getMatchedFiles());//FIFO mode
		                      				result = validator.validate(status,undone.toArray(new String[undone.size()]), matchingRules);
		                      				
		                      				if(matchingRules !=null && matchingRules.size() > 0)
		                      				logDebug("result:"+result.getResult()+"; status:"+status.getLabel()+"; ruleId:"+matchingRules.get(0).getId()+"; retrun files:"+printFileList(result.getMatchedFiles()));
		                      				else logDebug("No rules........");
		                      				// 0 means the matched files are ready, and 1 means a
		                      				// rule fired whose actions must run. Any other value
		                      				// does nothing and ends the do-while.
		                      				switch(result.getResult()) {
		                      					case 0:
		                      						//process FTP Handling
		                      						List<File> files = new ArrayList<File>();
		                      						
		                      						// Each matched name becomes a File in the scanned
		                      						// directory and is dropped from undone, so later
		                      						// rounds never see it.
		                      						for(String f:result.getMatchedFiles()) {
		                      							File file = new File(dir,f);
		                      							files.add(file);
		                      							undone.remove(f);
		                      						}
		                      						// The clone is passed rather than the live status,
		                      						// so the file records carry the monitor state from
		                      						// before this validation.
		                      						processFTP(connection, descr, descr.getServiceName(), descr.getFilePath(), descr.getEOFFlag(), index, ftpDescrs, files.toArray(new File[files.size()]), originalStatus);
		                      					break;
		                      					case 1:
		                      						// Alarm actions need the module context and the
		                      						// descriptor injected before action runs. Every
		                      						// action receives the matched files, the live status
		                      						// and the triggered rule.
		                      						for(FTPFileMissingAction action:result.getTriggedRule().getActionList()) {
		                      							if(action instanceof FTPFileMissingActionAlarm){
		                      								((FTPFileMissingActionAlarm)action).setContext(context);
		                      								((FTPFileMissingActionAlarm)action).setDescriptor(descr);
		                      							}
		                      							action.action(result.getMatchedFiles(),status,result.getTriggedRule());
		                      						}
		                      						break; //action trigged
		                      				}//end switch
	                      				}while(result != null && result.getResult() == 0);
	                      			} catch(Exception e) {
	                      				// Any failure in validation or processing skips the save
	                      				// below, so the monitor's stored state stays as it was and
	                      				// the loop moves on to the next monitor.
	                      				e.printStackTrace();
	                      				continue;
	                      			}
	                      			// The original is passed with the updated status so the DAO
	                      			// has both the previous and the new state.
	                      			if(status.isUpdated()) {
	                      				dao.saveFTPStatusMonitor(status,originalStatus);
	                      			}
	                      		}catch (Exception e) {
	                      				// Catches failures from clone, from the save and from
	                      				// anything else outside the inner try, so one monitor's
	                      				// error does not stop the rest.
	                      				e.printStackTrace();
	                                }
	                      		}//end for statues
					   }else {
					    	  // Without validation, all ready files go to processFTP_OLD as one
					    	  // array of absolute paths, in sorted order.
					    	  if(undone.size() != 0) {
					    		  File[] files = new File[undone.size()];
					    		  for(int i=0;i<files.length;i++) {
					    			  files[i] = new File(dir.getAbsolutePath()+File.separator+undone.get(i)) ;
					    		  }
					    		  processFTP_OLD(connection, descr, descr.getServiceName(), descr.getFilePath(), descr.getEOFFlag(), index, ftpDescrs,files);
					    	  }
					    	  
					      }
                        }

                } catch (WFConnectivityException e) {
                    // Raised when no connection could be obtained. The keep_alive module is
                    // flagged through setDbFailureOnTakeover(true), the pass ends, and the loop
                    // retries after the next sleep.
                    context.logInfo("Database connectivity error: " + e.toString());

                    KeepAliveModule keepAliveModule = (KeepAliveModule) context.getModule("keep_alive");
                    keepAliveModule.setDbFailureOnTakeover(true);
                }
                catch(IOException ex){
                	// No rollback is attempted for I/O errors; the connection is only released in
                	// the finally block.
                	ex.printStackTrace();
                	context.logError("unexpected io error: " + ex.toString());
                }
                catch(SQLException e) {
                	// Each createParentOrder commits, so the rollback below undoes only what was
                	// written after the last commit in this pass.
                	e.printStackTrace();
                	context.logError("unexpected sql error: " + e.toString());
                    try{
                        // connection is null here if the error came before getConnection.
                        if(connection != null) connection.rollback();
                    }catch(SQLException e2){
//                        log error message to file, since if code goes into this exception, there must be some problem with
                        // database connections
                        context.logError(MessageFormat.format(MsgHandler.getString("2184", "Could not rollback data storage because of SQLException: {0}"), e2.getMessage()));
                    };
                    // Only SQL errors that DBUtils classifies as connection failures flag the
                    // keep_alive module; other SQL errors are just logged.
                    if(DBUtils.isDBConnectionFailure(e)){
                        KeepAliveModule keepAliveModule = (KeepAliveModule) context.getModule("keep_alive");
                        keepAliveModule.setDbFailureOnTakeover(true);
                    }
                }finally {
                	// Setting the field to null makes a failure before getConnection in the next
                	// pass see null, which the rollback guard above relies on.
                	releaseConnection(connection);
                	connection = null;
                }
            }
        }


        /**
         * When shutting down, we want to avoid waiting for the next cycle of the scheduler.
         * Therefore we wake up the sleeping scheduler, so it regards the shutdown flag.
         */
        public void shutdown() {
            // The flag is set before notifyAll, under the waitObject lock, so a thread waiting in
            // sleep wakes and runs at most one more pass before the loop check ends it.
            shutdown = true;
            
            synchronized(waitObject) {
                waitObject.notifyAll();
            }
        }

		/**
		 * 
		 * create ps parent order.
		 * 
		 * @param connection
		 * @param ftpInfoDescriptor
		 * @param fileId
		 * @param allFileIds
		 * @return
		 * @throws SQLException
		 */
		private Integer createParentOrder(Connection connection,FtpInfoDescriptor ftpInfoDescriptor,int fileId,String allFileIds) throws SQLException{
		    // Builds the order parameters, inserts them through FtpInfoBean and then commits, so
		    // the order and every record written earlier on this connection become durable
		    // together. When allFileIds is not empty, every ';' is removed from the composed
		    // target and '|' plus the list is appended. For example,
		    // "M:Y|PsNetCode:C|PsServiceType:T;" with "file1:7|file2:8|" becomes
		    // "M:Y|PsNetCode:C|PsServiceType:T|file1:7|file2:8|".
		    Map<String,String> params = new HashMap<String,String>();
            logDebug("createparentorder: ftpInfoDescriptor.getServiceName"+ftpInfoDescriptor.getServiceName()
                     +";ftpInfoDescriptor.getPsServiceType"+ftpInfoDescriptor.getPsServiceType());
            params.put("OrderType", FTP_ORDER_TYPE);
		    params.put("PrioLevel", FTP_DEFAULT_PRIOLEVEL);
		    params.put("PsServiceType", String.valueOf(ftpInfoDescriptor.getPsServiceType()));
		    params.put("PsNetCode",ftpInfoDescriptor.getSubPsNetCode());
		    params.put("NetworkType",ftpInfoDescriptor.getNetWorkType());			
		    if(!StringUtils.isEmptyString(allFileIds)) params.put("TargetParam",composeSubTargetParam(ftpInfoDescriptor).replace(";","")+"|"+allFileIds);
		    else params.put("TargetParam",composeSubTargetParam(ftpInfoDescriptor));
		    params.put("PsStatus", INITIAL_STATUS);
		    params.put("FileID",String.valueOf(fileId));
		    // A RemoteException while reading the host name is printed, and the order is then
		    // created without a Hostname entry.
		    try {
		    	params.put("Hostname",context.getRemoteInterface().getHostName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// The callers in this class only pass the returned id on to a log message or ignore
			// it.
			Integer orderId = FtpInfoBean.createParentOrder(connection,params);
			commitConnection(connection);
			return orderId;
		}
		
		/**
		 * Same as the four-argument version, but the target param is always the plain composed
		 * string with no file-id list.
		 */
		private Integer createParentOrder(Connection connection,FtpInfoDescriptor ftpInfoDescriptor,int fileId) throws SQLException{
		    Map<String,String> params = new HashMap<String,String>();
            logDebug("createparentorder: ftpInfoDescriptor.getServiceName"+ftpInfoDescriptor.getServiceName()
                     +";ftpInfoDescriptor.getPsServiceType"+ftpInfoDescriptor.getPsServiceType());
            params.put("OrderType", FTP_ORDER_TYPE);
		    params.put("PrioLevel", FTP_DEFAULT_PRIOLEVEL);
		    params.put("PsServiceType", String.valueOf(ftpInfoDescriptor.getPsServiceType()));
		    params.put("PsNetCode",ftpInfoDescriptor.getSubPsNetCode());
		    params.put("NetworkType",ftpInfoDescriptor.getNetWorkType());			
		    params.put("TargetParam",composeSubTargetParam(ftpInfoDescriptor));
		    params.put("PsStatus", INITIAL_STATUS);
		    params.put("FileID",String.valueOf(fileId));
		    try {
		    	params.put("Hostname",context.getRemoteInterface().getHostName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Integer orderId = FtpInfoBean.createParentOrder(connection,params);
			commitConnection(connection);
			return orderId;
		}
		
		/**
		 * write file to clob field and move the file in the destination directory.
		 * @param connection
		 * @param content
		 * @param srcFile
		 * @param ftpInfoDescriptor
		 * @throws SQLException
		 * @throws IOException
		 */
		private void moveToDestDirectory(Connection connection,byte[] content,File srcFile,FtpInfoDescriptor ftpInfoDescriptor)throws SQLException,IOException{
				// The content is stored under the name and directory the file will have after the
				// move, and the order is created and committed before the file is moved. moveFile
				// only logs a failure, so the record and order can exist while the file is still
				// in its original place.
				File destFile = new File(srcFile.getParent()+File.separator+directory+File.separator+srcFile.getName());
                int fileId = FtpInfoBean.persistFileContent(connection,content,destFile.getName(),destFile.getName(),destFile.getParent(),ftpInfoDescriptor);
                Integer orderId = createParentOrder(connection,ftpInfoDescriptor,fileId);
                moveFile(srcFile,orderId);
		}
		
		/**
		 * Stores the content under the target descriptor's file path and creates and commits an
		 * order for that descriptor, then calls moveFile on the source file, which aims at the
		 * source's own processed subdirectory.
		 */
		private void copyToDestPlatform(Connection connection,byte[] content,File srcFile,FtpInfoDescriptor ftpInfoDescriptor)throws SQLException,IOException{
			File destFile = new File(ftpInfoDescriptor.getFilePath()+File.separator+srcFile.getName());
            int fileId = FtpInfoBean.persistFileContent(connection,content,destFile.getName(),destFile.getName(),ftpInfoDescriptor.getFilePath(),ftpInfoDescriptor);
            Integer orderId = createParentOrder(connection,ftpInfoDescriptor,fileId);
            moveFile(srcFile,orderId);
		}
		
		/**
		 * Turns a fixed-width record file into a file of ADD/RMV commands in the target
		 * descriptor's directory, then stores it with an order when it holds at least one record
		 * line. The new name comes from the first run of twelve digits followed by an underscore
		 * in the source name. For example, "abc_123456789012_x.dat" gives
		 * "DayPass_lte_usage_12345678_901200.txt".
		 */
		private void transferToDestPlatform(Connection connection,File srcFile ,FtpInfoDescriptor ftpInfoDescriptor)throws SQLException, IOException{
			BufferedReader bufferedReader = null;
			BufferedWriter bufferedWriter = null;
			
			// find is used rather than matches, so the digits can sit anywhere in the name. A name
			// with no such run is logged, and the method returns without writing anything.
			Pattern pattern = Pattern.compile("([0-9]{8})([0-9]{4})_");
			
			Matcher matcher = pattern.matcher(srcFile.getName());
			if(!matcher.find(0)){
				logError("Copy "+srcFile.getName()+" into "+ftpInfoDescriptor.getFilePath()+" failed. because the file name isn't valid.");
				return;
			}
			
			String destFileName = "DayPass_lte_usage_"+matcher.group(1)+"_"+matcher.group(2)+"00.txt";
			
            File destFile = new File(ftpInfoDescriptor.getFilePath()+File.separator+destFileName);
            
            try {
            	boolean onlyEofFlag = true;
            	// FileUtils.openOutputStream creates missing parent directories and overwrites an
            	// existing file of the same name. Both the writer and the FileReader use the
            	// platform default charset.
            	bufferedWriter = new BufferedWriter(new OutputStreamWriter(FileUtils.openOutputStream(destFile)));
            	bufferedReader = new BufferedReader(new FileReader(srcFile));
            	
            	String lineContent = null;
            	// Lines are handled one at a time, and each written line is flushed at once.
            	while((lineContent = bufferedReader.readLine()) != null){
            		
            		//Check the last line is EOF or not.(EOF is used to check the file is receive or not)
					if("EOF".equals(lineContent)){
						// EOF lines are copied through but do not clear onlyEofFlag, so a file
						// holding only EOF lines produces output yet no order.
						bufferedWriter.write("EOF");
						bufferedWriter.newLine();
						bufferedWriter.flush();
            			continue;
            		}
            		
            		// A line shorter than a record is skipped.
            		if(lineContent.length() < LTE_INDICATOR_BEGIN_INDEX) continue;
            		// Any record long enough clears the flag, even one that produces no command
            		// below. So an output holding only EOF lines can still get an order.
            		onlyEofFlag = false;
					// Columns are fixed: characters 14 to 29 hold the MSISDN (trimmed), character
					// 30 the action, characters 31 to 51 the charge code (trimmed), and everything
					// from 52 on the LTE indicator.
					String msisdn = lineContent.substring(MSISDN_BEGIN_INDEX, MSISDN_END_INDEX).trim();
					String action = lineContent.substring(ACTION_BEGIN_INDEX, ACTION_END_INDEX);
					String chargeCodeStatus = lineContent.substring(CHARGE_CODE_STATUS_BEGIN_INDEX, CHARGE_CODE_STATUS_END_INDEX).trim();
					String lteIndicator = lineContent.substring(LTE_INDICATOR_BEGIN_INDEX);
					
					String transferContent = null;
					
					// The indicator is the whole rest of the line, so it must be exactly "Y" with
					// nothing after it. Actions other than A and D write nothing.
					if("Y".equals(lteIndicator)){
						if("A".equals(action)){
							transferContent = ACTIVATE_COMMAND.replaceAll("%MSISDN%", msisdn);
							transferContent = transferContent.replaceAll("%ChargeCode%", chargeCodeStatus);
							bufferedWriter.write(transferContent);
		            		bufferedWriter.newLine();
		            		bufferedWriter.flush();
						}else if("D".equals(action)){
							transferContent = DEACTIVATE_COMMAND.replaceAll("%MSISDN%", msisdn);
							transferContent = transferContent.replaceAll("%ChargeCode%", chargeCodeStatus);
							bufferedWriter.write(transferContent);
		            		bufferedWriter.newLine();
		            		bufferedWriter.flush();
						}
					}
            		
            	}
            	// Both streams are closed before the output is read back, so every buffered line
            	// is on disk. Closing them again in the finally block has no effect.
            	bufferedWriter.close();
            	bufferedReader.close();
            	
            	//Get the bytes array content of the write file.
            	byte[] content = FileUtils.readFileToByteArray(destFile);
            	
            	// Do not create order if the file doesn't include LTE record.
			    if(content.length != 0 && !onlyEofFlag){

                    // The record uses the new file name and the target descriptor's path. The
                    // source file is not moved here, and the returned order id is not used.
                    int fileId = FtpInfoBean.persistFileContent(connection,content,destFileName,destFileName,ftpInfoDescriptor.getFilePath(),ftpInfoDescriptor);
                    createParentOrder(connection,ftpInfoDescriptor,fileId);
                    logInfo("Process "+destFileName+" Success."+" And already copy into "+destFile.getParent()+".");
            	}else{
            		logWarning("The content of file "+srcFile.getName()+" isn't valid which don't include LTE records, please check.");
            	}
            }catch (IOException e) {
                // Only I/O errors are caught and logged here; a SQLException from storing or
                // committing reaches the caller.
                logError("Create "+ destFileName+" into "+destFile.getParent()+" failed. The detail reason : "+e.getMessage());
            }finally{
            	// An IOException thrown by close here also propagates to the caller.
            	if(bufferedWriter != null) bufferedWriter.close();
            	if(bufferedReader != null) bufferedReader.close();
            }
		}
		
		/**
		 * move file from source folder to the destination folder.
		 * @param srcFile
		 */
		private void moveFile(File srcFile,Integer orderId) {
			// FileUtils.moveFile throws when the destination already exists, which is the case the
			// delete-and-retry below handles. A null orderId only changes the success message.
			File destFile = new File(srcFile.getParent()+File.separator+directory+File.separator+srcFile.getName());
            try {
            	logDebug("move file "+srcFile.getAbsolutePath()+"to "+destFile.getAbsolutePath());
				// Commons IO moves by renaming, falling back to copy and delete, so a failed move
				// can leave both the source and the destination behind.
				FileUtils.moveFile(srcFile, destFile);
                if(orderId!=null) logInfo("Process "+srcFile.getName()+" Success. Order id is "+orderId+"; and already move into "+destFile.getParent()+".");
                else logInfo("Process "+srcFile.getName()+" Success. and already move into "+destFile.getParent()+".");
            } catch (IOException e) {
				logError("Move "+ srcFile.getName()+" into "+destFile.getParent()+" failed. The detail reason : "+e.getMessage());
				// If the move failed, the source is still there and the destination already
				// exists, the destination is deleted and the move tried once more. Both failure
				// logs report the first exception's message.
				if(srcFile.exists() && destFile.exists()) {
					try {
						FileUtils.forceDelete(destFile);
						logWarning("Force delete the "+destFile.getName()+" Success.");
					}catch(IOException ioe){
						logError("Force delete "+destFile.getName()+" failed. The detail reason : "+e.getMessage());
					}
					try {
						FileUtils.moveFile(srcFile, destFile);
		                if(orderId!=null) logInfo("Process "+srcFile.getName()+" Success. Order id is "+orderId+"; and already move into "+destFile.getParent()+".");
                        else logInfo("Process "+srcFile.getName()+" Success. and already move into "+destFile.getParent()+".");
					}catch(IOException ioe){
						logError("Move "+ srcFile.getName()+" into "+destFile.getParent()+" failed. The detail reason : "+e.getMessage());
					}
				}
			}
        }

		/**
		 *@description get transaction connection from connection pool.
		 * @throws WFConnectivityException 
		 */
		private Connection getConnection(boolean autoCommit) throws WFConnectivityException{
			// Taken from the system connection pool; run always asks with autoCommit false.
			return DBUtils.getSystemDBConnection(autoCommit);
		}

		/**
		 *@description set the connection commit.
		 * @throws SQLException 
		 */
		private void commitConnection(Connection connection) throws SQLException{
			connection.commit();
		}

		/**
		 *@description release the connection.
		 */
		private void releaseConnection(Connection connection){
			// The null guard lets run's finally block call this even when getConnection threw
			// before assigning the field.
			if (connection != null){
			 	DBUtils.releaseSystemDBConnection(connection);
		     }
		}
		
        /**
         * create composeSubTargetParam string.
         * 
         * @param ftpInfoDescriptor
         * @return
         */
        private String composeSubTargetParam(FtpInfoDescriptor ftpInfoDescriptor) {
            StringBuffer targetParamBuffer = new StringBuffer();
            
            targetParamBuffer.append(ftpInfoDescriptor.getSubTokenMask());// token mask
            targetParamBuffer.append(":Y|PsNetCode:");
            targetParamBuffer.append(ftpInfoDescriptor.getSubPsNetCode());
            targetParamBuffer.append("|PsServiceType:");
            targetParamBuffer.append(ftpInfoDescriptor.getSubPsServiceType());
            targetParamBuffer.append(";");
            return targetParamBuffer.toString();
        }                
    
        /**
         * It makes the scheduler go to sleep for a given period of time
         */
        private void sleep() {
            // Logs the measured wait time, which may be shorter than the interval when the wait
            // ends early.
            context.logDebug2(Thread.currentThread().getName()+" begin sleep.... ");

            long sleep_begin_time = System.currentTimeMillis();
            
            try {
                synchronized(waitObject) {
                    // wait returns early on notifyAll from shutdown, on an interrupt or
                    // spuriously. An interrupt is swallowed by the empty handler below, and the
                    // thread carries on into the next pass.
                    waitObject.wait(intervalInMinutes);
                }
            } catch (InterruptedException ie) {
                // do nothing
            }
            
            long sleep_period = (System.currentTimeMillis() - sleep_begin_time);

            context.logDebug2(Thread.currentThread().getName()+" already sleep " + sleep_period + " milliseconds; and wakeup now.... ");
        }

        /**
         * The four helpers differ only in the first argument passed to enqueue: debug 3, info 2,
         * warning 1, error 0.
         */
        private void logDebug(String message){
            if(ftpLogModule!=null) ftpLogModule.getLogger().enqueue(3, 0, "FtpSchedulerModule", -1,null, message);
        }
        
        private void logInfo(String message){
            if(ftpLogModule!=null) ftpLogModule.getLogger().enqueue(2, 0, "FtpSchedulerModule", -1,null, message);
        }
        
        private void logWarning(String message){
            if(ftpLogModule!=null) ftpLogModule.getLogger().enqueue(1, 0, "FtpSchedulerModule", -1,null, message);
        }
        
        private void logError(String message){
            if(ftpLogModule!=null) ftpLogModule.getLogger().enqueue(0, 0, "FtpSchedulerModule", -1,null, message);
        }
        
        
        private boolean processRDUA() {
        	//TODO to implement
        	return false;
        }
        
        /**
         * Puts a comma after every name, so [a, b] gives "a,b,". A null input returns null, which
         * the debug message in run prints as "null".
         */
        private String printFileList(String[] fileList) {
        	if(fileList==null) return null;
        	StringBuffer sb = new StringBuffer();
        	for(int i = 0;i < fileList.length;i++) {
        		sb.append(fileList[i]).append(",");
        	}
        	return sb.toString();
        }
        
        /**
         * For any service other than BMS, SCE, 3GUPCC or RDUA, each file is read, moved into the
         * processed subdirectory, stored under its new path together with originalStatus, and has
         * its .EOF marker moved. One parent order is created after the loop. It returns false
         * without creating an order when a file was empty and the descriptor does not accept empty
         * files, but those files have already been moved and stored by then.
         */
        private boolean processFTP(Connection connection, FtpInfoDescriptor ftpInfoDescriptor,String ftpServiceName,String ftpDirectoryName, 
                                String eofFlag, int index,FtpInfoDescriptor[] ftpDescrs,File[] filelist, FTPStatusMonitor originalStatus) throws IOException,SQLException{
	       // These three services return false straight away, and their files are left untouched.
	       if("BMS".equals(ftpServiceName) || "SCE".equals(ftpServiceName) || "3GUPCC".equals(ftpServiceName)){
	    	   return false;
	      }
	      else if("RDUA".equals(ftpServiceName)){
	    	  return processRDUA();
	    	  
	      }else{
	    	  	    int fileId=0;
	    	  		int fileCount = 0;
	    	  		StringBuffer allFileIds = new StringBuffer();
	    	  		boolean hasEmptyFile=false;
			         for(int i=0;i<filelist.length;i++){
			              // The content is read before the move because the source path no longer
			              // exists afterwards.
			              byte[] content = FileUtils.readFileToByteArray(filelist[i]); 
			              moveFile(filelist[i],null);
			              File destFile = new File(filelist[i].getParent()+File.separator+directory+File.separator+filelist[i].getName());
			             
			              // Both branches store the file the same way; the empty branch only logs
			              // and sets hasEmptyFile for the check after the loop.
			              if(content==null || content.length==0){
			            	  logDebug("empty file:"+filelist[i].getName()+";getAcceptEmptyFile="+ftpInfoDescriptor.getAcceptEmptyFile());
			            	  hasEmptyFile = true;
			            	  fileId = FtpInfoBean.persistFileContent(connection,content,destFile.getName(),destFile.getName(),destFile.getParent(),ftpInfoDescriptor, originalStatus);
			              }
			              else   fileId = FtpInfoBean.persistFileContent(connection,content,destFile.getName(),destFile.getName(),destFile.getParent(),ftpInfoDescriptor, originalStatus);
			              
			              // Ids are listed only when there is more than one file. For example,
			              // three files with ids 7, 8 and 9 give "file1:7|file2:8|file3:9|". A
			              // single file leaves the list empty, so the plain target param is used.
			              if(filelist.length>1) {
				              fileCount = i + 1;
				  				allFileIds.append("file").append(fileCount).append(":").append(fileId).append("|");
			              }
			              
			              // The marker is moved with a null order id, so its log line has no order
			              // number.
			              String eof = filelist[i].getAbsolutePath()+".EOF";
			              File eofFile = new File(eof);
			              if(eofFile.exists())
			              	moveFile(eofFile,null);
			         }
	          // The order uses fileId from the last file. An empty file list skips the loop and
	          // creates an order with fileId 0.
	          if(hasEmptyFile && !"Y".equalsIgnoreCase(ftpInfoDescriptor.getAcceptEmptyFile()))
	        	  return false;
	          else {
		    	  // createParentOrder commits, making every file record stored in this loop
		    	  // durable together with the order.
		    	  createParentOrder(connection,ftpInfoDescriptor,fileId,allFileIds.toString());;
		    	  return true;
	          }
	      }
        	
        }
        /**
         * Handles descriptors without validation, branching on the service name. BMS, SCE and
         * 3GUPCC do nothing. RDUA archives each file under its own descriptor and also records it
         * for each BMS1, BMS2, SCE and 3GUPCC descriptor. 2GSRRi on a 2G network batches all files
         * into one order. 2GMIOVM treats HIA..._sps and empty files specially. Every other service
         * archives each file with its own order. Both EOF variants look for the marker again even
         * though run already filtered on it.
         */
        private void processFTP_OLD(Connection connection, FtpInfoDescriptor ftpInfoDescriptor,String ftpServiceName,String ftpDirectoryName, 
                             String eofFlag, int index,FtpInfoDescriptor[] ftpDescrs,File[] filelist) throws IOException,SQLException{
		        logDebug("old ftpServiceName:"+ftpServiceName+";ftpInfoDescriptor.getServiceName "+ftpInfoDescriptor.getServiceName() 
		                 +";ftpInfoDescriptor.getPsServiceType "+ftpInfoDescriptor.getPsServiceType());
		        // files work on are directories, not hidden files, readable
		         IOFileFilter fileOnlyFilter         = null;
		        // don't want to take files already processed ".process"
		         IOFileFilter notSubfixFilter        = null;
		         FileFilter filter                   = null;
		         // This method does nothing for these services; the RDUA branch below creates
		         // records under their descriptors instead.
		         if("BMS".equals(ftpServiceName) || "SCE".equals(ftpServiceName) || "3GUPCC".equals(ftpServiceName)){
		        	            	 
		         }else if("RDUA".equals(ftpServiceName)){
		        	 FtpInfoDescriptor bmsFtpInfo1 = null;
		        	 FtpInfoDescriptor bmsFtpInfo2 = null;
		        	 FtpInfoDescriptor sceFtpInfo  = null;
		        	 FtpInfoDescriptor upccFtpInfo  = null;
		        	 // ftpServiceName is reused as the loop variable, so it no longer holds "RDUA"
		        	 // after this loop. If several descriptors match the same target, the last one
		        	 // wins. A BMS descriptor counts only when its sub net code is BMS1 or BMS2.
		        	 for(int i=0;i<ftpDescrs.length;i++){
		        		 ftpServiceName = ftpDescrs[i].getServiceName();
		        		 if("BMS".equals(ftpServiceName)){
		        			 if("BMS1".equals(ftpDescrs[i].getSubPsNetCode())){
		        				 bmsFtpInfo1 = ftpDescrs[i];
		        			 }else if("BMS2".equals(ftpDescrs[i].getSubPsNetCode())){
		        				 bmsFtpInfo2 = ftpDescrs[i];
		        			 }
		        		 }else if("SCE".equals(ftpServiceName)){
		        			 sceFtpInfo = ftpDescrs[i];
		        		 }else if("3GUPCC".equals(ftpServiceName)){
		        			 upccFtpInfo = ftpDescrs[i];
		        		 }
		        	 }
		        	 
		        	 File ftpDirectory = new File(ftpDirectoryName);
		        	 
		             // The RDUA directory itself must exist; the target descriptors' directories
		             // are not checked here.
		             if(ftpDirectory.exists()){
		        		 
		                 //the customized file and don't want to take eof file.
		                 if("Y".equals(eofFlag)){
		                	 
		                     // The filters are built but not used for listing, since filelist
		                     // comes from run.
		                     fileOnlyFilter = FileFilterUtils.fileFileFilter();
		                     notSubfixFilter = FileFilterUtils.notFileFilter(FileFilterUtils.suffixFileFilter(".EOF"));
		                     filter = FileFilterUtils.andFileFilter(fileOnlyFilter, notSubfixFilter);
		                     
		         			logDebug("Under the folder "+ftpDirectoryName+"; the number of files is "+filelist.length);
		                     // A file whose marker has disappeared since run listed it is skipped
		                     // without a message.
		                     for(int i=0;i<filelist.length;i++){
		                         //only process file with eof flag.
		                         String eofFileName = filelist[i].getAbsolutePath()+".EOF";
		                         File eofFile = new File(eofFileName);
		                         if(eofFile.exists()){
		                        	 // mkdir creates only the last path level. When it fails, the
		                        	 // file is skipped with an error, and the loop continues with
		                        	 // the next file.
		                        	 File destDirectory = new File(filelist[i].getParent()+File.separator+directory);
		                             if(!destDirectory.exists() && !destDirectory.mkdir()){
		                               logError("Please ask administrator for the help to create the directory:"+filelist[i].getParent()+File.separator+directory+".");
		                             }else{
		                                byte[] content = FileUtils.readFileToByteArray(filelist[i]); 
		                                // ftpDescrs[index] is the same descriptor run passed in as
		                                // ftpInfoDescriptor, because index counts the position in
		                                // run's loop.
		                                moveToDestDirectory(connection,content,filelist[i],ftpDescrs[index]);
		                                moveFile(eofFile,null);
		                                if(bmsFtpInfo1 != null){
		                                    copyToDestPlatform(connection,content,filelist[i],bmsFtpInfo1);
		                                }
		                                if(bmsFtpInfo2 != null){
		                                	copyToDestPlatform(connection,content,filelist[i],bmsFtpInfo2);
		                                }
		                                if(sceFtpInfo != null){
		                                	copyToDestPlatform(connection,content,filelist[i],sceFtpInfo);
		                                }
		                                if(upccFtpInfo != null){
		                                    // The 3GUPCC conversion reads the file from the
		                                    // processed subdirectory, because moveToDestDirectory
		                                    // has already moved it there.
		                                    transferToDestPlatform(connection,new File(filelist[i].getParent()+File.separator+directory,filelist[i].getName()),upccFtpInfo);
		                                }
		                             }
		                         }
		                     }
		                 }else{
		                     // Same flow as the EOF variant, without the marker check and without
		                     // moving a marker.
		                     fileOnlyFilter = FileFilterUtils.fileFileFilter();
		                     notSubfixFilter = FileFilterUtils.notFileFilter(FileFilterUtils.suffixFileFilter(".process"));
		                     filter = FileFilterUtils.andFileFilter(fileOnlyFilter, notSubfixFilter);
		                     logDebug("Under the folder "+ftpDirectoryName+"; the number of files is "+filelist.length);
		                     for(int i=0;i<filelist.length;i++){
		                         byte[] content = FileUtils.readFileToByteArray(filelist[i]); 
		                         File destDirectory = new File(filelist[i].getParent()+File.separator+directory);
		                         if(!destDirectory.exists() && !destDirectory.mkdir()){
		                     	   logError("Please ask administrator for the help to create the directory:"+filelist[i].getParent()+File.separator+directory+".");
		                         }else{
		                        	moveToDestDirectory(connection,content,filelist[i],ftpDescrs[index]);
		                            if(bmsFtpInfo1 != null){
		                                copyToDestPlatform(connection,content,filelist[i],bmsFtpInfo1);
		                            }
		                            if(bmsFtpInfo2 != null){
		                            	copyToDestPlatform(connection,content,filelist[i],bmsFtpInfo2);
		                            }
		                            if(sceFtpInfo != null){
		                            	copyToDestPlatform(connection,content,filelist[i],sceFtpInfo);
		                            }
		                            if(upccFtpInfo != null){
		                                transferToDestPlatform(connection,new File(filelist[i].getParent()+File.separator+directory,filelist[i].getName()),upccFtpInfo);
		                            }
		                         }
		                     }
		                 }
		             }else{
		                 logWarning("The directory "+ftpDirectoryName+" doesn't exist.");
		             }
		         }else{
		        	 File ftpDirectory = new File(ftpDirectoryName);
		             // the first level directory.
		             if(ftpDirectory.exists()){

		                 //the customized file and don't want to take eof file.
		                 if("Y".equals(eofFlag)){
		                     fileOnlyFilter = FileFilterUtils.fileFileFilter();
		                     notSubfixFilter = FileFilterUtils.notFileFilter(FileFilterUtils.suffixFileFilter(".EOF"));
		                     filter = FileFilterUtils.andFileFilter(fileOnlyFilter, notSubfixFilter);
		         			logDebug("Under the folder "+ftpDirectoryName+"; the number of files is "+filelist.length);
	                        
		         			// Files are sorted by File's natural order, which is the abstract path
		         			// name, and not by FileComparator. Each stored file adds
		         			// "|file<N>:<id>", where N is its position plus one, so files skipped
		         			// for a missing marker leave gaps. For example, positions 0 and 2 with
		         			// ids 5 and 6 give
		         			// "SRRI:Y|PsNetCode:SRRI|PsServiceType:120|file1:5|file3:6".
		         			if("2G".equals(ftpInfoDescriptor.getNetWorkType()) && "2GSRRi".equals(ftpInfoDescriptor.getServiceName())){
		                        Arrays.sort(filelist);
		                        Map<String, String> params = new HashMap<String, String>();
		                        StringBuffer targetParam = new StringBuffer();
		                        targetParam.append("SRRI:Y|PsNetCode:SRRI|PsServiceType:120");
		                        
		         	         boolean needCreateParentOrder = false;
		                         for(int i=0;i<filelist.length;i++){
		                             //only process file with eof flag.
		                             String eofFileName = filelist[i].getAbsolutePath()+".EOF";
		                             File eofFile = new File(eofFileName);
		                             if(eofFile.exists()){
		                                 byte[] content = FileUtils.readFileToByteArray(filelist[i]); 
		                                 File destDirectory = new File(filelist[i].getParent()+File.separator+directory);
		                                 if(!destDirectory.exists() && !destDirectory.mkdir()){
		                               	   logError("Please ask administrator for the help to create the directory:"+filelist[i].getParent()+File.separator+directory+".");
		                               	   // break stops at the first directory failure, but an
		                               	   // order is still created below if an earlier file was
		                               	   // stored.
		                               	   break;
		                                 }else{
		                                	if(!needCreateParentOrder) {
		                                	    needCreateParentOrder=true;
		                                	}
		                                	
		                                 	File destFile = new File(filelist[i].getParent()+File.separator+directory+File.separator+filelist[i].getName());
		         	                     	int fileId = FtpInfoBean.persistFileContent(connection,content,destFile.getName(),destFile.getName(),destFile.getParent(),ftpInfoDescriptor);
		        	                        // FileID is overwritten for every file, so the order
		        	                        // carries the id of the last file stored.
		        	                        params.put("FileID",String.valueOf(fileId));
		        	                        if (targetParam.length() > 0){
		        	                            targetParam.append("|");
		        	                        }
		        	                        targetParam.append("file").append(i+1).append(":").append(fileId);

		         	                        try {
		                                     	// FileUtils.moveFile is called directly rather than
		                                     	// this class's moveFile, so a failed move gets no
		                                     	// delete-and-retry, and the stored record stays in
		                                     	// place.
		                                     	FileUtils.moveFile(filelist[i], destFile);
		                                         moveFile(eofFile,null);
		                                         logInfo("Process "+filelist[i].getName()+" Success. Already move into "+destFile.getParent()+".");
		                                     } catch (IOException e) {
		                             				logError("Move "+filelist[i].getName()+" into "+destFile.getParent()+" failed. The detail reason : "+e.getMessage());
		                                     }
		                                     
		                                 }
		                             }
		                         }
		                         // A single order, created after the loop, covers every file processed above;
		                         // its target param lists them all.
		                         if(needCreateParentOrder){
		                                 // One order, committed once, covers every record stored
		                                 // in the loop. Unlike createParentOrder, no Hostname
		                                 // entry is set.
		                                 params.put("OrderType", FTP_ORDER_TYPE);
		                                 params.put("PrioLevel", FTP_DEFAULT_PRIOLEVEL);
		                                 params.put("PsServiceType",String.valueOf(ftpInfoDescriptor.getPsServiceType()));
		                                 params.put("PsNetCode", ftpInfoDescriptor.getSubPsNetCode());
		                                 params.put("NetworkType", ftpInfoDescriptor.getNetWorkType()); 
		                                 params.put("PsStatus",INITIAL_STATUS);
		                                 params.put("TargetParam",targetParam.toString());
		                                 
		                                 Integer orderId = FtpInfoBean.createParentOrder(connection,params);
		                                 
		                                 commitConnection(connection);
		                                 logInfo("Process files in "+ftpInfoDescriptor.getFilePath()+" successfully. The order id is: "+orderId);
		                         }
		         			}else if("2GMIOVM".equals(ftpServiceName)){
		         				for(int i=0;i<filelist.length;i++){
		                            String fileName = filelist[i].getName();
		                            String eofFileName = filelist[i].getAbsolutePath()+".EOF";
		                            File eofFile = new File(eofFileName);
		                            if(eofFile.exists()){
		                                // matches needs the whole name to fit: "HIA", any one
		                                // character, three digits and "_sps", as in HIAX123_sps.
		                                // Such files and their markers are moved without storing
		                                // anything.
		                                if(fileName.matches("HIA.[\\d]{3}_sps")){
		                                	moveFile(filelist[i],null);
		                                	moveFile(eofFile,null);
		                                }else{
		                                	byte[] content = FileUtils.readFileToByteArray(filelist[i]);
		           		                	// A non-empty file gets a record and an order through
		           		                	// moveToDestDirectory. An empty file gets a record
		           		                	// only and no order, and is moved even when the
		           		                	// processed directory could not be created.
		           		                	if(content.length!=0){
			           		                	 File destDirectory = new File(filelist[i].getParent()+File.separator+directory);
			           		                     if(!destDirectory.exists() && !destDirectory.mkdir()){
			           		                  	      logError("Please ask administrator for the help to create the directory:"+filelist[i].getParent()+File.separator+directory+".");
			           		                     }else{
			           		                       	moveToDestDirectory(connection,content,filelist[i],ftpInfoDescriptor);
			           		                        moveFile(eofFile,null);
			           		                     }
		           		                	}else{
		           		                         File destFile = new File(filelist[i].getParent()+File.separator+directory+File.separator+filelist[i].getName());
		           		                         FtpInfoBean.persistFileContent(connection,content,destFile.getName(),destFile.getName(),destFile.getParent(),ftpInfoDescriptor);
	                                             moveFile(filelist[i],null);
	                                             moveFile(eofFile,null);
		           		                	}
		                                	
		                                }
		                                
		                            }
		         				}
		         			}else{
		                        for(int i=0;i<filelist.length;i++){
		                            //only process file with eof flag.
		                            String eofFileName = filelist[i].getAbsolutePath()+".EOF";
		                            File eofFile = new File(eofFileName);
		                            if(eofFile.exists()){
			                             File destDirectory = new File(filelist[i].getParent()+File.separator+directory);
			                             if(!destDirectory.exists() && !destDirectory.mkdir()){
			                         	   logError("Please ask administrator for the help to create the directory:"+filelist[i].getParent()+File.separator+directory+".");
			                             }else{
				                                byte[] content = FileUtils.readFileToByteArray(filelist[i]);
				                                
				                                // Empty PTT and 2GMMS files are stored without an
				                                // order. Empty files of other services go through
				                                // moveToDestDirectory and so do get an order.
				                                if (content.length == 0 && ("PTT".equals(ftpServiceName) || "2GMMS".equals(ftpServiceName))) {
				                                    File destFile = new File(filelist[i].getParent() + File.separator + directory + File.separator + filelist[i].getName());
				                                    FtpInfoBean.persistFileContent(connection, content, destFile.getName(), destFile.getName(), destFile.getParent(), ftpInfoDescriptor);
				                                    moveFile(filelist[i], null);
				                                    moveFile(eofFile, null);
				                                }
				                                else {
			                                    moveToDestDirectory(connection,content,filelist[i],ftpInfoDescriptor);
			                                    moveFile(eofFile,null);
			                                    }
			                             }
		                            }
		                        }
		         			}
		                 }else{
		                     fileOnlyFilter = FileFilterUtils.fileFileFilter();
		                     notSubfixFilter = FileFilterUtils.notFileFilter(FileFilterUtils.suffixFileFilter(".process"));
		                     filter = FileFilterUtils.andFileFilter(fileOnlyFilter, notSubfixFilter);
		                     logDebug("Under the folder "+ftpDirectoryName+"; the number of files is "+filelist.length);
		                     // Same batching as the EOF variant. Every file is taken, so the
		                     // numbering has no gaps unless a directory failure breaks the loop
		                     // early.
		                     if("2G".equals(ftpInfoDescriptor.getNetWorkType()) && "2GSRRi".equals(ftpInfoDescriptor.getServiceName())){
		                         Arrays.sort(filelist);
		                         Map<String, String> params = new HashMap<String, String>();
		                         StringBuffer targetParam = new StringBuffer();
		                         targetParam.append("SRRI:Y|PsNetCode:SRRI|PsServiceType:120");
		                         boolean needCreateParentOrder = false;
		                         for(int i=0;i<filelist.length;i++){
		                             byte[] content = FileUtils.readFileToByteArray(filelist[i]);
		                             File destDirectory = new File(filelist[i].getParent()+File.separator+directory);
		                             if(!destDirectory.exists() && !destDirectory.mkdir()){
		                         	   logError("Please ask administrator for the help to create the directory:"+filelist[i].getParent()+File.separator+directory+".");
		                         	   break;
		                             }else{
		                         	 if(!needCreateParentOrder) {
		                         		 needCreateParentOrder=true;
		                                 }
		                             
		         	                 File destFile = new File(filelist[i].getParent()+File.separator+directory+File.separator+filelist[i].getName());
		         	                 int fileId = FtpInfoBean.persistFileContent(connection,content,destFile.getName(),destFile.getName(),destFile.getParent(),ftpInfoDescriptor);
		                             params.put("FileID",String.valueOf(fileId));
		                             if (targetParam.length() > 0){
		                            	 targetParam.append("|");
		                             }
		                             targetParam.append("file").append(i+1).append(":").append(fileId);
		                             // A failed move is only logged: the record stays stored and
		                             // the file remains in place.
		                             try {
		                                //move file 
		         	                	 FileUtils.moveFile(filelist[i], destFile);

		                                 logInfo("Process "+filelist[i].getName()+" Success."+" Already move into "+destFile.getParent()+".");
		                             } catch (IOException e) {
		                                 logError("Move "+ filelist[i].getName()+" into "+destFile.getParent()+" failed. The detail reason : "+e.getMessage());
		                             }
		                          }
		                        }
		                         if(needCreateParentOrder){
		                             params.put("OrderType", FTP_ORDER_TYPE);
		                             params.put("PrioLevel", FTP_DEFAULT_PRIOLEVEL);
		                             params.put("PsServiceType",String.valueOf(ftpInfoDescriptor.getPsServiceType()));
		                             params.put("PsNetCode", ftpInfoDescriptor.getSubPsNetCode());
		                             params.put("NetworkType", ftpInfoDescriptor.getNetWorkType()); 
		                             params.put("PsStatus",INITIAL_STATUS);
		                             params.put("TargetParam",targetParam.toString());
		                                             
		                             Integer orderId = FtpInfoBean.createParentOrder(connection,params);
		                                             
		                             commitConnection(connection);
		                             logInfo("Process files in "+ftpInfoDescriptor.getFilePath()+" successfully. The order id is: "+orderId);
		                         }
		                       
		                     }else if("2GMIOVM".equals(ftpServiceName)){
		                    	 // Here emptiness is checked first. An empty file, even one
		                    	 // matching the HIA pattern, is stored and moved without an order.
		                    	 // A non-empty HIA file is only moved, and only once the processed
		                    	 // directory exists.
		                    	 for(int i=0;i<filelist.length;i++){
			                            String fileName = filelist[i].getName();
			                            byte[] content = FileUtils.readFileToByteArray(filelist[i]);
			                            if(content.length!=0){
			                            	 File destDirectory = new File(filelist[i].getParent()+File.separator+directory);
			                                 if(!destDirectory.exists() && !destDirectory.mkdir()){
			                              	      logError("Please ask administrator for the help to create the directory:"+filelist[i].getParent()+File.separator+directory+".");
			                                 }else{
			                                	if(fileName.matches("HIA.[\\d]{3}_sps")){
			                                		moveFile(filelist[i],null);
			                                	}else{
			                                		moveToDestDirectory(connection,content,filelist[i],ftpInfoDescriptor);
			                                	}
			                                    
			                                 }
			                            }else{
			                            	 File destFile = new File(filelist[i].getParent()+File.separator+directory+File.separator+filelist[i].getName());
			                                 FtpInfoBean.persistFileContent(connection,content,destFile.getName(),destFile.getName(),destFile.getParent(),ftpInfoDescriptor);
			                                 moveFile(filelist[i],null);
			                                
			                            }
		                        }
		                     }else{
		                         // Same per-file handling as the EOF default branch, without the
		                         // marker check or marker move.
		                         for(int i=0;i<filelist.length;i++){
		                             byte[] content = FileUtils.readFileToByteArray(filelist[i]);
		                             File destDirectory = new File(filelist[i].getParent()+File.separator+directory);
		                             if(!destDirectory.exists() && !destDirectory.mkdir()){
		                         	   logError("Please ask administrator for the help to create the directory:"+filelist[i].getParent()+File.separator+directory+".");
		                             }else{
		                              if (content.length == 0 && ("PTT".equals(ftpServiceName) || "2GMMS".equals(ftpServiceName))) {
		                                  File destFile = new File(filelist[i].getParent()+File.separator+directory+File.separator+filelist[i].getName());
		                                  FtpInfoBean.persistFileContent(connection,content,destFile.getName(),destFile.getName(),destFile.getParent(),ftpInfoDescriptor);
		                                  moveFile(filelist[i],null);
		                              }
		                              else {
		                                  moveToDestDirectory(connection,content,filelist[i],ftpInfoDescriptor);
		                              	}
		                             }
		                         }
		                     }
		                 }
		             }else{
		                 logWarning("The directory "+ftpDirectoryName+" doesn't exist.");
		             }
		         }	
        }
        private void sortFile(File[] fileArray) {
        	// The array is copied into a list, sorted with FileComparator and written back into
        	// the same array; toArray reuses that array because it is exactly the list's size, so
        	// the caller sees the new order.
        	ArrayList<File> fileList = new ArrayList<File>(Arrays.asList(fileArray));
            Collections.sort(fileList, new FileComparator());
            fileList.toArray(fileArray);
        }
        
        /**
         * Static, so every instance of this module shares it. In run it is cleared whenever its
         * size equals the number of monitors loaded on that pass.
         */
        private static final Map<FTPStatusMonitor,FTPStatusMonitor> statusCache = new HashMap<FTPStatusMonitor,FTPStatusMonitor>();
}
