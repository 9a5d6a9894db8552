package cz.calnora.weatherwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Uklada a nacita data pro ziskane radarove snimky ze serveru.
 */
public final class Data {

	private static Data instance = null;
	private static Bitmap bmpClock;
	private static Bitmap bmpHour;
	private static Bitmap bmpMinute;
	private static long lastClockTime;

	private static final Calendar cal = Calendar.getInstance();

	/**
	 * Lazy and unsynchronised; concurrent first calls may create two instances.
	 */
	public static Data getInstance(){
		if (instance == null){
			instance = new Data();
		}
		return instance;
	}


	/**
	 * Zapise pole bajtu {@code data} do souboru {@code name}.
	 * @param name  jmeno souboru
	 * @param data  zapisovana data
	 * @param context 
	 * @return 0 pri uspechu, -1 pri chybe
	 */
	private int writeFile(String name, byte [] data, Context context){
		Log.d("Zapis do souboru " + name);
		int err = -1;  // error
		FileOutputStream fos = null;
		try {
			// Every successful write also prunes files older than 25 hours.
			fos = context.openFileOutput(name, Context.MODE_WORLD_READABLE);
			fos.write(data);
			fos.close();
			// smazani starych souboru
			deleteOldFiles(context,25);
			err = 0;
		} catch (Exception e) {
			Log.d("CHYBA: " + e);
			// soubor se zavre i po chybe zapisu
			try { if (fos != null) fos.close(); } catch (Exception e2) {}
		}
		return err;

	}

	/**
	 * Stahne radarovy snimek pro zadany cas {@code datetime}. Obrazek se ulozi do lokalniho
	 * souboru podle jmena {@code fname} v paměti zařízení.
	 * @param datetime  cas snimku v milisekundach
	 * @param fname  jmeno souboru
	 * @param context 
	 * @return  HTTP status nebo vysledek zapisu souboru
	 */
	public int downloadRadarImage(long datetime, String fname, Context context){
		// The server takes seconds, so milliseconds are divided by 1000; 1700000000123 ms becomes
		// t=1700000000.
		String url = "http://radar-service.example/weather/getImage.php?t=" + datetime/1000 + "&l=cs";
		Communication comm = new Communication();
		int err = comm.http(url,null);
		// A 200 with a non-image content type is logged but err stays 200, so callers see success
		// without a file.
		if (err != 200 || !comm.getContentType().startsWith("image/")){
			Log.d(comm.getErrorMessage());
		} else {
			// zapise do kesovaciho souboru na vnitrni pametovou kartu
			byte [] data = comm.getData();
			// An empty body writes nothing and still returns 200.
			if (data.length > 0){
				err = Data.getInstance().writeFile(fname, data, context);
			}
		}	
		Log.d("Stazeni a ulozeni souboru " + fname + " konci s err=" + err + " commMsg=" + comm.getErrorMessage());
		return err;
	}


	/**
	 * Vymaze z pameti starsi soubory nez danych {@code hours}.
	 * @param context
	 * @param hours  pocet hodin core data se necha v pameti
	 */
	private void deleteOldFiles(Context context, int hours){
		// t0 udava aktualni cas minus {@code hours} v milisekundach od 1.1.1970
		long t0 = System.currentTimeMillis() - hours*60*60*1000;

		File dir = context.getFilesDir();
		// list() can return null if the directory is unreadable.
		String [] fnames = dir.list();  // seznam k vymazani
		for (int i=0; i < fnames.length; i++){
			File file = new File(dir + File.separator + fnames[i]);
			long t = file.lastModified();
			if (t < t0){
				// je starsi nez {hours}, smaze
				Log.d("delete " + file);
				file.delete();
			}
		}
	}


	/**
	 * Nacte ze souboru obrazek a vraci jej jako objekt Bitmap
	 * @param name  jmeno souboru
	 * @param context
	 * @return bitmap nebo null pokud nastala chyba nacitani
	 */
	public Bitmap loadBitmap(String name, Context context){
		Bitmap bmp = null;
		try {
			FileInputStream in  = context.openFileInput(name);
			bmp  = BitmapFactory.decodeStream(in);
			in.close();
			// decodeStream returns null for undecodable data; the NPE here is caught and null is
			// returned.
			Log.d("Nactena bitmapa w=" + bmp.getWidth() + " h=" + bmp.getHeight());
		} catch (Exception e){
			Log.d("CHYBA: " + e);			
		}
		return bmp;
	}

	
	public synchronized Bitmap getBitmapClock(long t, Context context){
		if (bmpClock == null){
			bmpClock = BitmapFactory.decodeResource(context.getResources(), R.drawable.clock_dial);
		}
		// nacte rucicky hodin po sekunde 
		long now = System.currentTimeMillis();
		// The hand bitmaps are reloaded at most once a second; the dial is decoded only once.
		if (lastClockTime + 1000 < now){
			bmpHour = BitmapFactory.decodeResource(context.getResources(), R.drawable.clock_hand_hour);
			bmpMinute = BitmapFactory.decodeResource(context.getResources(), R.drawable.clock_hand_minute);
			lastClockTime = now;
		}

		// otoci rucicky hodin
		cal.setTime(new Date(t));
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		
		// Copies the dial so the cached bitmap is never drawn on.
		Bitmap bmp = bmpClock.copy(Bitmap.Config.ARGB_8888,  true);
		Canvas canvas = new Canvas(bmp);
		
		Matrix mHour = new Matrix();
		// 30 degrees per hour plus half a degree per minute; 14:40 gives 14*30+20 = 440 degrees,
		// 80 past twelve.
		mHour.setRotate(hour * 30 + minute/2, bmpHour.getWidth()/2, bmpHour.getHeight()/2);
		// Hands are centred horizontally and start at the top edge, so each hand image must span
		// the dial height.
		mHour.postTranslate((bmpClock.getWidth()-bmpHour.getWidth())/2, 0);
		canvas.drawBitmap(bmpHour, mHour, null);

		Matrix mMinute = new Matrix();
		// 6 degrees per minute; 40 minutes gives 240 degrees.
		mMinute.setRotate(minute * 6, bmpMinute.getWidth()/2, bmpMinute.getHeight()/2);
		mMinute.postTranslate((bmpClock.getWidth()-bmpMinute.getWidth())/2, 0);
		canvas.drawBitmap(bmpMinute, mMinute, null);

		return bmp;
	}
}
