package com.rendavio.jancartapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCCartManager;
import com.rendavio.jancartapi.Manager.JCNetworkManager;
import com.rendavio.stubserver.ShopServer;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the API tests: starts the stand-in shop server with fresh data for each test, configures the library
 * as the apps do, and makes a manager call wait for its listener's answer by running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCalls {

    @Before
    public void startShop() {
        ShopServer.stop(); // fresh data even if an earlier test left the server running
        ShopServer.start();
        Context context = RuntimeEnvironment.getApplication();
        JCAPIHelper.getInstance().loadConfig(context);
        JCNetworkManager.getInstance().init(context);
    }

    @After
    public void stopShop() {
        // The managers are singletons that outlive a test, so the sign-in and the guest cart id
        // are cleared here.
        JCAuthorizationManager.getInstance().clearOAuth();
        JCCartManager.getInstance().setGuestCartId(0);
        ShopServer.stop();
    }

    /** What a listener was told: the callback's name and its arguments. */
    public static final class Answer {
        public final String name;
        private final Object[] args;

        Answer(String name, Object[] args) {
            this.name = name;
            // A proxy gets null arguments for a callback with no parameters. An empty array keeps
            // arg and error from failing on it.
            this.args = args == null ? new Object[0] : args;
        }

        @SuppressWarnings("unchecked")
        public <T> T arg(int i) {
            return (T) args[i];
        }

        public Error error() {
            // An error is taken to be the last argument, and only when it is an Error.
            return args.length > 0 && args[args.length - 1] instanceof Error ? (Error) args[args.length - 1] : null;
        }

        @Override
        public String toString() {
            // Used as the assertion message, so a failure shows the callback, its arguments and
            // the error text.
            return name + Arrays.toString(args) + (error() != null ? " " + error().getMessage() : "");
        }
    }

    /** Makes a call with a listener of the given type that keeps its first answer, and runs the main looper until it comes. */
    public static <L> Answer call(Class<L> type, Consumer<L> call) {
        AtomicReference<Answer> answer = new AtomicReference<>();
        L listener = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                // Object's own methods are answered here, so a manager can hash or compare the
                // listener without that counting as an answer.
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                case "toString": return "listener";
            }
            // Callbacks whose names start with "will" are notices sent ahead of the result and are
            // ignored. Only the first other callback is kept.
            if (!method.getName().startsWith("will")) answer.compareAndSet(null, new Answer(method.getName(), args));
            return null;
        }));
        call.accept(listener);
        // The call fails if no answer comes within 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (answer.get() == null) {
            if (System.currentTimeMillis() > end) fail("no answer from " + type.getSimpleName());
            // Listeners are called from tasks posted to the main looper, so the looper must be
            // idled for an answer to arrive. The short sleep gives network threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test.
                throw new AssertionError(e);
            }
        }
        return answer.get();
    }

    /** Asserts that the answer came through the named callback without an error. */
    public static Answer ok(String name, Answer answer) {
        assertEquals(answer.toString(), name, answer.name);
        assertNull(answer.toString(), answer.error());
        return answer;
    }

    public static void signIn(String email, String password) {
        ok("didSignIn", call(JCAuthorizationManager.JCAuthorizationManagerListener.class, l -> JCAuthorizationManager.getInstance().signIn(email, password, l)));
    }
}
