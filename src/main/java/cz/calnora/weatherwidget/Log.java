package cz.calnora.weatherwidget;

/**
 * Ladici vypisy do logcatu s informaci o miste volani.
 */
public final class Log {

    public final static boolean DEBUG = true;

    private final static String PREFIX = "[ww]";  // co se tiskne pred radek
    
    /**
     * Vypise zpravu na konzoli: trida.metoda(radek) text.
     *
     * @param txt  text k tisku
     */
     public static void d(String txt){
     	   // priprava max. informace pro tisk, aby vypisovane zpravy 
     	   // obsahovaly informace o tom, kde se vypis stal
     	   String tag = "?";
     	   try {
     		   // Index 3 skips getStackTrace, d itself and Thread internals to reach d's caller;
     		   // wrapping d in another method would shift it.
     		   StackTraceElement trace = Thread.currentThread().getStackTrace()[3];  // index zacina 0
     		   String className = trace.getClassName().substring(trace.getClassName().lastIndexOf('.')+1);
     		   tag = className + "." + trace.getMethodName() +"("+trace.getLineNumber()+")";
     	   } catch (Exception e){
     		   // pri nedostupnem zasobniku volani zustane tag "?"
     	   }
     	   // Empty messages become a space so logcat still prints the line.
     	   if (txt.length() == 0){ txt = " "; }
     	   android.util.Log.d(PREFIX + tag,txt);
	}

}
