/*
 * Connects home-screen widgets to ServiceDownload: it installs click intents on each widget's six
 * controls and forwards lifecycle events and taps to the service as start-service intents. Updates
 * send ACTION_INIT per widget, and taps come back through onReceive as ACTION_ANIMATE with the
 * tapped view ID. Deletions send the service's delete action, and enabling or disabling the
 * provider starts or stops the service.
 */
package cz.calnora.weatherwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

public class WeatherWidgetProvider extends AppWidgetProvider {
	public static final String ACTION_UPDATE = "cz.calnora.weatherwidget.ACTION_UPDATE";
	public static final String EXTRA_VIEW_ID = "viewId"; 
	/**
	 * Prefix of click actions; the view ID is appended so each control gets its own action.
	 */
	private static final String ACTION_CLICK_ = "cz.calnora.weatherwidget.ACTION_CLICK_";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d("zacina... pocet widgetu k update: " + appWidgetIds.length);
		for (int i=0; i<appWidgetIds.length; i++) {
			int widgetId = appWidgetIds[i];
			Log.d("  widgetID=" + widgetId);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider_layout);
			setOnClickActions(views, context, widgetId);
			appWidgetManager.updateAppWidget(widgetId, views);
			Intent intentService = new Intent(context, ServiceDownload.class);
			intentService.setAction(ServiceDownload.ACTION_INIT);
			intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			context.startService(intentService);
		}
		Log.d("konci...");
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("zacina...");
		String action = intent.getAction();
		// Stays -1 when there are no extras and becomes INVALID_APPWIDGET_ID when the key is
		// missing; the widgetId > 0 test below rejects both.
		int widgetId = -1;
		Bundle extras = intent.getExtras();
		if (extras!=null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		Log.d("  ACTION=" + action + " widgetId=" + widgetId);
		if (action!=null) {
			// A single-widget update broadcast is handled here, and super.onReceive still runs
			// afterwards for the framework's own dispatch.
			if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) && widgetId>0) {
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider_layout);
				setOnClickActions(views, context, widgetId);
				AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views);
				Intent intentService = new Intent(context, ServiceDownload.class);
				intentService.setAction(ServiceDownload.ACTION_INIT);
				intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				context.startService(intentService);
			} else if (action.startsWith(ACTION_CLICK_)) {
				// The view ID comes from the extra set in setOnClickAction; an ID the service does
				// not recognise leaves the animation state unchanged.
				int viewId = intent.getExtras().getInt(EXTRA_VIEW_ID); 
				Intent intentService = new Intent(context, ServiceDownload.class);
				intentService.setAction(ServiceDownload.ACTION_ANIMATE);
				intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				intentService.putExtra(EXTRA_VIEW_ID, viewId);
				context.startService(intentService);
			}
		}
		super.onReceive(context, intent);
		Log.d("konci.");
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d("");
		// For each widget, the service drops its animation state.
		for (int i=0; i<appWidgetIds.length; i++) {
			int widgetId = appWidgetIds[i];
			Intent intentService = new Intent(context, ServiceDownload.class);
			intentService.setAction(ServiceDownload.ACTION_DELETE);
			intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			context.startService(intentService);
		}
		super.onDeleted(context, appWidgetIds);
	}
	
	@Override
	public void onEnabled(Context context) {
		Log.d("");
		Intent intentService = new Intent(context, ServiceDownload.class);
		intentService.setAction(ServiceDownload.ACTION_START);
		context.startService(intentService);
		super.onEnabled(context);
	}
	
	@Override
	public void onDisabled(Context context) {
		Log.d("");
		Intent intentService = new Intent(context, ServiceDownload.class);
		intentService.setAction(ServiceDownload.ACTION_STOP);
		context.startService(intentService);
		super.onDisabled(context);
	}
	
	private void setOnClickActions(RemoteViews views, Context context, int widgetId) {
		setOnClickAction(views, context, widgetId, R.id.imageView_radar);
		setOnClickAction(views, context, widgetId, R.id.imageView_prev);
		setOnClickAction(views, context, widgetId, R.id.imageView_stop);
		setOnClickAction(views, context, widgetId, R.id.imageView_play);
		setOnClickAction(views, context, widgetId, R.id.imageView_pause);
		setOnClickAction(views, context, widgetId, R.id.imageView_next);
	}
	
	/**
	 * The action differs per view and the request code is the widget ID, so every widget and view
	 * pair gets a distinct PendingIntent. Intents that differ only in extras would match an
	 * existing one and share its extras.
	 */
	private void setOnClickAction(RemoteViews views, Context context, int widgetId, int viewId) {
		Intent intent = new Intent(context, WeatherWidgetProvider.class);
		intent.setAction(ACTION_CLICK_ + viewId);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.putExtra(EXTRA_VIEW_ID, viewId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context, widgetId, intent, 0);
		views.setOnClickPendingIntent(viewId, pendingIntent);
	}
}
