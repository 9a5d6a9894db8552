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

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends RadarTestCase {
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	private List<String> startedActions() {
		List<String> actions = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private int cachedFrames() {
		return app.fileList().length;
	}

	private void click(int widgetId, int viewId) {
		widgets.getViewFor(widgetId).findViewById(viewId).performClick();
		waitFor("click", () -> true);
	}

	@Test
	public void placedWidgetShowsCurrentFrameWithClock() {
		int widgetId = widgets.createWidget(WeatherWidgetProvider.class, R.layout.appwidget_provider_layout);
		ServiceDownload service = Robolectric.buildService(ServiceDownload.class).create().get();
		deliver(service);

		View root = widgets.getViewFor(widgetId);
		waitFor("current frame", () -> showsFrame(root, newestFrame()));
		assertEquals(View.VISIBLE, visibility(root, R.id.imageView_clock));
		assertEquals(58, bitmapOf(root, R.id.imageView_clock).getWidth());
		assertEquals(View.GONE, visibility(root, R.id.imageView_download));
		assertEquals(View.GONE, visibility(root, R.id.linearLayout_buttons));
		assertEquals(View.GONE, visibility(root, R.id.imageView_location));
	}

	@Test
	public void tapPlaysLastDayAndLeavesNewestFrame() {
		int widgetId = widgets.createWidget(WeatherWidgetProvider.class, R.layout.appwidget_provider_layout);
		ServiceDownload service = Robolectric.buildService(ServiceDownload.class).create().get();
		startedActions();

		click(widgetId, R.id.imageView_radar);
		deliver(service);
		View root = widgets.getViewFor(widgetId);
		waitFor("last frame", () -> cachedFrames() == 97 && showsFrame(root, newestFrame()));
		assertEquals(View.GONE, visibility(root, R.id.linearLayout_buttons));
	}

	@Test
	public void removedWidgetEndsAnimationAndLastOneStopsService() {
		int widgetId = widgets.createWidget(WeatherWidgetProvider.class, R.layout.appwidget_provider_layout);
		ServiceDownload service = Robolectric.buildService(ServiceDownload.class).create().get();
		startedActions();
		click(widgetId, R.id.imageView_radar);
		deliver(service);
		waitFor("animation", () -> cachedFrames() >= 2);

		WeatherWidgetProvider provider = (WeatherWidgetProvider) widgets.getAppWidgetProviderFor(widgetId);
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		deliver(service);
		View root = widgets.getViewFor(widgetId);
		waitFor("jump to newest", () -> showsFrame(root, newestFrame()));
		assertTrue(cachedFrames() < 97);

		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		deliver(service);
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void alarmEveryThreeMinutesFetchesThenAnimatesIdleWidget() throws Exception {
		int widgetId = widgets.createWidget(WeatherWidgetProvider.class, R.layout.appwidget_provider_layout);
		Robolectric.buildService(ServiceDownload.class).create();
		ServiceDownload service = Robolectric.buildService(ServiceDownload.class).create().get();
		startedActions();
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(180000, alarm.interval);

		alarm.operation.send();
		waitFor("alarm broadcast", () -> true);
		deliver(service);
		View root = widgets.getViewFor(widgetId);
		waitFor("current frame", () -> showsFrame(root, newestFrame()));
		assertEquals(1, cachedFrames());

		alarm.operation.send();
		waitFor("alarm broadcast", () -> true);
		deliver(service);
		waitFor("auto animation", () -> cachedFrames() >= 2 && !showsFrame(root, newestFrame()));
		click(widgetId, R.id.imageView_stop);
		deliver(service);
		waitFor("stopped", () -> showsFrame(root, newestFrame()));
	}

	@Test
	public void bootRestartsAlarmAndInitsWidgets() {
		int widgetId = widgets.createWidget(WeatherWidgetProvider.class, R.layout.appwidget_provider_layout);
		startedActions();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor("boot broadcast", () -> true);
		ServiceDownload service = Robolectric.buildService(ServiceDownload.class).create().get();
		assertEquals(1, alarms.getScheduledAlarms().size());
		deliver(service);
		waitFor("current frame", () -> showsFrame(widgets.getViewFor(widgetId), newestFrame()));
	}

	@Test
	public void screenOnRedrawsNewestCachedFrame() {
		int widgetId = widgets.createWidget(WeatherWidgetProvider.class, R.layout.appwidget_provider_layout);
		ServiceDownload service = Robolectric.buildService(ServiceDownload.class).create().get();
		startedActions();
		String hourAgo = image(slot(4));
		assertEquals(0, Data.getInstance().downloadRadarImage(slot(4), hourAgo, app));

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		waitFor("screen on", () -> true);
		deliver(service);
		assertTrue(showsFrame(widgets.getViewFor(widgetId), hourAgo));
	}

	@Test
	public void updateForOneWidgetSetsItsClickActions() {
		ComponentName provider = new ComponentName(app, WeatherWidgetProvider.class);
		widgets.bindAppWidgetId(7, provider);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		waitFor("update broadcast", () -> true);
		assertEquals(List.of(ServiceDownload.ACTION_INIT), startedActions());

		click(7, R.id.imageView_radar);
		Intent animate = shadowOf(app).getNextStartedService();
		assertEquals(ServiceDownload.ACTION_ANIMATE, animate.getAction());
		assertEquals(7, animate.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(R.id.imageView_radar, animate.getIntExtra(WeatherWidgetProvider.EXTRA_VIEW_ID, -1));
	}
}
