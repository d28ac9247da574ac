/*
 * Runs every test class that names it in @RunWith; it changes only the class loader configuration,
 * built per test method from Robolectric's default, so everything else behaves as plain
 * Robolectric.
 */
package com.ralnevex.nicoid;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the app's own httpclient 4.5: android-all holds a few old org.apache.http classes
 * (SSLSocketFactory, the scheme and params interfaces) that would shadow httpclient's and break its https.
 */
public class NicoidTestRunner extends RobolectricTestRunner {
	public NicoidTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The trailing dot limits the exclusion to packages under org.apache.http.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
