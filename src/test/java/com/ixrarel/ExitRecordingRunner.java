package com.ixrarel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

/**
 * Robolectric runner whose sandbox intercepts System.exit in the app's activities, as Robolectric
 * intercepts System.nanoTime: the call is recorded in {@link Exit#status} and returns, so the
 * test JVM goes on. The activities run unchanged.
 */
public class ExitRecordingRunner extends RobolectricTestRunner {

	public ExitRecordingRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Collection<Interceptor> findInterceptors() {
		// Robolectric's own interceptors are kept; Exit is added to them.
		List<Interceptor> all = new ArrayList<Interceptor>(super.findInterceptors());
		all.add(new Exit());
		return all;
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Only classes in com.ixrarel.activity are rewritten, so only System.exit calls made there
		// are intercepted.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.addInstrumentedPackage("com.ixrarel.activity.").build();
	}

	/** Loaded again inside the sandbox, where the tests read status. */
	public static class Exit extends Interceptor {
		/** the status of the last System.exit call, or null */
		public static volatile Integer status;

		public Exit() {
			super(new MethodRef(System.class, "exit"));
		}

		/**
		 * Records the code and returns; the JVM does not exit.
		 */
		static void exit(int code) {
			status = code;
		}

		@Override
		public Function<Object, Object> handle(MethodSignature signature) {
			return (theClass, value, params) -> {
				// params[0] is the exit code, boxed as an Integer.
				exit((Integer) params[0]);
				return null;
			};
		}

		@Override
		public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
			// The type must match exit(int) for the lookup to succeed.
			return MethodHandles.lookup().findStatic(Exit.class, "exit", type);
		}
	}
}
