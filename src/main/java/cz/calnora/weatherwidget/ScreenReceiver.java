package cz.calnora.weatherwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** BroadcastReceiver SCREEN_ON
 *  - je vyvolan pri zapuce displeje
 *  - spusti service ServiceDownload, ktera obnovi widget
 */
public class ScreenReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // An empty message logs just the caller location.
            Log.d("");
			Intent intentService = new Intent(context,ServiceDownload.class);
			// Screen-on only asks the service to redraw the widget with action "refresh".
			intentService.setAction("refresh");
			context.startService(intentService);
			Log.d("konci.");
        }

}
