package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class PFXCalendarUtil {

    /**
     * 現在時刻 + 300秒 の時刻文字列を取得<br>
     * 返却される時刻のtimezoneはGMT
     */
    public static String getHttpExpiresDate() {
        final TimeZone gmt = TimeZone.getTimeZone("GMT");
        Calendar calendar = Calendar.getInstance(gmt);

        StringBuilder buff = new StringBuilder();
        // The English locale keeps day and month names fixed whatever the device locale. "HH"
        // prints two-digit hours, e.g. 09:05:07, and the zone prints as GMT, as HTTP dates
        // need. A new formatter is built per call since SimpleDateFormat is not thread-safe.
        DateFormat f = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

        // Add 300 seconds
        calendar.add(Calendar.SECOND, 300);

        // Without this the formatter would use the device's default zone instead of GMT.
        f.setTimeZone(calendar.getTimeZone());

        buff.append(f.format(calendar.getTime()));

        return buff.toString();
    }
}
