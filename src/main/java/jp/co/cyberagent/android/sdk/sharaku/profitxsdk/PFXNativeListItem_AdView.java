/*
 * Fills a native ad list item from a PFXAd, finding its child views by string tag. Text and image
 * views are set only where a tag matches a view of the right type, and images load through the
 * shared Volley ImageLoader. The link view, or the whole item when no link view exists, gets the
 * ad's click handler. The information-mark and PR views get an opt-out click handler instead.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views.PFXAdView;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXURLUtil;
import com.android.volley.toolbox.ImageLoader;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAdClicker;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXNetworking;

public class PFXNativeListItem_AdView {

    /**
     * Returns the view found by the tag even when it is not a TextView, or null when no view
     * matches; only a TextView receives the text.
     */
    private static View setTextByTag(final View wrapper, final String tag, final String value) {
        View result = null;
        result = wrapper.findViewWithTag(tag);
        if (result instanceof TextView) {
            ((TextView) result).setText(value);
        }
        return result;
    }

    /**
     * A null or empty url skips the lookup and returns null. Passing 0 for both resource ids sets
     * no placeholder or error image.
     */
    private static View setImageByTag(final View wrapper, final String tag, final String url, ImageLoader imageLoader) {
        View result = null;
        if (!TextUtils.isEmpty(url)) {
            result = wrapper.findViewWithTag(tag);
            if (result instanceof ImageView) {
                imageLoader.get(url, ImageLoader.getImageListener((ImageView) result, 0, 0));
            }
        }
        return result;
    }

    /**
     * Each lookup searches convertView and its descendants by tag, so any tag the layout lacks
     * leaves that field unbound.
     */
    public static void bindAdView(final Context context, final PFXAd ad, View convertView, final PFXAdView.PFXAdViewClickListener clickListener, final PFXAdView.PFXAdViewOptoutClickListener optoutClickListener) {
        View target = null;

        ImageLoader imageLoader = PFXNetworking.getInstance().getImageLoader(context);

        target = setImageByTag(convertView, "PFXNativeTagImageViewIcon", ad.iconUrl, imageLoader);
        target = setImageByTag(convertView, "PFXNativeTagImageViewMain", ad.mainImageUrl, imageLoader);
        // ctaText goes to the short-title tag and description to the long-title tag.
        target = setTextByTag(convertView, "PFXNativeTagTextViewTitleShort", ad.ctaText);
        target = setTextByTag(convertView, "PFXNativeTagTextViewTitleShortLong", ad.description);

        target = convertView.findViewWithTag("PFXNativeTagTextViewServiceName");
        String serviceName = ad.title;
        // The title falls back to sponsoredByMessage, then to an empty string.
        if (TextUtils.isEmpty(serviceName)) {
            serviceName = TextUtils.isEmpty(ad.sponsoredByMessage) ? "" : ad.sponsoredByMessage;
        }
        if (target instanceof TextView) {
            ((TextView) target).setText(serviceName);
        }

        target = convertView.findViewWithTag("PFXNativeTagViewLink");
        // Without a link view, the whole item takes the click.
        target = target == null ? convertView : target;
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // With a listener, the listener is told first; either way the ad handles the
                // click with clickUrl.
                if (clickListener != null) {
                    clickListener.onClick(new PFXAdClicker(ad));
                    ad.handleClick(context, ad.clickUrl, ad.packageName);
                } else {
                    ad.handleClick(context, ad.clickUrl, ad.packageName);
                }
            }
        });

        // Reset so that a missing mark leaves target null, and the opt-out handler is then not
        // bound to the link view.
        target = null;
        String iMarkImageUrl = ad.iMarkImageUrl;
        // The mark comes from an HTTP or HTTPS URL through the image loader, or from a data URL
        // decoded here; any other value leaves target null.
        if (PFXURLUtil.isHttpOrHttpsUrl(iMarkImageUrl)) {
            target = setImageByTag(convertView, "PFXNativeTagImageViewIMark", iMarkImageUrl, imageLoader);
        } else if (URLUtil.isDataUrl(iMarkImageUrl)) {
            if (TextUtils.isEmpty(iMarkImageUrl)) {
                target = null;
            } else {
                target = convertView.findViewWithTag("PFXNativeTagImageViewIMark");
                if (target instanceof ImageView) {
                    // Everything after the first comma is treated as Base64, so
                    // data:image/png;base64,XXXX gives XXXX. With no comma, indexOf returns -1 and
                    // the whole string is decoded. decodeStream returns null for bytes it cannot
                    // decode, which leaves the view blank.
                    String base64 = iMarkImageUrl.substring(iMarkImageUrl.indexOf(",") + 1);
                    Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(base64.getBytes(), Base64.DEFAULT)));
                    ((ImageView) target).setImageBitmap(bitmap);
                }
            }
        }
        // Only a mark view that was actually found gets the opt-out handler.
        if (target != null) {
            PFXNativeListItem_AdView.bindOptoutClick(context, ad, target, optoutClickListener);
        }

        // The PR view gets the opt-out handler whether or not a mark view was found.
        target = convertView.findViewWithTag("PFXNativeTagImageViewPR");
        if (target != null) {
            PFXNativeListItem_AdView.bindOptoutClick(context, ad, target, optoutClickListener);
        }
    }

    /**
     * Replaces any click listener already set on markView. Both branches call handleOptoutClick,
     * and a null listener is passed on as null.
     */
    private static void bindOptoutClick(final Context context, final PFXAd ad, View markView, final PFXAdView.PFXAdViewOptoutClickListener optoutClickListener) {
        markView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (optoutClickListener != null) {
                    ad.handleOptoutClick(context, optoutClickListener);
                } else {
                    ad.handleOptoutClick(context, null);
                }
            }
        });
    }
}
