/*
 * Joins a list of strings with a separator placed only between elements.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.util.ArrayList;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ArrayUtilJoinSupport extends ArrayUtilSizeSupport {
	
	
	/** 文字列リストを結合 */
	public static String join(String glue, ArrayList<String> str) { 
		// A null list throws NullPointerException here, and an empty list returns "".
		if (str.size() == 0) return "";	
		String [] array = str.toArray(new String[0]);
		// パラメータ検証 
		if (array == null) { 
			return null; 
		} else if (array.length == 0) { 
			return "";		
		} else { 
		       	final StringBuilder buf = new StringBuilder(); 
               	// Each element except the last is appended followed by glue, then the last is
               	// appended alone. For example, [a,b,c] with "," gives a,b,c, and a null element
               	// prints as null.
               	for (int i = 0; i < array.length - 1; i ++) { 
	            buf.append(array[i]);
    	        buf.append(glue); 
        	   }
	           buf.append(array[array.length - 1]); 
 		       return buf.toString(); 
    	   }
	}
}
