package com.valvito.optima;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvito.optima.beans.Preferences;
import com.valvito.optima.connection.OptimaServerImpl;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.optima.OptimaStubServer;

/** Starts the Optima server stand-in for each test, with fresh Preferences pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class OptimaTestCase {

	protected OptimaStubServer server;

	@Before
	public void startServer() throws Exception {
		server = new OptimaStubServer(0);
		server.start();
		Preferences.setInstance(new Preferences());
		Preferences.getInstance().setHostName("localhost:" + server.getPort());
		MainActivity.closeActivity = 0;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs in through the app's own client, which stores the token in Preferences. */
	protected void logIn() throws Exception {
		OptimaServerImpl impl = new OptimaServerImpl(RuntimeEnvironment.getApplication());
		impl.getAuthToken("admin", "secret1");
		impl.closeConnection();
	}

	/** Runs the main looper until the condition holds (background tasks post back to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
