/*
 * Resends messages to the notary nodes when they are not withdrawn within timeout milliseconds of
 * being queued. put records a start time under the message's sign and queues the message. A
 * background thread, started only for a positive timeout, sleeps on the queue's monitor while it
 * is empty, then sleeps until the head's deadline and resends the head unless remove took it out
 * first. setStop ends the loop.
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
     * Start time per message keyed by its sign array; byte[] keys hash by identity, so lookups
     * must pass the same array getSign returned when put ran.
     */
    private Map<byte[],Long> msgsTime = new ConcurrentHashMap<>();
    private ConcurrentLinkedQueue<KMsg> pendingList;
    private volatile boolean stop = false;
    private Logger logger;
    private Node node;

    public SendTimeout(int timeout, Logger logger, Node node) {
        this.timeout = timeout;
        pendingList = new ConcurrentLinkedQueue<>();
        this.logger = logger;
        this.node = node;
        // With a timeout of 0 or less no thread runs, so queued messages are never resent.
        if (timeout > 0){
            new Thread(this).start();
        }
    }

    @Override
    public void run() {
        while(!stop) {
            try {
                synchronized(pendingList) {
                    logger.log_srvMsg("NodeLib","SendTimeout",Logger.INFO,"start");
                    // Sleeps while the queue is empty, until put signals a message or setStop the end.
                    while (pendingList.isEmpty() && !stop) {
                        pendingList.wait();
                    }
                }
                KMsg m;
                // Handles the oldest message first; queue order matches deadline order because
                // later puts record later times.
                while((m = pendingList.peek()) != null){
                    Long time = msgsTime.get(m.getSign());
                    if (time == null) {
                        // remove took it out meanwhile
                        continue;
                    }
                    // Example: timeout 5000 and a message put while 3 were pending, so its time is
                    // t+12; checked at t+1000, wait = 5000 - (1000 - 12) = 4012 ms.
                    long wait = timeout - (System.currentTimeMillis() - time);
                    if (wait > 0) {
                        logger.log_srvMsg("NodeLib","SendTimeout",Logger.INFO,"wait=" + wait);
                        Thread.sleep(wait);
                    }
                    if(!pendingList.isEmpty()) {
                        KMsg msg = pendingList.peek();
                        // After the sleep the head must still carry the same sign bytes and be
                        // removed here, so a message withdrawn during the sleep is not resent.
                        if (msg != null && Arrays.equals(msg.getSign(), m.getSign()) && pendingList.remove(msg)) {
                            logger.log_srvMsg("NodeLib","SendTimeout",Logger.INFO,"resend "+m.getCachePath() + "/" + m.getKey());
                            // getMessage re-signs, so the resent message carries a new sign and is
                            // not queued again here.
                            node.sendToNotaryNodes(m.getMessage(m.getDeviceId(),m.getType(),m.getCachePath(),m.getKey(),m.getBody(),m.getProps()),true);
                        }
                    }

                }
            } catch (InterruptedException e) {
                logger.log_srvMsg("NodeLib","SendTimeout",Logger.ERR,"main loop exception "+e.getMessage());
                logger.log_srvMsg("NodeLib","SendTimeout",Logger.ERR,e);
                // Restores the interrupt flag after logging.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The notifyAll under the monitor wakes the runner from wait so it sees stop; a runner inside
     * Thread.sleep finishes that sleep first.
     */
    public void setStop(boolean stop) {
        this.stop = stop;
        synchronized(pendingList) {
            pendingList.notifyAll();
        }
    }


    public void put(KMsg m) {
        logger.log_srvMsg("NodeLib","SendTimeout",Logger.INFO,"add "+m.getCachePath() + "/" + m.getKey());
        // Shifts the start time by 4 ms per message already pending, so 3 pending add 12 ms.
        msgsTime.put(m.getSign(), System.currentTimeMillis() + (pendingList.size() << 2));
        pendingList.add(m);
        synchronized(pendingList) {
            // The runner waits only on an empty queue, and drains a non-empty one without waiting.
            pendingList.notifyAll();
        }
    }

    /**
     * Matches by sign content and removes only the first match from both queue and map; a message
     * not queued changes nothing.
     */
    public void remove(KMsg m) {
        Iterator<KMsg> i = pendingList.iterator();
        while (i.hasNext()) {
            KMsg msg = i.next();
            if (Arrays.equals(msg.getSign(),m.getSign())) {   // sign identifies the message
                logger.log_srvMsg("NodeLib","SendTimeout",Logger.INFO,"remove "+msg.getCachePath() + "/" + msg.getKey());
                i.remove();
                msgsTime.remove(msg.getSign());
                return;
            }
        }
    }

    public void printPending() {
        for (KMsg m:pendingList) {
            logger.log_srvMsg("NodeLib","SendTimeout",Logger.INFO,m.getCachePath() + "/" + m.getKey());
        }
    }
}
