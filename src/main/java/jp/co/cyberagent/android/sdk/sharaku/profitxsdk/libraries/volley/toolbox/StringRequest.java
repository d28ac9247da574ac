/*
 * Request that decodes the response body into a String and hands that String to a listener on
 * delivery.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.toolbox;

import java.io.UnsupportedEncodingException;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.NetworkResponse;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.Request;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.Response;

public class StringRequest extends Request {
    private Response.Listener<String> listener;

    protected StringRequest(Response.Listener<String> listener) {
        super(null, null);
        this.listener = listener;
    }

    @Override
    protected final Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Decodes the body with the charset named in the response headers; if that charset is
            // unsupported, the fallback below uses the platform default charset.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        // The cache entry comes from the response's caching headers.
        return Response.success(parsed,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected final void deliverResponse(Object response) {
        // The cast relies on the String that parseNetworkResponse produces.
        String str = (String) response;
        listener.onResponse(str);
    }
}
