/*
 * Base ad view that reads its XML attributes at construction. It holds the state a refresh cycle
 * needs: interval, timer, listener and default sponsored-by text. refresh clears needsRefresh and
 * calls scheduleRefresh, which is empty here, so subclasses such as PFXNativeAdView supply the
 * actual scheduling.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Timer;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.HashMapEX;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAdClicker;

public class PFXAdView extends PFXView {

    String defaultSponsoredByMessage;

    HashMapEX attributes = new HashMapEX();

    boolean needsRefresh = false;

    Context context;

    PFXAdViewListener listener;

    /**
     * 広告更新間隔
     */
    @Deprecated
    int refreshInterval;

    @Deprecated
    Timer refreshTimer;

    public PFXAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // parseAttributes returns null when attrs is null, which replaces the map set at the
        // field.
        this.attributes = parseAttributes(attrs);
        // Milliseconds, as PFXNativeAdView passes it to Timer.schedule: 30000 waits 30 seconds.
        this.refreshInterval = 30000;
        Logger.debug("PFXAdView(Context context, AttributeSet attrs)");
    }


    @Deprecated
    public void refresh() {
        needsRefresh = false;
        // Dispatches to a subclass override, such as PFXNativeAdView's timer-based one.
        scheduleRefresh();
    }


    /**
     * Alarm処理
     */
    @Deprecated
    void scheduleRefresh() {

    }


    public String getDefaultSponsoredByMessage() {
        return this.defaultSponsoredByMessage;
    }

    public void setDefaultSponsoredByMessage(String sponsoredByMessage) {
        this.defaultSponsoredByMessage = sponsoredByMessage;
    }


    public void setListener(PFXAdViewListener listener) {
        this.listener = listener;
    }


    /**
     * 広告表示関係　リスナー
     */
    public interface PFXAdViewListener {
    }

    public interface PFXAdViewClickListener {
        void onClick(PFXAdClicker clicker);
    }

    public interface PFXAdViewOptoutClickListener {
        void onOptoutClick(PFXAdClicker clicker);
    }
}
