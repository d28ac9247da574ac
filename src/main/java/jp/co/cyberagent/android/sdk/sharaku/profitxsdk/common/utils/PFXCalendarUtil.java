package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class PFXCalendarUtil {

    /**
     * 現在時刻 + 300秒 の時刻文字列を取得<br>
     * 返却される時刻のtimezoneはUTC
     */
    public static String getHttpExpiresDate() {
        final TimeZone gmt = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance(gmt);

        StringBuilder buff = new StringBuilder();
        // The English locale keeps day and month names fixed whatever the device locale. "H"
        // prints hours without a leading zero, e.g. 9:05:07. A new formatter is built per call
        // since SimpleDateFormat is not thread-safe.
        DateFormat f = new SimpleDateFormat("EE, dd MMM yyyy H:mm:ss z", Locale.ENGLISH);

        // Add 300 seconds
        calendar.add(Calendar.SECOND, 300);

        // Without this the formatter would use the device's default zone instead of UTC.
        f.setTimeZone(calendar.getTimeZone());

        buff.append(f.format(calendar.getTime()));

        return buff.toString();
    }
}
