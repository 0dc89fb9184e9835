package cn.com.teldadex;

import contentserver.ContentServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the content server: the shared server runs (and bookan.url points at it) before
 * any sandbox loads the app, and package contentserver comes from the parent class loader, so a test
 * and the app see the same server object.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // Runs once per test class, before any sandbox exists, so the app finds its server address
        // when it loads.
        ContentServer.shared();
    }

    /**
     * The class is named too: Robolectric reuses a sandbox whose configuration equals this one, and
     * that equality leaves out the packages not acquired, so a plain runner's sandbox would be taken.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Not acquiring the package leaves its classes to the parent loader. Naming the class as
        // well keeps this configuration unequal to a plain runner's.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("contentserver").doNotAcquireClass(ContentServer.class).build();
    }
}
