/*
 * Keeps an on-disk, per-key history of messages and answers replay and search queries over it.
 * Each accepted message is appended as one tab-separated line (time, sequence, previous, key,
 * base64 message) to a day file named after the key with a yyMMdd suffix under histo. The append
 * is made on a copy in histo.tmp, which is then moved over the original. Writes must carry the
 * next sequence number, calcHash chains each message's check to the previous one, and
 * checkAllHashs later replays that chain. Search methods copy matching lines into a per-user file
 * under histo_requests and reset that user's entry in searchPositions; getSearchData,
 * getFirstSearch and getLastSearch then page through that file in fixed-size steps.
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
 * Only histo_srvMsg locks the instance; the three HashMaps and the search files are otherwise read
 * and written without synchronization.
 */
public class History {
	public static final String TYPE_JSON = "json";
	public static final String TYPE_STRING = "string";
	public static final String TYPE_BYTEARRAY = "bytearray";
	private File histoDir = null;
	private File searchDir = null;
	/**
	 * Root directory under which histo, histo.tmp and histo_requests live; changing it later
	 * through setFilesPath does not move those directories.
	 */
	public String filesPath = null;
	public File logParamFile = null;
	/**
	 * Static, so each History built with a path replaces the logger seen by all instances.
	 */
	public static Logger logger = null;
	/**
	 * Last written sequence per key as passed to histo_srvMsg; filled lazily from the newest day
	 * file, and -1 when the key has no stored lines.
	 */
	private HashMap<String, Long> lastSequences = new HashMap<String, Long>();
	/**
	 * Check value of the last message per cache path, which calcHash uses as the chain input for
	 * the next message; filled lazily from disk and updated on each write.
	 */
	private HashMap<String, byte[]> lastChecks = new HashMap<String, byte[]>();
	/**
	 * Day format for history file suffixes, so the lexical order of suffixes follows calendar
	 * order as long as the two-digit years do not wrap.
	 */
	public static DateFormat dateFormat = new SimpleDateFormat("yyMMdd");
	public static DateFormat timeFormat = new SimpleDateFormat("HHmmss");
	/**
	 * Per-user line offset into that user's search file. A user with no entry gets empty pages
	 * from getSearchData. This stays null unless the path constructor ran with a non-null path.
	 */
	private HashMap<String, Integer> searchPositions = null;

	/**
	 * Leaves histoDir, searchDir and searchPositions null, and setFilesPath does not set them
	 * afterwards.
	 */
	public History() throws Exception {
	}

	/**
	 * With a null path nothing is created. Otherwise it makes histo and histo_requests if missing
	 * and deletes whatever histo.tmp still holds, so half-written copies from an interrupted
	 * histo_srvMsg are not reused. It also registers a shutdown hook that logs on JVM exit.
	 */
	public History(String _filesPath) {
		this.filesPath = _filesPath;
		if (filesPath != null) {
			logger = new Logger(filesPath);
			this.histoDir = new File(filesPath + "/histo");
			if (!this.histoDir.exists()) {
				this.histoDir.mkdirs();
			}
			this.searchDir = new File(filesPath + "/histo_requests");
			if (!this.searchDir.exists()) {
				this.searchDir.mkdirs();
			}
			// Clean up leftovers of interrupted writes
			Path directory = Paths.get(filesPath + "/histo.tmp");
			// Files are deleted as they are visited and each directory after its contents, so the
			// whole histo.tmp tree, root included, is removed. When histo.tmp does not exist, the
			// walk fails with an IOException that is only logged.
			try {
				Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
						Files.delete(file);
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
						Files.delete(dir);
						return FileVisitResult.CONTINUE;
					}
				});
			} catch (IOException e) {
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			}
			this.searchPositions = new HashMap<String, Integer>();
			logger = new Logger(filesPath);
			logger.log_srvMsg("NodeLib", "History", Logger.INFO, "HISTORY histoDir=" + this.histoDir);
			logger.log_srvMsg("NodeLib", "History", Logger.INFO, "HISTORY searchDir=" + this.searchDir);
			// The hook synchronizes on its own Thread object, not on this History, so it does not
			// wait for a write in progress.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public final void run() {
					synchronized (this) {
						logger.log_srvMsg("NodeLib", "History", Logger.ERR, "Shutdown hook ran!");
					}
				}

			});
		}
	}

	/**
	 * Only the string changes; histoDir, searchDir and the logger keep the directories chosen by
	 * the constructor.
	 */
	public void setFilesPath(String _filesPath) {
		this.filesPath = _filesPath;
	}

	/**
	 * Appends one message and returns true only when it was stored. Its sequence must be exactly
	 * one more than the last stored for key, so the first message of a key must be 0, since
	 * lastSequence gives -1. For example, with 41 stored, 42 is written, while 43 returns false
	 * without touching disk. Any exception also returns false.
	 */
	public boolean histo_srvMsg(String cacheRoot, String key, KMsg msg) {
		synchronized (this) {
			logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "histo_srvMsg cachePath=" + key + " seq=" + msg.getSequence());
			// The first write for a key since startup reads the last sequence from disk; later
			// writes rely on the cached value.
			if (lastSequences.get(key) == null) {
				lastSequences.put(key, lastSequence(cacheRoot, key));
			}
			if (lastSequences.get(key) != msg.getSequence() - 1) {
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, "histo_srvMsg ERR SEQ");
				return false;
			}
			boolean result = true;
			BufferedWriter writerTmp = null;
			try {
				// Path is histo/<cacheRoot><key>.<date prop>, with no separator added between
				// cacheRoot and key. within throws for anything resolving outside histo, which
				// ends in the catch with false.
				File filePath = within(histoDir, cacheRoot + key + "." + msg.getProp("date"));
				// Mirror path under histo.tmp; the append happens on this copy, so the live day
				// file is never left half-written.
				File fileTmpPath = within(new File(histoDir + ".tmp"), cacheRoot + key + "." + msg.getProp("date"));
				File fileBaseDir = filePath.getParentFile();
				File fileTmpBaseDir = fileTmpPath.getParentFile();
				if (!fileBaseDir.exists()) {
					fileBaseDir.mkdirs();
				}
				if (!fileTmpBaseDir.exists()) {
					fileTmpBaseDir.mkdirs();
				}
				// Existing lines are copied first so the append extends them; for a new day the
				// FileWriter below creates the temp file.
				if (filePath.exists()) {
					Files.copy(filePath.toPath(), fileTmpPath.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				// Stored under the message's own cache path rather than under key, and set here
				// before the file write; it becomes the chain input calcHash uses for the next
				// message on that path.
				lastChecks.put(msg.getCachePath(), msg.getCheck());
				msg.setType((byte) 8);
				// Line format: time, sequence, previous, key, base64 message
				String data = msg.getProp("time") + "\t" + msg.getSequence() + "\t" + msg.getPrevious() + "\t"
						+ msg.getKey() + "\t" + Base64.getEncoder().encodeToString(msg.getByteArray()) + "\n";
				// Append mode keeps the copied lines and puts the new line at the end.
				writerTmp = new BufferedWriter(new FileWriter(fileTmpPath, true));
				writerTmp.write(data);
				writerTmp.close();
				// Replaces the live file with the temp copy in one atomic move, which also
				// consumes the temp file.
				Files.move(fileTmpPath.toPath(), filePath.toPath(), StandardCopyOption.ATOMIC_MOVE);
				// Advanced only after the move, so a failed write leaves the expected next
				// sequence unchanged and the same sequence can be sent again.
				lastSequences.put(key, msg.getSequence());
			} catch (Exception e) {
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
				result = false;
			}
			return result;
		}
	}

	/**
	 * Reads the newest day file of the key to its end and parses the second column of its last
	 * line. Returns -1 when there are no files, the last file is empty, or reading fails. A
	 * non-numeric second column throws NumberFormatException out of this method.
	 */
	private long lastSequence(String cacheRoot, String key) {
		try {
			BufferedReader reader = null;
			String line = null;
			String lastLine = null;
			// findFiles sorts by path, so the last entry carries the latest yyMMdd suffix when all
			// the key's files share one directory and name prefix.
			ArrayList<Path> paths = (ArrayList<Path>) findFiles(cacheRoot, key, "*");
			if (paths.size() == 0) {
				return -1;
			}
			reader = new BufferedReader(new FileReader(paths.get(paths.size() - 1).toString()));
			while ((line = reader.readLine()) != null) {
				lastLine = line;
			}
			reader.close();
			if (lastLine == null) {
				return -1;
			} else {
				String fields[] = lastLine.split("\t");
				return Long.parseLong(fields[1]);
			}
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			return -1;
		}
	}

	/**
	 * Same scan as lastSequence, but it decodes the base64 fifth column of the last line and
	 * returns that message's check. With nothing stored or on a read error it returns an
	 * eight-byte zero array, the same start value checkAllHashs uses.
	 */
	private byte[] lastCheck(String cacheRoot, String key) {
		try {
			BufferedReader reader = null;
			String line = null;
			String lastLine = null;
			ArrayList<Path> paths = (ArrayList<Path>) findFiles(cacheRoot, key, "*");
			if (paths.size() == 0) {
				return new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
			}
			reader = new BufferedReader(new FileReader(paths.get(paths.size() - 1).toString()));
			while ((line = reader.readLine()) != null) {
				lastLine = line;
			}
			reader.close();
			if (lastLine == null) {
				return new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
			} else {
				String fields[] = lastLine.split("\t");
				KMsg msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(fields[4])));
				return msg.getCheck();
			}
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			return new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		}
	}

	/**
	 * Computes the check for a message: its check field is set to the previous check of its cache
	 * path, then KCrc runs over its frames and that result is returned. histo_srvMsg records the
	 * message's check in lastChecks, so the value stored with one message is the input for the
	 * next calcHash on that path.
	 */
	public byte[] calcHash(String cacheRoot, KMessage _kMsg) {
		KMsg msg = KMsg.setMessage(_kMsg);
		// A cache miss reads the last stored check from disk once; after that the in-memory value
		// is used.
		if (this.lastChecks.get(msg.getCachePath()) == null) {
			this.lastChecks.put(msg.getCachePath(), lastCheck(cacheRoot, msg.getCachePath()));
		}
		msg.setCheck(this.lastChecks.get(msg.getCachePath()));
		KCrc crc = new KCrc(msg.getFrames());
		byte[] hash = crc.get();
		return hash;
	}

	/**
	 * Scans all day files in sorted order for the first line whose sequence column equals the
	 * decimal text of sequenceNumber. Returns that message, or null when nothing matches or
	 * reading fails.
	 */
	public KMsg getMsgFromSequence(String cacheRoot, String key, long sequenceNumber) {
		logger.log_srvMsg("NodeLib", "History", Logger.DEBUG,
				"getMsgFromSequence baseName=" + cacheRoot + " cachePath=" + key + " sequence=" + sequenceNumber);
		try {
			BufferedReader reader = null;
			String line = null;
			ArrayList<Path> paths = (ArrayList<Path>) findFiles(cacheRoot, key, "*");
			int fileIndex = 0;
			while (fileIndex < paths.size()) {
				reader = new BufferedReader(new FileReader(paths.get(fileIndex).toString()));
				while ((line = reader.readLine()) != null) {
					String fields[] = line.split("\t");
					// A text comparison, so the column must be written exactly as String.valueOf
					// writes the number, which the concatenation in histo_srvMsg produces.
					if (fields[1].equals(String.valueOf(sequenceNumber))) {
						KMsg msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(fields[4])));
						reader.close();
						return msg;
					}
				}
				reader.close();
				fileIndex++;
			}
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR,
					"getMsgFromSequence IOException baseName=" + cacheRoot + " cachePath=" + key + " sequence="
							+ sequenceNumber);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		return null;
	}

	/**
	 * Starts a paged search by copying every stored line with start <= sequence <= end to the
	 * user's search file, then returns the first page of 20 through getSearchData. For start 5 and
	 * end 30 the file holds 26 lines, and the result is sequences 5 to 24.
	 */
	public ArrayList<KMsg> getMsgFromSequence(String cacheRoot, String key, long startSequenceNumber,
			long endSequenceNumber, String userId) {
		logger.log_srvMsg("NodeLib", "History", Logger.DEBUG,
				"getMsgFromSequence baseName=" + cacheRoot + " cachePath=" + key + " fromSequence="
						+ startSequenceNumber + " toSequence=" + endSequenceNumber + " userId=" + userId);
		ArrayList<KMsg> messages = new ArrayList<KMsg>();
		try {
			FileWriter writer = null;
			BufferedReader reader = null;
			String line = null;
			boolean stop = false;
			String lastLine = "";
			// within keeps userId from naming a file outside histo_requests, and false as the
			// second argument truncates any previous search of this user.
			File fileSearch = within(searchDir, userId);
			writer = new FileWriter(fileSearch, false);
			// Removed first and set again only when at least one line was written, so an empty
			// result leaves the user with no search position.
			searchPositions.remove(userId);
			ArrayList<Path> paths = (ArrayList<Path>) findFiles(cacheRoot, key, "*");
			int fileIndex = 0;
			// Sequences are taken to rise through the sorted files, so the first sequence above
			// end stops both loops.
			while (!stop && fileIndex < paths.size()) {
				reader = new BufferedReader(new FileReader(paths.get(fileIndex).toString()));
				while (!stop && (line = reader.readLine()) != null) {
					String fields[] = line.split("\t");
					long currentSequenceNumber = Long.parseLong(fields[1]);
					if (currentSequenceNumber >= startSequenceNumber && currentSequenceNumber <= endSequenceNumber) {
						lastLine = line + "\n";
						writer.write(lastLine);
					} else if (currentSequenceNumber > endSequenceNumber) {
						stop = true;
					}
				}
				fileIndex++;
				reader.close();
			}
			writer.close();
			// lastLine is non-empty only if some line was written.
			if (!lastLine.equalsIgnoreCase("")) {
				this.searchPositions.put(userId, 0);
				messages = getSearchData("next", 20, userId);
			}
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR,
					"getMsgFromSequence IOException baseName=" + cacheRoot + " cachePath=" + key + " fromSequence="
							+ startSequenceNumber + " toSequence=" + endSequenceNumber);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		// An empty range, such as one starting after the newest sequence, or a read error, returns
		// the newest page from getLastPage instead of an empty list.
		if (messages.size() == 0) {
			return this.getLastPage(cacheRoot, key, 20);
		}
		return messages;
	}

	/**
	 * Returns every stored message with sequence >= sequenceNumber across all day files, with no
	 * page limit and no fallback. On a read error, the messages gathered so far are returned.
	 */
	public ArrayList<KMsg> getAllMsgFromSequence(String cacheRoot, String key, long sequenceNumber) {
		ArrayList<KMsg> messages = new ArrayList<KMsg>();
		try {
			BufferedReader reader = null;
			String line = null;
			ArrayList<Path> paths = (ArrayList<Path>) findFiles(cacheRoot, key, "*");
			int fileIndex = 0;
			while (fileIndex < paths.size()) {
				reader = new BufferedReader(new FileReader(paths.get(fileIndex).toString()));
				while ((line = reader.readLine()) != null) {
					String fields[] = line.split("\t");
					long currentSequenceNumber = Long.parseLong(fields[1]);
					if (currentSequenceNumber >= sequenceNumber) {
						messages.add(KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(fields[4]))));
					}
				}
				fileIndex++;
				reader.close();
			}
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		return messages;
	}

	/**
	 * Returns up to numberMessage messages with a sequence strictly greater than sequenceNumber,
	 * in file order. When none follow, for example when sequenceNumber is the newest, it returns
	 * getLastPage instead.
	 */
	public ArrayList<KMsg> getNext(String cacheRoot, String key, long sequenceNumber, int numberMessage) {
		logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getNext baseName=" + cacheRoot + " cachePath=" + key
				+ " fromSequence=" + sequenceNumber + " n=" + numberMessage);
		boolean stop = false;
		ArrayList<KMsg> messages = new ArrayList<KMsg>();
		try {
			BufferedReader reader = null;
			String line = null;
			ArrayList<Path> paths = (ArrayList<Path>) findFiles(cacheRoot, key, "*");
			int fileIndex = 0;
			while (!stop && fileIndex < paths.size()) {
				reader = new BufferedReader(new FileReader(paths.get(fileIndex).toString()));
				while (!stop && (line = reader.readLine()) != null) {
					String fields[] = line.split("\t");
					long currentSequenceNumber = Long.parseLong(fields[1]);
					if (currentSequenceNumber > sequenceNumber) {
						messages.add(KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(fields[4]))));
					}
					// Checked after every line, including skipped ones, so reading ends as soon as
					// the page is full.
					if (messages.size() == numberMessage) {
						stop = true;
					}
				}
				fileIndex++;
				reader.close();
			}
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR,
					"getNext IOException baseName=" + cacheRoot + " cachePath=" + key + " fromSequence="
							+ sequenceNumber + " n=" + numberMessage);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		if (messages.size() == 0) {
			return this.getLastPage(cacheRoot, key, numberMessage);
		}
		return messages;
	}

	/**
	 * Collects every message from the oldest up to and including the one whose sequence equals
	 * sequenceNumber; if that sequence is never found, the result is empty.
	 */
	public ArrayList<KMsg> getPrevious(String cacheRoot, String key, long sequenceNumber, int numberMessage) {
		logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getNext baseName=" + cacheRoot + " cachePath=" + key
				+ " fromSequence=" + sequenceNumber + " n=" + numberMessage);
		boolean stop = false;
		ArrayList<KMsg> messages = new ArrayList<KMsg>();
		try {
			BufferedReader reader = null;
			String line = null;
			ArrayList<Path> paths = (ArrayList<Path>) findFiles(cacheRoot, key, "*");
			int fileIndex = 0;
			while (!stop && fileIndex < paths.size()) {
				reader = new BufferedReader(new FileReader(paths.get(fileIndex).toString()));
				while (!stop && (line = reader.readLine()) != null) {
					String fields[] = line.split("\t");
					long currentSequenceNumber = Long.parseLong(fields[1]);
					messages.add(KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(fields[4]))));
					if (currentSequenceNumber == sequenceNumber) {
						stop = true;
					}
				}
				fileIndex++;
				reader.close();
			}
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR,
					"getNext IOException baseName=" + cacheRoot + " cachePath=" + key + " fromSequence="
							+ sequenceNumber + " n=" + numberMessage);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		if (!stop) {
			return new ArrayList<KMsg>();
		} else if (messages.size() > numberMessage) {
			// With sequences 0 to 10 stored, sequenceNumber 10 and numberMessage 3, the method
			// collects 11 messages, and subList(7, 10) returns sequences 7, 8 and 9, without the
			// matched message. When at most numberMessage were collected, the whole list is
			// returned, matched message included.
			return new ArrayList<KMsg>(messages.subList(messages.size() - 1 - numberMessage, messages.size() - 1));
		} else {
			return messages;
		}
	}

	/**
	 * Returns the newest page, aligned so that pages cover sequences in blocks of numberMessage
	 * starting at 0.
	 */
	public ArrayList<KMsg> getLastPage(String cacheRoot, String key, int numberMessage) {
		ArrayList<KMsg> messages = new ArrayList<KMsg>();
		try {
			ArrayList<Path> paths = (ArrayList<Path>) findFiles(cacheRoot, key, "*");
			int fileIndex = 0;
			ArrayList<KMsg> fileMessages = null;
			// Read files from the newest backwards until enough messages are collected
			while (messages.size() < numberMessage && fileIndex < paths.size()) {
				fileMessages = new ArrayList<KMsg>();
				// paths.size() - fileIndex - 1 walks back from the newest file, and placing the
				// older file's messages before those already collected keeps the list in ascending
				// order.
				fileMessages.addAll(readMessages(paths.get(paths.size() - fileIndex++ - 1).toString()));
				fileMessages.addAll(messages);
				messages = new ArrayList<KMsg>(fileMessages);
			}
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLast IOException baseName=" + cacheRoot + " cachePath=" + key);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		// With fewer messages than a page in total, all of them are returned, unaligned.
		if (messages.size() >= numberMessage) {
			KMsg msg = messages.get(messages.size() - 1);
			long sequenceNumber = msg.getSequence();
			// Size of the final partial block. With newest sequence 45 and numberMessage 20, (45 +
			// 1) % 20 is 6, so sequences 40 to 45 are returned. With newest 39 the remainder is 0,
			// and a full page of 20 is returned. This relies on sequences running from 0 without
			// gaps in file order.
			int m = (int) ((sequenceNumber + 1) % numberMessage);
			if (m == 0) {
				m = numberMessage;
			}
			return new ArrayList<KMsg>(messages.subList(messages.size() - m, messages.size()));
		} else {
			return messages;
		}
	}

	/**
	 * Copies every line of the single day file for date into the user's search file and returns
	 * its first page of 20. The path here is histo/<cacheRoot>/<key>.<yyMMdd>. A missing file
	 * raises FileNotFoundException, which is logged and yields an empty list after the old search
	 * file was already truncated and its position removed.
	 */
	public ArrayList<KMsg> getMsgByDate(String cacheRoot, String key, Date date, String userId) {
		logger.log_srvMsg("NodeLib", "History", Logger.DEBUG,
				"getMsgByDate baseName=" + cacheRoot + " cachePath=" + key + " date=" + dateFormat.format(date));
		ArrayList<KMsg> messages = new ArrayList<KMsg>();
		try {
			String line = null;
			BufferedReader reader;
			FileWriter writer = null;
			File fileSearch = within(searchDir, userId);
			writer = new FileWriter(fileSearch, false);
			String lastLine = "";
			searchPositions.remove(userId);
			reader = new BufferedReader(
					new FileReader(within(histoDir, cacheRoot + "/" + key + "." + dateFormat.format(date))));
			while ((line = reader.readLine()) != null) {
				lastLine = line + "\n";
				writer.write(lastLine);
			}
			reader.close();
			writer.close();
			if (!lastLine.equalsIgnoreCase("")) {
				this.searchPositions.put(userId, 0);
				messages = getSearchData("next", 20, userId);
			}
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgByDate IOException baseName=" + cacheRoot + " cachePath="
					+ key + " date=" + dateFormat.format(date) + " format error in history");
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		return messages;
	}

	/**
	 * Copies to the user's search file every line whose timestamp lies between startDate and
	 * endDate inclusive, from day files chosen by findFilesByDate, then returns the first page of
	 * 20. Any exception, including a malformed time column, is logged and yields an empty list.
	 */
	public ArrayList<KMsg> getMsgByDate(String cacheRoot, String key, Date startDate, Date endDate,
			String userId) {
		logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getMsgByDate baseName=" + cacheRoot + " cachePath=" + key);
		ArrayList<KMsg> messages = new ArrayList<KMsg>();
		try {
			FileWriter writer = null;
			String line = null;
			BufferedReader reader = null;
			File fileSearch = within(searchDir, userId);
			writer = new FileWriter(fileSearch, false);
			String lastLine = "";
			searchPositions.remove(userId);
			boolean stop = false;
			ArrayList<String> paths = findFilesByDate(cacheRoot, key, startDate, endDate);
			int fileIndex = 0;
			while (fileIndex < paths.size()) {
				reader = new BufferedReader(new FileReader(paths.get(fileIndex)));
				// Splitting the full path on dots takes the last part as the yyMMdd suffix, which
				// is joined with the HHmmss first column to rebuild the full timestamp.
				String[] fileNameParts = paths.get(fileIndex).split("\\.");
				while (!stop && (line = reader.readLine()) != null) {
					String fields[] = line.split("\t");
					Calendar calMsg = Calendar.getInstance();
					SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
					// File extension holds the day, first field holds the time
					Date dateParsed = format.parse(fileNameParts[fileNameParts.length - 1] + fields[0]);
					calMsg.setTime(dateParsed);
					// Date.compareTo gives -1, 0 or 1, so the product is >= 0 when the time lies
					// between the bounds. For start 10:00 and end 12:00, a line at 11:00 gives 1 *
					// 1 and is kept. A line at 13:00 gives 1 * -1 and goes on to the stop test.
					if (calMsg.getTime().compareTo(startDate) * endDate.compareTo(calMsg.getTime()) >= 0) {
						lastLine = line + "\n";
						writer.write(lastLine);
					} else if (calMsg.getTime().compareTo(endDate) > 0) {
						stop = true;
					}
				}
				fileIndex++;
				reader.close();
			}
			writer.close();
			if (!lastLine.equalsIgnoreCase("")) {
				this.searchPositions.put(userId, 0);
				messages = getSearchData("next", 20, userId);
			}
		} catch (Exception e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR,
					"getMsgByDate IOException baseName=" + cacheRoot + " cachePath=" + key);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		return messages;
	}

	/**
	 * Same date-range scan as getMsgByDate, but a line is kept only if its body parses as a JSON
	 * object that has every criteria key with a string value wholly matching that entry's regex.
	 * An empty criteria map keeps every line in range. Lines with fewer than five columns are
	 * skipped. Any exception, such as a body that is not a JSON object, ends the search in the
	 * catch with an empty list.
	 */
	public ArrayList<KMsg> getByCriteriaAndDate(String cacheRoot, String key, Date startDate, Date endDate,
			HashMap<String, String> criteria, String userId) {
		logger.log_srvMsg("NodeLib", "History", Logger.DEBUG,
				"getMsgByCriteriaAndDate baseName=" + cacheRoot + " cachePath=" + key);
		ArrayList<KMsg> messages = new ArrayList<KMsg>();
		try {
			BufferedReader reader = null;
			String line = null;
			FileWriter writer = null;
			File fileSearch = within(searchDir, userId);
			writer = new FileWriter(fileSearch, false);
			String lastLine = "";
			searchPositions.remove(userId);
			boolean stop = false;
			ArrayList<String> paths = findFilesByDate(cacheRoot, key, startDate, endDate);
			int fileIndex = 0;
			while (fileIndex < paths.size()) {
				reader = new BufferedReader(new FileReader(paths.get(fileIndex)));
				String[] fileNameParts = paths.get(fileIndex).split("\\.");
				while (!stop && (line = reader.readLine()) != null) {
					String fields[] = line.split("\t");
					Calendar calMsg = Calendar.getInstance();
					SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
					Date dateParsed = format.parse(fileNameParts[fileNameParts.length - 1] + fields[0]);
					calMsg.setTime(dateParsed);
					if (calMsg.getTime().compareTo(startDate) * endDate.compareTo(calMsg.getTime()) >= 0
							&& fields.length > 4) {
						KMsg msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(line.split("\t")[4])));
						JsonParser parser = new JsonParser();
						JsonElement jsonElement = parser.parse(new String(msg.getBody()));
						boolean criteriaVerified = true;
						// Every entry is checked even after one fails, so the outcome is a plain
						// AND of all entries.
						for (Map.Entry<String, String> entry : criteria.entrySet()) {
							if (!jsonElement.getAsJsonObject().has(entry.getKey()) || !Pattern.matches(entry.getValue(),
									jsonElement.getAsJsonObject().get(entry.getKey()).getAsString())) {
								criteriaVerified = false;
							}
						}
						if (criteriaVerified) {
							lastLine = line + "\n";
							writer.write(lastLine);
						}
					} else if (calMsg.getTime().compareTo(endDate) > 0) {
						stop = true;
					}
				}
				fileIndex++;
				reader.close();
			}
			writer.close();
			if (!lastLine.equalsIgnoreCase("")) {
				this.searchPositions.put(userId, 0);
				messages = getSearchData("next", 20, userId);
			}
		} catch (Exception e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR,
					"getMsgByCriteriaAndDate IOException baseName=" + cacheRoot + " cachePath=" + key);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		return messages;
	}

	/**
	 * Scans all day files of the key and writes to the user's search file each line whose body is
	 * a JSON object meeting every criteria entry, then returns the first page of 20. Bodies that
	 * parse to something other than an object are skipped. Only IOException is caught, so a Gson
	 * syntax exception propagates to the caller.
	 */
	public ArrayList<KMsg> getByCriteria(String cacheRoot, String key, HashMap<String, String> criteria,
			String userId) {
		BufferedReader reader = null;
		String line = null;
		boolean empty = true;
		try {
			FileWriter writer = null;
			File fileSearch = within(searchDir, userId);
			writer = new FileWriter(fileSearch, false);
			ArrayList<Path> paths = (ArrayList<Path>) findFiles(cacheRoot, key, "*");
			searchPositions.remove(userId);
			// The position is set to 0 before scanning, so even an empty result leaves an entry,
			// and a later getSearchData finds no lines and returns empty.
			searchPositions.put(userId, 0);
			for (Path path : paths) {
				reader = new BufferedReader(new FileReader(path.toString()));
				while ((line = reader.readLine()) != null) {
					String fields[] = line.split("\t");
					if (fields.length > 4 && fields[4] != null) {
						KMsg msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(line.split("\t")[4])));
						JsonParser parser = new JsonParser();
						JsonElement jsonElement = parser.parse(new String(msg.getBody()));
						if (jsonElement.isJsonObject()) {
							boolean criteriaVerified = true;
							for (Map.Entry<String, String> entry : criteria.entrySet()) {
								if (!jsonElement.getAsJsonObject().has(entry.getKey()) || !Pattern.matches(entry.getValue(),
										jsonElement.getAsJsonObject().get(entry.getKey()).getAsString())) {
									criteriaVerified = false;
								}
							}
							if (criteriaVerified) {
								empty = false;
								writer.write(line + "\n");
							}
						}
					}
				}
				reader.close();
			}
			writer.close();
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getByCriteria IOException baseName=" + cacheRoot + " cachePath=" + key);
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		// empty records whether any line was written, so a search with no hits returns without
		// reading the search file.
		if (empty) {
			return new ArrayList<KMsg>();
		}
		return getSearchData("next", 20, userId);
	}

	/**
	 * Scans all day files of the key and keeps lines whose body wholly matches regex: as text for
	 * TYPE_STRING, or, for TYPE_BYTEARRAY, as the string from HexString.toHexString, with the
	 * regex upper-cased first. Matches go to the user's search file and the first page of 20 is
	 * returned; no hits gives an empty list.
	 */
	public ArrayList<KMsg> getByRegex(String cacheRoot, String key, String regex, String type,
			String userId) {
		logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getByRegex cachePath=" + key + " regex=" + regex + " type=" + type);
		BufferedReader reader = null;
		String line = null;
		boolean empty = true;
		try {
			FileWriter writer = null;
			File fileSearch = within(searchDir, userId);
			writer = new FileWriter(fileSearch, false);
			ArrayList<Path> paths = (ArrayList<Path>) findFiles(cacheRoot, key, "*");
			this.searchPositions.remove(userId);
			this.searchPositions.put(userId, 0);
			for (Path path : paths) {
				reader = new BufferedReader(new FileReader(path.toString()));
				while ((line = reader.readLine()) != null) {
					String fields[] = line.split("\t");
					if (fields.length > 4 && fields[4] != null) {
						KMsg msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(line.split("\t")[4])));
						switch (type) {
						case TYPE_STRING:
							// new String turns the body bytes into text with the platform default
							// charset.
							if (Pattern.matches(regex, new String(msg.getBody()))) {
								empty = false;
								writer.write(line + "\n");
							}
							break;
						case TYPE_BYTEARRAY:
							if (Pattern.matches(regex.toUpperCase(), HexString.toHexString(msg.getBody()))) {
								empty = false;
								writer.write(line + "\n");
							}
							break;
						// Any other type, TYPE_JSON included, matches nothing, so the result is
						// empty.
						default:
							break;
						}
					}
				}
				reader.close();
			}
			writer.close();
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		if (empty) {
			return new ArrayList<KMsg>();
		}
		return this.getSearchData("next", 20, userId);
	}

	/**
	 * Returns one page of the user's search file and moves that user's position, which is the line
	 * index just past the last page handed out. For next, it returns lines [position, position +
	 * numberMessage) and advances the position. For previous, it returns the page before the one
	 * last shown, never going below the first page. Users with no entry get an empty list, and
	 * errors return what was read so far.
	 */
	public ArrayList<KMsg> getSearchData(String direction, int numberMessage, String userId) {
		BufferedReader reader = null;
		String line = null;
		ArrayList<KMsg> messages = new ArrayList<KMsg>();
		if (searchPositions.containsKey(userId)) {
			int position = searchPositions.get(userId);
			try {
				reader = new BufferedReader(new FileReader(within(searchDir, userId)));
				int fileIndex = 0;
				boolean stop = false;
				int newPosition = 0;
				if (direction.equalsIgnoreCase("previous")) {
					if (!((position - numberMessage) < numberMessage)) {
						newPosition = position - numberMessage;
					} else {
						newPosition = numberMessage;
					}
					// Stored before reading, and this branch returns directly, so the empty-page
					// handling below applies only to next.
					searchPositions.put(userId, newPosition);
					while (!stop && (line = reader.readLine()) != null) {
						if (fileIndex >= (newPosition - numberMessage) && fileIndex < newPosition) {
							messages.add(KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(line.split("\t")[4]))));
						}
						fileIndex++;
						if (fileIndex == newPosition) {
							stop = true;
						}
					}
					reader.close();
					return messages;
				} else {
					newPosition = position + numberMessage;
					while (!stop && (line = reader.readLine()) != null) {
						if (fileIndex >= position && fileIndex < newPosition) {
							messages.add(KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(line.split("\t")[4]))));
						}
						fileIndex++;
						if (fileIndex == newPosition) {
							stop = true;
						}
					}
					reader.close();
				}
				if (messages.size() != 0) {
					this.searchPositions.put(userId, newPosition);
				} else if (fileIndex == 0) {
					return messages;
				} else {
					// Past the end of the results: step back one page and retry
					this.searchPositions.put(userId, position - numberMessage);
					return getSearchData(direction, numberMessage, userId);
				}
			} catch (Exception e) {
				logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			}
		}
		return messages;
	}

	/**
	 * Resets the user to the start and returns the first page; a user with no search file gets an
	 * error logged and an empty list.
	 */
	public ArrayList<KMsg> getFirstSearch(int numberMessage, String userId) {
		this.searchPositions.put(userId, 0);
		return getSearchData("next", numberMessage, userId);
	}

	/**
	 * Counts the lines of the user's search file and positions at the start of the last page, so
	 * the following next read returns the final, possibly partial, page.
	 */
	public ArrayList<KMsg> getLastSearch(int numberMessage, String userId) {
		try {
			BufferedReader reader = null;
			String line = null;
			int nbMessages = 0;
			reader = new BufferedReader(new FileReader(within(searchDir, userId)));
			while ((line = reader.readLine()) != null) {
				nbMessages++;
			}
			reader.close();
			int m = nbMessages % numberMessage;
			if (m == 0) {
				searchPositions.put(userId, nbMessages - numberMessage);
			} else {
				searchPositions.put(userId, nbMessages - m);
			}
			return getSearchData("next", numberMessage, userId);
		} catch (Exception e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			return new ArrayList<KMsg>();
		}
	}

	/**
	 * Returns a message keyed exportFileNbLines whose body is the line count of the user's search
	 * file in decimal text, and resets that user's position to 0 so paging restarts at the first
	 * line.
	 */
	public KMsg getExportSearch(String userId) {
		BufferedReader reader = null;
		String line = null;
		int nbMessages = 0;
		KMsg kMsg = null;
		try {
			reader = new BufferedReader(new FileReader(within(searchDir, userId)));
			while ((line = reader.readLine()) != null) {
				nbMessages++;
			}
			reader.close();
			searchPositions.put(userId, 0);
		} catch (FileNotFoundException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			kMsg = new KMsg(0L);
			kMsg.setKey("exportFileNbLines");
			kMsg.setBody("0".getBytes());
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
			kMsg = new KMsg(0L);
			kMsg.setKey("exportFileNbLines");
			kMsg.setBody("0".getBytes());
		}
		// Built after the try in every case, replacing any message made in a catch, so after a
		// read error the body carries the count reached before the failure, 0 when the file is
		// missing.
		kMsg = new KMsg(0L);
		kMsg.setKey("exportFileNbLines");
		kMsg.setBody((nbMessages + "").getBytes());
		return kMsg;
	}

	/**
	 * Resolves child under base and returns it only if the normalized absolute path still starts
	 * with base. For base histo and child "a/../../x", the result normalizes beside histo and an
	 * IOException is thrown. Path.startsWith compares whole name elements, so a sibling such as
	 * histo2 does not count as inside histo.
	 */
	private static File within(File base, String child) throws IOException {
		File file = new File(base, child);
		Path basePath = base.toPath().toAbsolutePath().normalize();
		if (!file.toPath().toAbsolutePath().normalize().startsWith(basePath)) {
			throw new IOException("Path outside of " + base + ": " + child);
		}
		return file;
	}

	/**
	 * Lists the key's day files sorted by path. For key "a/b/c", the simple name is "c" and the
	 * directory is histo/<cacheRoot>/a/b/, walked with a FileUtils.Finder built for "c.*".
	 * walkFileTree also descends into subdirectories, so whatever the Finder accepts below that
	 * directory is included.
	 */
	private List<Path> findFiles(String cacheRoot, String key, String pattern) throws IOException {
		String recur[] = key.split("/");
		String simpleName = recur[recur.length - 1];
		String baseDir = key.substring(0, key.length() - simpleName.length());
		Path path = within(histoDir.getAbsoluteFile(), cacheRoot + "/" + baseDir).toPath();
		FileUtils.Finder finder = new FileUtils.Finder(simpleName + "." + pattern);
		Files.walkFileTree(path, finder);
		List<Path> sortedFiles = finder.get();
		// Sorting puts same-prefix yyMMdd suffixes in day order, which the reading methods rely on
		// for ascending sequences.
		Collections.sort(sortedFiles);
		return sortedFiles;
	}

	/**
	 * Decodes the fifth column of every line of one file, in file order; a line with fewer than
	 * five columns throws ArrayIndexOutOfBoundsException.
	 */
	private static ArrayList<KMsg> readMessages(String file) throws NumberFormatException, IOException {
		String line = null;
		BufferedReader reader = null;
		ArrayList<KMsg> messages = new ArrayList<KMsg>();
		reader = new BufferedReader(new FileReader(file));
		while ((line = reader.readLine()) != null) {
			messages.add(KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(line.split("\t")[4]))));
		}
		reader.close();
		return messages;
	}

	/**
	 * Returns, as sorted absolute path strings, the files directly in the key's directory whose
	 * first dot-separated part is the simple name and whose second part is a yyMMdd day from
	 * startDate to endDate inclusive. Subdirectories are not searched, and names whose second part
	 * does not parse are logged and skipped.
	 */
	private ArrayList<String> findFilesByDate(String cacheRoot, String key, Date startDate, Date endDate)
			throws IOException {
		ArrayList<String> fileList = new ArrayList<String>();
		String recur[] = key.split("/");
		String simpleName = recur[recur.length - 1];
		// Here cacheRoot and key are joined with no separator, as in histo_srvMsg; for key "a/b/c"
		// the replace leaves "a/b/".
		File baseDir = within(histoDir.getAbsoluteFile(), cacheRoot + key.replace(simpleName, ""));
		File[] listFiles = baseDir.listFiles();
		for (int i = 0, n = listFiles.length; i < n; i++) {
			File currentFile = listFiles[i];
			if (!currentFile.isDirectory()) {
				String[] fileNameParts = currentFile.getName().split("\\.");
				try {
					Date dateFichier = dateFormat.parse(fileNameParts[1]);
					Calendar calDebut = Calendar.getInstance();
					calDebut.setTime(startDate);
					// The bounds are widened to the whole first and last day, because a file date
					// parses to the start of its day and would otherwise fall before a startDate
					// later that same day.
					calDebut.set(Calendar.HOUR_OF_DAY, 00);
					calDebut.set(Calendar.MINUTE, 00);
					calDebut.set(Calendar.SECOND, 00);
					Calendar calFin = Calendar.getInstance();
					calFin.setTime(endDate);
					calFin.set(Calendar.HOUR_OF_DAY, 23);
					calFin.set(Calendar.MINUTE, 59);
					calFin.set(Calendar.SECOND, 59);
					if (fileNameParts[0].equals(simpleName)) {
						// Same sign-product test as in getMsgByDate: non-negative when the file's
						// day lies between the widened bounds.
						if (dateFichier.compareTo(calDebut.getTime()) * calFin.getTime().compareTo(dateFichier) >= 0) {
							fileList.add(currentFile.getAbsolutePath());
						}
					}
				} catch (ParseException e) {
					logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
				}
			}
		}
		Collections.sort(fileList);
		return fileList;
	}

	/**
	 * Replays the key's whole chain from an eight-byte zero check and sequence -1. Each stored
	 * check must equal KCrc over that message with its check replaced by the previous computed
	 * value, and each sequence must be one more than the previous one. Returns false at the first
	 * mismatch or on a read error, and true otherwise, including when no files exist.
	 */
	public boolean checkAllHashs(String cacheRoot, String key) {
		try {
			ArrayList<Path> paths = (ArrayList<Path>) findFiles(cacheRoot, key, "*");
			String line = null;
			BufferedReader reader = null;
			byte[] last_hash = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
			long last_seq = -1;
			for (Path path : paths) {
				reader = new BufferedReader(new FileReader(path.toString()));
				while ((line = reader.readLine()) != null) {
					KMsg msg = KMsg.setMessage(KMsg.build(Base64.getDecoder().decode(line.split("\t")[4])));
					byte[] hash = msg.getCheck();
					// Each hash is computed over the message chained with the previous hash
					msg.setCheck(last_hash);
					KCrc crc = new KCrc(msg.getFrames());
					last_hash = crc.get();
					// While the chain holds, the recomputed value equals the stored check, so
					// carrying last_hash forward is the same as carrying the stored one.
					if (!Arrays.equals(last_hash, hash) || msg.getSequence() != last_seq + 1) {
						logger.log_srvMsg("NodeLib", "History", Logger.ERR,
								"checkAllHashs cachePath: " + key + " uncorrect hash or sequence" + " key: "
										+ msg.getKey() + " sequence: " + msg.getSequence() + " lastSeq: " + last_seq
										+ " hash:" + Arrays.toString(hash) + " lastHash:" + Arrays.toString(last_hash));
						reader.close();
						return false;
					}
					last_seq = msg.getSequence();
				}
				reader.close();
			}
			return true;
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		}
		return false;
	}
}
