package net.zendebex.sideshow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the stream servers' stand-in, stubs/StreamServer.java, on the port that the JVM's http
 * proxy setting names (once per test run, unless one already listens there), and waits for the
 * app's background work to come back to the main looper.
 */
class TestSupport {
	static final int PORT = Integer.getInteger("http.proxyPort");

	static void start() throws Exception {
		if (!listening(PORT))
			start(PORT);
	}

	/** A server of its own on that port, with the named hosts down. */
	static Process start(int port, String... downHosts) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"stubs/StreamServer.java", String.valueOf(port)));
		cmd.addAll(Arrays.asList(downHosts));
		Process server = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File("target/stream-server-" + port + ".log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; i < 300 && !listening(port); i++)
			Thread.sleep(100);
		assertTrue("stand-in started on " + port, listening(port));
		return server;
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The stream text of a topic as the home screen preloads it, for the streamCache extra. */
	static String cache(String topic) throws Exception {
		Stream stream = new Stream("stream?topic=");
		stream.load(topic);
		waitFor(() -> !stream.mLoading);
		return stream.textstream;
	}

	/** The text a screen shows in the view. */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A finger lifted on the view, which is what the app's touch listeners act on. */
	static void tap(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** A private field of the app's, as the tests read its state. */
	static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		T value = (T) f.get(owner);
		return value;
	}

	/** Runs the main looper until the condition holds, for up to about 15 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
