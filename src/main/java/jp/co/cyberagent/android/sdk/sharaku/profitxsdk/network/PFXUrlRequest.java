/*
 * Sends a GET to the given URL on the shared Volley queue. Volley uses GET because the body is
 * null.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

public class PFXUrlRequest {

    public static void sendJsonRequest(Context context, String url) {
        // Both listeners are null, so the response and any error are ignored and the caller learns
        // nothing about the result.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, null, null);
        RequestQueue queue = PFXNetworking.getInstance().getRequestQueue(context);

        // Set the RetryPolicy.
        // 10 seconds to The number of retry to 0
        // Backoff multiplier to 1.0f
        jsonRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        10000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));

        queue.add(jsonRequest);
    }
}
