/*
 * Installs a handler for the INT signal through reflection on sun.misc.Signal, so that class is
 * not referenced at compile time. The handler interrupts and awaits the threads started through
 * ThreadManager, then exits the process. Afterwards the program loads the metadata, starts the
 * Fetcher on a virtual thread and blocks the main thread.
 */
package me.cynevex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import me.cynevex.record.Metadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
	private static final Logger LOGGER = LoggerFactory.getLogger(Main.class.getName());

	void main() {
		try {
			final Class<?> signalClass = Class.forName("sun.misc.Signal");
			final Class<?> signalHandlerClass = Class.forName("sun.misc.SignalHandler");

			final Object sigInt = signalClass.getConstructor(String.class).newInstance("INT");
			// Every call on the proxy, including handle, runs this body; System.exit does not
			// return, so the null is never returned.
			final Object proxyInstance = Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(), new Class[]{signalHandlerClass}, (proxy, method, args) -> {
				ThreadManager.join();
				System.exit(0);
				assert false;
				return null;
			});

			final Method handleMethod = signalClass.getMethod("handle", signalClass, signalHandlerClass);
			handleMethod.invoke(null, sigInt, proxyInstance);

		} catch (
				InvocationTargetException
		| 		NoSuchMethodException
		| 		ClassNotFoundException
		| 		IllegalAccessException
		|		InstantiationException e) {
			// Reflection failures reach only an assertion, so with assertions disabled startup
			// goes on without the signal handler.
			assert false;
		}

		final Metadata metadata = Metadata.load();
		assert metadata != null;

		ThreadManager.startVirtualThread(
			new Fetcher(metadata)
		);

		try {
			// A thread joining itself waits for its own end, so this blocks until the signal
			// handler exits the process.
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			assert false;
		}
		assert false;
	}
}
