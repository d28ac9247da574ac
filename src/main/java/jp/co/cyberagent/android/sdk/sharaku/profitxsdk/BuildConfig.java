package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
