package me.cynevex;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(ThreadManager.class);
	/**
	 * A thread is present from just before its start until its runnable ends; the finally removes it
	 * even on exceptions.
	 */
	private static final Set<Thread> THREAD_SET = ConcurrentHashMap.newKeySet(4);

	public static void startVirtualThread(Runnable runnable) {
		// Added before the start, so a join right after the start interrupts and awaits it too.
		final Thread thread = Thread.ofVirtual().unstarted(() -> {
			try {
				runnable.run();
			} finally {
				THREAD_SET.remove(Thread.currentThread());
			}
		});
		THREAD_SET.add(thread);
		thread.start();
	}

	public static void join() {
		// All threads are interrupted first, so they wind down in parallel rather than one per
		// join.
		THREAD_SET.forEach(Thread::interrupt);
		THREAD_SET.forEach(ThreadManager::join);
	}

	/**
	 * Waits through interrupts of the caller, then restores its interrupt flag.
	 */
	private static void join(Thread thread) {
		boolean interrupted = false;
		try {
			while (true)
				try {
					thread.join();
					return;
				} catch (InterruptedException e) {
					interrupted = true;
				}
		} finally {
			if (interrupted) Thread.currentThread().interrupt();
		}
	}
}
