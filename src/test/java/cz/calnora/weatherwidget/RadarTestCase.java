package cz.calnora.weatherwidget;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radar.RadarServer;

/**
 * Spolecny zaklad testu: stand-in radaroveho serveru na portu 80, kam stubs/hosts smeruje
 * radar-service.example, a doruceni intentu sluzbe, jak to dela Android.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadarTestCase {
	/**
	 * 900000 ms = 15 min.
	 */
	protected static final int SLOT = 900000;  // 15 min.
	/**
	 * Static, so one server on port 80 serves every test in the JVM. It is started once and never
	 * stopped.
	 */
	protected static HttpServer server;
	protected final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws IOException {
		if (server == null) {
			server = RadarServer.start(80);
		}
	}

	/** Delivers every intent the app has started to the running service; returns their actions. */
	protected List<String> deliver(ServiceDownload service) {
		List<String> actions = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			actions.add(intent.getAction());
			// The start ids run 1, 2, 3… in delivery order.
			service.onStartCommand(intent, 0, actions.size());
		}
		return actions;
	}

	/** Bounded poll; idles the main looper so runOnUiThread and broadcasts run. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The main looper is idled before every check, so waitFor(…, () -> true) simply runs the
		// pending UI work once.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timeout: " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				fail("interrupted");
			}
		}
	}

	protected static long slot(int back) {
		// This floors now to a 15-minute boundary. For example, at 10:07, slot(0) is 10:00,
		// slot(1) is 9:45 and slot(-2) is 10:30.
		return System.currentTimeMillis() / SLOT * SLOT - back * (long) SLOT;
	}

	protected static String image(long t) {
		return "img_cs_" + t + ".png";
	}

	protected int cachedFrames() {
		return app.fileList().length;
	}

	/** Cache names carry the slot time in ms, all of one length, so the greatest is the newest. */
	protected String newestFrame() {
		// Gives null when nothing is cached.
		String newest = null;
		for (String name : app.fileList()) {
			// The string order equals the time order only while all the times have the same number
			// of digits.
			if (newest == null || name.compareTo(newest) > 0) {
				newest = name;
			}
		}
		return newest;
	}

	protected static long slotOf(String image) {
		// Strips "img_cs_" (7 chars) and ".png" (4 chars): "img_cs_1700000000000.png" gives
		// 1700000000000.
		return Long.parseLong(image.substring(7, image.length() - 4));
	}

	protected static Bitmap bitmapOf(View root, int viewId) {
		Drawable drawable = ((ImageView) root.findViewById(viewId)).getDrawable();
		// Gives null for an empty view or a drawable that is not a bitmap.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/** True when the radar view holds the cached frame itself, as a file URI sets it. */
	protected boolean showsFrame(View root, String image) {
		Bitmap shown = bitmapOf(root, R.id.imageView_radar);
		Bitmap frame = Data.getInstance().loadBitmap(image, app);
		return shown != null && frame != null && shown.sameAs(frame);
	}

	/** True when the clock view shows the dial with the hands of the frame's time. */
	protected boolean showsClock(View root, String image) {
		Bitmap shown = bitmapOf(root, R.id.imageView_clock);
		Bitmap clock = Data.getInstance().getBitmapClock(slotOf(image), app);
		// The clock is compared scaled to 58x58 without filtering, as the view holds it.
		return shown != null && shown.sameAs(Bitmap.createScaledBitmap(clock, 58, 58, false))
				&& visibility(root, R.id.imageView_clock) == View.VISIBLE;
	}

	protected static int visibility(View root, int viewId) {
		return root.findViewById(viewId).getVisibility();
	}
}
