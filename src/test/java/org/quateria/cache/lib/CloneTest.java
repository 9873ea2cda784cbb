/*
 * Exercises Clone, MemCache and KMsg in one process without a network, handing messages straight
 * to Clone.set or MemCache.storeLocal. The tests require four things. A client stores a
 * publication only at its cache's next sequence. storeLocal keeps one sequence per live key and
 * treats an empty body as removing its key. A notary holds early publications until the gap fills
 * and hands them on in order. Frames built by KMsg.getMessage read back field by field.
 */
package org.quateria.cache.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.kalimamq.message.KCrc;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.testsupport.Nodes;

/** The cache rules, without a network. */
class CloneTest {

	@TempDir
	Path dir;

	Clone clone(boolean notary) throws Exception {
		// One properties file feeds both ClonePreferences and LoadConfig; the flag passed to Node
		// chooses notary or client.
		String file = Nodes.config(dir, notary ? "notary" : "client", Nodes.freePort(), null, "");
		return new Clone(new ClonePreferences(file), new Node(new LoadConfig(file), notary));
	}

	/**
	 * A type-8 message from "notary" into cache /c, with ttl "-1", which KProps marks as no time
	 * to live.
	 */
	static KMsg publication(String key, long sequence, String body) {
		KMsg msg = new KMsg(sequence);
		msg.getMessage("notary", (byte) 8, "/c", key, body.getBytes(), new KProps("-1"));
		return msg;
	}

	@Test
	void aPublicationIsStoredOnlyAtTheNextSequence() throws Exception {
		Clone clone = clone(false);
		clone.addCache("/c");
		// An unconnected channel is enough to call set here.
		SocketChannel channel = SocketChannel.open();
		clone.set(channel, "/c", publication("a", 0, "first"), false);
		// A second message at sequence 0 must not replace "first".
		clone.set(channel, "/c", publication("a", 0, "duplicate"), false);
		// Sequence 2 arrives while 1 is next; a client must not store it, so "gap" stays null and
		// the cache sequence ends at 1 after "b".
		clone.set(channel, "/c", publication("gap", 2, "x"), false);
		clone.set(channel, "/c", publication("b", 1, "second"), false);
		assertEquals("first", new String(clone.get("/c", "a").getBody()));
		assertNull(clone.get("/c", "gap"));
		assertEquals("second", new String(clone.get("/c", "b").getBody()));
		assertEquals(1, clone.getMemCache("/c").getSequence());
		assertNull(clone.get("/other", "a"));
	}

	@Test
	void storeLocalAddsReplacesAndRemoves() {
		MemCache cache = new MemCache("/c", new org.quateria.util.Logger(dir.toString()));
		List<String> told = new CopyOnWriteArrayList<>();
		cache.setCacheCallback(new MemCacheCallback() {
			public String getCachePath() {
				return "/c";
			}

			public void putData(String key, KMessage kMessage) {
				told.add("put " + key + "=" + new String(((KMsg) kMessage).getBody()));
			}

			public void removeData(String key) {
				told.add("remove " + key);
			}
		});
		// Sequence 0 puts a, 1 puts b, and 2 replaces a. The sequence map then holds only 1 to b
		// and 2 to a, so sequence 0 maps no key.
		cache.storeLocal(publication("a", 0, "1"), true);
		KMsg b = publication("b", 1, "2");
		b.setPrevious(0);
		cache.storeLocal(b, true);
		cache.storeLocal(publication("a", 2, "3"), true);
		assertEquals(2, cache.getKvqueue().size(), "one sequence per live key");
		assertEquals("a", cache.getSequenceKey(2));
		assertNull(cache.getSequenceKey(0));

		// b at 1 sat between 0 and a at 2. Once the empty-bodied message at 3 removes b, a links
		// straight back to 0.
		KMsg removal = publication("b", 3, "");
		removal.setPrevious(2);
		cache.storeLocal(removal, true);
		assertNull(cache.get("b"));
		assertEquals(0, KMsg.setMessage(cache.get("a")).getPrevious(), "the next message takes the removed one's previous");
		// The removal counts toward the sequence, 3, but leaves no key, so the highest remaining
		// sequence is a's 2.
		assertEquals(3, cache.getSequence());
		assertEquals(2, cache.getHighestRemainingSequence());
		// The callback hears each step in storeLocal order, including the replacing put of a, with
		// the removal reported through removeData.
		assertEquals(List.of("put a=1", "put b=2", "put a=3", "remove b"), told);

		// A server cache built with a CacheComparator stores and returns a message the same way;
		// its get result is read back through KMsg.setMessage.
		MemCache server = new MemCache(true, "/c", new CacheComparator(), new org.quateria.util.Logger(dir.toString()));
		server.storeLocal(publication("a", 0, "1"), true);
		assertEquals("1", new String(KMsg.setMessage(server.get("a")).getBody()));
	}

	@Test
	void aNotaryHandsOutOfOrderPublicationsOnInSequence() throws Exception {
		Clone clone = clone(true);
		clone.addCache("/c");
		List<Long> handed = new CopyOnWriteArrayList<>();
		// The listener stores each handed message so that the cache sequence advances.
		// PendingListManager compares each arrival with that sequence plus one.
		clone.setCloneListener(msg -> {
			handed.add(msg.getSequence());
			clone.getMemCache("/c").storeLocal(msg, false);
		});
		SocketChannel channel = SocketChannel.open();
		// Sequences 2 and 1 both arrive ahead of 0, so both wait in the pending map.
		clone.set(channel, "/c", publication("c", 2, "x"), false);
		clone.set(channel, "/c", publication("b", 1, "x"), false);
		assertEquals(List.of(), handed, "held until the gap is filled");
		// Sequence 0 fills the gap and releases 1 and 2 behind it. The repeated 0 must not be
		// handed on again, and 3 then arrives exactly when next.
		clone.set(channel, "/c", publication("a", 0, "x"), false);
		clone.set(channel, "/c", publication("a", 0, "x"), false);
		clone.set(channel, "/c", publication("d", 3, "x"), false);
		assertEquals(List.of(0L, 1L, 2L, 3L), handed);
	}

	@Test
	void getMessageBuildsFramesThatReadBack() {
		// Sequence 7 with previous 5, and props with ttl 60. setProp with a format pads the number
		// to six digits.
		KMsg msg = new KMsg(7);
		msg.setPrevious(5);
		KProps props = new KProps("60");
		props.setProp("date", "%06d", 261217);
		KMessage built = msg.getMessage("device1", (byte) 8, "/c", "key1", "body".getBytes(), props);

		// build expects the packet without its 4-byte length prefix, hence the copy from offset 4.
		byte[] packet = built.getBytes();
		KMsg read = KMsg.setMessage(KMessage.build(Arrays.copyOfRange(packet, 4, packet.length)));
		assertEquals(KMsg.KMSG_FRAMES, read.getFrames().length);
		assertEquals("device1", read.getDeviceId());
		assertEquals(8, read.getType());
		assertEquals("/c", read.getCachePath());
		assertEquals("key1", read.getKey());
		// The key is restored afterwards so that the frames match the ones the check was computed
		// over.
		read.setKey("key2");
		assertEquals("key2", read.getKey(), "setKey replaces the key read before");
		read.setKey("key1");
		assertEquals("body", new String(read.getBody()));
		assertEquals(7, read.getSequence());
		assertEquals(5, read.getPrevious());
		assertEquals("60", read.getProp("ttl"));
		assertEquals("261217", read.getProp("date"));
		// 36 is the length of a UUID in its hyphenated text form.
		assertEquals(36, read.getUUID().length);
		// The check equals the CRC-64 of the first 12 frames, as KCrc(frames, n) computes it.
		assertArrayEquals(new KCrc(read.getFrames(), 12).get(), read.getCheck());
	}
}
