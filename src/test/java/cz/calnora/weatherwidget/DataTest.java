/*
 * Tests the `Data` singleton against the radar server started by the base class. Downloads are
 * stored only for past slots whose response is an image. Every stored download deletes cached
 * files older than 25 hours. `loadBitmap` returns null for missing or undecodable files, and the
 * clock bitmap draws its hands according to the time.
 */
package cz.calnora.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Test;

public class DataTest extends RadarTestCase {
	/**
	 * `Data.getInstance()` gives the same object across tests. Each call here passes `app`, and
	 * all files live in its files directory.
	 */
	private final Data data = Data.getInstance();

	private File cached(String name) {
		return new File(app.getFilesDir(), name);
	}

	@Test
	public void downloadStoresOnlyImagesOfPastSlots() {
		long past = slot(1);
		// A result of 0 means the image was stored. The width of 684 is the server's full frame,
		// so the file is kept unscaled.
		assertEquals(0, data.downloadRadarImage(past, image(past), app));
		assertEquals(684, data.loadBitmap(image(past), app).getWidth());

		// `slot(-2)` is 30 minutes ahead. The server answers 404 for a future `t`, that status is
		// returned, and nothing is written.
		long future = slot(-2);
		assertEquals(404, data.downloadRadarImage(future, image(future), app));
		assertFalse(cached(image(future)).exists());

		// A context for this exact path takes precedence over the server's "/" context, so the
		// request gets an HTML 200 reply. The file must still not be stored.
		server.createContext("/weather/getImage.php", exchange -> {
			byte[] body = "<html>chyba</html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		try {
			assertEquals(200, data.downloadRadarImage(slot(2), image(slot(2)), app));
			assertFalse(cached(image(slot(2))).exists());
		} finally {
			// The context is removed in `finally` because the server is static and shared, and
			// later tests need PNG replies again.
			server.removeContext("/weather/getImage.php");
		}
	}

	@Test
	public void eachWriteDeletesFilesOlderThan25Hours() throws IOException {
		long now = System.currentTimeMillis();
		File old = cached("img_cs_1.png");
		File young = cached("img_cs_2.png");
		for (File file : new File[] {old, young}) {
			new FileOutputStream(file).close();
		}
		// One file is set to 26 hours old and the other to 24 hours old, placing the 25-hour cut
		// between them.
		old.setLastModified(now - 26 * 3600000L);
		young.setLastModified(now - 24 * 3600000L);

		// Any successful download triggers the clean-up, so only the older file is gone
		// afterwards.
		assertEquals(0, data.downloadRadarImage(slot(0), image(slot(0)), app));
		assertFalse(old.exists());
		assertTrue(young.exists());
	}

	@Test
	public void loadBitmapReturnsNullForMissingOrUndecodableFile() throws IOException {
		assertNull(data.loadBitmap("img_cs_3.png", app));
		try (FileOutputStream out = new FileOutputStream(cached("img_cs_4.png"))) {
			// These text bytes cannot be decoded as an image, so the result is null, just as for
			// the missing file.
			out.write("no image".getBytes(StandardCharsets.UTF_8));
		}
		assertNull(data.loadBitmap("img_cs_4.png", app));
	}

	@Test
	public void clockHandsTurnWithTime() {
		final int dial = 0xfffff8e1, hour = 0xff212121, minute = 0xffb71c1c;
		Calendar cal = Calendar.getInstance();
		cal.set(2026, Calendar.DECEMBER, 12, 9, 0, 0);
		Bitmap nine = data.getBitmapClock(cal.getTimeInMillis(), app);
		// The clock is 58 px square, and points are probed around (29, 29). At 9:00 the hour hand
		// points left to (20, 29), the right side at (38, 29) shows dial, and the minute hand
		// points up to (29, 6).
		assertEquals(58, nine.getWidth());
		assertEquals(hour, nine.getPixel(20, 29));
		assertEquals(dial, nine.getPixel(38, 29));
		assertEquals(minute, nine.getPixel(29, 6));

		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 30);
		Bitmap halfPastTwelve = data.getBitmapClock(cal.getTimeInMillis(), app);
		// At 12:30 the minute hand points down to (29, 50), while the top point and the left point
		// both show dial.
		assertEquals(minute, halfPastTwelve.getPixel(29, 50));
		assertEquals(dial, halfPastTwelve.getPixel(29, 6));
		assertEquals(dial, halfPastTwelve.getPixel(20, 29));
	}
}
