package cz.calnora.weatherwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** BroadcastReceiver ALARM_ACTION
 * 	- je vyvolan jakmile nastane plan ve scheduled alarm service
 *  - spusti service ServiceDownload, ktera si stahne radarovy snimek 
 */
public class AlarmReceiver  extends BroadcastReceiver {
 
	/**
	 * Each alarm starts the service with action "alarm", which it uses to fetch a new radar frame.
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
		Log.d("zacina...");
		Intent intentService = new Intent(context,ServiceDownload.class);
		intentService.setAction("alarm");
		context.startService(intentService);
		Log.d("konci.");
    }

}
