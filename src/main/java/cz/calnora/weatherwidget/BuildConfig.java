package cz.calnora.weatherwidget;

/** 
 * Automaticky vygenerovana trida, nesmi se menit!
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
