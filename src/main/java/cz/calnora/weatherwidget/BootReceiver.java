package cz.calnora.weatherwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** BroadcastReceiver BOOT_COMPLETED
 * - je vyvolan jakmile dobehne nastartovani zarizeni
 * - spusti service ServiceDownload, ktera si naplanuje alarm, po kterem se
 *   vzburi service ke stahnuti radarove mapy 
 */
public class BootReceiver  extends BroadcastReceiver {
	
	/**
	 * Starts the service with no action after boot, letting it schedule its alarm again.
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
		Log.d("zacina...");
		Intent intentService = new Intent(context,ServiceDownload.class);
		context.startService(intentService);
		Log.d("konci.");
    }

}
