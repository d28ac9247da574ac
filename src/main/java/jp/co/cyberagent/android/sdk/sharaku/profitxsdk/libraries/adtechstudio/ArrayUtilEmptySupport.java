/*
 * Provides isEmpty, which returns true for a null list or one with no elements, so callers need no
 * separate null check.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class ArrayUtilEmptySupport extends ArrayUtilFindSupport {
	

	/** 引数で指定されたリストの空判定（nullまたは要素数0） */
	public static boolean isEmpty(ArrayList ret) {
		if (ret == null || ret.size() == 0) return true;
		return false;
	}
}
