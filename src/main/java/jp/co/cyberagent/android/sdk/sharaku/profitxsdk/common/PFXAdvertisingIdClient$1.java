/*
 * Fetches the Google Play services advertising ID for a context and reports the result through the
 * listener. Each of the four caught exception types gets its own code, PFXAE0001 to PFXAE0004, and
 * a null result gets PFXAE0005. Each error is formatted as code:detail[class#method,extra] and
 * passed to onError. On success, the ID and the limit-tracking flag are wrapped in an Info bound
 * to the given client and passed to onSuccess.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.c;
import com.google.android.gms.common.d;

import java.io.IOException;
import java.text.MessageFormat;

public final class PFXAdvertisingIdClient$1 implements Runnable {
    final PFXAdvertisingIdClient client;
    final Context context;
    final PFXAdvertisingIdClient.PFXAdIdListener listener;

    public PFXAdvertisingIdClient$1(PFXAdvertisingIdClient client, Context context, PFXAdvertisingIdClient.PFXAdIdListener listener) {
        this.client = client;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public final void run() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            // This call blocks. The library throws IllegalStateException when it is called on the
            // main thread, and that case ends up as PFXAE0001.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IllegalStateException e) {
            // The last argument is empty, so this yields
            // PFXAE0001:java.lang.IllegalStateException[PFXAdvertisingIdClient#loadAdvertisingInfo,]
            // and the listener gets nothing else.
            String errMsg = MessageFormat.format("PFXAE0001:{0}[{1}#{2},{3}]", e.getClass().getName(), "PFXAdvertisingIdClient", "loadAdvertisingInfo", "");
            listener.onError(errMsg);
            return;
        } catch (c e) {
            String errMsg = MessageFormat.format("PFXAE0002:{0}[{1}#{2},{3}]", e.getClass().getName(), "PFXAdvertisingIdClient", "loadAdvertisingInfo", "");
            listener.onError(errMsg);
            return;
        } catch (d e) {
            String errMsg = MessageFormat.format("PFXAE0003:{0}[{1}#{2},{3}]", e.getClass().getName(), "PFXAdvertisingIdClient", "loadAdvertisingInfo", "");
            listener.onError(errMsg);
            return;
        } catch (IOException e) {
            String errMsg = MessageFormat.format("PFXAE0004:{0}[{1}#{2},{3}]", e.getClass().getName(), "PFXAdvertisingIdClient", "loadAdvertisingInfo", "");
            listener.onError(errMsg);
            return;
        }

        if (adInfo == null) {
            String errMsg = MessageFormat.format("PFXAE0005:{0}[{1}#{2},{3}]", "No Exception", "PFXAdvertisingIdClient", "loadAdvertisingInfo", "AdvertisingIdClient.Info is Null");
            listener.onError(errMsg);
        } else {
            // Info is a non-static inner class, so it must be created through an enclosing
            // instance; here that is the client passed to the constructor.
            PFXAdvertisingIdClient.Info adIdInfo = client.new Info(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
            listener.onSuccess(adIdInfo);
        }
    }
}
