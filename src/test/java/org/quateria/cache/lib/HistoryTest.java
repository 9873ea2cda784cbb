/*
 * Exercises History on files under a temporary folder. Before each test, fill writes five chained
 * messages of cache /c1 over two days, and one of /c2, all for company "base". Each message's
 * check is the SHA-256 of its frames, taken while the check frame holds the previous check of the
 * same cache. The tests cover the append rules and reopening, and reads by sequence, date, JSON
 * criteria and regex. They also cover paging through a saved search and finding a stored message
 * whose body or sequence was changed.
 */
package org.quateria.cache.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.kalimamq.message.KMessage;

class HistoryTest {

	@TempDir
	Path dir;

	History history;
	/**
	 * The last check per cache path, the link the next message of that path chains to; it is keyed
	 * by path alone, not by company.
	 */
	final Map<String, byte[]> lastChecks = new HashMap<>();
	/**
	 * The pattern used to parse the query bounds, matching the date and time strings the messages
	 * carry as props.
	 */
	final SimpleDateFormat day = new SimpleDateFormat("yyMMddHHmmss");

	/** A message of the cache at the sequence, whose check chains the previous one's. */
	KMsg message(String cachePath, long sequence, String date, String time) throws Exception {
		// The default body is "body" plus the sequence, for example "body3" at 3, which the regex
		// tests match.
		return message(cachePath, sequence, date, time, "body" + sequence);
	}

	KMsg message(String cachePath, long sequence, String date, String time, String body) throws Exception {
		KMsg msg = new KMsg(sequence);
		// Previous is always sequence - 1, so the first message has -1.
		msg.setPrevious(sequence - 1);
		KProps props = new KProps("-1");
		props.setProp("date", date);
		props.setProp("time", time);
		msg.getMessage("notary", (byte) 8, cachePath, "key" + sequence, body.getBytes(), props);
		// Before hashing, the check frame holds the previous check, or 32 zero bytes for a cache's
		// first message; the hash then replaces it.
		msg.setCheck(lastChecks.getOrDefault(cachePath, new byte[32]));
		msg.setCheck(new Hash(msg.getFrames()).getHash());
		// Stored after hashing so that the next message chains to it; messages of one cache must
		// therefore be built in sequence order.
		lastChecks.put(cachePath, msg.getCheck());
		return msg;
	}

	static List<Long> sequences(List<KMsg> messages) {
		List<Long> sequences = new ArrayList<>();
		messages.forEach(m -> sequences.add(m.getSequence()));
		return sequences;
	}

	@BeforeEach
	void fill() throws Exception {
		history = new History(dir.toString());
		for (long seq = 0; seq < 5; seq++) {
			// Sequences 0-2 carry the first day and 3-4 the second, so /c1 spans two daily files.
			// Times run from 101500 to 101504, ending in the sequence digit.
			assertTrue(history.histo_srvMsg("base", "/c1", message("/c1", seq, seq < 3 ? "261215" : "261216", "10150" + seq)));
		}
		assertTrue(history.histo_srvMsg("base", "/c2", message("/c2", 0, "261216", "090000")));
	}

	@Test
	void appendsOnlyAtTheNextSequenceAndContinuesAfterReopening() throws Exception {
		// One file per cache and day, named after the cache without its slash; it holds the first
		// day's three messages.
		assertTrue(Files.exists(dir.resolve("histo/base/c1.261215")));
		assertEquals(3, Files.readAllLines(dir.resolve("histo/base/c1.261215")).size());
		// Sequence 4 is already written and 6 skips 5, so both are refused.
		assertFalse(history.histo_srvMsg("base", "/c1", message("/c1", 4, "261216", "120000")), "a repeat");
		assertFalse(history.histo_srvMsg("base", "/c1", message("/c1", 6, "261216", "120000")), "a gap");
		// Another company starts its own sequence at 0 for the same cache path.
		assertTrue(history.histo_srvMsg("acme", "/c1", message("/c1", 0, "261216", "120000")), "each company has its own sequence");

		// A new History on the same folder must recover /c2's last sequence from the files. It
		// refuses 0 and appends 1, even though 1 opens a new day's file.
		History reopened = new History(dir.toString());
		assertFalse(reopened.histo_srvMsg("base", "/c2", message("/c2", 0, "261216", "120000")));
		assertTrue(reopened.histo_srvMsg("base", "/c2", message("/c2", 1, "261217", "120000")));
		// Asking for 10 when only 2 exist gives both, oldest first when the flag is false.
		assertEquals(List.of(0L, 1L), sequences(reopened.getFromLastSequence("base", "/c2", 10, false)));
	}

	@Test
	void readsMessagesBackBySequence() throws Exception {
		KMsg third = history.getMsgFromSequence("base", "/c1", 3);
		assertEquals("key3", third.getKey());
		assertEquals("body3", new String(third.getBody()));
		// A sequence past the last one written gives null.
		assertNull(history.getMsgFromSequence("base", "/c1", 9));
		// The range 1 to 3 is inclusive at both ends; the last argument names the search.
		assertEquals(List.of(1L, 2L, 3L), sequences(history.getMsgFromSequence("base", "/c1", 1, 3, "range")));

		List<KMsg> read = new ArrayList<>();
		// Each message from 2 through the last goes to the callback in order.
		history.getAllMsgFromSequence("base", "/c1", 2, read::add);
		assertEquals(List.of(2L, 3L, 4L), sequences(read));

		// The last 3 of 0-4 are 2, 3 and 4; a true flag reverses them.
		assertEquals(List.of(2L, 3L, 4L), sequences(history.getFromLastSequence("base", "/c1", 3, false)));
		assertEquals(List.of(4L, 3L, 2L), sequences(history.getFromLastSequence("base", "/c1", 3, true)));
		// getNext from 1 gives the 2 messages after it, getPrevious from 3 the 2 before it, and
		// getPrevious from 9 gives none.
		assertEquals(List.of(2L, 3L), sequences(history.getNext("base", "/c1", 1, 2)));
		assertEquals(List.of(1L, 2L), sequences(history.getPrevious("base", "/c1", 3, 2)));
		assertEquals(List.of(), sequences(history.getPrevious("base", "/c1", 9, 2)));
		// pages run from the newest: 3-4, 1-2, and the last page holds 0
		assertEquals(List.of(0L), sequences(history.getLastPage("base", "/c1", 2, false)));
		// With pages of 3, the pages run 2-4 and then 0-1.
		assertEquals(List.of(0L, 1L), sequences(history.getLastPage("base", "/c1", 3, false)));
		// Eight messages under another company. Pages of 3 from the newest run 5-7, 2-4 and 0-1,
		// so the last page is 0-1.
		for (long seq = 0; seq < 8; seq++) {
			history.histo_srvMsg("acme", "/c3", message("/c3", seq, "261215", "10150" + seq));
		}
		assertEquals(List.of(0L, 1L), sequences(history.getLastPage("acme", "/c3", 3, false)), "the last page of acme's own cache");
	}

	@Test
	void findsACacheWhosePathHoldsTheCompanyName() throws Exception {
		// The cache name "database" holds the company name "base", and reads must still find this
		// cache's messages.
		for (long seq = 0; seq < 3; seq++) {
			assertTrue(history.histo_srvMsg("base", "/database", message("/database", seq, "261215", "10150" + seq)));
		}
		assertEquals("key1", history.getMsgFromSequence("base", "/database", 1).getKey());
		List<KMsg> read = new ArrayList<>();
		history.getAllMsgFromSequence("base", "/database", 0, read::add);
		assertEquals(List.of(0L, 1L, 2L), sequences(read));
	}

	@Test
	void readsMessagesByDate() throws Exception {
		// A single date gives that whole day, sequences 0-2; the last argument names the saved
		// search.
		assertEquals(List.of(0L, 1L, 2L), sequences(history.getMsgByDate("base", "/c1", day.parse("261215000000"), "day")));
		// Both bounds are inclusive, so the two full days give all five messages.
		assertEquals(List.of(0L, 1L, 2L, 3L, 4L), sequences(history.getMsgByDate("base", "/c1",
				day.parse("261215000000"), day.parse("261216235959"), "days")));
		assertEquals(List.of(3L, 4L), sequences(history.getMsgByDate("base", "/c1",
				day.parse("261216000000"), day.parse("261216235959"), "second")));
		// Bounds equal to the times of sequences 1 and 2 include both.
		assertEquals(List.of(1L, 2L), sequences(history.getMsgByDate("base", "/c1",
				day.parse("261215101501"), day.parse("261215101502"), "times")));
		// A start 250 ms after the time of sequence 0 excludes it, so bounds keep their
		// milliseconds.
		assertEquals(List.of(1L, 2L, 3L, 4L), sequences(history.getMsgByDate("base", "/c1",
				new Date(day.parse("261215101500").getTime() + 250), day.parse("261216235959"), "milliseconds")));
		// The "+" in the cache name must be taken literally, not as a regex operator.
		assertTrue(history.histo_srvMsg("base", "/c+1", message("/c+1", 0, "261215", "101500")));
		assertEquals(List.of(0L), sequences(history.getMsgByDate("base", "/c+1",
				day.parse("261215000000"), day.parse("261215235959"), "plus")), "a cache name with a regex character");
	}

	@Test
	void searchesMessagesByTheirContent() throws Exception {
		String[] bodies = { "{\"room\":\"kitchen\",\"door\":\"open\"}", "{\"room\":\"kitchen2\",\"door\":\"closed\"}",
				"{\"room\":\"hall\",\"door\":\"open\"}" };
		for (int seq = 0; seq < 3; seq++) {
			assertTrue(history.histo_srvMsg("base", "/c3", message("/c3", seq, seq < 2 ? "261215" : "261216", "100000", bodies[seq])));
		}
		// Criteria values are patterns on JSON fields: "kitchen.*" matches "kitchen" and
		// "kitchen2".
		assertEquals(List.of(0L, 1L), sequences(history.getByCriteria("base", "/c3", new HashMap<>(Map.of("room", "kitchen.*")), "json")));
		// Plain "kitchen" must match the whole field, and both criteria must hold, so only
		// sequence 0 qualifies.
		assertEquals(List.of(0L), sequences(history.getByCriteria("base", "/c3",
				new HashMap<>(Map.of("room", "kitchen", "door", "open")), "json")));
		assertEquals(List.of(), sequences(history.getByCriteria("base", "/c3", new HashMap<>(Map.of("room", "garage")), "json")));
		// a key that no message holds matches none
		assertEquals(List.of(), sequences(history.getByCriteria("base", "/c3", new HashMap<>(Map.of("color", "red")), "json")));
		assertEquals(List.of(), sequences(history.getByCriteriaAndDate("base", "/c3", day.parse("261215000000"),
				day.parse("261215235959"), new HashMap<>(Map.of("color", "red")), "json")));
		// The first day holds 0 and 1, and of these only 0 has the door open.
		assertEquals(List.of(0L), sequences(history.getByCriteriaAndDate("base", "/c3", day.parse("261215000000"),
				day.parse("261215235959"), new HashMap<>(Map.of("door", "open")), "json")));

		// TYPE_STRING matches the body as text, so "body3" and "body4" are found.
		assertEquals(List.of(3L, 4L), sequences(history.getByRegex("base", "/c1", "body[34]", History.TYPE_STRING, "regex")));
		// TYPE_BYTEARRAY matches the pattern against the body in its byte-array form; sequences 1
		// and 2 are expected.
		assertEquals(List.of(1L, 2L), sequences(history.getByRegex("base", "/c1", "626f64793[12]", History.TYPE_BYTEARRAY, "regex")));
		assertEquals(List.of(), sequences(history.getByRegex("base", "/c1", "nothing", History.TYPE_STRING, "regex")));
	}

	@Test
	void pagesThroughASearchAndExportsIt() throws Exception {
		// Saves all five /c1 messages under the name "search" for the paging calls below.
		history.getMsgByDate("base", "/c1", day.parse("261215000000"), day.parse("261216235959"), "search");
		// With pages of 2, first gives 0-1, next 2-3, previous returns to 0-1 and last holds 4
		// alone.
		assertEquals(List.of(0L, 1L), sequences(history.getFirstSearch(2, "search")));
		assertEquals(List.of(2L, 3L), sequences(history.getSearchData("next", 2, "search")));
		assertEquals(List.of(0L, 1L), sequences(history.getSearchData("previous", 2, "search")));
		assertEquals(List.of(4L), sequences(history.getLastSearch(2, "search")));
		// The export reports its line count as a message keyed exportFileNbLines with body "5"; an
		// unknown search gives "0".
		KMsg export = history.getExportSearch("search");
		assertEquals("exportFileNbLines", export.getKey());
		assertEquals("5", new String(export.getBody()));
		assertEquals("0", new String(history.getExportSearch("absent").getBody()));
	}

	@Test
	void checksChainAndAnAlterationIsFound() throws Exception {
		// getLastHash must equal the check of the last message written. A cache with no history
		// gives the same 32 zero bytes the chain starts from.
		assertArrayEquals(lastChecks.get("/c1"), history.getLastHash("base", "/c1"));
		assertArrayEquals(new byte[32], history.getLastHash("base", "/none"));
		assertTrue(history.checkAllHashs("base", "/c1"));
		assertTrue(history.checkAllHashs("base", "/c2"));

		// Changing the body of the first line of the second day's file makes its stored check
		// disagree with its frames.
		alter(dir.resolve("histo/base/c1.261216"), 0, msg -> msg.setBody("forged".getBytes()));
		assertFalse(history.checkAllHashs("base", "/c1"), "an altered body");

		// Sequence 0 becomes 1 and the hash is recomputed from the zero seed, so the message is
		// self-consistent. checkAllHashs must therefore catch the out-of-place sequence itself.
		alter(dir.resolve("histo/base/c2.261216"), 0, msg -> {
			msg.setSequence(1);
			msg.setCheck(new byte[32]);
			try {
				msg.setCheck(new Hash(msg.getFrames()).getHash());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertFalse(history.checkAllHashs("base", "/c2"), "a sequence out of the chain");
	}

	/**
	 * Lines are tab-separated, with the Base64 message in field 4. build reads header and frames,
	 * so getByteArray, without a length prefix, is what gets written back.
	 */
	void alter(Path file, int line, java.util.function.Consumer<KMsg> change) throws Exception {
		List<String> lines = new ArrayList<>(Files.readAllLines(file));
		String[] fields = lines.get(line).split("\t");
		KMsg msg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(fields[4])));
		change.accept(msg);
		fields[4] = Base64.getEncoder().encodeToString(msg.getByteArray());
		lines.set(line, String.join("\t", fields));
		Files.write(file, lines);
	}
}
