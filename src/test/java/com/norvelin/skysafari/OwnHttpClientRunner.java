package com.norvelin.skysafari;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs tests with the app's own org.apache.http (httpclient 4.5.14, as the app ships it) instead of the few
 * org.apache.http classes that android-all holds, which clash with it (IncompatibleClassChangeError).
 */
public class OwnHttpClientRunner extends RobolectricTestRunner {

    public OwnHttpClientRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Robolectric shares a sandbox between configurations that differ only in the packages they leave out,
        // so a class is left out too: that keeps this configuration in a sandbox of its own.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }
}
