/*
 * Runs the app's main screen under Robolectric and drives it the way a user would. `launch`
 * creates the download service, registers its binder so that the activity's `bindService` reaches
 * it, then builds the activity and waits until the newest cached frame is on screen. The tests
 * then tap views and poll through the base class's looper-idling `waitFor`. Each poll works out
 * which frame is showing by comparing the radar view's bitmap with every cached file, scaled to
 * the view's size. Frames change between polls while the test sleeps, so the checks rely on real
 * time and bounded waits rather than on fixed steps.
 */
package cz.calnora.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppScreenTest extends RadarTestCase {
	/**
	 * Maps a cache file name to its scaled copy. Each file is decoded and scaled at most once per
	 * test, and JUnit makes a fresh instance per test method, so entries never carry over from one
	 * test to the next.
	 */
	private final Map<String, Bitmap> scaledFrames = new HashMap<>();

	/** Launches the app screen with the service bound, as Android joins them. */
	private View launch() {
		// The service is created before the activity so that the binder registered on the next
		// line is ready when the activity binds.
		ServiceDownload service = Robolectric.buildService(ServiceDownload.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ServiceDownload.class), service.onBind(new Intent()));
		View root = Robolectric.buildActivity(ActivityMain.class).setup().get().getWindow().getDecorView();
		// Returns only after a frame is on screen, so callers can compare against `newestFrame()`
		// straight away.
		waitFor("radar frame", () -> showsFrame(root, newestFrame()));
		return root;
	}

	@Test
	public void appScreenShowsNewestRadarFrameWithClockAndCross() {
		// The last known GPS location must be set before launch, because the activity reads it
		// when it draws the location cross.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(50.08);
		location.setLongitude(14.42);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		View root = launch();
		for (int id : new int[] {R.id.imageView_radar, R.id.imageView_prev, R.id.imageView_stop,
				R.id.imageView_play, R.id.imageView_pause, R.id.imageView_next}) {
			assertNotNull(root.findViewById(id));
		}
		assertEquals(ServiceDownload.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The newest cached file is the current slot, `slot(0)`, so the first frame shown is not
		// an older one.
		assertEquals(image(slot(0)), newestFrame());
		waitFor("clock", () -> showsClock(root, newestFrame()));
		assertEquals(View.GONE, visibility(root, R.id.imageView_download));
		assertEquals(View.GONE, visibility(root, R.id.linearLayout_buttons));
		assertEquals(View.VISIBLE, visibility(root, R.id.imageView_location));
		// Praha: x=(14.42-10.74)*35.85=131, y=(51.93-50.08)*55.14=102
		Bitmap cross = bitmapOf(root, R.id.imageView_location);
		// The mask drops the alpha byte, so only the colour is checked to be pure red. Pixel (131,
		// 102) comes from the Praha arithmetic above.
		assertEquals(0xff0000, cross.getPixel(131, 102) & 0xffffff);
		// A value of 0 includes alpha, so this point away from the cross must be fully
		// transparent.
		assertEquals(0, cross.getPixel(140, 90));
	}

	/** Slot time of the animation frame on the radar view, the frame scaled to 342x220; -1 if none. */
	private long shownSlot(View root) {
		Bitmap shown = bitmapOf(root, R.id.imageView_radar);
		for (String name : app.fileList()) {
			// `computeIfAbsent` scales a file only the first time it is seen, so repeated polls
			// cost one bitmap comparison per file.
			Bitmap scaled = scaledFrames.computeIfAbsent(name, n -> {
				// `sameAs` is true only for equal size, config and pixels, so each frame is drawn
				// into a 342x220 ARGB_4444 bitmap before it is compared.
				Bitmap b = Bitmap.createBitmap(342, 220, Bitmap.Config.ARGB_4444);
				new Canvas(b).drawBitmap(Data.getInstance().loadBitmap(n, app), null, new Rect(0, 0, 342, 220), null);
				return b;
			});
			// When the view holds no bitmap, the loop still fills the cache but never matches, so
			// the method returns -1.
			if (shown != null && shown.sameAs(scaled)) {
				// `slotOf` cuts the milliseconds out of the name: "img_cs_" is 7 characters and
				// ".png" is 4.
				return slotOf(name);
			}
		}
		return -1;
	}

	/**
	 * Samples the shown slot twice, 300 ms apart, idling the looper after each sleep. If a pause
	 * left the animation running, the two samples differ and the assertion fails.
	 */
	private long settledSlot(View root) throws InterruptedException {
		Thread.sleep(300);
		waitFor("idle", () -> true);
		long slot = shownSlot(root);
		Thread.sleep(300);
		waitFor("idle", () -> true);
		assertEquals("frame holds while paused", slot, shownSlot(root));
		return slot;
	}

	private void tap(View root, int viewId) {
		root.findViewById(viewId).performClick();
	}

	@Test
	public void buttonsSteerTheAnimation() throws InterruptedException {
		View root = launch();
		String newest = newestFrame();

		// The first radar tap starts the animation. The second tap pauses it, and the paused state
		// is what shows the button row.
		tap(root, R.id.imageView_radar);
		waitFor("playing", () -> shownSlot(root) > 0);
		tap(root, R.id.imageView_radar);
		waitFor("paused with buttons", () -> visibility(root, R.id.linearLayout_buttons) == View.VISIBLE);
		long paused = settledSlot(root);

		tap(root, R.id.imageView_prev);
		// Each step is one slot of 900000 ms, so "previous" must land exactly 15 minutes before
		// the paused frame.
		waitFor("previous frame", () -> shownSlot(root) == paused - SLOT);
		tap(root, R.id.imageView_next);
		waitFor("next frame", () -> shownSlot(root) == paused);
		assertEquals(paused, settledSlot(root));

		tap(root, R.id.imageView_play);
		// Waiting past `paused + SLOT` shows that play keeps advancing, not just one step as
		// "next" does.
		waitFor("playing again", () -> shownSlot(root) > paused + SLOT);
		tap(root, R.id.imageView_pause);
		long pausedAgain = settledSlot(root);
		// While paused with buttons shown, a radar tap resumes playback and the buttons stay
		// visible.
		tap(root, R.id.imageView_radar);
		waitFor("resumed by radar tap", () -> shownSlot(root) > pausedAgain);
		assertEquals(View.VISIBLE, visibility(root, R.id.linearLayout_buttons));

		// Stop is followed at once by a radar tap, before the stop has finished.
		tap(root, R.id.imageView_stop);
		tap(root, R.id.imageView_radar);
		waitFor("newest frame", () -> showsFrame(root, newest)
				&& visibility(root, R.id.linearLayout_buttons) == View.GONE);
		// A full last-day run caches 97 frames: 96 quarter-hour slots plus the current one. Fewer
		// than 97 shows that the second tap did not start a new full run.
		assertTrue("a tap while stopping starts no second animation", cachedFrames() < 97);
	}

	@Test
	public void nextToNewestFrameWaitsThereForTap() throws InterruptedException {
		View root = launch();
		String newest = newestFrame();
		tap(root, R.id.imageView_radar);
		// `slot(6)` is 90 minutes back, which leaves a few frames to step through with "next".
		waitFor("near the end", () -> shownSlot(root) >= slot(6));
		tap(root, R.id.imageView_pause);
		while (!showsFrame(root, newest)) {
			long shown = shownSlot(root);
			tap(root, R.id.imageView_next);
			// Waits for each step to show before the next tap, so one tap is never counted twice.
			waitFor("next frame", () -> shownSlot(root) != shown);
		}
		waitFor("idle", () -> true);
		Thread.sleep(300);
		// An idle main looper after 300 ms means that nothing keeps posting redraws while paused
		// on the last frame.
		assertTrue("no redraws while paused on the newest frame", shadowOf(Looper.getMainLooper()).isIdle());
		tap(root, R.id.imageView_radar);
	}

	@Test
	public void tapAndBackBeforeServiceConnects() {
		// Only `create()` is called, so the service is never bound. The test passes as long as the
		// tap and `destroy` throw nothing.
		ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class).create();
		screen.get().findViewById(R.id.imageView_radar).performClick();
		screen.destroy();
	}
}
