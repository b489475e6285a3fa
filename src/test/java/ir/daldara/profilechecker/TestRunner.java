package ir.daldara.profilechecker;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

// Robolectric's runner, taking org.apache.http from httpclient, as the app does, and not from android-all's scraps of it
// (its SSLSocketFactory doesn't fit httpclient's https).
public class TestRunner extends RobolectricTestRunner {
    public TestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Robolectric's instrumenting loader leaves these classes alone, so the ordinary
        // classpath, with httpclient, supplies them. The trailing dot limits the match to
        // org.apache.http and its subpackages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
