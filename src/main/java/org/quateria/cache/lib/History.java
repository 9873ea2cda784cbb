/*
 * Keeps a per-company, per-node-path message history as tab-separated text lines in day files
 * under histo, and reads it back by sequence, page, date range, JSON criteria or regex.
 * histo_srvMsg appends one line per message (time, sequence, previous, key, Base64 of the message
 * bytes), but only when its sequence is exactly one past the last stored one, and it swaps the day
 * file through a temp copy with atomic moves. The indexes map is filled by the String constructor
 * from the last line of each file and updated on every write; it lets the sequence-based readers
 * skip files whose last sequence is too low. The search methods copy matching lines into a file
 * under histo_requests named by writerPath, then page through it with getSearchData, whose cursor
 * per writerPath lives in searchResults. Locking uses one ReentrantReadWriteLock per nodePath,
 * created on demand by addLock: the write holds its write lock, and the readers hold the read lock
 * while a file is open.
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.quateria.kalimamq.crypto.HexString;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.util.Logger;
import org.quateria.util.files.FileUtils;

/**
 * Instances hold the directories and several in-memory maps (sequence index, last sequences,
 * search cursors, locks) that the methods read and update. Two instances on the same directory
 * therefore keep separate cursors and separate last-sequence caches.
 */
public class History {

    /**
     * Type names accepted by getByRegex. TYPE_STRING and TYPE_BYTEARRAY select a matching mode
     * there; any other value, TYPE_JSON included, matches no line and yields an empty result.
     */
    public static final String TYPE_JSON = "json";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_BYTEARRAY = "bytearray";

    /**
     * Root of the day files, filesPath + "/histo". It stays null with the no-argument constructor,
     * so the String constructor is the one that prepares the directories, the logger and
     * searchResults.
     */
    private File histoDir = null;
    /**
     * Directory for search result files, filesPath + "/histo_requests". Each file is named by the
     * caller's writerPath and holds raw history lines copied by a search.
     */
    private File searchDir = null;
    /**
     * Root given to the String constructor. setFilesPath changes only this field and does not
     * recreate histoDir, searchDir or the logger.
     */
    public String filesPath = null;
    public File logParamFile;
    /**
     * Static, so each String constructor call with a non-null path replaces the logger used by
     * every instance.
     */
    public static Logger logger;

    /**
     * Same yyMMdd pattern as the date suffix of day file names; here it is used only to format
     * dates in log lines.
     */
    public DateFormat dateFormat = new SimpleDateFormat("yyMMdd");
    /**
     * HHmmss is the form of the time field that starts each stored line. The date-range readers
     * append that field to the yyMMdd file suffix before parsing.
     */
    public DateFormat timeFormat = new SimpleDateFormat("HHmmss");
    /**
     * Search cursor per writerPath: the zero-based index of the next entry getSearchData reads
     * when paging forward. A writerPath with no entry gets an empty page.
     */
    private HashMap<String, Integer> searchResults;
    /**
     * Last sequence written per company + nodePath. It is loaded lazily from disk on the first
     * write for that key and then advanced by each successful write.
     */
    private HashMap<String, Long> lastSequences = new HashMap<>();
    /**
     * One ReentrantReadWriteLock per nodePath, created by addLock; writeLocks and readLocks hold
     * its two views so the lock and unlock calls look them up directly. The key is nodePath alone,
     * so the same path under two companies shares one lock.
     */
    private Map<String, ReadWriteLock> locks = new ConcurrentHashMap<>();
    private Map<String, Lock> writeLocks = new ConcurrentHashMap<>();
    private Map<String, Lock> readLocks = new ConcurrentHashMap<>();
    /**
     * Maps a day file's path relative to histoDir to the last sequence stored in it; histo_srvMsg
     * builds the key as company + nodePath + "." + date, e.g. "c1" and "/a/b" give
     * "c1/a/b.yyMMdd". getFiles(company, path, Long) uses it to list only the files whose last
     * sequence reaches the requested one.
     */
    private HashMap<String, Long> indexes = new HashMap<>();

    /**
     * Leaves every directory, the logger and searchResults null; the methods shown here rely on
     * the String constructor's setup.
     */
    public History() throws Exception {

    }

    /**
     * With a null path nothing is set up. Otherwise it creates both directories and a logger on
     * the root, then rebuilds indexes from the files already on disk.
     */
    public History(String filesPath) {
        this.filesPath = filesPath;

        if (this.filesPath != null) {
            logger = new Logger(this.filesPath);

            histoDir = new File(this.filesPath + "/histo");
            if (!histoDir.exists()) {
                histoDir.mkdirs();
            }

            searchDir = new File(this.filesPath + "/histo_requests");
            if (!searchDir.exists()) {
                searchDir.mkdirs();
            }

            File histoIndexFile = new File(this.filesPath + "/histo/histo.index");

            // A fresh map, so search cursors from an earlier instance are not carried over even
            // though their files remain in searchDir.
            searchResults = new HashMap<>();
            try {
                // The ".*" finder collects every path under histoDir; directories are dropped by
                // the isFile test below, and sorting gives a stable reading order.
                FileUtils.Finder finder = new FileUtils.Finder(".*");
                Files.walkFileTree(histoDir.toPath(), finder);
                List<Path> files = finder.get();
                Collections.sort(files);
                for (Path p : files) {
                    if (p.toFile().isFile()) {
                        // histo.index is excluded so that only day files enter the index, keyed by
                        // their path relative to histoDir.
                        if (!indexes.containsKey(histoDir.toPath().relativize(p).toString()) && p.compareTo(histoIndexFile.toPath()) != 0) {
                            String lastLine = FileUtils.readLastLine(p.toFile());
                            // Lines are appended in ascending sequence, so the second tab field of
                            // the last line is the file's highest sequence; a last line
                            // "HHmmss\t42\t..." indexes the file at 42.
                            long seq = Long.parseLong(lastLine.split("\t")[1]);
                            indexes.put(histoDir.toPath().relativize(p).toString(), seq);
                            logger.log_srvMsg("NodeLib", "History", Logger.INFO, "new index: " + p.toString());
                        }
                    }
                }
            } catch (IOException e) {
                // A failed walk or read is logged and scanning stops, leaving indexes with the
                // files processed so far.
                logger.log_srvMsg("NodeLib", "History", Logger.INFO, "init HISTORY error=" + e.getMessage());
            }
            logger.log_srvMsg("NodeLib", "History", Logger.INFO, "HISTORY histoDir=" + histoDir);
            logger.log_srvMsg("NodeLib", "History", Logger.INFO, "HISTORY searchDir=" + searchDir);
        }

    }

    public void setFilesPath(String filesPath) {
        this.filesPath = filesPath;
    }

    /**
     * Appends one message to the day file named by company + nodePath + "." + the message's date
     * property and returns true. It returns false without writing when the sequence does not
     * follow the last stored one, or when any step throws. Example: with 41 stored last, sequence
     * 42 is written and becomes the new last, while a 43 arriving at that point would be logged
     * and rejected. An empty history reports -1, so the first accepted sequence is 0.
     */
    public boolean histo_srvMsg(String company, String nodePath, KMsg srvMsg) {
        logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "histo_srvMsg cachePath=" + nodePath + " seq=" + srvMsg.getSequence());
        BufferedWriter out = null;
        boolean result = false;
        // First write for this key: the last sequence is read from disk once, then kept in memory.
        if (this.lastSequences.get(company + nodePath) == null) {
            this.lastSequences.put(company + nodePath, this.getLastSequence(company, nodePath));
        }
        if (this.lastSequences.get(company + nodePath) != srvMsg.getSequence() - 1) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "histo_srvMsg ERR SEQ last sequence = " + this.lastSequences.get(company + nodePath) + " msg sequence = " + srvMsg.getSequence() + " cachePath=" + nodePath);
            return result;
        }
        // company and nodePath are concatenated without a separator, so any directory structure
        // comes from nodePath itself. The temp copy mirrors the same relative path under the
        // sibling directory histo.tmp.
        File fileHisto = new File(histoDir, company + nodePath + "." + srvMsg.getProp("date"));
        File fileTemp = new File(histoDir + ".tmp", company + nodePath + "." + srvMsg.getProp("date"));
        File dirHistoTempFiles = fileTemp.getParentFile();
        File dirHistoFiles = fileHisto.getParentFile();
        try {
            writeLock(nodePath);
            if (!dirHistoFiles.exists()) {
                dirHistoFiles.mkdirs();
            }
            if (!dirHistoTempFiles.exists()) {
                dirHistoTempFiles.mkdirs();
            }
            // The day file is moved aside, appended and moved back, so the file at fileHisto is
            // replaced in one atomic step rather than appended in place. Readers of this nodePath
            // are kept out by the write lock while the file is absent. ATOMIC_MOVE throws if the
            // file system cannot do an atomic move, which ends in the catch below with false.
            if (fileHisto.exists()) {
                Files.move(fileHisto.toPath(), fileTemp.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
            // The type byte is set before getByteArray, so the stored bytes carry type 8.
            srvMsg.setType((byte) 8);
            // Line layout read back everywhere else: field 0 time, 1 sequence, 2 previous, 3 key,
            // 4 the Base64 message. Readers split on tab and use fields 0, 1 and 4.
            String tmpMsg = srvMsg.getProp("time") + "\t" + srvMsg.getSequence() + "\t" + srvMsg.getPrevious() + "\t" + srvMsg.getKey() + "\t" + Base64.getEncoder().encodeToString(srvMsg.getByteArray()) + "\n";
            // Append mode, because fileTemp already holds the moved day content when the file
            // existed.
            out = new BufferedWriter(new FileWriter(fileTemp, true));
            out.write(tmpMsg);
            out.close();
            Files.move(fileTemp.toPath(), fileHisto.toPath(), StandardCopyOption.ATOMIC_MOVE);
            // Index and last sequence are updated only after the final move succeeds, so a failed
            // write leaves the next call still expecting the same sequence.
            this.indexes.put(company + nodePath + "." + srvMsg.getProp("date"), srvMsg.getSequence());
            this.lastSequences.put(company + nodePath, srvMsg.getSequence());
            result = true;
        } catch (Exception e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "histo_srvMsg Exception baseName=" + company + " cachePath=" + nodePath);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    logger.log_srvMsg("NodeLib", "History", Logger.ERR, "histo_srvMsg IOException baseName=" + company + " cachePath=" + nodePath);
                    logger.log_srvMsg("NodeLib", "History", Logger.ERR, ex);
                }
            }
            // Runs on every path out of the try, including failures after the lock was taken.
            writeUnlock(nodePath);
        }
        return result;
    }

    /**
     * Returns the sequence on the last line of the last file in sorted order for this path, or -1
     * when there is no file, the last line is null, or reading fails. This read lock is released
     * before histo_srvMsg takes the write lock, which matters because a ReentrantReadWriteLock
     * cannot upgrade a held read lock.
     */
    private long getLastSequence(String company, String nodePath) {
        try {
            readLock(nodePath);
            // Files come back sorted by name, and the yyMMdd suffix makes the last one the latest
            // day for this path.
            List<Path> files = getFiles(company, nodePath, ".*");
            if (files.isEmpty()) {
                return -1;
            }
            String lastLine = FileUtils.readLastLine(files.get(files.size() - 1).toFile());
            if (lastLine == null) {
                return -1;
            }
            return Long.parseLong(lastLine.split("\t")[1]);
        } catch (IOException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastSequence IOException baseName=" + company + " cachePath=" + nodePath);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
            return -1;
        } finally {
            readUnlock(nodePath);
        }
    }

    /**
     * Returns the check value of the newest stored message, decoded from field 4 of the last line
     * of the last file. With no file, a null last line or a read error, it returns a 32-byte zero
     * array, the same starting value checkAllHashs uses for the first message.
     */
    public byte[] getLastHash(String company, String nodePath) {
        try {
            List<Path> files = getFiles(company, nodePath, ".*");
            if (files.isEmpty()) {
                return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

            }
            try {
                readLock(nodePath);
                String lastLine = FileUtils.readLastLine(files.get(files.size() - 1).toFile());
                if (lastLine == null) {
                    return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                }
                // Field 4 is the Base64 of the stored message bytes; it is rebuilt as a KMessage,
                // then wrapped as a KMsg to read its check.
                KMessage smsg = KMessage.build(Base64.getDecoder().decode(lastLine.split("\t")[4]));
                KMsg msg = KMsg.setMessage(smsg);
                return msg.getCheck();
            } finally {
                readUnlock(nodePath);
            }
        } catch (IOException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastHash IOException baseName=" + company + " cachePath=" + nodePath);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
            return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        }
    }

    /**
     * Returns the stored message with the given sequence, or null when no scanned line has it or
     * reading fails. Only files whose indexed last sequence is at least the requested one are
     * opened, in sorted order. The read lock is taken per file and released between files.
     */
    public KMsg getMsgFromSequence(String company, String nodePath, long sequence) {
        logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getMsgFromSequence baseName=" + company + " cachePath=" + nodePath + " sequence=" + sequence);
        BufferedReader histoReader = null;
        try {
            List<Path> files = getFiles(company, nodePath, sequence);
            for (int i = 0; i < files.size(); i++) {
                try {
                    readLock(nodePath);
                    histoReader = new BufferedReader(new FileReader(files.get(i).toString()));
                    String line;
                    while ((line = histoReader.readLine()) != null) {
                        String[] fields = line.split("\t");
                        // Compared as decimal text, which works because histo_srvMsg writes the
                        // sequence by plain string concatenation of the number.
                        if (fields[1].equals(String.valueOf(sequence))) {
                            KMessage smsg = KMessage.build(Base64.getDecoder().decode(fields[4]));
                            KMsg msg = KMsg.setMessage(smsg);
                            // Closing here and again in the outer finally is harmless, since
                            // closing a closed BufferedReader has no effect.
                            histoReader.close();
                            return msg;
                        }
                    }
                    histoReader.close();
                    histoReader = null;
                } finally {
                    readUnlock(nodePath);
                }
            }
        } catch (IOException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgFromSequence IOException baseName=" + company + " cachePath=" + nodePath + " sequence=" + sequence);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        } finally {
            if (histoReader != null) {
                try {
                    histoReader.close();
                } catch (IOException ex) {
                    logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgFromSequence IOException during histoReader.close baseName=" + company + " cachePath=" + nodePath + " sequence=" + sequence);
                    logger.log_srvMsg("NodeLib", "History", Logger.ERR, ex);
                }
            }
        }
        return null;
    }

    /**
     * Copies every line with fromSequence <= sequence <= toSequence into the search file
     * writerPath, replacing its contents, then returns the first page of 20 from it. Example:
     * stored sequences 3 to 9 with range 5 to 7 copy 5, 6 and 7, and reading 8 stops the scan.
     * When nothing is copied or reading fails, the result is getLastPage with 20 messages instead.
     */
    public ArrayList<KMsg> getMsgFromSequence(String company, String nodePath, long fromSequence, long toSequence, String writerPath) {
        logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getMsgFromSequence baseName=" + company + " cachePath=" + nodePath + " fromSequence=" + fromSequence + " toSequence=" + toSequence + " userId=" + writerPath);
        boolean outOfTime = false;
        ArrayList<KMsg> messages = new ArrayList<>();
        FileWriter writer = null;
        BufferedReader reader = null;
        FileReader fr = null;
        try {
            File writerFile = new File(searchDir, writerPath);
            writer = new FileWriter(writerFile, false);
            String lastMsgRead = "";
            // The old cursor is dropped, so a search that copies nothing leaves no stale cursor on
            // this writerPath.
            searchResults.remove(writerPath);
            List<Path> files = getFiles(company, nodePath, fromSequence);
            for (int i = 0; !outOfTime && i < files.size(); i++) {
                try {
                    readLock(nodePath);
                    fr = new FileReader(files.get(i).toString());
                    reader = new BufferedReader(fr);
                    String line;
                    while (!outOfTime && (line = reader.readLine()) != null) {
                        String[] fields = line.split("\t");
                        long seq = Long.parseLong(fields[1]);
                        // Sequences ascend within and across the sorted files, so the first one
                        // above toSequence ends the whole scan through outOfTime.
                        if (seq >= fromSequence && seq <= toSequence) {
                            lastMsgRead = line + "\n";
                            writer.write(lastMsgRead);
                        } else if (seq > toSequence) {
                            outOfTime = true;
                        }
                    }
                    reader.close();
                    reader = null;
                } finally {
                    readUnlock(nodePath);
                }
            }
            // Closed before getSearchData so the copied lines are flushed when it opens the same
            // file.
            writer.close();
            if (!lastMsgRead.equalsIgnoreCase("")) {
                searchResults.put(writerPath, 0);
                messages = getSearchData("next", 20, writerPath);
            }
        } catch (IOException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgFromSequence IOException baseName=" + company + " cachePath=" + nodePath + " fromSequence=" + fromSequence + " toSequence=" + toSequence);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException ex) {
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgFromSequence IOException during close baseName=" + company + " cachePath=" + nodePath + " fromSequence=" + fromSequence + " toSequence=" + toSequence);
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, ex);
            }
        }
        // Also reached after an IOException, since messages then stays empty.
        if (messages.size() == 0) {
            return this.getLastPage(company, nodePath, 20, false);
        }
        return messages;
    }

    /**
     * Gathers up to nbMessages messages from the end of the history. It starts with the last file
     * in sorted order and moves to earlier files while more are needed, asking each only for the
     * number still missing. Example: nbMessages 5, with 3 lines in the last file and 10 in the one
     * before, gives those 3 plus the 2 that readLastLines returns for the previous file. Without
     * reverse, each earlier file's chunk goes in front of what was gathered; with reverse, it is
     * appended after.
     */
    public ArrayList<KMsg> getFromLastSequence(String company, String nodePath, int nbMessages, boolean reverse) {
        ArrayList<KMsg> messages = new ArrayList<>();
        try {
            List<Path> files = getFiles(company, nodePath, ".*");
            int fileIndex = 0;
            while (messages.size() < nbMessages && fileIndex < files.size()) {
                if (!reverse) {
                    ArrayList<KMsg> tempMessages = new ArrayList<>();
                    tempMessages.addAll(getFromLastSequenceInFile(files.get((files.size() - fileIndex) - 1).toFile(), nbMessages - messages.size(), reverse));
                    fileIndex++;
                    tempMessages.addAll(messages);
                    messages = new ArrayList<>(tempMessages);
                } else {
                    messages.addAll(getFromLastSequenceInFile(files.get((files.size() - fileIndex) - 1).toFile(), nbMessages - messages.size(), reverse));
                    fileIndex++;
                }
            }
        } catch (IOException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getFromLastSequence IOException baseName=" + company + " cachePath=" + nodePath);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        }
        return messages;
    }

    /**
     * Passes every stored message with sequence >= fromSequence to callback.onMessageReaded, file
     * by file in sorted order, with files chosen through the index. A null callback still reads
     * the files but delivers nothing. The read lock is held per file while it is read.
     */
    public void getAllMsgFromSequence(String company, String nodePath, long fromSequence, HistoryCallback callback) {
        BufferedReader histoReader = null;
        try {
            List<Path> files = getFiles(company, nodePath, fromSequence);
            for (int i = 0; i < files.size(); i++) {
                try {
                    readLock(nodePath);
                    histoReader = new BufferedReader(new FileReader(files.get(i).toString()));
                    String line;
                    while ((line = histoReader.readLine()) != null) {
                        String[] fields = line.split("\t");
                        if (Long.parseLong(fields[1]) >= fromSequence) {
                            if (callback != null) {
                                KMessage smsg = KMessage.build(Base64.getDecoder().decode(fields[4]));
                                KMsg msg = KMsg.setMessage(smsg);
                                callback.onMessageReaded(msg);
                            }
                        }
                    }
                    // histoReader keeps pointing at the closed reader, so the outer finally closes
                    // it again, which has no effect on a BufferedReader.
                    histoReader.close();
                } finally {
                    readUnlock(nodePath);
                }
            }
        } catch (IOException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getAllMsgFromSequence IOException baseName=" + company + " cachePath=" + nodePath + " fromSequence=" + fromSequence);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        } finally {
            try {
                if (histoReader != null) {
                    histoReader.close();
                }
            } catch (IOException ex) {
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getAllMsgFromSequence IOException during close baseName=" + company + " cachePath=" + nodePath + " fromSequence=" + fromSequence);
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, ex);
            }
        }
    }

    /**
     * Decodes the lines readLastLines returns for this file into messages, reversing their order
     * when reverse is false; no lock is taken here.
     */
    private ArrayList<KMsg> getFromLastSequenceInFile(File histoFile, int nbMessages, boolean reverse) {
        ArrayList<String> lines = FileUtils.readLastLines(histoFile, nbMessages);
        ArrayList<KMsg> messages = new ArrayList<>();
        for (String line : lines) {
            KMessage smsg = KMessage.build(Base64.getDecoder().decode(line.split("\t")[4]));
            KMsg msg = KMsg.setMessage(smsg);
            messages.add(msg);
        }
        if (!reverse) {
            Collections.reverse(messages);
        }
        return messages;
    }

    /**
     * Collects messages with sequence greater than lastSequence, reading files from the first in
     * sorted order, and stops once nbMessages are gathered. Example: lastSequence 10 and
     * nbMessages 3 give sequences 11, 12 and 13. When nothing follows lastSequence, it returns
     * getLastPage for the same page size instead.
     */
    public ArrayList<KMsg> getNext(String company, String currentCache, long lastSequence, int nbMessages) {
        logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getNext baseName=" + company + " cachePath=" + currentCache + " fromSequence=" + lastSequence + " n=" + nbMessages);
        boolean nextFound = false;
        ArrayList<KMsg> nextCacheMsg = new ArrayList<>();
        BufferedReader histoReader = null;

        try {
            List<Path> files = getFiles(company, currentCache, ".*");
            int fileIndex = 0;
            while (!nextFound && fileIndex < files.size()) {
                try {
                    readLock(currentCache);
                    histoReader = new BufferedReader(new FileReader(files.get(fileIndex).toString()));
                    String line;
                    while (!nextFound && (line = histoReader.readLine()) != null) {
                        String[] fields = line.split("\t");
                        long seq = Long.parseLong(fields[1]);
                        if (seq > lastSequence) {
                            KMessage smsg = KMessage.build(Base64.getDecoder().decode(fields[4]));
                            KMsg msg = KMsg.setMessage(smsg);
                            nextCacheMsg.add(msg);
                        }
                        // Checked after every line, even one that was not added, so nbMessages of
                        // 0 stops after the first line read.
                        if (nextCacheMsg.size() == nbMessages) {
                            nextFound = true;
                        }
                    }
                    fileIndex++;
                    histoReader.close();
                    histoReader = null;
                } finally {
                    readUnlock(currentCache);
                }
            }
        } catch (IOException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getNext IOException baseName=" + company + " cachePath=" + currentCache + " fromSequence=" + lastSequence + " n=" + nbMessages);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        } finally {
            try {
                if (histoReader != null) {
                    histoReader.close();
                }
            } catch (IOException ex) {
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getNext IOException during close baseName=" + company + " cachePath=" + currentCache + " fromSequence=" + lastSequence + " n=" + nbMessages);
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, ex);
            }
        }
        if (nextCacheMsg.size() == 0) {
            return this.getLastPage(company, currentCache, nbMessages, false);

        } else {
            return nextCacheMsg;
        }
    }

    /**
     * Collects every message from the first file onward, up to and including the one with
     * lastSequence, and returns an empty list when that sequence is never reached. With more than
     * nbMessages collected, it returns the nbMessages entries just before the last one, e.g.
     * sequences 0 to 10 with nbMessages 3 give 7, 8 and 9. Otherwise it returns the whole list,
     * lastSequence included.
     */
    public ArrayList<KMsg> getPrevious(String company, String currentCache, long lastSequence, int nbMessages) {
        logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getNext baseName=" + company + " cachePath=" + currentCache + " fromSequence=" + lastSequence + " n=" + nbMessages);
        boolean prevFound = false;
        ArrayList<KMsg> prevCacheMsg = new ArrayList<>();
        BufferedReader histoReader = null;
        try {
            List<Path> files = getFiles(company, currentCache, ".*");
            int fileIndex = 0;
            while (!prevFound && fileIndex < files.size()) {
                try {
                    readLock(currentCache);
                    histoReader = new BufferedReader(new FileReader(files.get(fileIndex).toString()));
                    String line;
                    while (!prevFound && (line = histoReader.readLine()) != null) {
                        String[] fields = line.split("\t");
                        long seq = Long.parseLong(fields[1]);
                        // Every line is decoded whether or not it ends up in the returned window,
                        // since the window is cut only after the scan.
                        KMessage smsg = KMessage.build(Base64.getDecoder().decode(fields[4]));
                        KMsg msg = KMsg.setMessage(smsg);
                        prevCacheMsg.add(msg);
                        if (seq == lastSequence) {
                            prevFound = true;
                        }
                    }
                    fileIndex++;
                    histoReader.close();
                    histoReader = null;
                } finally {
                    readUnlock(currentCache);
                }
            }
        } catch (IOException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getPrevious IOException baseName=" + company + " cachePath=" + currentCache + " fromSequence=" + lastSequence + " n=" + nbMessages);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        } finally {
            try {
                if (histoReader != null) {
                    histoReader.close();
                }
            } catch (IOException ex) {
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getPrevious IOException during close baseName=" + company + " cachePath=" + currentCache + " fromSequence=" + lastSequence + " n=" + nbMessages);
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, ex);
            }
        }
        if (!prevFound) {
            return new ArrayList<>();
        } else if (prevCacheMsg.size() > nbMessages) {
            return new ArrayList<>(prevCacheMsg.subList((prevCacheMsg.size() - 1) - nbMessages, prevCacheMsg.size() - 1));
        } else {
            return prevCacheMsg;
        }
    }

    /**
     * Reads whole files from the first in sorted order until at least nbMessages messages are
     * gathered, then trims to a page whose size follows from the last stored sequence. Without
     * reverse, files are appended in order; with reverse, each file's reversed messages are put in
     * front of those gathered so far.
     */
    public ArrayList<KMsg> getLastPage(String company, String nodePath, int nbMessages, boolean reverse) {
        ArrayList<KMsg> messages = new ArrayList<>();
        try {
            List<Path> files = getFiles(company, nodePath, ".*");
            int fileIterator = 0;
            while (messages.size() < nbMessages && fileIterator < files.size()) {
                if (!reverse) {
                    messages.addAll(getMsgInFile(nodePath, files.get(fileIterator++).toString(), reverse));
                } else {
                    ArrayList<KMsg> tempMessages = new ArrayList<>();
                    tempMessages.addAll(getMsgInFile(nodePath, files.get(fileIterator++).toString(), reverse));
                    tempMessages.addAll(messages);
                    messages = new ArrayList<>(tempMessages);
                }
            }
        } catch (IOException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastPage IOException baseName=" + company + " cachePath=" + nodePath);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        }

        // Trimming applies only when at least a full page was gathered; a shorter list is returned
        // as is.
        if (messages.size() >= nbMessages) {
            long lastSeq = this.getLastSequence(company, nodePath);
            // Example: lastSeq 44 and nbMessages 20 give 45 % 20 = 5, so 5 messages are returned;
            // lastSeq 39 gives 40 % 20 = 0, which becomes a full 20. Without reverse, the first
            // modulo gathered messages are kept; with reverse, the last modulo.
            int modulo = (int) ((lastSeq + 1) % nbMessages);
            if (modulo == 0) {
                modulo = nbMessages;
            }
            if (!reverse) {
                return new ArrayList<>(messages.subList(0, modulo));
            } else {
                return new ArrayList<>(messages.subList(messages.size() - modulo, messages.size()));
            }
        }
        return messages;
    }

    /**
     * Copies the whole day file for date into the search file writerPath and returns its first
     * page of 20. Here the path is histoDir/company/nodePath.yyMMdd, with a slash after company. A
     * missing day file raises FileNotFoundException, which is logged and gives an empty list. The
     * read lock is held for the whole copy.
     */
    public ArrayList<KMsg> getMsgByDate(String company, String nodePath, Date date, String writerPath) {
        logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getMsgByDate baseName=" + company + " cachePath=" + nodePath + " date=" + dateFormat.format(date));
        ArrayList<KMsg> messages = new ArrayList<>();
        FileWriter writer = null;
        BufferedReader reader = null;
        FileReader fr = null;
        try {
            readLock(nodePath);
            File writerFile = new File(searchDir, writerPath);
            writer = new FileWriter(writerFile, false);
            String lastMsgRead = "";
            searchResults.remove(writerPath);
            fr = new FileReader(histoDir + "/" + company + "/" + nodePath + "." + new SimpleDateFormat("yyMMdd").format(date));
            reader = new BufferedReader(fr);
            String line;
            while ((line = reader.readLine()) != null) {
                lastMsgRead = line + "\n";
                writer.write(lastMsgRead);
            }
            writer.close();
            // lastMsgRead is non-empty only if at least one line was copied.
            if (!lastMsgRead.equalsIgnoreCase("")) {
                searchResults.put(writerPath, 0);
                messages = getSearchData("next", 20, writerPath);
            }
        } catch (IOException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgByDate IOException baseName=" + company + " cachePath=" + nodePath + " date=" + dateFormat.format(date) + " format error in history");
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException ex) {
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgByDate IOException during close baseName=" + company + " cachePath=" + nodePath + " date=" + dateFormat.format(date) + " format error in history");
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, ex);
            }
            readUnlock(nodePath);
        }
        return messages;
    }

    /**
     * Copies every line whose timestamp lies between dateBegin and dateEnd into the search file
     * writerPath and returns its first page of 20. Candidate day files come from
     * getFilesBetweenDate, and each line's timestamp is the file's yyMMdd suffix joined with the
     * line's HHmmss field. Parse failures and read errors are logged and give an empty list.
     */
    public ArrayList<KMsg> getMsgByDate(String company, String nodePath, Date dateBegin, Date dateEnd, String writerPath) {
        logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getMsgByDate baseName=" + company + " cachePath=" + nodePath);
        boolean outOfTime = false;
        ArrayList<KMsg> messages = new ArrayList<>();
        FileWriter writer = null;
        BufferedReader reader = null;
        FileReader fr = null;
        try {
            File writerFile = new File(searchDir, writerPath);
            writer = new FileWriter(writerFile, false);
            String lastMsgRead = "";
            searchResults.remove(writerPath);
            ArrayList<String> files = this.getFilesBetweenDate(company, nodePath, dateBegin, dateEnd);
            for (int i = 0; i < files.size(); i++) {
                try {
                    readLock(nodePath);
                    fr = new FileReader(files.get(i));
                    reader = new BufferedReader(fr);
                    // Splitting the full path on dots and taking the last part yields the yyMMdd
                    // suffix.
                    String[] nameFileSplit = files.get(i).split("\\.");

                    String line;
                    while (!outOfTime && (line = reader.readLine()) != null) {
                        String[] fields = line.split("\t");
                        Calendar calMsg = Calendar.getInstance();
                        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
                        calMsg.setTime(format.parse(nameFileSplit[nameFileSplit.length - 1] + fields[0]));

                        // Sign test: begin <= t <= end when both comparisons are non-negative.
                        // Example with begin 10:00 and end 12:00: t 11:00 gives 1 * 1 and is kept;
                        // t 09:00 gives -1 * 1 and is skipped; t 13:00 gives 1 * -1 and, being
                        // after end, sets outOfTime. Two negative comparisons also give a positive
                        // product, which requires end before begin.
                        if ((calMsg.getTime().compareTo(dateBegin)) * ((dateEnd.compareTo(calMsg.getTime()))) >= 0) {

                            lastMsgRead = line + "\n";
                            writer.write(lastMsgRead);

                        } else if (calMsg.getTime().compareTo(dateEnd) > 0) {
                            // Once set, no further lines are read from this or any later file,
                            // though the later files are still opened.
                            outOfTime = true;
                        }

                    }
                    reader.close();
                    reader = null;
                } finally {
                    readUnlock(nodePath);
                }
            }

            writer.close();
            if (!lastMsgRead.equalsIgnoreCase("")) {
                searchResults.put(writerPath, 0);
                messages = getSearchData("next", 20, writerPath);
            }
        } catch (Exception e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgByDate IOException baseName=" + company + " cachePath=" + nodePath);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        } finally {
            try {

                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (fr != null) {
                    fr.close();
                }

            } catch (IOException ex) {
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgByDate IOException during close baseName=" + company + " cachePath=" + nodePath);
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, ex);
            }
        }
        return messages;
    }

    /**
     * Works like the date-range copy, but a line is kept only if its decoded body parses as a JSON
     * object that satisfies every entry of criterias. It returns the first page of 20 from the
     * search file, or an empty list when nothing matched or a step threw. A body that is not a
     * JSON object throws at getAsJsonObject and so ends the search there. No lock is held while
     * the day files are read.
     */
    public ArrayList<KMsg> getByCriteriaAndDate(String company, String nodePath, Date startDate, Date endDate, HashMap<String, String> criterias, String writerPath) {
        logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getMsgByCriteriaAndDate baseName=" + company + " cachePath=" + nodePath);

        KMsg msg;
        ArrayList<KMsg> Msgs = new ArrayList<KMsg>();

        try {
            FileWriter writer = null;
            File searchFile = new File(searchDir, writerPath);
            writer = new FileWriter(searchFile, false);

            String lastLink = "";
            searchResults.remove(writerPath);

            boolean found;
            int done = 0;
            ArrayList<String> files = getFilesBetweenDate(company, nodePath, startDate, endDate);
            for (int i = 0; i < files.size(); i++) {
                BufferedReader br = new BufferedReader(new FileReader(files.get(i)));
                String st;
                String[] pathParts = files.get(i).split("\\.");
                while (done == 0 && (st = br.readLine()) != null) {
                    String[] split = st.split("\t");
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
                    cal.setTime(sdf.parse(pathParts[pathParts.length - 1] + split[0]));
                    // Same sign test as in getMsgByDate: a line is kept when startDate <= t <=
                    // endDate, and a t past endDate stops the scan through done.
                    if ((cal.getTime().compareTo(startDate) * endDate.compareTo(cal.getTime())) >= 0) {
                        if (split.length > 4) {
                            found = true;
                            msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(split[4])));
                            JsonParser parser = new JsonParser();
                            JsonElement element = parser.parse(new String(msg.getBody()));
                            for (Map.Entry<String, String> entrie : ((Map<String, String>) criterias).entrySet()) {
                                // Every criterion must hold: the key must exist, and
                                // Pattern.matches needs the whole value to match. Example:
                                // {"status":"OK|DONE"} accepts "DONE" but rejects "DONE_X". An
                                // empty criteria map accepts every JSON object body.
                                if (!element.getAsJsonObject().has(entrie.getKey()) || !(Pattern.matches(entrie.getValue(), element.getAsJsonObject().get(entrie.getKey()).getAsString()))) {
                                    found = false;
                                }
                            }
                            if (found) {
                                lastLink = st + "\n";
                                writer.write(lastLink);
                            }
                        }
                    } else if (cal.getTime().compareTo(endDate) > 0) {
                        done = 1;
                    }
                }
                br.close();
            }
            writer.close();
            if (!lastLink.equalsIgnoreCase("")) {
                searchResults.put(writerPath, 0);
                Msgs = getSearchData("next", 20, writerPath);
            }
        } catch (Exception e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgByCriteriaAndDate IOException baseName=" + company + " cachePath=" + nodePath);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        }
        return Msgs;
    }

    /**
     * Scans every day file of the path with no date limit, copying each line whose body is a JSON
     * object that meets every criterion, checked as in getByCriteriaAndDate. The cursor is set to
     * 0 before scanning. The result is an empty list if nothing matched, otherwise the first page
     * of 20. Bodies that parse to a non-object are skipped.
     */
    public ArrayList<KMsg> getByCriteria(String company, String nodePath, HashMap<String, String> criterias, String writerPath) {
        KMsg msg;
        boolean empty = true;
        try {
            FileWriter writer = null;
            File searchFile = new File(searchDir, writerPath);
            writer = new FileWriter(searchFile, false);

            List<Path> files = getFiles(company, nodePath, ".*");
            searchResults.remove(writerPath);
            searchResults.put(writerPath, 0);

            boolean found;
            for (Path file : files) {
                BufferedReader br = new BufferedReader(new FileReader(file.toString()));
                String st;
                while ((st = br.readLine()) != null) {
                    String[] split = st.split("\t");
                    // Lines with fewer than five tab fields carry no message and are skipped.
                    if (split.length > 4 && split[4] != null) {
                        msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(split[4])));
                        JsonParser parser = new JsonParser();
                        JsonElement element = parser.parse(new String(msg.getBody()));
                        if (element.isJsonObject()) {
                            found = true;
                            for (Map.Entry<String, String> entrie : ((Map<String, String>) criterias).entrySet()) {
                                if (!element.getAsJsonObject().has(entrie.getKey()) || !(Pattern.matches(entrie.getValue(), element.getAsJsonObject().get(entrie.getKey()).getAsString()))) {
                                    found = false;
                                }
                            }
                            if (found) {
                                empty = false;
                                writer.write(st + "\n");
                            }
                        }
                    }
                }
                br.close();
            }
            writer.close();
        } catch (IOException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getByCriteria IOException baseName=" + company + " cachePath=" + nodePath);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        }
        if (empty) return new ArrayList<KMsg>();
        return getSearchData("next", 20, writerPath);
    }

    /**
     * Scans every day file of the path and copies the lines whose body fully matches exp, then
     * returns the first page of 20, or an empty list when none matched. TYPE_STRING matches the
     * body decoded with the platform charset; TYPE_BYTEARRAY matches its hex form.
     */
    public ArrayList<KMsg> getByRegex(String company, String nodePath, String exp, String type, String writerPath) {
        logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getByRegex cachePath=" + nodePath + " regex=" + exp + " type=" + type);

        KMsg msg;

        // Starts true and turns false on the first match, so true at the end means nothing was
        // found.
        boolean found = true;
        try {
            FileWriter writer = null;
            File searchFile = new File(searchDir, writerPath);
            writer = new FileWriter(searchFile, false);

            List<Path> files = getFiles(company, nodePath, ".*");
            searchResults.remove(writerPath);
            searchResults.put(writerPath, 0);

            for (Path file : files) {
                BufferedReader br = new BufferedReader(new FileReader(file.toString()));
                String st;
                while ((st = br.readLine()) != null) {
                    String[] split = st.split("\t");
                    if (split.length > 4 && split[4] != null) {
                        msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(split[4])));
                        switch (type) {
                            case TYPE_STRING:
                                if ((Pattern.matches(exp, new String(msg.getBody())))) {
                                    found = false;
                                    writer.write(st + "\n");
                                }
                                break;
                            // exp is upper-cased before matching, so "0a.*" is tried as "0A.*".
                            case TYPE_BYTEARRAY:
                                // the body is matched as an upper-case hex string
                                if ((Pattern.matches(exp.toUpperCase(), HexString.toHexString(msg.getBody())))) {
                                    found = false;
                                    writer.write(st + "\n");
                                }
                                break;
                        }
                    }
                }
                br.close();
            }
            writer.close();
        } catch (IOException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        }
        if (found) return new ArrayList<KMsg>();
        return getSearchData("next", 20, writerPath);
    }

    /**
     * Returns one page of up to nbMessages decoded entries from the search file writerPath and
     * moves that path's cursor; "previous" pages backward, and any other value pages forward. A
     * writerPath without a cursor gives an empty list; a failure while reading returns what was
     * decoded so far.
     */
    public ArrayList<KMsg> getSearchData(String nextOrPrevious, int nbMessages, String writerPath) {
        BufferedReader reader = null;
        ArrayList<KMsg> messages = new ArrayList<>();

        if (searchResults.containsKey(writerPath)) {
            int currentIndex = searchResults.get(writerPath);
            boolean finalLine = false;
            try {
                reader = new BufferedReader(new FileReader(searchDir + "/" + writerPath));
                String line;
                int messagesFound = 0;
                if (nextOrPrevious.equalsIgnoreCase("previous")) {
                    int end = 0;
                    // After a forward page the cursor points past it, so stepping back ends one
                    // page before the cursor, never below the first page. Examples with nbMessages
                    // 20: cursor 60 gives end 40 and entries 20 to 39; cursor 40 gives end 20 and
                    // entries 0 to 19; cursor 30 also gives end 20.
                    if ((currentIndex - nbMessages) < nbMessages) {
                        end = nbMessages;
                    } else {
                        end = currentIndex - nbMessages;
                    }
                    searchResults.put(writerPath, end);
                    while (!finalLine && (line = reader.readLine()) != null) {
                        if (messagesFound >= end - nbMessages && messagesFound < end) {
                            KMessage smsg = KMessage.build(Base64.getDecoder().decode(line.split("\t")[4]));
                            KMsg msg = KMsg.setMessage(smsg);
                            messages.add(msg);
                        }
                        messagesFound++;
                        if (messagesFound == end) {
                            finalLine = true;
                        }
                    }
                } else {
                    // Reads entries cursor to cursor + nbMessages - 1 and moves the cursor to end.
                    // Example: 45 entries, cursor 40 and nbMessages 20 return entries 40 to 44.
                    int end = currentIndex + nbMessages;
                    while (!finalLine && (line = reader.readLine()) != null) {
                        if (messagesFound >= currentIndex && messagesFound < end) {
                            KMessage smsg = KMessage.build(Base64.getDecoder().decode(line.split("\t")[4]));
                            KMsg msg = KMsg.setMessage(smsg);
                            messages.add(msg);
                        }
                        messagesFound++;
                        if (messagesFound == end) {
                            finalLine = true;
                        }
                    }
                    // The file ended before end, so the cursor stops at the entry count, 45 in the
                    // example.
                    if (!finalLine) {
                        end = messagesFound;
                    }
                    if (messages.size() != 0) {
                        searchResults.put(writerPath, end);

                    } else {
                        // With the cursor at or past the end of a non-empty file, it steps back
                        // one page size and reads again, so a forward page at the end repeats the
                        // final window. With 45 entries and cursor 45, the retry from 25 returns
                        // entries 25 to 44. An empty file returns at once, which ends this
                        // recursion.
                        if (messagesFound == 0) {
                            return messages;
                        }
                        searchResults.put(writerPath, currentIndex - nbMessages);
                        return getSearchData(nextOrPrevious, nbMessages, writerPath);

                    }
                }
            } catch (Exception e) {
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getSearchData Exception nextOrPrevious=" + nextOrPrevious + " nbMessages=" + nbMessages + " userId=" + writerPath);
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }

                } catch (IOException ex) {
                    logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getSearchData IOException nextOrPrevious=" + nextOrPrevious + " nbMessages=" + nbMessages + " userId=" + writerPath);
                    logger.log_srvMsg("NodeLib", "History", Logger.ERR, ex);
                }
            }
        }
        return messages;
    }

    /**
     * Resets the cursor to the start and returns the first page.
     */
    public ArrayList<KMsg> getFirstSearch(int nbMessages, String writerPath) {
        searchResults.put(writerPath, 0);
        return getSearchData("next", nbMessages, writerPath);
    }

    /**
     * Positions the cursor at the start of the last page, then returns a page of 20 from there,
     * whatever nbMessages was.
     */
    public ArrayList<KMsg> getLastSearch(int nbMessages, String writerPath) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(searchDir + "/" + writerPath));
            String line;
            int messagesFound = 0;
            while ((line = reader.readLine()) != null) {
                messagesFound++;
            }
            // Example: 45 entries with nbMessages 20 give 45 % 20 = 5 and cursor 40, while 40
            // entries give 0, taken as a full page, and cursor 20. nbMessages 0 throws
            // ArithmeticException here, which is logged and leaves the cursor unchanged.
            int modulo = messagesFound % nbMessages;
            if (modulo == 0) {
                modulo = nbMessages;
            }
            searchResults.put(writerPath, messagesFound - modulo);
        } catch (Exception e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastSearch Exception pageSize=" + nbMessages + " userId=" + writerPath);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastSearch IOException pageSize=" + nbMessages + " userId=" + writerPath);
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, ex);
            }
        }
        return getSearchData("next", 20, writerPath);
    }

    /**
     * Counts the lines of the search file writerPath and, on success, resets its cursor to 0. It
     * returns a KMsg(0) keyed "exportFileNbLines" whose body is the count in decimal text; if the
     * file cannot be read, the count stays 0.
     */
    public KMsg getExportSearch(String writerPath) {
        BufferedReader reader = null;
        int messagesFound = 0;
        try {
            reader = new BufferedReader(new FileReader(searchDir + "/" + writerPath));
            String line;

            while ((line = reader.readLine()) != null) {
                messagesFound++;
            }
            searchResults.put(writerPath, 0);

        } catch (FileNotFoundException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getExportSearch FileNotFoundException userId=" + writerPath);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
            KMsg msg = new KMsg(0);
            msg.setKey("exportFileNbLines");
            msg.setBody("0".getBytes());
        } catch (IOException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getExportSearch IOException userId=" + writerPath);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
            KMsg msg = new KMsg(0);
            msg.setKey("exportFileNbLines");
            msg.setBody("0".getBytes());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getExportSearch IOException during close userId=" + writerPath);
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, ex);
            }
        }
        KMsg msg = new KMsg(0);
        msg.setKey("exportFileNbLines");
        msg.setBody(("" + messagesFound).getBytes());

        return msg;
    }

    /**
     * Lists the day files of company/cachePath whose suffix after the dot matches regex, found by
     * walking all of histoDir and sorted by path. The Finder pattern begins with the quoted
     * absolute path, with backslashes turned into forward slashes, so regex applies only to the
     * part after the dot. The read lock on cachePath is held during the walk.
     */
    private List<Path> getFiles(String company, String cachePath, String regex) throws IOException {
        try {
            readLock(cachePath);
            Path composedPath = Paths.get(histoDir.toString() + "/" + company, cachePath);
            FileUtils.Finder finder = new FileUtils.Finder(Pattern.quote(composedPath.toAbsolutePath().toString().replace("\\", "/")) + "\\." + regex);
            Files.walkFileTree(histoDir.toPath(), finder);
            List<Path> result = finder.get();
            Collections.sort(result);
            return result;
        } finally {
            readUnlock(cachePath);
        }
    }

    /**
     * Picks from the in-memory index the files of company + cachePath whose last sequence is at
     * least fromSequence, since a file ending below it cannot hold that sequence; the result is
     * sorted. Example: indexed files ending at 9 and 19 with fromSequence 12 give only the second.
     * The index holds only files seen at construction or written through this instance.
     */
    private List<Path> getFiles(String company, String cachePath, Long fromSequence) {
        ArrayList<Path> result = new ArrayList<>();
        for (Map.Entry<String, Long> entry : indexes.entrySet()) {
            // The key is cut at its first dot, so the part before it must equal company +
            // cachePath exactly.
            if (entry.getKey().split("\\.")[0].equals(company + cachePath) && entry.getValue() >= fromSequence) {
                result.add(Paths.get(histoDir.toString(), entry.getKey()));
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Decodes every line of one day file in order, reversing the list when reverse is true; a read
     * error is logged and returns what was decoded so far.
     */
    private ArrayList<KMsg> getMsgInFile(String cachePath, String file, boolean reverse) throws NumberFormatException {
        ArrayList<KMsg> messages = new ArrayList<>();
        BufferedReader reader = null;
        try {
            readLock(cachePath);
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                KMessage smsg = KMessage.build(Base64.getDecoder().decode(line.split("\t")[4]));
                KMsg msg = KMsg.setMessage(smsg);
                messages.add(msg);
            }
        } catch (IOException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgInFile IOException file=" + file);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgInFile IOException during close file=" + file);
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, ex);
            }
            readUnlock(cachePath);
        }
        if (reverse) {
            Collections.reverse(messages);
        }
        return messages;
    }

    /**
     * Returns, sorted, the absolute paths of the day files for nodePath whose yyMMdd suffix falls
     * on a day from dateBegin's to dateEnd's, inclusive. Files are listed from the directory that
     * holds nodePath's last segment, and a name must have that segment before its first dot. A
     * name whose part after the first dot is not a yyMMdd date is logged and skipped.
     */
    private ArrayList<String> getFilesBetweenDate(String company, String nodePath, Date dateBegin, Date dateEnd) throws IOException {
        try {
            readLock(nodePath);
            ArrayList<String> files = new ArrayList<>();
            String[] nodePathParts = nodePath.split("/");
            String lastKeyInPath = nodePathParts[nodePathParts.length - 1];
            // directory part of the path: the last occurrence of the last key is removed
            String parentPath = nodePath.replaceFirst("(?s)" + Pattern.quote(lastKeyInPath) + "(?!.*?" + Pattern.quote(lastKeyInPath) + ")", "");
            // Example: nodePath "/a/b" gives lastKeyInPath "b", parentPath "/a/" and, for company
            // "c1", the directory histoDir/c1/a/. "/b/b" gives "/b/", since only the final "b" is
            // removed.
            File cacheDir = new File(histoDir.getAbsolutePath() + "/" + company + parentPath);
            File listOfFiles[] = cacheDir.listFiles();
            int l = listOfFiles.length;
            for (int i = 0; i < l; i++) {
                File temp = listOfFiles[i];
                if (!temp.isDirectory()) {
                    String[] fileNameParts = temp.getName().split("\\.");
                    Date dateFile = null;
                    try {
                        dateFile = new SimpleDateFormat("yyMMdd").parse(fileNameParts[1]);
                        // The window is widened to whole days, from midnight of dateBegin's day to
                        // 23:59:59 of dateEnd's day, because a file date parses to midnight.
                        Calendar beginDate = Calendar.getInstance();
                        beginDate.setTime(dateBegin);
                        beginDate.set(Calendar.HOUR_OF_DAY, 00);
                        beginDate.set(Calendar.MINUTE, 00);
                        beginDate.set(Calendar.SECOND, 00);
                        beginDate.set(Calendar.MILLISECOND, 0);
                        Calendar endDate = Calendar.getInstance();
                        endDate.setTime(dateEnd);
                        endDate.set(Calendar.HOUR_OF_DAY, 23);
                        endDate.set(Calendar.MINUTE, 59);
                        endDate.set(Calendar.SECOND, 59);
                        // Same sign test as for lines, applied to the file date. A file dated
                        // dateBegin's own day is kept even when dateBegin falls late in that day,
                        // thanks to the widening above.
                        if (fileNameParts[0].equals(lastKeyInPath) && (dateFile.compareTo(beginDate.getTime())) * ((endDate.getTime().compareTo(dateFile))) >= 0) {
                            files.add(temp.getAbsolutePath());
                        }
                    } catch (ParseException e) {
                        logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getFilesBetweenDate ParseException baseName=" + company + " cachePath=" + nodePath + " fromDate=" + dateBegin + " toDate=" + dateEnd);
                        logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
                    }
                }
            }
            Collections.sort(files);
            return files;
        } finally {
            readUnlock(nodePath);
        }
    }

    /**
     * Replays the whole chain of the path and returns true only if every stored message meets two
     * tests. Its sequence must be one past the previous, starting at 0. Its check must equal the
     * Hash of its frames, computed with the previous message's hash in its check field and
     * starting from 32 zero bytes. The first mismatch is logged and returns false; read or
     * algorithm errors also return false, and a path with no files returns true.
     */
    public boolean checkAllHashs(String company, String cachePath) {
        BufferedReader histoReader = null;
        List<Path> files;
        try {
            files = getFiles(company, cachePath, ".*");
            long lastSeq = -1;
            byte[] lastHash = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            for (Path file : files) {
                try {
                    readLock(cachePath);
                    histoReader = new BufferedReader(new FileReader(file.toString()));
                    String line;
                    while ((line = histoReader.readLine()) != null) {
                        String[] fields = line.split("\t");
                        KMsg msg = KMsg.setMessage(KMsg.build(Base64.getDecoder().decode(fields[4])));
                        byte[] expectedHash = msg.getCheck();
                        // The stored check is kept aside and replaced by the previous hash before
                        // hashing, so each hash covers its predecessor's.
                        msg.setCheck(lastHash);
                        Hash hash = new Hash(msg.getFrames());
                        lastHash = hash.getHash();
                        long expectedSeq = msg.getSequence();
                        // After a match, lastHash equals the stored check and serves as the
                        // predecessor value for the next line.
                        if (!Arrays.equals(lastHash, expectedHash) || expectedSeq != lastSeq + 1) {
                            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "checkAllHashs cachePath: " + cachePath + " uncorrect hash or sequence key: " + msg.getKey() + " sequence: " + msg.getSequence() + " lastSeq: " + lastSeq + " hash:" + Arrays.toString(expectedHash) + " lastHash:" + Arrays.toString(lastHash));
                            histoReader.close();
                            return false;
                        }
                        lastSeq = expectedSeq;
                    }
                    histoReader.close();
                    histoReader = null;
                } finally {
                    readUnlock(cachePath);
                }
            }
            return true;
        } catch (IOException | NoSuchAlgorithmException e) {
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, "checkAllHashs IOException baseName=" + company + " cachePath=" + cachePath);
            logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);

        } finally {
            try {
                if (histoReader != null) {
                    histoReader.close();
                }
            } catch (IOException ex) {
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, "checkAllHashs IOException during close baseName=" + company + " cachePath=" + cachePath);
                logger.log_srvMsg("NodeLib", "History", Logger.ERR, ex);
            }
        }
        return false;
    }

    /**
     * synchronized, so two threads asking for a new origin at once cannot install different locks;
     * entries are never removed.
     */
    private synchronized void addLock(String origin) {
        if (!this.locks.containsKey(origin)) {
            this.locks.put(origin, new ReentrantReadWriteLock());
            ReadWriteLock lock = this.locks.get(origin);
            this.writeLocks.put(origin, lock.writeLock());
            this.readLocks.put(origin, lock.readLock());
        }
    }

    /**
     * Blocks until no thread holds the read or write lock of origin. A thread already holding its
     * own read lock would wait here indefinitely, since ReentrantReadWriteLock does not upgrade.
     */
    private void writeLock(String origin) {
        addLock(origin);
        this.writeLocks.get(origin).lock();
    }

    /**
     * Needs a matching writeLock by the same thread; otherwise the lock throws
     * IllegalMonitorStateException.
     */
    private void writeUnlock(String origin) {
        this.writeLocks.get(origin).unlock();
    }

    /**
     * Reentrant, so a nested call on the same origin, such as getLastSequence calling getFiles,
     * just raises the hold count.
     */
    private void readLock(String origin) {
        addLock(origin);
        this.readLocks.get(origin).lock();
    }

    /**
     * Each call must match one earlier readLock on the same origin by the same thread.
     */
    private void readUnlock(String origin) {
        this.readLocks.get(origin).unlock();
    }
}
