/*
 * Writes leveled text messages to daily log files under a base directory, with an optional alarm
 * request file. Each log_srvMsg call loads the levels from the dbf/logParam file on first use,
 * appends the message when its level is allowed, and otherwise may just touch the day's file.
 * watchDog reads the file's last-modified time, so it treats that touch as activity. Smaller level
 * numbers are more severe, and a message passes when its level is less than or equal to the
 * threshold.
 */
package org.quateria.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logger {

	private File paramDir = null;
	private File logDir = null;
	private String alarmSrvRqs = null;
	private Alarm_Action alarm_Action;
	
	public String basePath=null;
	
	/**
	 * -1 means the levels are not loaded yet, so the first log_srvMsg call runs initLogger.
	 */
	public int log_Level = -1;
	public File logParamFile;
	public static final int EMERG = 0;
	public static final int ALERT = 10;
	public static final int CRIT = 20;
	public static final int ERR = 30;
	public static final int WARNING = 40;
	public static final int NOTICE = 50;
	public static final int INFO = 60;
	public static final int DEBUG = 70;
	public static final int VERB = 80;
	public int alarm_Level;
	private static final int MAX_NUM_ALARMS = 100;
		
	/* Alarm action */
	static String alarm_Type = "STD";
	static int no_Plage = 1;
	static String To_Services = "DISPLAY,MAIL";
	/* Products ids */
	static BigDecimal Product_Id = new BigDecimal(0);
	
	private String aquitTime;
    DateFormat dateFormat = new SimpleDateFormat("yyMMdd");
    DateFormat timeFormat = new SimpleDateFormat("HHmmss");
    private String alarmCachePath;
    
    /**
     * logDir stays null here, so every message goes to standard error.
     */
    public Logger() throws Exception {
    	
    }
    
	/**
	 * Creates basePath/dbf, which holds logParam, and basePath/log. With a null basePath logDir
	 * stays null and messages go to standard error.
	 */
	public Logger(String basePath) {
		this.basePath = basePath;
	    if (logDir==null && basePath!=null) {
	    	 String paramDirString = basePath + "/dbf";
		     String logDirString = basePath + "/log";
		     this.alarm_Action =  new Alarm_Action(alarmSrvRqs, "Logger");
		     paramDir = new File(paramDirString);
		     if(!paramDir.exists()) {
		        	paramDir.mkdirs();
		        }
		     logDir = new File(logDirString);
		     if (!logDir.exists()) {
		    	 logDir.mkdirs();
		     }
	    }
	    if (logDir==null) {
	    	System.out.println("log_srvMsg: logDir null " + basePath);
	    }
	}
	
	/**
	 * Same directories as the one-argument constructor, but alarmSrvRqs is also kept, which turns
	 * on alarm() in log_srvMsg.
	 */
	public Logger(String basePath, String alarmSrvRqs, String alarmCachePath) {
		this.basePath = basePath;
	    if (logDir==null && basePath!=null) {
	    	 String paramDirString = basePath + "/dbf";
		     String logDirString = basePath + "/log";
		     this.alarmSrvRqs = alarmSrvRqs;
		     this.alarmCachePath = alarmCachePath;
		     this.alarm_Action =  new Alarm_Action(alarmSrvRqs, "Logger");
		     paramDir = new File(paramDirString);
		     if(!paramDir.exists()) {
		        	paramDir.mkdirs();
		        }
		     logDir = new File(logDirString);
		     if (!logDir.exists()) {
		    	 logDir.mkdirs();
		     }
	    }
	    if (logDir==null) {
	    	System.out.println("log_srvMsg: logDir null " + basePath);
	    }
	}
	
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}
	
	/**
	 * Returns true when today's log file is missing, when it was last modified more than maxDiff
	 * milliseconds ago, or when there is no logDir. Example: maxDiff 60000 and a file touched 90 s
	 * ago gives true.
	 */
	public boolean watchDog(long maxDiff, String fileName) {
		if(logDir != null) {
		Calendar now = Calendar.getInstance();
		File logFile = new File(logDir, fileName + "." + dateFormat.format(now.getTime()));
		if (!logFile.exists()) { return true;}
		
		if((now.getTimeInMillis()-logFile.lastModified()) > maxDiff) {
			return true;
		}
		return false;
		}
		return true;
	}
	
	public void log_srvMsg(String svr, String plng, int lvl, String msg) {
		if (logDir==null) {
			System.err.println("log_srvMsg:" + svr + ":" + plng + ":" + lvl + ":" + msg);
			return;
		}
		Calendar now = Calendar.getInstance();
		// One file per service, plng and day. Example: "QuateriaMQ" and "NodeWorker" give
		// QuateriaMQNodeWorker.<yyMMdd>.
		File logFile = new File(logDir, svr + plng + "." + dateFormat.format(now.getTime()));
		
		// Get level_gest and alarm_Level gest 
		if (log_Level<0) {
			// Levels load once per Logger, matched on the svr of the first call. Later calls with
			// other svr values reuse them.
			initLogger(svr);
		}
		
		// print msg 0 <= lvl <= level_gest 
		if (lvl <= log_Level) {  
			// The line is tab-separated: level, HHmmss time, text.
			String message = lvl + "\t" + timeFormat.format(now.getTime()) + "\t" + msg + "\n";
			
			if(alarmSrvRqs !=null){
				alarm(lvl, message, logFile);	
			}
			
			log(lvl, message, logFile);
	} else {
		// below VERB the log file is still touched or created, so watchDog sees activity
		if (lvl < VERB) {
			// Example with log_Level ERR (30): a WARNING (40) message only updates the file time,
			// while VERB (80) does nothing.
			if (logFile.exists()) {
				logFile.setLastModified(now.getTimeInMillis());
				return;
			}
			FileWriter logWriter = null;
			try {
				// Opening in append mode creates the file empty without writing to it.
				logWriter = new FileWriter(logFile, true);	
			} catch (FileNotFoundException fnfe) {
				System.err.println("log_srvMsglogWriter write : "+ logFile.getPath() +" ex : " + fnfe.getLocalizedMessage());
			} catch (IOException ioe){
				System.err.println("log_srvMsglogWriter write : "+ logFile.getPath() +" ex : " + ioe.getLocalizedMessage());
			} finally {
				try {
					logFile.setWritable(true);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					if (logWriter != null) {
						logWriter.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	}

	/**
	 * Each logParam line is "service<TAB>logLevel<TAB>alarmLevel". Both levels default to INFO,
	 * and the last matching line wins. A short or non-numeric line throws, which ends the reading
	 * and keeps the levels set so far.
	 */
	private void initLogger(String svr) {
			File logParamFile = new File(basePath+ "/dbf/logParam");
			if(!logParamFile.exists()) {
				try {
					System.out.println("log_srvMsg: logParamFile" + logParamFile.getPath() + " doesn't exist, creating one");
					// An empty file leaves both levels at INFO.
					logParamFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			//default for std output
			log_Level = INFO;
			alarm_Level = INFO;
			// load from file
			BufferedReader logParamReader = null;
			try {
				logParamReader = new BufferedReader(new InputStreamReader(new FileInputStream(logParamFile)));
			} catch (FileNotFoundException fnfe) {
				System.err.println("log_srvMsg logParamFile : "+ logParamFile.getPath() +" ex : " + fnfe.getLocalizedMessage());
			}
			try{
				String currentLogParam;
			    while((currentLogParam = logParamReader.readLine()) != null) {
			    	String[] logParam = currentLogParam.split("\t");
			    	if(svr.equals(logParam[0])) {
			    		log_Level = Integer.parseInt(logParam[1]);
			    		alarm_Level = Integer.parseInt(logParam[2]);
			    	}
			    	
			    }
			}catch(Exception e){
				System.err.println("log_srvMsglogParamFile read : "+ logParamFile.getPath() +" ex : " + e.getLocalizedMessage());
			}
			try {
				if (logParamReader != null) {
					logParamReader.close();
				}
			} catch (IOException e) {
				System.err.println("log_srvMsglogParamFile close : "+ logParamFile.getPath() +" ex : " + e.getLocalizedMessage());
			}
	}

	/**
	 * Only runs when the request file already exists and lvl is no greater than alarm_Level.
	 */
	private void alarm(int lvl, String message, File logFile) {
		BufferedWriter alarmWriter = null;
		File alarmServiceRqs = new File(alarmSrvRqs);
		if(!alarmServiceRqs.exists()){
			//something is wrong: we have an alarmSrvRqs conf but no serv to manage this rqs
			return;
		}
		if (lvl <= alarm_Level) {
			//we should send alarm
				try {
					// Without append mode the file is replaced, so it holds only the latest alarm.
					alarmWriter = new BufferedWriter(new FileWriter(alarmServiceRqs));
					// The record is tab-separated: "/alarm", log file name, cache path, message.
					// Newlines become tabs so the record stays on one line.
					String alarmMessage = "/alarm" + "\t" + 
							logFile.getName() + "\t" + 
							this.alarmCachePath + "\t" + 
							message.replaceAll("\n", "\t");
	                alarmWriter.write(alarmMessage);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (alarmWriter != null) {
							alarmWriter.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		}
	}

	/**
	 * Opens, appends and closes the file for each message. Write errors are printed, not rethrown.
	 */
	private void log(int lvl, String message, File logFile) {
		FileWriter logWriter = null;
			try {
				logWriter = new FileWriter(logFile, true);
				logWriter.write(message);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (logWriter != null) {
						logWriter.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
	
	/**
	 * Logs the full stack trace as one message at the given level. Exception arguments pick this
	 * overload and other Throwables pick the next one, with the same result.
	 */
	public void log_srvMsg(String svr, String plng, int lvl, Exception msg_exc) {
		StringWriter w = new StringWriter();
		PrintWriter pw = new PrintWriter(w);
		msg_exc.printStackTrace(pw);
		log_srvMsg(svr, plng, lvl, w.toString());
	}
	
	public void log_srvMsg(String svr, String plng, int lvl, Throwable msg_exc) {
		StringWriter w = new StringWriter();
		PrintWriter pw = new PrintWriter(w);
		msg_exc.printStackTrace(pw);
		log_srvMsg(svr, plng, lvl, w.toString());
	}
	
	public String getBasePath() {
		return basePath;
	}
}
