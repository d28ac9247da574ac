/*
 * Singleton entry point that sets the logging level for the build environment and gives ad spots
 * the layout and inflater they use. It also declares the callbacks used when ads are fetched or
 * prepared.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;
import android.view.LayoutInflater;

import com.ralnevex.nicoid.R;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXBuildConfigure;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

public class PFXNativeManager extends PFXNativeManager_NativeViewTag {
    public static PFXNativeManager getInstance() {
        // The holder class is initialized only on the first call, so the instance is built lazily
        // and once, with class initialization guarding concurrent first calls.
        return PFXNativeManagerHolder.instance;
    }

    private static final class PFXNativeManagerHolder {
        private static final PFXNativeManager instance = new PFXNativeManager();
    }

    private PFXNativeManager() {
        PFXBuildConfigure.PFXBuildEnv currentEnv = PFXBuildConfigure.currentEnv;
        if((currentEnv == PFXBuildConfigure.PFXBuildEnv.DEV) || (currentEnv == PFXBuildConfigure.PFXBuildEnv.STG)) {
            // DEV and STG builds get level 4; every other environment gets level 0.
            Logger.setLevel(4);
        }else {
            Logger.setLevel(0);
        }
    }

    /**
     * 広告枠に使用するレイアウトとLayoutInflaterの指定
     */
    public static void configureSpot(Context context,String tagId, LayoutInflater inflater) {
        // Stores the layout resource id in the spot's layoutId, beside the inflater used to
        // build the ad row.
        PFXAdSpot adSpot = PFXAdSpot.getInstance(context, tagId);
        // Every tagId gets the same layout resource; only the inflater comes from the caller.
        adSpot.layoutId = R.layout.video_list_item_ad_pfx;
        adSpot.inflater = inflater;
    }


    /**
     * 広告フェッチ完了リスナー
     */
    public interface PFXFetchAdListener {
        /**
         * PFXNativeAdView treats a null ad as a fetch with no result and stops its refresh cycle.
         */
        void onAdFetched(PFXAd ad);
    }

    public interface PFXFetchAdsListener {
    }

    /**
     * Prepare広告用プリペア完了リスナー
     */
    public interface PFXPrepareAdListener {
        void onPrepared();
    }

}
