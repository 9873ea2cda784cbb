/*
 * Writes leveled, dated log lines and alarm requests as files under a base directory, and lets
 * callers read and acknowledge those alarms. The constructor creates the dbf, log and alarm
 * subdirectories, and every public method checks logDir first, falling back to console output when
 * it is null. log_srvMsg reads per-program levels from dbf/logParam on its first call and keeps
 * them in the instance. Messages at or below log_Level go to a daily log file, and those at or
 * below alarm_Level also go to an alarm request file. check_Alarm reads that request file, and
 * aquit_Alarms moves it into a dated history file.
 */
package org.quateria.util;

import java.io.BufferedReader;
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
    /**
     * These three directories stay null unless the String constructor got a non-null base path,
     * and a null logDir switches every method to console-only output.
     */
    private File paramDir=null;
    private File logDir=null;
    private File alarmDir=null;

    private Alarm_Action alarm_Action;

    public  String basePath=null;

    /**
     * The value -1 means the levels have not been read yet, so the next log_srvMsg call loads them
     * from the parameter file.
     */
    public  int log_Level=-1;
    public  File logParamFile;
    public  File alarmRqsFile;
    
    /**
     * A lower number means a more severe level; a message passes a threshold when its level is
     * less than or equal to it.
     */
    final static public int EMERG=0;
    final static public int ALERT=10;
    final static public int CRIT=20;
    final static public int ERR=30;
    final static public int WARNING=40;
    final static public int NOTICE=50;
    final static public int INFO=60;
    final static public int DEBUG=70;
    final static public int VERB=80;
    
    public int alarm_Level;
    /**
     * This is the number of alarm lines that check_Alarm concatenates before it stops reading.
     */
    private static final int MAX_NUM_ALARMS		= 100;
    /**
     * These static values are shared by all instances and passed unchanged into every alarm entry
     * built by Alarm_Action.toXml.
     */
    static String alarm_Type="STD",To_Services="DISPLAY,MAIL";
    static int    no_Plage=1;
    static BigDecimal Product_Id=new BigDecimal(0);   
       
    private File alarmHistoFile;
    private String aquitTime;
    /**
     * The yyMMdd date gives one log file per day, and HHmmss stamps each line written.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyMMdd");
    DateFormat timeFormat = new SimpleDateFormat("HHmmss");


    /**
     * This constructor leaves basePath and all directories null, so every method only prints to
     * the console.
     */
    public Logger() throws Exception {
        
    }

    public Logger(String basePath)  {
        this.basePath = basePath; 
        // logDir is always null in a new instance, so only a non-null basePath decides whether the
        // directories get created.
        if(logDir==null && this.basePath != null) {

            String paramDirName=this.basePath+"/dbf";
            String logDirName=this.basePath+"/log";

            String alarmDirName=this.basePath+"/alarm";
        
            alarm_Action = new Alarm_Action(alarmDirName,"Logger");
            
            paramDir=new File(paramDirName);
            if (!paramDir.exists()) {
                paramDir.mkdirs();
            }

            logDir=new File(logDirName);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            alarmDir=new File(alarmDirName);
            if (!alarmDir.exists()) {
                alarmDir.mkdirs();
            }
        }       
        if(logDir==null) {
            System.out.println("log_srvMsg: logDir null "+basePath);
            return;
        }
    }   
    
    /**
     * This only stores the path; it creates no directories and leaves logDir as it was, so a
     * Logger built without a path stays console-only.
     */
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }   
    
    /**
     * This logs msgToLog only when today's log file for prg+msgHdr has not been modified for more
     * than timeOut milliseconds.
     */
    public void watchDog(long timeOut,String prg,String msgHdr,int msgLvl,String msgToLog) {       
        if(logDir==null) {
            return;
        }
        // log the message if today's log file was not modified within timeOut
        Calendar currentTime=Calendar.getInstance();
        File logFile=new File(logDir,prg+msgHdr+"."+ dateFormat.format(currentTime.getTime()));
        long timerDiff;
        // For a missing file, lastModified() returns 0, so the difference is huge and the message
        // is logged. With timeOut 60000 and a file touched 90000 ms ago, 90000 > 60000 also logs.
        if((timerDiff=(currentTime.getTimeInMillis()-logFile.lastModified()))>timeOut) {
            log_srvMsg(prg,msgHdr,msgLvl,msgToLog);
        }
    }
    
    /**
     * The log file is log/<prg><msgHdr>.<yyMMdd>, and the alarm request file is
     * alarm/<prg><msgHdr>.
     */
    public void log_srvMsg(String prg, String msgHdr, int msgLvl, String msgToLog)  {
        if(logDir==null) {
            System.err.println("log_srvMsg:"+prg+":"+msgHdr+":"+msgLvl+":"+msgToLog);
            return;
        }
        Calendar currentTime=Calendar.getInstance();
        int returnCode=1;
        File logFile=new File(logDir,prg+msgHdr+"."+ dateFormat.format(currentTime.getTime()));
        // The levels are loaded only once per instance, keyed by the prg of this first call, so
        // later calls with another prg reuse the same levels.
        if(log_Level<0) { // read parameters
            // This local variable hides the logParamFile field, so the field is never set here.
            File logParamFile=new File(basePath+"/dbf/logParam");
            if(!logParamFile.exists()) {
                try {
                    System.out.println("log_srvMsg: logParamFile"+logParamFile.getPath()+" doesn't exist, creating one");
                    logParamFile.createNewFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // These defaults hold when the file is empty or has no line for prg.
            log_Level=INFO;
            alarm_Level=ERR;
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(logParamFile)));
            } catch (FileNotFoundException ex) {
                System.err.println("log_srvMsg logParamFile : "+logParamFile.getPath()+" ex : "+ex.getLocalizedMessage());
            }
            try {
                String str;
                while ((str = in.readLine()) != null) {
                    String[] levelAssign;
                    // Each line is tab-separated as program, log level, alarm level. For example,
                    // "srv\t70\t30" with prg "srv" gives log_Level 70 and alarm_Level 30. When
                    // several lines match, the last one wins.
                    levelAssign = str.split("\t");
                    if(prg.equals(levelAssign[0])) {
                        log_Level=Integer.parseInt(levelAssign[1]);
                        alarm_Level=Integer.parseInt(levelAssign[2]);
                    }

                }
            } catch (Exception ex) {
                System.err.println("log_srvMsglogParamFile read : "+logParamFile.getPath()+" ex : "+ex.getLocalizedMessage());
            }    
            try {
                if(in != null) in.close();
            } catch (IOException ex) {
                System.err.println("log_srvMsglogParamFile close : "+logParamFile.getPath()+" ex : "+ex.getLocalizedMessage());
            }       
        }
        if(msgLvl<=log_Level) {
            // ERR and anything more severe go to stderr, and the rest go to stdout.
            if(msgLvl<=ERR) {
                System.err.println("log_srvMsg:"+prg+":"+msgHdr+":"+msgLvl+":"+msgToLog);
            } else {
                System.out.println("log_srvMsg:"+prg+":"+msgHdr+":"+msgLvl+":"+msgToLog);
            }
            
            alarmRqsFile=new File(alarmDir,prg+msgHdr);

            FileWriter alarmFile=null;
            FileWriter logFileWriter=null;

            // This opens the alarm file in append mode and closes it at once, creating it if
            // missing. If it cannot be opened, the method returns before anything is written to
            // the log.
            if(msgLvl <= alarm_Level) { // create alarm file if not existing else append
                try {
                    alarmFile=new FileWriter(alarmRqsFile, true);
                } catch (FileNotFoundException ex) {
                    System.err.println("log_srvMsgalarmRqsFile : "+alarmRqsFile.getPath()+" ex : "+ex.getLocalizedMessage());
                    returnCode=0;	            		            		            		
                } catch (IOException ex) {
                    System.err.println("log_srvMsgalarmRqsFile : "+alarmRqsFile.getPath()+" ex : "+ex.getLocalizedMessage());
                    returnCode=0;
                } finally {
                    try {
                        if(alarmFile != null)	alarmFile.close();
                        logFile.setWritable(true);
                    } catch (IOException ex) {
                        System.err.println("log_srvMsglogFile write1 close : "+logFile.getPath()+" ex : "+ex.getLocalizedMessage());
                        returnCode=0;
                    }
                    if(returnCode==0)	return;
                }
            }

            try {
                // Each log line is "<level> <HHmmss> <text>". For example, level 30 at 14:05:09
                // gives "30 140509 disk full".
                String message=msgLvl+" "+timeFormat.format(currentTime.getTime())+" "+msgToLog+"\n";
                // The alarm file is reopened here, and the XML string from Alarm_Action.toXml is
                // appended to it.
                if(msgLvl <= alarm_Level) { // create alarm file if not existing else append
                    alarmFile=new FileWriter(alarmRqsFile, true);
                    alarmFile.write(alarm_Action.toXml(msgLvl, alarm_Type, no_Plage, To_Services, Product_Id, msgToLog));              
                }
                // This appends to today's log file, so the first message of a day creates it.
                logFileWriter=new FileWriter(logFile, true);
                logFileWriter.write(message);
            } catch (IOException ex) {
                System.err.println("log_srvMsglogFile write2 : "+logFile.getPath()+" ex : "+ex.getLocalizedMessage());
                returnCode=0;	            		            		            		
            } finally {
                try {
                    if(msgLvl <= alarm_Level && alarmFile != null)	alarmFile.close();
                } catch (IOException ex) {
                    System.err.println("log_srvMsgalarmRqsFile write3 close : "+alarmRqsFile.getPath()+" ex : "+ex.getLocalizedMessage());
                    returnCode=0;
                }
                try {
                    if(logFileWriter != null)	logFileWriter.close();
                    logFile.setWritable(true);
                } catch (IOException ex) {
                    System.err.println("log_srvMsglogFile write4 close : "+logFile.getPath()+" ex : "+ex.getLocalizedMessage());
                    returnCode=0;
                }
                // A failure in either close ends the call. Without one, control simply reaches the
                // end of the method.
                if(returnCode==0)	return;
            }
        } else {
            // A suppressed message below VERB still updates today's log file's modification time,
            // which keeps watchDog from firing. For example, with log_Level 60, a level 70 message
            // is only touched, while a level 80 message does nothing.
            if(msgLvl<VERB) { // only touch log file if no trace
                if(logFile.exists()) {
                    logFile.setLastModified(currentTime.getTimeInMillis());
                } else {
                    // When no log file exists yet, opening a writer in append mode and closing it
                    // leaves an empty file, so its timestamp is now.
                    FileWriter logFileWriter=null;
                    try {
                        logFileWriter=new FileWriter(logFile, true);
                    } catch (FileNotFoundException ex) {
                        System.err.println("log_srvMsglogWriter write : "+logFile.getPath()+" ex : "+ex.getLocalizedMessage());
                        returnCode=0;
                    } catch (IOException ex) {
                        System.err.println("log_srvMsglogWriter write : "+logFile.getPath()+" ex : "+ex.getLocalizedMessage());
                        returnCode=0;
                    } finally {
                        try {
                            logFile.setWritable(true);
                        } catch (Exception ex) {
                            System.err.println("log_srvMsgalarmRqsFile close : "+alarmRqsFile.getPath()+" ex : "+ex.getLocalizedMessage());
                            returnCode=0;
                        }
                    }
                    if(logFileWriter != null) {
                        try {
                            logFileWriter.close();
                        } catch (IOException ex) {
                            System.err.println("log_srvMsglogWriter close : "+logFile.getPath()+" ex : "+ex.getLocalizedMessage());
                            returnCode=0;
                        }
                    }
                    if(returnCode==0)	return;
                }	            		
            }    	            		    
        }
    }

    /**
     * This renders the full stack trace as text and logs it as the message body.
     */
    public void log_srvMsg(String prg, String msgHdr, int msgLvl, Exception ex)  {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        log_srvMsg(prg, msgHdr, msgLvl, sw.toString());
    }	    
    
    public void log_srvMsg(String prg, String msgHdr, int msgLvl, Throwable ex)  {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        log_srvMsg(prg, msgHdr, msgLvl, sw.toString());
    }

    /**
     * This returns "" when logDir is null and null when no request file exists. Otherwise it
     * returns the file's lines joined with no separators.
     */
    public String check_Alarm(String prg, String msgHdr )  {
        if(logDir==null) {
            System.out.println("check_Alarm:"+prg+":"+msgHdr);
            return "";
        }
        BufferedReader alarm = null;
        String construct = null;
        String line = null;
        alarmRqsFile=new File(alarmDir,prg+msgHdr);

        if(alarmRqsFile.exists()) {  // read the file reserve
            construct = "";
            try {
                alarm = new BufferedReader(new InputStreamReader(new FileInputStream(alarmRqsFile)));
                int line_counter = 0;
                while ( (line = alarm.readLine()) != null && line_counter++ < MAX_NUM_ALARMS) {
                    construct = construct.concat(line);              					
                }
            } catch (FileNotFoundException ex) {
                System.out.println("log_srvMsg alarmRqsFile : "+alarmRqsFile.getPath()+" ex : "+ex.getLocalizedMessage());	                    		                    		            		
            } catch (Exception ex) {
                System.out.println("log_srvMsgalarmRqsFile read : "+alarmRqsFile.getPath()+" ex : "+ex.getLocalizedMessage());	                    		                    		            		
            } finally {
                try {
                    if(alarm != null) alarm.close();
                } catch (IOException ex) {
                    System.out.println("log_srvMsgalarmRqsFile close : "+alarmRqsFile.getPath()+" ex : "+ex.getLocalizedMessage());
                }
            }
        }
        return construct;
    }	    
            
        /**
         * This moves pending alarms for prg+msgHdr into a daily history file and then removes the
         * request file.
         */
        public void aquit_Alarms(String prg, String msgHdr )  {
            if(logDir==null) {
                System.out.println("log_srvMsg:"+prg+":"+msgHdr);
                return;
            }
            Calendar currentTime=Calendar.getInstance();
            BufferedReader alarm = null;
            String line = null;
            alarmRqsFile=new File(alarmDir,prg+msgHdr);
            // This history name joins the date directly with no dot, for example "srvmain240131",
            // so it never matches the log files' naming.
            alarmHistoFile=new File(alarmDir,prg+msgHdr+dateFormat.format(currentTime.getTime()));

            // With no request file there is nothing to acknowledge, and no history file is
            // created.
            if(alarmRqsFile.exists()) {  // read the file reserve
                FileWriter histoFile=null;	            		            		
                try {
                    histoFile=new FileWriter(alarmHistoFile, true);
                } catch (FileNotFoundException ex) {
                    System.out.println("log_srvMsg + logFile FileNotFoundException : "+alarmHistoFile.getPath()+" ex : "+ex.getLocalizedMessage());
                    return;
                } catch (IOException ex) {
                    System.out.println("log_srvMsglogFile IOException : "+alarmHistoFile.getPath()+" ex : "+ex.getLocalizedMessage());
                    return;
                }
                boolean copied = false;
                try {
                    alarm = new BufferedReader(new InputStreamReader(new FileInputStream(alarmRqsFile)));
                    // Every line moved in one call gets the same HHmmss prefix.
                    aquitTime=timeFormat.format(currentTime.getTime());
                    while ( (line = alarm.readLine()) != null) {
                        line=(aquitTime+" "+line+"\n");
                        histoFile.write(line );	                    		                    		            		
                    }
                    copied = true;
                } catch (FileNotFoundException ex) {
                    System.out.println("log_srvMsg alarmRqsFile : "+alarmRqsFile.getPath()+" ex : "+ex.getLocalizedMessage());	                    		                    		            		
                } catch (IOException ex) {
                    System.out.println("log_srvMsglogFile write4 : "+alarmHistoFile.getPath()+" ex : "+ex.getLocalizedMessage());	                    		                    		            		
                } finally {
                    try {
                        if(alarm != null) alarm.close();
                    } catch (IOException ex) {
                        System.out.println("log_srvMsgalarmRqsFile close : "+alarmRqsFile.getPath()+" ex : "+ex.getLocalizedMessage());
                    }
                    try {
                        if(histoFile != null) histoFile.close();
                        // Only once every request was copied and the history file closed.
                        if (copied) alarmRqsFile.delete(); // remove the request file
                    } catch (IOException ex) {
                        System.out.println("log_srvMsglogFile write5 close : "+alarmHistoFile.getPath()+" ex : "+ex.getLocalizedMessage());
                    }
                }
            }
        }	    
        
        public String getBasePath(){
            return this.basePath;
        }
}
