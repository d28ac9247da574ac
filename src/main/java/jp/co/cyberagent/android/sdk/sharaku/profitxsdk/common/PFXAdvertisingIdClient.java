/*
 * A lazily created singleton that declares the listener contract and result type for
 * advertising-ID lookups. It also keeps a per-app UUID in private SharedPreferences. getInstance
 * relies on the holder class being initialized on first access, so the instance is built once
 * without explicit locking.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class PFXAdvertisingIdClient {
    public interface PFXAdIdListener {
        void onSuccess(Info info);
        void onError(String msg);
    }

    public class Info {
        public String advertisingId;
        public boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.advertisingId = id;
            this.limitAdTracking = limitAdTracking;
        }
    }

    public static String getOrCreateUuid(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("profitx_ad_info", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", "");
        // If the stored value is absent or empty, a random UUID replaces it.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        // store local & return created UUID
        SharedPreferences.Editor editor = preferences.edit();
        // The value is written back on every call, even when it is unchanged. apply saves
        // asynchronously, so the return is immediate while the disk write may lag.
        editor.putString("uuid", uuid);
        editor.apply();
        return uuid;
    }

    public static PFXAdvertisingIdClient getInstance() {
        return SingletonHolder.instance;
    }

    private PFXAdvertisingIdClient() {
    }

    private static final class SingletonHolder {
        private static final PFXAdvertisingIdClient instance = new PFXAdvertisingIdClient();
    }
}
