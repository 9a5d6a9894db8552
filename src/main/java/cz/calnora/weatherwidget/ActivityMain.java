package cz.calnora.weatherwidget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;

/**
 * Hosts the radar animation view; all drawing requests come from ServiceDownload through
 * onSetView, and button clicks go back to it.
 */
public class ActivityMain extends Activity implements View.OnClickListener, ServiceDownload.ViewListener {

	private View view;
	private ServiceDownload serviceDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		view = getLayoutInflater().inflate(R.layout.activity_main, null,false);
		setContentView(view);

		// Binding is asynchronous, so serviceDownload stays null until onServiceConnected runs; a
		// click before that is ignored.
		bindService();

		view.findViewById(R.id.imageView_radar).setOnClickListener(this);
		view.findViewById(R.id.imageView_prev).setOnClickListener(this);
		view.findViewById(R.id.imageView_stop).setOnClickListener(this);
		view.findViewById(R.id.imageView_play).setOnClickListener(this);
		view.findViewById(R.id.imageView_pause).setOnClickListener(this);
		view.findViewById(R.id.imageView_next).setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		Log.d("");
		// Detaches the listener before unbinding so the started service, which keeps running, no
		// longer calls into a destroyed activity.
		if (serviceDownload!=null)
			serviceDownload.setViewListener(null);
		unbindService();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// The service decides the action from the clicked view id, so every listened id must be
		// one it recognises.
		if (serviceDownload!=null)
			serviceDownload.controllAnimation(v.getId());
	}

	@Override
	public void onSetView(final int resId, final int visibility, final Bitmap bitmap, final Uri uri) {
		Log.d("");
		runOnUiThread(new Runnable (){
			
			public void run(){
				if (visibility == View.VISIBLE || visibility == View.GONE){
					view.findViewById(resId).setVisibility(visibility);
				} else if (bitmap != null){
					((ImageView)ActivityMain.this.view.findViewById(resId)).setImageBitmap(bitmap);
				} else if (uri != null){
					((ImageView)ActivityMain.this.view.findViewById(resId)).setImageURI(uri);							
				}
				
			}
		});
	}

	
	private void bindService(){
		Log.d("");
		Intent intentService = new Intent(this,ServiceDownload.class);
		// Started as well as bound, so the service outlives the activity's unbind and keeps
		// serving the widget.
		startService(intentService);
		bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindService(){
		Log.d("");
		unbindService(mConnection);
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			ServiceDownload.LocalBinder binder = (ServiceDownload.LocalBinder) service;
			// Valid only because the service runs in this process and returns a LocalBinder.
			serviceDownload = binder.getService();
			serviceDownload.setViewListener(ActivityMain.this);									
			// Runs after the listener is set so the initial view state reaches this activity.
			serviceDownload.initView();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// nedela se nic smysluplneho
		}
	};

}
