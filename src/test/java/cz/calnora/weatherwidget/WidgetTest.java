/*
 * Tests the widget provider and `ServiceDownload` together. The provider's intents queue up as
 * started services, and the base class's `deliver` hands them to a service instance built by the
 * test. Each test therefore drives the order itself: a broadcast or click, one looper idle, then
 * `deliver`, then a wait for the widget's view. `widgets` creates and inspects widget views, and
 * `alarms` shows the repeating alarm the code schedules. The tests cover placing a widget,
 * tap-driven animation, removal, the alarm cycle, boot, screen-on and a single-widget update.
 */
package cz.calnora.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends RadarTestCase {
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * Set by `placeWidget` or directly by a test, and used by `click` to deliver intents.
	 */
	private ServiceDownload service;

	/** Places a widget and starts the service, leaving the provider's intents undelivered. */
	private int placeWidget() {
		int widgetId = widgets.createWidget(WeatherWidgetProvider.class, R.layout.appwidget_provider_layout);
		service = Robolectric.buildService(ServiceDownload.class).create().get();
		// Discards the intents that placing the widget queued, so that `deliver` later handles
		// only those caused by the test's own actions.
		shadowOf(app).clearStartedServices();
		return widgetId;
	}

	private void click(int widgetId, int viewId) {
		widgets.getViewFor(widgetId).findViewById(viewId).performClick();
		// A condition that is always true just idles the main looper once, so the click's pending
		// work runs before delivery.
		waitFor("click", () -> true);
		deliver(service);
	}

	@Test
	public void placedWidgetShowsCurrentFrameWithClock() {
		int widgetId = widgets.createWidget(WeatherWidgetProvider.class, R.layout.appwidget_provider_layout);
		service = Robolectric.buildService(ServiceDownload.class).create().get();
		// Placing a widget queues exactly two intents, START and then INIT, in that order.
		assertEquals(Arrays.asList(ServiceDownload.ACTION_START, ServiceDownload.ACTION_INIT), deliver(service));

		View root = widgets.getViewFor(widgetId);
		waitFor("current frame", () -> showsFrame(root, newestFrame()));
		waitFor("clock", () -> showsClock(root, newestFrame()));
		assertEquals(View.GONE, visibility(root, R.id.imageView_download));
		assertEquals(View.GONE, visibility(root, R.id.linearLayout_buttons));
		// Unlike the app screen, the widget shows no location cross.
		assertEquals(View.GONE, visibility(root, R.id.imageView_location));

		// A rebuilt view shows only what the stored views hold, so this checks that frame and
		// clock survive beyond the last partial update.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
		View rotated = widgets.getViewFor(widgetId);
		assertTrue("frame and clock kept after rotation",
				showsFrame(rotated, newestFrame()) && showsClock(rotated, newestFrame()));
	}

	@Test
	public void tapPlaysLastDayAndLeavesNewestFrame() {
		int widgetId = placeWidget();
		click(widgetId, R.id.imageView_radar);
		View root = widgets.getViewFor(widgetId);
		// 97 frames are the 96 quarter-hour slots of the last day plus the current one. The
		// animation must finish on the newest frame with the buttons hidden.
		waitFor("last frame", () -> cachedFrames() == 97 && showsFrame(root, newestFrame()));
		assertEquals(View.GONE, visibility(root, R.id.linearLayout_buttons));
	}

	@Test
	public void removedWidgetEndsAnimationAndLastOneStopsService() {
		int widgetId = placeWidget();
		click(widgetId, R.id.imageView_radar);
		// At least two cached frames means the animation is under way.
		waitFor("animation", () -> cachedFrames() >= 2);

		WeatherWidgetProvider provider = (WeatherWidgetProvider) widgets.getAppWidgetProviderFor(widgetId);
		// Deleting one widget ends its animation early. The view jumps to the newest frame and
		// fewer than 97 frames have been fetched.
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		deliver(service);
		View root = widgets.getViewFor(widgetId);
		waitFor("jump to newest", () -> showsFrame(root, newestFrame()));
		assertTrue(cachedFrames() < 97);

		// Once no widgets are left, the alarm is cancelled and the service stops itself.
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		deliver(service);
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void alarmEveryThreeMinutesFetchesThenAnimatesIdleWidget() throws Exception {
		Robolectric.buildService(ServiceDownload.class).create();
		int widgetId = placeWidget();
		// Exactly one alarm is scheduled, repeating every 180000 ms, which is three minutes.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(180000, alarm.interval);

		// The first alarm fetches the current frame. With a single cached file, no animation
		// starts.
		alarm.operation.send();
		waitFor("alarm broadcast", () -> true);
		deliver(service);
		View root = widgets.getViewFor(widgetId);
		waitFor("current frame", () -> showsFrame(root, newestFrame()));
		Thread.sleep(300);
		assertEquals("no animation after a new frame", 1, cachedFrames());

		// The second alarm, with the widget idle, starts an animation. Stop brings the newest
		// frame back.
		alarm.operation.send();
		waitFor("alarm broadcast", () -> true);
		deliver(service);
		waitFor("auto animation", () -> cachedFrames() >= 2 && !showsFrame(root, newestFrame()));
		click(widgetId, R.id.imageView_stop);
		waitFor("stopped", () -> showsFrame(root, newestFrame()));
	}

	@Test
	public void bootRestartsAlarmAndInitsWidgets() {
		int widgetId = widgets.createWidget(WeatherWidgetProvider.class, R.layout.appwidget_provider_layout);
		shadowOf(app).clearStartedServices();

		// After boot the alarm is scheduled again, and one intent with a null action is queued,
		// which still brings the frame to the widget.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor("boot broadcast", () -> true);
		service = Robolectric.buildService(ServiceDownload.class).create().get();
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(Arrays.asList((String) null), deliver(service));
		waitFor("current frame", () -> showsFrame(widgets.getViewFor(widgetId), newestFrame()));
	}

	@Test
	public void screenOnRedrawsNewestCachedFrame() {
		int widgetId = placeWidget();
		// `slot(4)` is one hour back. It is the only cached frame, so it is the newest.
		String hourAgo = image(slot(4));
		assertEquals(0, Data.getInstance().downloadRadarImage(slot(4), hourAgo, app));

		// Screen-on queues only REFRESH, which redraws the newest cached frame without
		// downloading.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		waitFor("screen on", () -> true);
		assertEquals(Arrays.asList(ServiceDownload.ACTION_REFRESH), deliver(service));
		assertTrue(showsFrame(widgets.getViewFor(widgetId), hourAgo));
	}

	@Test
	public void updateForOneWidgetSetsItsClickActions() {
		ComponentName provider = new ComponentName(app, WeatherWidgetProvider.class);
		// Binding id 7 directly lets the update broadcast name a single widget, and INIT is the
		// first intent it queues.
		widgets.bindAppWidgetId(7, provider);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		waitFor("update broadcast", () -> true);
		assertEquals(ServiceDownload.ACTION_INIT, shadowOf(app).getNextStartedService().getAction());

		// The click intent must carry the widget id and, under `EXTRA_VIEW_ID`, the id of the view
		// that was tapped.
		widgets.getViewFor(7).findViewById(R.id.imageView_radar).performClick();
		waitFor("click", () -> true);
		Intent animate = shadowOf(app).getNextStartedService();
		assertEquals(ServiceDownload.ACTION_ANIMATE, animate.getAction());
		assertEquals(7, animate.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(R.id.imageView_radar, animate.getIntExtra(WeatherWidgetProvider.EXTRA_VIEW_ID, -1));
	}
}
