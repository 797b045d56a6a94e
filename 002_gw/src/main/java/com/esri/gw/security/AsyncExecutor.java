/*
 * A scheduled executor with a single thread, named gw-async. The thread is a daemon, so pending
 * tasks never keep the JVM from exiting.
 */
package com.esri.gw.security;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

// one daemon thread for scheduled background work
public class AsyncExecutor extends ScheduledThreadPoolExecutor {

	public AsyncExecutor() {
		super(1, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "gw-async");
				// Without daemon status, a queued or repeating task would keep the process alive
				// after the application stops.
				t.setDaemon(true);
				return t;
			}
		});
	}
}
