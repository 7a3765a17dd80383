/*
 * Tests the charging path: a power-connected broadcast starts DisplayModeService only when the
 * "autolaunch" preference is true, and the service then reads the accelerometer to decide whether
 * to open MainActivity. sample() adds an accelerometer, starts the service, and feeds it eleven
 * equal readings tilted by z. An upright reading ends with the service stopping itself and opening
 * MainActivity with the "autolaunch" extra, which goes straight on to PlayActivity once topics are
 * saved and Wi-Fi is not required. A flat reading also stops the service but opens nothing.
 */
package net.zendebex.sideshow;

import static net.zendebex.sideshow.TestSupport.text;
import static net.zendebex.sideshow.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The accelerometer is Robolectric's sensor manager, the device's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChargingTest {
	/**
	 * The cast fails at once if the test application is not an App.
	 */
	App app = (App) RuntimeEnvironment.getApplication();

	/** Runs the service over readings for 5 s of wall-clock time, with the device tilted so. */
	DisplayModeService sample(float z) throws InterruptedException {
		// The shadow lets the test add a sensor and push events to whatever listener the service
		// registered.
		ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		// The service is created and started before any event is sent, so its listener is in place
		// for the first reading.
		ServiceController<DisplayModeService> service = Robolectric.buildService(DisplayModeService.class)
				.create().startCommand(0, 1);
		// Eleven readings, i = 0 to 10.
		for (int i = 0; i <= 10; i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 0.5f, 9.5f - z, z }).build());
			// Readings 0 to 9 go out back to back; the single 5.1 s pause puts the eleventh more
			// than 5 s after the first.
			Thread.sleep(i == 9 ? 5100 : 0);
		}
		return service.get();
	}

	@Test
	public void powerConnectedStartsTheServiceOnlyWithAutolaunchOn() {
		// No "autolaunch" key is set yet, so no service may start; idle() runs the receiver on the
		// main looper.
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		// commit() writes synchronously, so the receiver sees the value on the next broadcast.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autolaunch", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DisplayModeService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void uprightDeviceLaunchesTheAppStraightIntoPlayback() throws Exception {
		DisplayModeService service = sample(2f);
		assertTrue(shadowOf(service).isStoppedBySelf());
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// This extra is what lets MainActivity skip its home screen.
		assertTrue(launch.getBooleanExtra("autolaunch", false));

		// MainActivity needs the local stream server before it loads.
		TestSupport.start();
		// Three saved topics and "wifiOnly" off let MainActivity go straight to playback instead
		// of the topic choice or the Wi-Fi check.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("topics", "0,10,17")
				.putBoolean("wifiOnly", false).commit();
		Robolectric.buildActivity(MainActivity.class, launch).setup();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		PlayActivity playing = PlayActivityTest.play(play);
		// Three seconds move the show from the header tile to the first item, whose source appears
		// in brackets.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> text(playing, R.id.source).startsWith("["));
	}

	@Test
	public void flatDeviceLaunchesNothing() throws Exception {
		// z = 9.5 is the flat reading.
		DisplayModeService service = sample(9.5f);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
