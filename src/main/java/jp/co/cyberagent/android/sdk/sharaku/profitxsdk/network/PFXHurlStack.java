package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import java.util.Map;
import java.util.TreeMap;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.Request;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.toolbox.HurlStack;

import org.apache.http.HttpResponse;

public class PFXHurlStack extends HurlStack {
    private final String userAgent;

    /**
     * The byte and char arguments only select overloads; the chain ends in HurlStack's char
     * constructor.
     */
    public PFXHurlStack(String userAgent) {
        this(userAgent, (byte) 0);
    }

    private PFXHurlStack(String userAgent, byte marker) {
        this(userAgent, '\0');
    }

    private PFXHurlStack(String userAgent, char marker) {
        super('\0');
        this.userAgent = userAgent;
    }

    @Override
    public final HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) {
        // Headers may arrive null; a new map lets the User-Agent always be set, overwriting any
        // existing value.
        if(additionalHeaders == null) {
            additionalHeaders = new TreeMap<>();
        }
        additionalHeaders.put(PFXResponseHeader.USER_AGENT.headerName, this.userAgent);
        return super.performRequest(request, additionalHeaders);
    }
}
