/*
 * Keeps a per-day, append-only text history of messages for each cache path under a files
 * directory, and answers reads and searches against it. histo_srvMsg appends one tab-separated
 * line (time, sequence, previous, key, Base64 message bytes) to a file named after the cache path
 * and the day, but only when the sequence follows the last stored one, writing through a temporary
 * copy that is then moved into place. Readers find day files with getFiles or getFilesBetweenDate
 * and scan them in sorted order, either decoding matching lines directly or copying them into a
 * per-user result file under histo_requests. getSearchData then pages through that result file
 * using a per-user offset held in searchResults. calcHash and checkAllHashs chain each message's
 * check value to the one before it.
 */
package org.quateria.cache.lib;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.quateria.kalimamq.crypto.HexString;
import org.quateria.kalimamq.message.KCrc;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.util.Logger;

/**
 * State is split between the directory tree under filesPath and three in-memory maps, keyed by
 * cache path for writes and by user for searches.
 */
public class History
{
  /**
   * Type names compared in getByRegex; there only the string and bytearray values select a branch,
   * and any other value writes no result line.
   */
  public static final String TYPE_JSON = "json";
  public static final String TYPE_STRING = "string";
  public static final String TYPE_BYTEARRAY = "bytearray";

  /**
   * histoDir holds the day files under baseName and the cache path; searchDir holds one result
   * file per user, named by the user string.
   */
  private File histoDir=null;
  private File searchDir=null;

  public String filesPath=null;
  public File logParamFile;
	/**
	 * Static, so every instance logs through the Logger created by the most recent constructor
	 * given a non-null path.
	 */
	public static Logger logger;
  
  /**
   * Six-digit day suffix of history file names (two digits each for year, month and day);
   * getFilesBetweenDate parses it back, and getMsgByDate formats a Date with it to build a file
   * name.
   */
  public static DateFormat dateFormat = new SimpleDateFormat("yyMMdd");
	public static DateFormat timeFormat = new SimpleDateFormat("HHmmss");
  
  /**
   * For each user, the line offset into that user's result file at the end of the page last
   * returned; a missing key means no current search, and getSearchData then returns an empty list.
   */
  private HashMap<String,Integer> searchResults;
  /**
   * Last stored sequence per cache path, filled lazily from disk on the first write for that path
   * and advanced after each successful write.
   */
  private HashMap<String,Long> lastSequences = new HashMap<String,Long>();
  /**
   * Check value of the newest stored message per cache path, used by calcHash as the link to the
   * previous message.
   */
  private HashMap<String,byte[]> lastHashs = new HashMap<String,byte[]>();

  /**
   * Leaves filesPath, both directories and searchResults null, so methods that reach the disk or
   * the search map need the path constructor or must not be called.
   */
  public History() throws Exception
  {
  }
  
  /**
   * With a non-null path, creates histo and histo_requests if missing, clears any histo.tmp tree,
   * starts an empty search map and registers a shutdown hook; with null it only stores the path.
   */
  public History(String filesPath)
  {
    this.filesPath = filesPath;
      
    if (this.filesPath!=null)
    {
      logger = new Logger(this.filesPath);

      histoDir = new File(this.filesPath+"/histo");
      if (!histoDir.exists()) histoDir.mkdirs();
      searchDir = new File(this.filesPath+"/histo_requests");
      if (!searchDir.exists()) searchDir.mkdirs();

      // remove leftovers of interrupted history writes
		  Path path = Paths.get(this.filesPath+"/histo.tmp");
      try
      {
        Files.walkFileTree(path, new SimpleFileVisitor<Path>()
        {
          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
          {
            Files.delete(file);
            return FileVisitResult.CONTINUE;
          }
          @Override
          public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
          {
            // Runs after a directory's contents were visited, so the tree is removed bottom-up and
            // histo.tmp itself is deleted last.
            Files.delete(dir);
            return FileVisitResult.CONTINUE;
          }
        });
      }
      catch(IOException e)
      {
        logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
      }

      // Starts empty, so no user can page results until one of the search methods has stored an
      // offset.
      searchResults = new HashMap<String,Integer>();

      logger = new Logger(this.filesPath);
      logger.log_srvMsg("NodeLib","History",Logger.INFO,"HISTORY histoDir="+histoDir);
      logger.log_srvMsg("NodeLib","History",Logger.INFO,"HISTORY searchDir="+searchDir);

      Runtime.getRuntime().addShutdownHook(new Thread()
      {
        public void run()
        {
          // This locks the anonymous Thread object, not the History instance.
          synchronized (this)
          {
            logger.log_srvMsg("NodeLib","History",Logger.ERR,"Shutdown hook ran!");
          }
        }
      });  
    }
  }
 
  /**
   * Only replaces the string; directories and the logger keep the paths chosen when the instance
   * was built.
   */
  public void setFilesPath(String filesPath)
  {
    this.filesPath = filesPath;
  }
  
  public boolean histo_srvMsg(String baseName, String cachePath, KMsg msg)
  {
    // Holding the instance lock makes the sequence check, copy, append and move one step per
    // caller, so two writers cannot both accept the same next sequence.
    synchronized (this) {
      logger.log_srvMsg("NodeLib","History",Logger.DEBUG,"histo_srvMsg cachePath="+cachePath+" seq="+msg.getSequence());

      // On the first write for a path, the last sequence is read from the newest day file; with no
      // history it is -1, so the first accepted message must carry sequence 0.
      if (lastSequences.get(cachePath) == null) {
        lastSequences.put(cachePath, getLastSequence(baseName, cachePath));
      }

      // Example: with 41 stored, only sequence 42 is accepted; a repeated 41 or a jump to 43
      // returns false and nothing is written.
      if (lastSequences.get(cachePath) != msg.getSequence()-1) {
        logger.log_srvMsg("NodeLib","History",Logger.ERR,"histo_srvMsg ERR SEQ");
        return false;
      }

      boolean result=true;

      try
      {
        // inside throws when the joined name would land outside histoDir; the day suffix comes
        // from the message's date property.
        File hFile = inside(histoDir, baseName+cachePath+"."+msg.getProp("date"));
        // Same relative name under histo.tmp, the tree the constructor clears after an interrupted
        // write.
        File tmp_hFile = inside(new File(histoDir+".tmp"), baseName+cachePath+"."+msg.getProp("date"));

        File hParent = hFile.getParentFile();
        File tmp_hParent = tmp_hFile.getParentFile();

        if (!hParent.exists()) hParent.mkdirs();
        if (!tmp_hParent.exists()) tmp_hParent.mkdirs();
        // the line is appended to a temporary copy, then moved over the history file
        if (hFile.exists())
        {
          // Without this copy the temporary file would hold only the new line, and the move below
          // would replace the whole day file with it.
          Files.copy(hFile.toPath(), tmp_hFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // The chain head is replaced before the file is written, so it keeps this message's check
        // value even if a later step fails.
        lastHashs.put(msg.getCachePath(), msg.getCheck());
        // The type is set before getByteArray is called on the next line, so the encoded bytes are
        // taken after the change.
        msg.setType((byte) 8);

        // Every reader splits on tabs and relies on column 1 being the sequence and column 4 the
        // Base64 message bytes; column 0 is the time text that the date searches join to the
        // file's day suffix.
        String traceLine = msg.getProp("time")+"\t"+msg.getSequence()+"\t"+msg.getPrevious()+"\t"+msg.getKey()+"\t"+Base64.getEncoder().encodeToString(msg.getByteArray())+"\n";

        BufferedWriter writer = new BufferedWriter(new FileWriter(tmp_hFile, true));

        writer.write(traceLine);

        writer.close();

        // An atomic move swaps in the new content in one step; if the platform can't move
        // atomically, Files.move throws and the method returns false with the stored sequence left
        // unchanged.
        Files.move(tmp_hFile.toPath(), hFile.toPath(), StandardCopyOption.ATOMIC_MOVE);

        // The in-memory sequence advances only after the move has succeeded.
        lastSequences.put(cachePath, msg.getSequence());

      }
      catch (Exception e)
      {
        logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
        result=false;
      }

      return result;
    }
  }    

  /**
   * Files come back sorted by path, and the day suffix sorts in date order, so the last file is
   * the newest day; its last line's column 1 is the answer, and -1 covers no files, an empty file
   * and I/O errors.
   */
  private long getLastSequence(String baseName, String cachePath)
  {
    try {
      ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, "*");
      if (files.size() == 0) return -1;
      BufferedReader br = new BufferedReader(new FileReader(files.get(files.size()-1).toString())); 
      String st, last = null;
      while ((st = br.readLine()) != null) {
        last = st;
      }
      br.close();
      if (last == null) return -1;
      return Long.parseLong(last.split("\t")[1]);
    } catch (IOException e) {
      logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
			return -1;
    }
  }

  /**
   * Same scan as getLastSequence, but decodes the newest message and returns its check value; with
   * no history or an I/O error it returns a new 8-byte array, the same starting value
   * checkAllHashs uses.
   */
  private byte[] getLastHash(String baseName, String cachePath)
  {
    try {
      ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, "*");
      if (files.size() == 0) return new byte[8];
      BufferedReader br = new BufferedReader(new FileReader(files.get(files.size()-1).toString())); 
      String st, last = null;
      while ((st = br.readLine()) != null) {
        last = st;
      }
      br.close();
      if (last == null) return new byte[8];
      return KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(last.split("\t")[4]))).getCheck();
    } catch (IOException e) {
      logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
			return new byte[8];
    }
  }

  /**
   * Sets the message's check to the previous message's value (taken from the disk only on first
   * use for that path) and computes KCrc over the frames, so each hash depends on its predecessor.
   */
  public byte[] calcHash(String baseName, KMessage message)
  {
    KMsg msg = KMsg.setMessage(message);
    if (lastHashs.get(msg.getCachePath()) == null)
      lastHashs.put(msg.getCachePath(), getLastHash(baseName, msg.getCachePath()));
    msg.setCheck(lastHashs.get(msg.getCachePath()));
    KCrc crc_srv = new KCrc(msg.getFrames());
    return crc_srv.get();
  }
  
  /**
   * Linear scan over every day file, comparing column 1 as text with the sequence; returns the
   * first match, or null when none is found or reading fails.
   */
  public KMsg getMsgFromSequence(String baseName, String cachePath, long sequence)
  {

    logger.log_srvMsg("NodeLib","History",Logger.DEBUG,"getMsgFromSequence baseName="+baseName+" cachePath="+cachePath+" sequence="+sequence);

    try
 	  {
      ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, "*");
      for (int i=0; i< files.size(); i++)
 		  {
        BufferedReader br = new BufferedReader(new FileReader(files.get(i).toString())); 
        String st;
        while ((st = br.readLine()) != null)
 			  { 
          String[] split = st.split("\t");
          if (split[1].equals(String.valueOf(sequence)))
          {
            KMsg msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(split[4])));
            br.close();
            return msg;
          }
        }
        br.close();
      }
 		}
    catch (IOException e)
    {
      logger.log_srvMsg("NodeLib","History",Logger.ERR,"getMsgFromSequence IOException baseName="+baseName+" cachePath="+cachePath+" sequence="+sequence);
      logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
		}
    return null;
  }
  
  /**
   * Copies every line with fromSequence <= sequence <= toSequence into the user's result file and
   * returns its first page of 20; with no match, the last page of 20 from the full history is
   * returned instead, and the user's search state stays cleared.
   */
  public ArrayList<KMsg> getMsgFromSequence(String baseName, String cachePath, long fromSequence, long toSequence, String user)
  {
    logger.log_srvMsg("NodeLib","History",Logger.DEBUG,"getMsgFromSequence baseName="+baseName+" cachePath="+cachePath+" fromSequence="+fromSequence+" toSequence="+toSequence+" userId="+user);

    int done=0;
    long intSeq;
    ArrayList<KMsg> Msgs = new ArrayList<KMsg>();
    try
    {
      FileWriter writer = null;
      File searchFile = inside(searchDir, user);
      // Opening without append truncates the user's previous results, so each search starts a
      // fresh result file.
      writer = new FileWriter(searchFile, false);

      String lastLink = "";
      searchResults.remove(user);
      ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, "*");
      // done ends both loops at the first sequence above toSequence, which relies on lines being
      // in ascending sequence across the sorted files.
      for (int i=0; done==0 && i< files.size(); i++)
      {
        BufferedReader br = new BufferedReader(new FileReader(files.get(i).toString())); 
        String st;
        while ( done==0 && (st = br.readLine()) != null)
        { 
          String[] split = st.split("\t");
          intSeq = Long.parseLong(split[1]);
          if (intSeq>=fromSequence && intSeq<=toSequence)
          {
            lastLink=st+"\n";
            writer.write(lastLink);
          }
          else if (intSeq>toSequence)
          {
            done=1;
          }
        }
        br.close();
      }
      writer.close();
      // lastLink is only set when a line was written, so an empty value means the range matched
      // nothing.
      if (!lastLink.equalsIgnoreCase(""))
      {
        searchResults.put(user, 0);
        Msgs = getSearchData("next", 20, user);
      }
    } 
    catch (IOException e)
    {
      logger.log_srvMsg("NodeLib","History",Logger.ERR,"getMsgFromSequence IOException baseName="+baseName+" cachePath="+cachePath+" fromSequence="+fromSequence+" toSequence="+toSequence);
      logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
		}

    if (Msgs.size()==0) return getLastPage(baseName, cachePath, 20);
    return Msgs;
  }

  /**
   * Returns every message with sequence >= the given one, with no page limit and no early stop; an
   * I/O error returns what was decoded so far.
   */
  public ArrayList<KMsg> getAllMsgFromSequence(String baseName, String cachePath, long sequence)
  {
    long intSeq;
    KMsg msg;
    ArrayList<KMsg> Msgs = new ArrayList<KMsg>();
    try
 	  {
      ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, "*");
      for (int i=0; i< files.size(); i++)
      {
        BufferedReader br = new BufferedReader(new FileReader(files.get(i).toString())); 
        String st;
        while ( (st = br.readLine()) != null)
        {
          String[] split = st.split("\t");
          intSeq = Long.parseLong(split[1]);
          if (intSeq>=sequence)
          {
            msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(split[4])));
            Msgs.add(msg);
          }
        }
        br.close();
      }
    }
 		catch (IOException e)
    {
      logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
 		}
    return Msgs;
  }

  /**
   * Returns up to nb messages with a sequence above the given one, e.g. sequence 10 and nb 3 give
   * 11, 12, 13; when none follow, it falls back to getLastPage.
   */
  public ArrayList<KMsg> getNext(String baseName, String cachePath, long sequence, int nb)
  {
    logger.log_srvMsg("NodeLib","History",Logger.DEBUG,"getNext baseName="+baseName+" cachePath="+cachePath+" fromSequence="+sequence+" n="+nb);
    int done=0;
    long intSeq;
    KMsg msg;

    ArrayList<KMsg> Msgs = new ArrayList<KMsg>();
    try
 	  {
      ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, "*");
      for (int i=0; done==0 && i< files.size(); i++)
 		  {
        BufferedReader br = new BufferedReader(new FileReader(files.get(i).toString())); 
        String st;
        while (done==0  && (st = br.readLine()) != null)
 			  { 
          String[] split = st.split("\t");
          intSeq = Long.parseLong(split[1]);
          if (intSeq>sequence)
          {
            msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(split[4])));
            Msgs.add(msg);
          }
          if (Msgs.size()==nb) done=1;
        }
        br.close();
      }
    }
 		catch (IOException e)
    {
      logger.log_srvMsg("NodeLib","History",Logger.ERR,"getNext IOException baseName="+baseName+" cachePath="+cachePath+" fromSequence="+sequence+" n="+nb);
      logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
		}
    if (Msgs.size()==0) return getLastPage(baseName, cachePath, nb);
    return Msgs;
  }

  /**
   * Decodes every message up to and including the one with the given sequence; if that sequence is
   * never found the result is empty.
   */
  public ArrayList<KMsg> getPrevious(String baseName, String cachePath, long sequence, int nb)
  {
    logger.log_srvMsg("NodeLib","History",Logger.DEBUG,"getNext baseName="+baseName+" cachePath="+cachePath+" fromSequence="+sequence+" n="+nb);
    int done=0;
    long intSeq;
    KMsg msg;

    ArrayList<KMsg> Msgs = new ArrayList<KMsg>();
    try
 	  {
      ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, "*");
      for (int i=0; done==0 && i< files.size(); i++)
 		  {
        BufferedReader br = new BufferedReader(new FileReader(files.get(i).toString())); 
        String st;
        while (done==0  && (st = br.readLine()) != null)
 			  { 
          String[] split = st.split("\t");
          intSeq = Long.parseLong(split[1]);
          msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(split[4])));

          Msgs.add(msg);

          if (intSeq == sequence) done=1;
        }
        br.close();
      }
    }
 		catch (IOException e)
    {
      logger.log_srvMsg("NodeLib","History",Logger.ERR,"getNext IOException baseName="+baseName+" cachePath="+cachePath+" fromSequence="+sequence+" n="+nb);
      logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
		}
    if (done==0) return new ArrayList<KMsg>();
    // Example: sequences 0..10, sequence 10, nb 3 gives eleven entries and subList(7, 10), i.e. 7,
    // 8, 9, leaving the target out; with nb or fewer entries the whole list, target included, is
    // returned.
    if (Msgs.size()>nb)
      return new ArrayList<KMsg>(Msgs.subList(Msgs.size()-1-nb, Msgs.size()-1));
    return Msgs;
  }

  public ArrayList<KMsg> getLastPage(String baseName, String cachePath, int nb)
  {
    ArrayList<KMsg> Msgs = new ArrayList<KMsg>();
    try
 	  {
      ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, "*");
      int i=0;
      // read files from the newest one until at least nb messages are loaded
      while (Msgs.size()<nb && i< files.size())
 		  {
        // Each older file's messages go in front of those already loaded, so the list stays in
        // ascending order while reading backwards.
        ArrayList<KMsg> FileMsgs = new ArrayList<KMsg>();

        FileMsgs.addAll(getMsgInFile(files.get(files.size()-i-1).toString()));

        FileMsgs.addAll(Msgs);
        Msgs = new ArrayList<KMsg>(FileMsgs);
        i++;
      }
    }
 		catch (IOException e)
    {
      logger.log_srvMsg("NodeLib","History",Logger.ERR,"getLast IOException baseName="+baseName+" cachePath="+cachePath);
      logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
		}
    if (Msgs.size()>=nb)
    {
      int from;

      // Pages are counted from sequence 0, so the last page holds (last sequence + 1) mod nb
      // messages, or a full nb when that is zero.
      long to = Msgs.get(Msgs.size()-1).getSequence()+1;

      // pages are aligned on multiples of nb sequences
      from = (int)(to%nb);

      // Example with nb 20: last sequence 44 gives to 45 and from 5, returning 40..44; last
      // sequence 39 gives to 40 and from 20, returning 20..39.
      if (from==0) from = nb;

      return new ArrayList<KMsg>(Msgs.subList(Msgs.size()-from, Msgs.size()));
    }
    return Msgs;
  }


  /**
   * Copies one whole day file into the user's result file and returns its first page of 20; a
   * missing day file raises an IOException, which is logged, and the result is an empty list.
   */
  public ArrayList<KMsg> getMsgByDate(String baseName, String cachePath, Date date, String user)
  {
    logger.log_srvMsg("NodeLib","History",Logger.DEBUG,"getMsgByDate baseName="+baseName+" cachePath="+cachePath+" date="+dateFormat.format(date));

    ArrayList<KMsg> Msgs = new ArrayList<KMsg>();
    try
    {
      FileWriter writer = null;
      File searchFile = inside(searchDir, user);
      writer = new FileWriter(searchFile, false);

      String lastLink = "";
      searchResults.remove(user);

      // Unlike the write path, baseName and cachePath are joined with a slash here.
      BufferedReader br = new BufferedReader(new FileReader(inside(histoDir, baseName+"/"+cachePath+"."+dateFormat.format(date)))); 
      String st;
      while ((st = br.readLine()) != null)
      { 
        lastLink=st+"\n";
        writer.write(lastLink);          
      }
      br.close();
      writer.close();
      if (!lastLink.equalsIgnoreCase(""))
      {
        searchResults.put(user, 0);
        Msgs = getSearchData("next", 20, user);
      }
    }
    catch(IOException e)
    {
      logger.log_srvMsg("NodeLib","History",Logger.ERR,"getMsgByDate IOException baseName="+baseName+" cachePath="+cachePath+" date="+dateFormat.format(date)+" format error in history");
      logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
    }
    return Msgs;
  }

  /**
   * Candidate files come from getFilesBetweenDate; each line is then timed exactly by joining the
   * file's day suffix with its time column and kept when startDate <= time <= endDate.
   */
  public ArrayList<KMsg> getMsgByDate(String baseName, String cachePath, Date startDate, Date endDate, String user)
  {
    logger.log_srvMsg("NodeLib","History",Logger.DEBUG,"getMsgByDate baseName="+baseName+" cachePath="+cachePath);

    ArrayList<KMsg> Msgs = new ArrayList<KMsg>();

    try
    {
      FileWriter writer = null;
      File searchFile = inside(searchDir, user);
      writer = new FileWriter(searchFile, false);

      String lastLink = "";
      searchResults.remove(user);

      int done=0;
      ArrayList<String> files = (ArrayList<String>) getFilesBetweenDate(baseName, cachePath, startDate, endDate);
      for (int i=0; i< files.size(); i++)
      {
        BufferedReader br = new BufferedReader(new FileReader(files.get(i))); 
        String[] pathParts = files.get(i).split("\\.");
        String st;
        while (done==0 && (st = br.readLine()) != null)
        { 
          String[] split = st.split("\t");
          Calendar cal = Calendar.getInstance();
          // The yyMMddHHmmss pattern matches the day suffix (yyMMdd) followed by the six-digit
          // time column (HHmmss).
          SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
          // file extension holds the day, first column the time of day
          cal.setTime(sdf.parse(pathParts[pathParts.length-1]+split[0]));
          // Date.compareTo returns -1, 0 or 1, so the product is non-negative only when the time
          // is at or after startDate and at or before endDate (or both fail at once), e.g. a time
          // before startDate gives -1 times 1.
          if ( (cal.getTime().compareTo(startDate) * endDate.compareTo(cal.getTime())) >= 0)
          {   
            lastLink=st+"\n";
            writer.write(lastLink);
          }
          else if (cal.getTime().compareTo(endDate)>0)
            done=1;
        }
        br.close();
      }
      writer.close();
      if (!lastLink.equalsIgnoreCase(""))
      {
        searchResults.put(user, 0);
        Msgs = getSearchData("next", 20, user);
      }
    }
    catch(Exception e)
    {
      logger.log_srvMsg("NodeLib","History",Logger.ERR,"getMsgByDate IOException baseName="+baseName+" cachePath="+cachePath);
      logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
    }
    return Msgs;
  }


  /**
   * Same date filter as getMsgByDate, plus criteria on the decoded body read as JSON: every key
   * must exist and its string value must fully match its regex; lines with fewer than five columns
   * are skipped.
   */
  public ArrayList<KMsg> getByCriteriaAndDate(String baseName, String cachePath, Date startDate, Date endDate, HashMap<String, String> criterias, String user)
  {
    logger.log_srvMsg("NodeLib","History",Logger.DEBUG,"getMsgByCriteriaAndDate baseName="+baseName+" cachePath="+cachePath);

    KMsg msg;
    ArrayList<KMsg> Msgs = new ArrayList<KMsg>();

    try
    {
      FileWriter writer = null;
      File searchFile = inside(searchDir, user);
      writer = new FileWriter(searchFile, false);

      String lastLink = "";
      searchResults.remove(user);

      boolean found;
      int done=0;
      ArrayList<String> files = (ArrayList<String>) getFilesBetweenDate(baseName, cachePath, startDate, endDate);
      for (int i=0; i< files.size(); i++)
      {
        BufferedReader br = new BufferedReader(new FileReader(files.get(i))); 
        String st;
        String[] pathParts = files.get(i).split("\\.");
        while (done==0 && (st = br.readLine()) != null)
        { 
          String[] split = st.split("\t");
          Calendar cal = Calendar.getInstance();
          SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
          cal.setTime(sdf.parse(pathParts[pathParts.length-1]+split[0]));
          // A body that is not a JSON object makes getAsJsonObject throw, which ends the whole
          // search in the catch below with an empty result.
          if ( (cal.getTime().compareTo(startDate) * endDate.compareTo(cal.getTime())) >= 0)
          {   
            if (split.length > 4)
            {
              found = true;
              msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(split[4])));
              JsonParser parser = new JsonParser();
              JsonElement element = parser.parse(new String(msg.getBody()));
              // The loop has no early exit; one failed key clears found and nothing sets it back,
              // so an empty criteria map keeps every line in range.
              for (Map.Entry<String, String> entrie : ((Map<String, String>)criterias).entrySet())
              {
                if (!element.getAsJsonObject().has(entrie.getKey()) || !(Pattern.matches(entrie.getValue(), element.getAsJsonObject().get(entrie.getKey()).getAsString())))
                {
                  found = false;
                }
              }
              if(found)
              {
                lastLink=st+"\n";
                writer.write(lastLink);
              }
            }
          }
          else if (cal.getTime().compareTo(endDate)>0)
            done=1;
        }
        br.close();
      }
      writer.close();
      if (!lastLink.equalsIgnoreCase(""))
      {
        searchResults.put(user, 0);
        Msgs = getSearchData("next", 20, user);
      }
    } 
    catch(Exception e) 
    {
      logger.log_srvMsg("NodeLib","History",Logger.ERR,"getMsgByCriteriaAndDate IOException baseName="+baseName+" cachePath="+cachePath);
      logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
    }
    return Msgs;
  }

  /**
   * Scans every day file with no date limit, keeping lines whose JSON object body satisfies all
   * criteria (key present, value fully matching its regex); bodies that are not objects are
   * skipped.
   */
  public ArrayList<KMsg> getByCriteria(String baseName, String cachePath, HashMap<String, String> criterias, String user)
  {
    KMsg msg;
    boolean empty=true;
    try
    {
      FileWriter writer = null;
      File searchFile = inside(searchDir, user);
      writer = new FileWriter(searchFile, false);

      ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, "*");
      searchResults.remove(user);
      // The offset is set before scanning, so getSearchData starts from the first result line.
      searchResults.put(user, 0);

      boolean found;
      for (Path file : files)
      {
        BufferedReader br = new BufferedReader(new FileReader(file.toString())); 
        String st;
        while ((st = br.readLine()) != null)
        { 
          String[] split = st.split("\t");
          if (split.length > 4 && split[4] != null)
          {
            msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(split[4])));
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(new String(msg.getBody()));
            if (element.isJsonObject())
            {
              found = true;
              for (Map.Entry<String, String> entrie : ((Map<String, String>)criterias).entrySet())
              {
                if (!element.getAsJsonObject().has(entrie.getKey()) || !(Pattern.matches(entrie.getValue(), element.getAsJsonObject().get(entrie.getKey()).getAsString())))
                {
                  found = false;
                }
              }
              if(found)
              {
                empty=false;
                writer.write(st + "\n");
              }
            }
          }
        }
        br.close();
      }
      writer.close();
    } 
    catch (IOException e)
    {
      logger.log_srvMsg("NodeLib","History",Logger.ERR,"getByCriteria IOException baseName="+baseName+" cachePath="+cachePath);
      logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
		}
    // empty is cleared on the first written line, so a search with no match returns an empty list
    // without reading the result file.
    if (empty) return new ArrayList<KMsg>();
    return getSearchData("next", 20, user);
  }

  /**
   * Matches each message body as a whole against one regex, either as text or in hex form, and
   * writes matching lines to the user's result file.
   */
  public ArrayList<KMsg> getByRegex(String baseName, String cachePath, String exp, String type, String user)
  {
    logger.log_srvMsg("NodeLib","History",Logger.DEBUG,"getByRegex cachePath="+cachePath+" regex="+exp+" type="+type);

    KMsg msg;

    // found is cleared on the first match, so at the end true means no line was written.
    boolean found=true;
    try
    {
      FileWriter writer = null;
      File searchFile = inside(searchDir, user);
      writer = new FileWriter(searchFile, false);

      ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, "*");
      searchResults.remove(user);
      searchResults.put(user, 0);

      for (Path file : files)
      {
        BufferedReader br = new BufferedReader(new FileReader(file.toString())); 
        String st;
        while ((st = br.readLine()) != null)
        { 
          String[] split = st.split("\t");
          if (split.length > 4 && split[4] != null)
          {
            msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(split[4])));
            switch (type)
            {
              case TYPE_STRING:
                // The body is turned into text with the platform default charset, and
                // Pattern.matches needs the whole body to match, not just part of it.
                if((Pattern.matches(exp, new String(msg.getBody()))))
                {
                  found = false;
                  writer.write(st + "\n");
                }
                break ;
              case TYPE_BYTEARRAY:
                // the body is matched as an upper-case hex string
                if ((Pattern.matches(exp.toUpperCase(), HexString.toHexString(msg.getBody()))))
                {
                  found = false;
                  writer.write(st + "\n");
                }
                break ;
            }
          }
        }
        br.close();
      }
      writer.close();
    }
    catch (IOException e)
    {
      logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
		}
    if (found) return new ArrayList<KMsg>();
    return getSearchData("next", 20, user);
  }

  /**
   * pos marks the end of the page last shown: next reads lines [pos, pos + nb) and stores pos +
   * nb, while previous steps back one page, never below the first; when next reads nothing from a
   * non-empty file, the offset moves back nb and the call is retried.
   */
  public ArrayList<KMsg> getSearchData(String nav, int nb, String user)
  {
    ArrayList<KMsg> Msgs = new ArrayList<KMsg>();

    if (!searchResults.containsKey(user)) return Msgs;
    
    int pos = searchResults.get(user);
    
    try
    {
      String st;
      BufferedReader br = new BufferedReader(new FileReader(inside(searchDir, user)));
      int i=0;
      boolean end=false;

      if (nav.equalsIgnoreCase("previous"))
      {
        int tmpPos;
        if (pos-nb<nb)
        {
          tmpPos=nb;
        }
        else
        {
          tmpPos=pos-nb;
        }
        searchResults.put(user, tmpPos);
        while (!end && (st = br.readLine()) != null)
        {
          // Only lines in the window [tmpPos - nb, tmpPos) are kept, and reading stops once tmpPos
          // lines have been read.
          if ( i>=(tmpPos-nb) && i<tmpPos)
          {
            KMsg msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(split[4])));
            Msgs.add(msg);
          }
          i++;
          if (i==tmpPos) end=true;
        }
        br.close();
        return Msgs;
      }
      else
      {
        int tmpPos=pos+nb;

        while (!end && (st = br.readLine()) != null)
        {
          if ( i>=pos && i<tmpPos)
          {
            KMsg msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(split[4])));
            Msgs.add(msg);
          }
          i++;
          if (i==tmpPos) end=true;
        }
        br.close();
        if (Msgs.size()!=0)
        {
          searchResults.put(user, tmpPos);
        }
        else if (i!=0)
        {
          // past the end of the results: step back one page and retry
          searchResults.put(user, pos-nb);
          return getSearchData(nav, nb, user);
        }
      }
    }
    catch(Exception e)
    {
      logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
    }
    return Msgs;
  }

  /**
   * Resets the user's offset to the start of the existing result file without rerunning the
   * search.
   */
  public ArrayList<KMsg> getFirstSearch(int nb, String user)
  {
    searchResults.put(user, 0);
    return getSearchData("next", nb, user);
  }

  public ArrayList<KMsg> getLastSearch(int nb, String user)
  {
    try
    {
      int i=0, from = 0;

      BufferedReader br = new BufferedReader(new FileReader(inside(searchDir, user)));
      while (br.readLine() != null)
        i++;
      br.close();

      from =  i % nb;
      if (from==0) from = nb;

      searchResults.put(user, i-from);
      // The page read from there is always 20 lines long, whatever nb is.
      return getSearchData("next", 20, user);
    }
    catch(Exception e)
    {
      logger.log_srvMsg("NodeLib","History",Logger.ERR,e);
    }
    return new ArrayList<KMsg>();
  }

  /**
   * Counts the lines in the user's result file and resets the offset to 0; the reply carries the
   * count as text under the key exportFileNbLines.
   */
  public KMsg getExportSearch(String user)
  {
    KMsg msg;
    int i=0;
    try
    {
      BufferedReader br = new BufferedReader(new FileReader(inside(searchDir, user)));
      while (br.readLine() != null)
        i++;
      br.close();
      searchResults.put(user, 0);
    }
    catch(FileNotFoundException e)
    {
      logger.log_srvMsg("NodeLib","History",Logger.ERR,e);
      msg = new KMsg(0);
      msg.setKey("exportFileNbLines");
      msg.setBody("0".getBytes());
    }
    catch(IOException e)
    {
      logger.log_srvMsg("NodeLib","History",Logger.ERR,e);
      msg = new KMsg(0);
      msg.setKey("exportFileNbLines");
      msg.setBody("0".getBytes());
    }
    // The messages built in the catch blocks are replaced here, so on a read failure the reply
    // holds whatever count i reached, zero if the file could not be opened.
    msg = new KMsg(0);
    msg.setKey("exportFileNbLines");
    msg.setBody((""+i).getBytes());
    return msg;
  }

  /**
   * Splits cachePath into its directory part and last name, e.g. "orders/new" into "orders/" and
   * "new", then walks histo/baseName/orders/ for files matching "new." plus the suffix; the sort
   * puts the day files in date order.
   */
  private List<Path> getFiles(String baseName, String cachePath, String suffix) throws IOException
  {
    String[] cacheSplit;
    cacheSplit = cachePath.split("/");
    String cmdCacheName = cacheSplit[cacheSplit.length-1];
    String dirCachePath = cachePath.substring(0, cachePath.length() - cmdCacheName.length());

    Path histoPath = inside(histoDir.getAbsoluteFile(), baseName+"/"+dirCachePath).toPath();

    FileUtils.Finder finder = new FileUtils.Finder(cmdCacheName+"."+suffix);
    Files.walkFileTree(histoPath,finder);

    List<Path> files = finder.get();
    Collections.sort(files);

    return files;
  }

  /**
   * Canonical paths resolve ".." and symbolic links, so a name such as "../x" is rejected with an
   * IOException, which callers handle like any other I/O failure; a name resolving to the base
   * itself is allowed.
   */
  private static File inside(File base, String name) throws IOException
  {
    File file = new File(base, name);
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator))
      throw new IOException("Path not under " + basePath + ": " + name);
    return file;
  }

  /**
   * Decodes every line of one day file from column 4; a short or malformed line throws and aborts
   * the whole file.
   */
  private ArrayList<KMsg> getMsgInFile(String fileName) throws  NumberFormatException, IOException
  {
    String[] split;
    KMsg msg;
    ArrayList<KMsg> Msgs = new ArrayList<KMsg>();
    BufferedReader br = new BufferedReader(new FileReader(fileName)); 
    String st;
    while ((st = br.readLine()) != null)
    {
      split = st.split("\t");
      msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(split[4])));
      Msgs.add(msg);
    }
    br.close();
    
    return Msgs;
  }

  /**
   * Lists the cache's folder without descending into subfolders and keeps files whose name before
   * the first dot is the cache name and whose day lies between startDate's midnight and endDate's
   * 23:59:59; the result is sorted by absolute path, which puts it in day order.
   */
  private ArrayList<String> getFilesBetweenDate(String baseName, String cachePath, Date startDate, Date endDate) throws IOException
  {   
    String[] cacheSplit;
    cacheSplit = cachePath.split("/");
    String cmdCacheName = cacheSplit[cacheSplit.length-1];
		File[] files;
		ArrayList<String> returnFiles = new ArrayList<String>();
    File folder = inside(histoDir.getAbsoluteFile(), baseName+cachePath.replace(cmdCacheName, ""));
    files = folder.listFiles();
    for (File file : files)
    {
      if (!file.isDirectory())
      {
        String[] fileParts = file.getName().split("\\.");
        try
        {
          // The suffix parses to midnight of its day, so a file for startDate's own day still
          // passes the lower bound set to 00:00:00.
          Date date = dateFormat.parse(fileParts[1]);
          Calendar calStart = Calendar.getInstance();
          calStart.setTime(startDate);
          calStart.set(Calendar.HOUR_OF_DAY, 0);
          calStart.set(Calendar.MINUTE, 0);
          calStart.set(Calendar.SECOND, 0);
          Calendar calEnd = Calendar.getInstance();
          calEnd.setTime(endDate);
          calEnd.set(Calendar.HOUR_OF_DAY, 23);
          calEnd.set(Calendar.MINUTE,59);
          calEnd.set(Calendar.SECOND,59);
          if(fileParts[0].equals(cmdCacheName)
          && ((date.compareTo(calStart.getTime()) * calEnd.getTime().compareTo(date)) >= 0))
          {
            returnFiles.add(file.getAbsolutePath());
          }
        }
        catch(ParseException e)
        {
          // A suffix that does not parse as a day is logged and its file is skipped, and the
          // remaining files are still checked.
          logger.log_srvMsg("NodeLib","History",Logger.ERR,e);
        }
      }
    }
    Collections.sort(returnFiles);
    return returnFiles;
  }

  /**
   * Replays the whole chain for a cache path from sequence -1 and the 8-byte start value, checking
   * each stored check value and that sequences rise by exactly one; it returns false at the first
   * mismatch or on an I/O error.
   */
  public boolean checkAllHashs(String baseName, String cachePath)
  {
    try {
      ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, "*");
      byte[] hash = new byte[8];
      long sequence = -1;
      for (Path file : files) {
        BufferedReader br = new BufferedReader(new FileReader(file.toString())); 
        String st;
        while ((st = br.readLine()) != null)
        { 
          String[] split = st.split("\t");
          KMsg msg = KMsg.setMessage(KMsg.build(Base64.getDecoder().decode(split[4])));
          byte[] tmp = msg.getCheck();
          // each hash is computed with the previous message's hash in place of its own
          msg.setCheck(hash);
          KCrc crc = new KCrc(msg.getFrames());
          hash = crc.get();
          // The first line must therefore have sequence 0, and its check must equal the CRC
          // computed with the start value in place of its own.
          if (!Arrays.equals(hash, tmp) || (msg.getSequence() != sequence+1)) {
            logger.log_srvMsg("NodeLib","History",Logger.ERR,"checkAllHashs cachePath: " + cachePath + " uncorrect hash or sequence key: " + msg.getKey() + " sequence: " + msg.getSequence() + " lastSeq: " + sequence + " hash:" + Arrays.toString(tmp) + " lastHash:" + Arrays.toString(hash));
            br.close();
            return false;
          }
          // The sequence is advanced only after a line passes, so the next line is compared with
          // this one.
          sequence = msg.getSequence();
        }
        br.close();
      }
      return true;
    } catch (IOException e) {
      logger.log_srvMsg("NodeLib","History",Logger.ERR, e);
    }
    return false;
  }
}
