/*
 * Keeps a set of home-screen widgets, plus one optionally bound in-process view, showing the
 * newest cached radar image, a clock bitmap for that image's time and a location cross, and plays
 * a per-widget animation through the last 24 hours. Commands arrive as intents in onStartCommand,
 * and a bound client reaches the same paths through initView and controllAnimation. Downloads and
 * animations run on their own threads, which share animState and animThreads with the main thread.
 * Every display change goes through the three set* helpers: a positive widget ID gets a partial
 * RemoteViews update, and ID 0 is routed to the ViewListener.
 */
package cz.calnora.weatherwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ServiceDownload extends Service {
	/**
	 * Alarm repeat period in ms, passed to createAlarm by onCreate.
	 */
	private static final int DOWNLOAD_INTERVAL = 180000; // 3 min.
	public static final String ACTION_REFRESH = "refresh";
	public static final String ACTION_ANIMATE = "animate";
	public static final String ACTION_DELETE = "detele";
	
	public static final String ACTION_ALARM = "alarm";
	public static final String ACTION_INIT = "init";
	public static final String ACTION_START = "start";
	public static final String ACTION_STOP = "stop";
	
	/**
	 * Radar images sit on 15-minute boundaries, and times are floored to a multiple of this before
	 * naming an image, e.g. 1,000,000 ms becomes 900,000.
	 */
	private static final int RADAR_INTERVAL = 900000; // 15 min.
	/**
	 * How far back updateData retries downloads: 7,200,000 / 900,000 gives 8 steps, so at most 9
	 * attempts.
	 */
	private static final int TRYING_INTERVAL = 7200000; // 2 hours
	/**
	 * How far back refreshView looks for a cached image: 48 steps, so 49 file names are checked.
	 */
	private static final int SEARCH_INTERVAL = 43200000; // 12 hours
	
	/**
	 * SparseIntArray.get returns 0 for a missing key, so a widget with no entry reads as STOP, and
	 * deleting its entry returns it to STOP. The order matters because startAnimate shows the
	 * buttons for any state above PLAY.
	 */
	private static final int STOP = 0;
	private static final int PLAY = 1;
	private static final int CONTINUE = 2;
	private static final int PAUSE = 3;
	private static final int PREV = 4;
	private static final int NEXT = 5;

	private final IBinder binder = new LocalBinder();
	private AlarmManager am;
	private PendingIntent sender;
	// every widget has his animation state; the main, update and animation threads share it
	private SparseIntArray animState = new SparseIntArray() {
		// Only get, put and delete are used here, and each is synchronized on the array so the
		// threads see whole updates.
		public synchronized int get(int key) { return super.get(key); }
		public synchronized void put(int key, int value) { super.put(key, value); }
		public synchronized void delete(int key) { super.delete(key); }
	};
	// widgets whose animation thread has not ended yet
	private Set<Integer> animThreads = Collections.synchronizedSet(new HashSet<Integer>());
	private BroadcastReceiver screenReceiver;
	private AppWidgetManager appWidgetManager;
	/**
	 * Set by a bound client; when non-null, widget ID 0 stands for it in getWidgetIDs and the set*
	 * helpers.
	 */
	private ViewListener viewListener;
	
	// local service binder
	public class LocalBinder extends Binder {
		/**
		 * Returned from onBind so a client in the same process can call the service directly.
		 */
		ServiceDownload getService() {
            return ServiceDownload.this;
        }
    }
	
	interface ViewListener {
		/**
		 * Carries one view change per call: visibility is -1 when only an image is set, bmp or
		 * imageUri carries the image, and both are null for a visibility change.
		 */
		void onSetView(int viewId, int visibility, Bitmap bmp, Uri imageUri);
	}
	
	@Override
	public void onCreate() {
		Log.d("zacina...");
		super.onCreate();
		appWidgetManager = AppWidgetManager.getInstance(this);
		registerScreenListener();
		// prepare alarm
		am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);  
		Intent intent = new Intent(this, AlarmReceiver.class);
		int flags = PendingIntent.FLAG_NO_CREATE;
        sender = PendingIntent.getBroadcast(this, 0, intent, flags);
        boolean alarmUp = (sender != null);
        if (alarmUp) {
        	// stop current alarm if exists
    		am.cancel(sender);
            sender.cancel();
        }
        createAlarm(DOWNLOAD_INTERVAL, intent);
        Log.d("konci.");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("zacina...");
		if (intent!=null) {
			String action = intent.getAction();
			Log.d("ACTION=" + action);
			if (ACTION_ALARM.equals(action)) {
				updateDataInThread(false, true);
			} else if (ACTION_INIT.equals(action)) {
				int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				initView(widgetId);
			} else if (ACTION_REFRESH.equals(action)) {
				refreshLockscreen();
			} else if (ACTION_ANIMATE.equals(action)) {
				int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				int clickId = intent.getExtras().getInt(WeatherWidgetProvider.EXTRA_VIEW_ID);
				animate(widgetId, clickId);
			} else if (ACTION_DELETE.equals(action)) {
				int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				// Drops the widget's state so it reads as STOP; a running animation thread for it
				// then reads STOP and jumps to its last frame.
				animState.delete(widgetId);
			} else if (ACTION_START.equals(action)) {
				// nothing to do, the service is running
			} else if (ACTION_STOP.equals(action)) {
				// Cancels the repeating alarm set in onCreate, then stops the service, which leads
				// to onDestroy.
				am.cancel(sender);
	            sender.cancel();
				stopSelf();
			} else if (action==null) {
				initViews();
			}
		}
		Log.d("konci.");
        return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.d("");
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("");
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("");
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}
	
	public void setViewListener(ViewListener viewListener) {
		this.viewListener = viewListener;
	}
	
	/**
	 * Entry for the bound client: ID 0 addresses the ViewListener.
	 */
	public void initView() {
		initView(0);
	}
	
	/**
	 * Bound-client counterpart of ACTION_ANIMATE, always acting on ID 0.
	 */
	public void controllAnimation(int clickId) {
		getLocation();
		animate(0, clickId);
	}
	
	/**
	 * Returns the provider's widget IDs, with 0 appended when a ViewListener is set, e.g. widgets
	 * {5, 9} plus a listener give {5, 9, 0}. Callers loop over this so the listener gets the same
	 * updates as each widget.
	 */
	private int[] getWidgetIDs() {
		ComponentName provide = new ComponentName(this, WeatherWidgetProvider.class);
		int[] widgetIDs = AppWidgetManager.getInstance(this).getAppWidgetIds(provide);
		// if exists ViewListener
		if (viewListener!=null) {
			int[] newIDs = new int[widgetIDs.length + 1];
			for (int i = 0; i < widgetIDs.length; i++) {
				newIDs[i] = widgetIDs[i];
			}
			// add id=0 -> special ID to indicate the view listener
			newIDs[widgetIDs.length] = 0;
			widgetIDs = newIDs;
		}
		return widgetIDs;
	}
	
	private void initViews() {
		int[] widgetIDs = getWidgetIDs();
		for (int widgetId : widgetIDs) {
			initView(widgetId);
		}
	}

	/**
	 * With exactly one target, a new download is started that also tries older times and does not
	 * auto-animate. With more targets, the cache is used and only this view is redrawn.
	 */
	private void initView(int widgetId) {
		Log.d("widgetId=" + widgetId);
		int[] widgetIDs = getWidgetIDs();
		if (widgetIDs.length==1) { /** 1 == count(widget) + count(activity) */
			updateDataInThread(true, false);
		} else {
			refreshView(widgetId);
		}
	}
	
	/**
	 * Redraws only views that are not animating, so the refresh does not overwrite frames of a
	 * running animation.
	 */
	private void refreshLockscreen() {
		int[] widgetIDs = getWidgetIDs();
		for (int widgetId : widgetIDs) {
			if (animState.get(widgetId)==STOP)
				refreshView(widgetId);
		}
	}
	
	/**
	 * Walks back from the current 15-minute slot in RADAR_INTERVAL steps for up to 12 hours and
	 * shows the first cached image. If none exists, only the location overlay changes and the
	 * radar image stays as it was.
	 */
	private void refreshView(int widgetId) {
		Location location = getLocation();
		showPointAsBmp(widgetId, location);
		// get last available image
		long lastAvailableTime = System.currentTimeMillis()/RADAR_INTERVAL*RADAR_INTERVAL;
		long firstAvailableTime = lastAvailableTime-SEARCH_INTERVAL;
		long theTime = lastAvailableTime;
		while (theTime >= firstAvailableTime) {
			String image = getImageName(theTime);
			File file = getFileStreamPath(image);
			if (file.exists()) {
				showRadarImageAsUri(widgetId, image);
				showClock(widgetId, theTime);
				setViewVisibility(widgetId, R.id.imageView_download, View.GONE);
				setViewVisibility(widgetId, R.id.linearLayout_buttons, View.GONE);
				break;
			}
			theTime -= RADAR_INTERVAL;
		}
	}

	/**
	 * Runs on a worker thread. It draws the location on every view, then fetches the current
	 * slot's image if it is missing, showing the download indicator meanwhile, and finally shows
	 * the image on each view that is not animating. Auto animation starts only when the screen is
	 * on and nothing was downloaded in this run.
	 */
	private void updateData(boolean tryDownloadHistory, boolean autoAnim) {
		Log.d("zacina... autoAnim=" + autoAnim);
		// get time for now
		long nowTime = System.currentTimeMillis()/RADAR_INTERVAL*RADAR_INTERVAL;
		String nowImage = getImageName(nowTime);
		boolean downloaded = false;
		int[] widgetIDs = getWidgetIDs();
        Location location = getLocation();
		for (int widgetId : widgetIDs) {
			showPointAsBmp(widgetId, location);
		}
		// try downloading image for last available time
		if (!getFileStreamPath(nowImage).exists()) {
			for (int widgetId : widgetIDs) {
				setViewVisibility(widgetId, R.id.imageView_download, View.VISIBLE);
			}
			// trying available time for maxTime 2 hours, stored under the current image name
			long firstAvailableTime = nowTime - TRYING_INTERVAL;
			while (nowTime >= firstAvailableTime && !getFileStreamPath(nowImage).exists()) {
				// A return of 0 means success; when tryDownloadHistory is false the loop runs
				// once.
				downloaded = Data.getInstance().downloadRadarImage(nowTime, nowImage, this)==0;
				if (downloaded || !tryDownloadHistory)
					break;
				nowTime -= RADAR_INTERVAL;
			}
			for (int widgetId : widgetIDs) {
				setViewVisibility(widgetId, R.id.imageView_download, View.GONE);
			}
		}
		Log.d("Soubor " + nowImage + " existuje: " + getFileStreamPath(nowImage).exists());
		// image is available
		if (getFileStreamPath(nowImage).exists()) {
			for (int widgetId : widgetIDs) {
				Log.d("widgetId=" + widgetId + " animState=" + animState.get(widgetId));
				// only if widget is not animated
				if (animState.get(widgetId)==STOP) {
					showRadarImageAsUri(widgetId, nowImage);
					// When history was tried, nowTime is the slot actually fetched, so the clock
					// can show an earlier time than the file name: a failed first attempt followed
					// by a successful second shows nowTime - 900000.
					showClock(widgetId, nowTime);
					setViewVisibility(widgetId, R.id.imageView_download, View.GONE);
					setViewVisibility(widgetId, R.id.linearLayout_buttons, View.GONE);
					boolean isScreenOn = ((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn(); 
					if (autoAnim && isScreenOn && !downloaded)
						animate(widgetId, R.id.imageView_radar);
				}
			}
		}
		Log.d("konci...");
	}
	
	/**
	 * Click state machine. Tapping the radar starts from STOP, pauses while moving, and resumes
	 * from PAUSE. The buttons set the state directly. Only STOP to PLAY starts a thread, and only
	 * once the widget's previous thread has ended.
	 */
	private void animate(int appWidgetId, int viewId) {
		Log.d("widgetId=" + appWidgetId + " clickId=" + viewId + " animState=" + animState.get(appWidgetId));
		switch (viewId) {
		case R.id.imageView_radar:
			switch (animState.get(appWidgetId)) {
			case STOP:
				// a stopped thread that has not ended yet still plays this widget; no second one
				if (!animThreads.add(appWidgetId))
					break;
				// State becomes PLAY before the thread starts, so the thread's first read is PLAY.
				animState.put(appWidgetId, PLAY);
				startAnimate(appWidgetId);
				break;
			case PLAY:
			case CONTINUE:
			case PREV:
			case NEXT:
				animState.put(appWidgetId, PAUSE);
				break;
			case PAUSE:
				animState.put(appWidgetId, CONTINUE);
				break;
			}
			break;
		case R.id.imageView_prev:
			animState.put(appWidgetId, PREV);
			break;
		case R.id.imageView_stop:
			// Stopping only sets the state; the thread notices after its current frame, jumps to
			// the last frame and then deletes the state.
			animState.put(appWidgetId, STOP);
			setViewVisibility(appWidgetId, R.id.linearLayout_buttons, View.GONE);
			break;
		case R.id.imageView_play:
			animState.put(appWidgetId, CONTINUE);
			break;
		case R.id.imageView_pause:
			animState.put(appWidgetId, PAUSE);
			break;
		case R.id.imageView_next:
			animState.put(appWidgetId, NEXT);
			break;
		}
		Log.d("   novy state=" + animState.get(appWidgetId));
	}
	
	/**
	 * Plays 97 frames, from 24 hours before the current slot up to the current slot (86,400,000 /
	 * 900,000 = 96 steps). Each frame reads the state, fetches a missing image, shows it and waits
	 * 50 ms, then moves according to the state as it is after the wait. When the loop ends it
	 * deletes the state and removes the ID from animThreads, which lets animate start a new
	 * thread.
	 */
	private void startAnimate(final int appWidgetId) {
		new Thread() {
			public void run() {
				Location location = getLocation();
				showPointAsBmp(appWidgetId, location);
				// animate the last 24 hours
				long startTime = System.currentTimeMillis()/RADAR_INTERVAL*RADAR_INTERVAL - 86400000L;
				long endTime = startTime + 86400000L;
				long theTime = startTime;
				while (theTime <= endTime) {
					// get time and name by interval
					String image = getImageName(theTime);
					// get state of animation
					int state = animState.get(appWidgetId);
					Log.d("Stav animace = " + state);
					Log.d("Obrazek: " + image);
					// download available image if not exists in cache
					File file = getFileStreamPath(image);
					if (!file.exists()) {
						setViewVisibility(appWidgetId, R.id.imageView_download, View.VISIBLE);
						Data.getInstance().downloadRadarImage(theTime, image, ServiceDownload.this);
						setViewVisibility(appWidgetId, R.id.imageView_download, View.GONE);
					}
					if (file.exists()) {
						// Intermediate frames are sent as rescaled bitmaps, and the final frame is
						// set by file URI, as in updateData and refreshView.
						if (theTime < endTime)
							showRadarImageAsBmp(appWidgetId, image);
						else
							showRadarImageAsUri(appWidgetId, image);
						showClock(appWidgetId, theTime);
						setViewVisibility(appWidgetId, R.id.imageView_download, View.GONE);
						// Buttons show for CONTINUE, PAUSE, PREV and NEXT, but hide during plain
						// PLAY and on the last frame.
						setViewVisibility(appWidgetId, R.id.linearLayout_buttons, (state>PLAY && theTime<endTime) ? View.VISIBLE : View.GONE);
					} else {
						// downloading error
						if (theTime==endTime)
							initView(appWidgetId);
					}
					// The last frame is not delayed unless paused. While paused, the loop polls
					// every 50 ms until the state changes, e.g. a tap that sets CONTINUE resumes
					// within one poll.
					if (theTime<endTime || state==PAUSE) {
						// wait a while, or while paused, also on the last frame
						do {
							Log.d("sleep... (state=" + state + " animState=" + animState.get(appWidgetId) + ")");
							try {
								sleep(50);
							} catch (Exception e) {
							}
						} while (state==PAUSE && animState.get(appWidgetId)==PAUSE);
					}
					// if animation state has been changed
					switch (animState.get(appWidgetId)) {
					case STOP:
						theTime = endTime;
						animState.put(appWidgetId, CONTINUE);
						break;
					case PLAY:
					case CONTINUE:
						theTime += RADAR_INTERVAL;
						break;
					case PREV:
						theTime -= RADAR_INTERVAL;
						animState.put(appWidgetId, PAUSE);
						break;
					case NEXT:
						theTime += RADAR_INTERVAL;
						animState.put(appWidgetId, PAUSE);
						break;
					}
				}
				// stop animation
				animState.delete(appWidgetId);
				animThreads.remove(appWidgetId);
			}
		}.start();
	}
	
	/**
	 * Loads the cached image through Data and draws it stretched into a 342x220 ARGB_4444 bitmap;
	 * returns null when loading fails.
	 */
	private Bitmap createRadarBitmap(String image) {
		Bitmap bitmap = null;
		Bitmap bmpOrig = Data.getInstance().loadBitmap(image, this);
		if (bmpOrig!=null) {
    		bitmap = Bitmap.createBitmap(
    				342, 
    				220, Bitmap.Config.ARGB_4444);
    		Canvas canvas = new Canvas(bitmap);
    		
    		canvas.drawBitmap(bmpOrig, null, 
    				new Rect(0, 0, 342, 220), null);
    	}
    	return bitmap;
    }
	
	private void showRadarImageAsBmp(int widgetId, String image) {
		// create bitmap from original
		Bitmap bitmap = createRadarBitmap(image);
		if (bitmap!=null) {
	        // update image view
	        setImageViewBitmap(widgetId, R.id.imageView_radar, bitmap);
		} else {
			Log.d("bitmap je null!");
		}
	}
	
	private void showRadarImageAsUri(int widgetId, String image) {
		String uri = getFileStreamPath(image).toString();
		Uri imageUri = Uri.parse(uri);
		setImageViewUri(widgetId, R.id.imageView_radar, imageUri);
	}
	
	/**
	 * Draws a red cross, with arms reaching 10 pixels each way, on a 342x220 bitmap. Longitude and
	 * latitude map linearly to pixels, and y grows as latitude falls. A null location hides the
	 * overlay.
	 */
	private void showPointAsBmp(int widgetId, Location location) {
		if (location!=null) {
			Bitmap bmp = Bitmap.createBitmap(
		    		342,
		    		220, 
		    		Bitmap.Config.ARGB_4444);
		    Canvas canvas = new Canvas(bmp);
		    
			Paint paint = new Paint();
			paint.setColor(Color.RED);
			int locX = (int)((location.getLongitude() - 10.74) * 35.84905660377358);
			int locY = (int)((51.93 - location.getLatitude()) * 55.13784461152879);
			canvas.drawLine(locX-10, locY, locX+10, locY, paint); 
			canvas.drawLine(locX, locY-10, locX, locY+10, paint); 
			
			setImageViewBitmap(widgetId, R.id.imageView_location, bmp);
			
			setViewVisibility(widgetId, R.id.imageView_location, View.VISIBLE);
		} else {
			setViewVisibility(widgetId, R.id.imageView_location, View.GONE);
			Log.d("location je null.");
		}
	}
	
	private void showClock(int widgetId, long time) {
		Bitmap bmpClock = Data.getInstance().getBitmapClock(time, this);
		// The clock bitmap from Data is scaled to 58x58 without filtering.
		Bitmap bmp = Bitmap.createScaledBitmap(bmpClock, 58, 58, false);
		setImageViewBitmap(widgetId, R.id.imageView_clock, bmp);
		setViewVisibility(widgetId, R.id.imageView_clock, View.VISIBLE);
	}
	
	/**
	 * All three set* helpers share one rule. A positive ID gets a partial update that changes only
	 * this view and keeps the rest, including the click intents. An ID of 0 or below goes to the
	 * ViewListener if one is set, and otherwise nothing happens.
	 */
	private void setViewVisibility(int widgetId, int viewId, int visible) {
		if (widgetId>0) {
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.appwidget_provider_layout);
			views.setViewVisibility(viewId, visible);
			appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
		} else if (viewListener!=null) {
			viewListener.onSetView(viewId, visible, null, null);
		}
	}
	
	private void setImageViewBitmap(int widgetId, int viewId, Bitmap bmp) {
		if (widgetId>0) {
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.appwidget_provider_layout);
			views.setImageViewBitmap(viewId, bmp);
			appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
		} else if (viewListener!=null) {
			viewListener.onSetView(viewId, -1, bmp, null);
		}
	}
	
	private void setImageViewUri(int widgetId, int viewId, Uri imageUri) {
		if (widgetId>0) {
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.appwidget_provider_layout);
			views.setImageViewUri(viewId, imageUri);
			appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
		} else if (viewListener!=null) {
			viewListener.onSetView(viewId, -1, null, imageUri);
		}
	}
	/**
	 * Names a cached image by its floored time in ms, e.g. 900000 gives img_cs_900000.png;
	 * getFileStreamPath resolves it in the app's private files directory.
	 */
	private static String getImageName(long t) {
		return "img_cs_" + t + ".png";
	}
	
	/**
	 * Flags 0 creates or reuses the PendingIntent for AlarmReceiver. The first firing comes one
	 * interval from now in elapsed realtime, and ELAPSED_REALTIME_WAKEUP wakes the device.
	 */
	private void createAlarm(int interval, Intent intent) {
		Log.d("na kazdych " + interval/1000 + " vterin...");
		sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
                SystemClock.elapsedRealtime() + interval, interval, sender);
	}
	
	/**
	 * Keeps network and file work off the main thread; each call starts its own thread.
	 */
	private void updateDataInThread(final boolean tryDownloadHistory, final boolean autoAnim) {
		new Thread() {
			public void run() {
				updateData(tryDownloadHistory, autoAnim);
			}
		}.start();
	}
	
	/**
	 * Uses only cached fixes, GPS first and network as fallback, and makes no location request.
	 * Returns null when neither provider has a fix or the manager is unavailable.
	 */
	private Location getLocation() {
		Location location = null;
		LocationManager locationmanager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (locationmanager!=null) {
        	// try obtain last known location
			location = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    		if (location==null)
    			location = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    		if (location!=null) {
                Log.d("latitude=" + location.getLatitude() + 
                		" longitude=" + location.getLongitude());
    		}
        }
		return location;
	}
	
	private void registerScreenListener() {
		// Registered in onCreate and unregistered in onDestroy; the receiver only gets
		// ACTION_SCREEN_ON.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, intentFilter);
	}
}
