/*
 * Checks that stopping a node's worker ends every thread running NodeWorker code, by counting such
 * threads after connect and again after stop.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.testsupport.Nodes;

/** Alone in its JVM, so that the only NodeWorker threads are this node's. */
class NodeWorkerTest {

	@TempDir
	Path dir;

	/**
	 * Counts live threads with at least one stack frame from NodeWorker or a nested class of it
	 * (the optional "$..." suffix), so threads running its inner-class code are counted too.
	 */
	static long workerThreads() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().matches("org\\.quateria\\.kalimamq\\.nodelib\\.NodeWorker(\\$.*)?"))).count();
	}

	@Test
	void stopEndsTheWorkerAndItsConsumers() throws Exception {
		Node node = new Node(new LoadConfig(Nodes.config(dir, "leaf", Nodes.freePort(), null, "")));
		node.connect(new Nodes.Client(), null);
		// Polled rather than asserted at once, because the worker and its consumers start on their
		// own threads after connect returns.
		Nodes.waitFor(() -> workerThreads() == 3, 5000, "the worker and its two consumers wait");
		node.getNodeWorker().stop();
		Nodes.waitFor(() -> workerThreads() == 0, 5000, "stop ends them all");
	}
}
