/*
 * Events can arrive on threads other than the test's, so every access to the recorded lines goes
 * through this object's monitor. add appends and wakes waiters, await removes and returns the
 * first match, and has only looks.
 */
package com.lantarex.networkadvertisersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.function.ThrowingRunnable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listener for tests: records each event as a line ("error 8",
 * "listening 127.0.0.1 40123", ...) and, when given a result, answers
 * command string requests from inside the callback.
 */
class RecordingListener implements VNCNetworkAdvertiserListener {
	
	/**
	 * Guarded by this; add calls notifyAll after each append so a blocked await rescans.
	 */
	private final List<String> lines = new ArrayList<String>();
	/**
	 * Set by the test before any request; used only when answerResult is not null.
	 */
	VNCNetworkAdvertiser advertiser;
	String answerError;
	/**
	 * A request is answered only when this is not null, and answerError is passed along with it,
	 * whether or not it is null.
	 */
	String answerResult;
	
	static void assertFails(int errorCode, ThrowingRunnable call) {
		// The call must throw VNCNetworkAdvertiserException, and its errorCode must equal the
		// expected code.
		assertEquals(errorCode, assertThrows(VNCNetworkAdvertiserException.class, call).errorCode);
	}
	
	private synchronized void add(String line) {
		lines.add(line);
		notifyAll();
	}
	
	// Takes the first event that starts with the prefix, waiting 10 seconds at most
	synchronized String await(String prefix)
	throws InterruptedException {
		// wait can return early on any add or spuriously, so the loop rescans the lines and
		// recomputes the time left against a fixed deadline.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			for (Iterator<String> i = lines.iterator(); i.hasNext(); ) {
				String line = i.next();
				if (line.startsWith(prefix)) {
					i.remove();
					return line;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new AssertionError("No event \"" + prefix + "\" in " + lines);
			}
			// wait releases the monitor, which lets add record new events while this thread is
			// blocked.
			wait(left);
		}
	}
	
	synchronized boolean has(String prefix) {
		for (String line : lines) {
			if (line.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void error(int code) {
		add("error " + code);
	}
	
	@Override
	public void listening(String address, int port) {
		add("listening " + address + " " + port);
	}
	
	@Override
	public void interfaceUnregistered(String address) {
		add("unregistered " + address);
	}
	
	@Override
	public void log(String category, int level, String text) {
		add("log " + category + " " + level + " " + text);
	}
	
	@Override
	public void globalServerCommandStringRequest(String clientIdentity) {
		add("request " + clientIdentity);
		if (answerResult != null) {
			try {
				advertiser.globalServerCommandStringResult(answerError, answerResult);
			}
			catch (VNCNetworkAdvertiserException e) {
				// A refused answer is recorded as an event rather than thrown back into the
				// advertiser's callback.
				add("answer refused " + e.errorCode);
			}
		}
	}
	
	@Override
	public void threadStarted() {
		add("threadStarted");
	}
}
