package tv.danmaku.bili;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;

import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.stub.server.StubServer;
import tv.danmaku.stub.server.StubStore;

/**
 * Test helper: starts the API stand-in server (tv.danmaku.stub.server.StubServer, seeded from
 * stubdata/seed.json) in-process once per test class, on the ports the code's hosts use inside
 * the stand-in network (stubs/netns.sh). Use as {@code @Rule public StubServerRule stub = new
 * StubServerRule();} and seed more data with {@code stub.store().load(json)}.
 * <p>
 * Robolectric may load this class once per sandbox, so the stop action of the running server is
 * kept JVM-wide (as a Runnable in the system properties) and run before another one binds the ports.
 */
public class StubServerRule implements TestRule {
    private static final String RUNNING = "bili.stub.server.running";
    private static StubServer sServer;
    private static Class<?> sTestClass;

    public StubServer server() {
        return sServer;
    }

    public StubStore store() {
        return sServer.store();
    }

    /** the app's client keeps the seeded member's token, as after a sign-in; returns that token */
    public BLAToken logIn(int mid) {
        BLAToken token = new BLAToken();
        token.mMid = String.valueOf(mid);
        token.mAccessKey = store().tokenFor(mid);
        BLAClient.defaultClient(RuntimeEnvironment.getApplication()).saveToken(token);
        return token;
    }

    @Override
    public Statement apply(final Statement base, final Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                if (sServer == null || sTestClass != description.getTestClass()) {
                    start(description.getTestClass());
                }
                base.evaluate();
            }
        };
    }

    private static synchronized void start(Class<?> testClass) throws Exception {
        Properties props = System.getProperties();
        Object running = props.get(RUNNING);
        if (running instanceof Runnable) {
            ((Runnable) running).run();
        }
        final StubServer server = StubServer.startDefault(StubStore.seeded());
        props.put(RUNNING, new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        });
        sServer = server;
        sTestClass = testClass;
    }
}
