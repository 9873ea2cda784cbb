/*
 * Keeps sent messages until they are answered, and resends each one to the notary nodes through
 * the Node once its timeout runs out. put records a time keyed by the message's sign, queues the
 * message and wakes the worker thread. remove drops a message and its time when it is answered.
 * The worker thread is started by the constructor only when timeout is positive. It waits on the
 * queue's monitor while the queue is empty, then sleeps until the head message's deadline and
 * resends it if it is still at the head. setStop ends the loop and wakes the waiting thread.
 */
package org.quateria.cache.lib;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

public class SendTimeout implements Runnable {

	private int timeout;
	/**
	 * Lookups match a byte[] key by identity, as arrays do not override equals, so get needs the
	 * same array object that put stored.
	 */
	private Map<byte[], Long> msgsTime = new ConcurrentHashMap<byte[], Long>();
	private ConcurrentLinkedQueue<KMsg> pendingList;
	/**
	 * volatile so a setStop call from another thread is seen by the worker loop.
	 */
	private volatile boolean stop = false;
	private Logger logger;
	private Node node;

	public SendTimeout(int timeout, Logger logger, Node node) {
		this.timeout = timeout;
		this.pendingList = new ConcurrentLinkedQueue<KMsg>();
		this.logger = logger;
		this.node = node;
		// With a timeout of zero or less, no worker runs and queued messages are never resent.
		if (timeout > 0)
			new Thread(this).start();
	}

	/*
	 * check timeout removes entry if entry is present(not response) and sends
	 * again.
	 */
	@Override
	public void run() {
		while (!stop) {
			try {
				// wait needs the monitor of pendingList, and put and setStop notify on that same
				// object.
				synchronized (pendingList) {
					logger.log_srvMsg("NodeLib", "SendTimeout", Logger.INFO, "start");
					// The loop guards against spurious wakeups and rechecks stop, so setStop can
					// end the wait.
					while (pendingList.isEmpty() && !stop) {
						pendingList.wait(); // wait new element
					}
				}
				KMsg kmsg;
				while ((kmsg = pendingList.peek()) != null) { // first used pending data
					long remain;
					Long time = msgsTime.get(kmsg.getSign());
					if (time == null) {
						continue; // removed meanwhile
					}
					// remain is the timeout minus the time since the recorded time. For example, a
					// timeout of 5000 and a time recorded 1200 ms ago gives a 3800 ms sleep.
					if ((remain = timeout - (System.currentTimeMillis() - time)) > 0) {
						logger.log_srvMsg("NodeLib", "SendTimeout", Logger.INFO, "wait=" + remain);
						Thread.sleep(remain);
					}
					// The head is read again after the sleep because remove may have taken the
					// message off meanwhile. The message is resent only if the head still has the
					// same sign and this thread's remove succeeds.
					KMsg head = pendingList.peek();
					if (head != null && Arrays.equals(head.getSign(), kmsg.getSign()) && pendingList.remove(head)) {
						logger.log_srvMsg("NodeLib", "SendTimeout", Logger.INFO,
								"resend " + kmsg.getCachePath() + "/" + kmsg.getKey());
						// The resent message is not put back in the queue, so each put gives at
						// most one resend.
						node.sendToNotaryNodes(kmsg.getMessage(kmsg.getDEVID(), kmsg.getType(), kmsg.getCachePath(), kmsg.getKey(),
								kmsg.getBody(), kmsg.getProps()));
					}
				}
			} catch (InterruptedException ex) {
				logger.log_srvMsg("NodeLib", "SendTimeout", Logger.ERR,
						"main loop exception " + ex.getMessage());
				logger.log_srvMsg("NodeLib", "SendTimeout", Logger.ERR, ex);
				// Restores the interrupt flag, and the outer loop keeps running while stop is
				// false.
				Thread.currentThread().interrupt();
			}
		}
	}

	public void setStop(boolean stop) {
		this.stop = stop;
		// notifyAll needs the monitor; it wakes run so it sees the new stop value.
		synchronized (pendingList) {
			pendingList.notifyAll();
		}
	}

	public void put(KMsg m) {
		logger.log_srvMsg("NodeLib", "SendTimeout", Logger.INFO, "add " + m.getCachePath() + "/" + m.getKey());
		// The recorded time is moved ahead by 4 ms for each message already queued. For example, 3
		// queued messages give now + 12, which spaces out the deadlines.
		msgsTime.put(m.getSign(), System.currentTimeMillis() + (pendingList.size() << 2));
		pendingList.add(m);
		// The notify comes after add, so a woken worker finds the element.
		synchronized (pendingList) {
			pendingList.notifyAll(); // wake up
		}
	}

	/**
	 * Matches by sign content with Arrays.equals and removes only the first match, along with its
	 * time entry. If nothing matches, nothing changes.
	 */
	public void remove(KMsg m) {
		KMsg kmsg;
		Iterator<KMsg> it = pendingList.iterator();
		while (it.hasNext()) {
			kmsg = it.next();
			if (Arrays.equals(kmsg.getSign(), m.getSign())) {
				logger.log_srvMsg("NodeLib", "SendTimeout", Logger.INFO,
						"remove " + kmsg.getCachePath() + "/" + kmsg.getKey());
				it.remove();
				msgsTime.remove(kmsg.getSign());
				break;
			}
		}
	}

	public void printPending() {
		KMsg kmsg;
		for (Iterator<KMsg> iterator = pendingList.iterator(); iterator.hasNext();) {
			kmsg = iterator.next();
			logger.log_srvMsg("NodeLib", "SendTimeout", Logger.INFO, kmsg.getCachePath() + "/" + kmsg.getKey());
		}
	}

}
