/*
 * LinearLayout base for ad views that holds a tag id and turns XML attributes into a map from name
 * to value.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.HashMapEX;

public class PFXView extends LinearLayout {
    String tagId;

    public PFXView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static HashMapEX parseAttributes(AttributeSet as) {
        if (as == null) {
            return null;
        }

        HashMapEX attrsDic = new HashMapEX();
        for (int i = 0; i < as.getAttributeCount(); i++) {
            // Keeps only attributes with no value under the same name in the Android namespace.
            // android: layout attributes are dropped, while custom ones such as profitx_tagid
            // remain, keyed by bare name.
            if (as.getAttributeValue( "http://schemas.android.com/apk/res/android" , as.getAttributeName( i )) == null) {
                attrsDic.putString(as.getAttributeName(i), as.getAttributeValue(i));
            }
        }
        return attrsDic;
    }
}
