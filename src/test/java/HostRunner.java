import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts PictoMIDlet from target/picto.jar in MicroEmulator's headless host, as a phone starts it,
 * and runs each test method on a copy of the test class loaded by the MIDlet's own class loader,
 * so the test sees the game's classes exactly as the host loaded them. JUnit reads the
 * annotations from the ordinary copy; the methods are found in the host's copy by name. A test
 * class with a JAD of its own name among the test resources starts with that JAD instead.
 */
public class HostRunner extends BlockJUnit4ClassRunner {
    private final ClassLoader host;

    public HostRunner(Class<?> test) throws Exception {
        super(test);
        // A JAD named after the test class, such as target/test-classes/MoreGamesWapTest.jad,
        // replaces the game's own.
        File jad = new File("target/test-classes/" + test.getName() + ".jad");
        // The test classes share the app class path, so the MIDlet's loader also loads them.
        Headless.main(new String[] {"--appclasspath",
                "target/picto.jar" + File.pathSeparator + "target/test-classes", "PictoMIDlet",
                "--propertiesjad", jad.exists() ? jad.getPath() : "target/picto.jad"});
        // Read after Headless.main has started the MIDlet. Every later class load goes through
        // this loader.
        host = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    private Method inHost(FrameworkMethod method) throws Exception {
        Method m = method.getMethod();
        // Only no-argument methods are found, which matches JUnit test and @BeforeClass methods.
        return host.loadClass(m.getDeclaringClass().getName()).getDeclaredMethod(m.getName());
    }

    private static void invoke(Method method, Object target) throws Throwable {
        try {
            method.setAccessible(true);
            method.invoke(target);
        } catch (InvocationTargetException e) {
            // Unwraps the exception so JUnit reports the assertion failure itself rather than the
            // reflection wrapper.
            throw e.getCause();
        }
    }

    @Override
    protected Object createTest() throws Exception {
        // The instance comes from the host's copy, so its statics are the ones the game's code
        // sees.
        return host.loadClass(getTestClass().getName()).getConstructor().newInstance();
    }

    @Override
    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Running the ordinary copy's method would read statics the game never sets.
                invoke(inHost(method), test);
            }
        };
    }

    @Override
    protected Statement withBeforeClasses(final Statement next) {
        final List<FrameworkMethod> befores = getTestClass().getAnnotatedMethods(BeforeClass.class);
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // @BeforeClass methods are static, so there is no target. They run in the host
                // copy so that screen is set where the tests read it.
                for (FrameworkMethod before : befores) invoke(inHost(before), null);
                next.evaluate();
            }
        };
    }
}
