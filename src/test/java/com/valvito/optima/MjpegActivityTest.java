/*
 * Robolectric test that plays an MJPEG stream from a local camera server in MjpegActivity. It
 * draws the view onto a fresh canvas until a frame comes with a frames-per-second label other than
 * zero. It then checks where the frame lands. Pausing the activity must end the view's playback
 * thread, and the camera is stopped after the test.
 */
package com.valvito.optima;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.ViewGroup;

import com.valvito.optima.util.MjpegView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

import stubs.optima.MjpegStubCamera;

@RunWith(RobolectricTestRunner.class)
public class MjpegActivityTest {
	private MjpegStubCamera mCamera;

	/**
	 * Runs after the test even when it fails, so the camera's server does not outlive it.
	 */
	@After
	public void stopCamera() {
		mCamera.stop();
	}

	/** Frames of the stand-in camera, scaled to fit, with a non-zero FPS; leaving the screen ends playback. */
	@Test
	public void showsCameraFramesWithFps() throws Exception {
		mCamera = new MjpegStubCamera(0);
		mCamera.start();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:" + mCamera.getPort() + "/video.cgi"));
		ActivityController<MjpegActivity> controller = Robolectric.buildActivity(MjpegActivity.class, intent).setup();
		final MjpegView mv = (MjpegView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		// The one-element array carries the last canvas shadow out of the anonymous class for the
		// asserts below.
		final ShadowCanvas[] screen = new ShadowCanvas[1];
		OptimaTestCase.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A new canvas on every try keeps the text history down to this one draw.
				Canvas canvas = new Canvas(Bitmap.createBitmap(640, 600, Bitmap.Config.ARGB_8888));
				mv.draw(canvas);
				screen[0] = shadowOf(canvas);
				return screen[0].getTextHistoryCount() == 1 && !screen[0].getDrawnTextEvent(0).text.equals("0 fps");
			}
		});
		// A 640 by 480 frame fits the 640-wide canvas and is centred in its 600 rows, leaving (600
		// − 480) / 2 = 60 above it.
		assertTrue(screen[0].getDescription(), screen[0].getDescription().matches("(?s).*Bitmap for \\d+ bytes at \\(0,60\\) with height=480 and width=640.*"));
		assertTrue(screen[0].getDrawnTextEvent(0).text.matches("[1-9]\\d* fps"));
		controller.pause();
		OptimaTestCase.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Playback has ended once no live thread has a class name ending in
				// MjpegView$PlaybackThread.
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					if (t.getClass().getName().endsWith("MjpegView$PlaybackThread")) {
						return false;
					}
				}
				return true;
			}
		});
	}
}
