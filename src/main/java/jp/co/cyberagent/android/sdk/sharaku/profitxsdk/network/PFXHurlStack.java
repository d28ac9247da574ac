/*
 * Volley HTTP stack that puts a fixed User-Agent header on every request it performs.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import org.apache.http.HttpResponse;

public class PFXHurlStack extends HurlStack {
    private final String userAgent;

    public PFXHurlStack(String userAgent) {
        super();
        this.userAgent = userAgent;
    }

    @Override
    public final HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        // Volley may pass no header map, so an empty one is created so the header can still be
        // added.
        if(additionalHeaders == null) {
            additionalHeaders = new TreeMap<>();
        }
        // Map.put replaces any User-Agent the request already carried with the value given at
        // construction.
        additionalHeaders.put(PFXResponseHeader.USER_AGENT.headerName, this.userAgent);
        return super.performRequest(request, additionalHeaders);
    }
}
