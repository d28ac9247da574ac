/*
 * Keeps one global log level in a static field that setLevel overwrites.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

public class Logger extends LoggerDumpSupport {
	protected static int level = 0;
	
	
    /** ログレベルを設定 */
    public static void setLevel(int level) {
         Logger.level = level;
    }
}
