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
        super();
        this.userAgent = userAgent;
    }

    @Override
    public final HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        // Headers may arrive null; a new map lets the User-Agent always be set, overwriting any
        // existing value.
        if(additionalHeaders == null) {
            additionalHeaders = new TreeMap<>();
        }
        additionalHeaders.put(PFXResponseHeader.USER_AGENT.headerName, this.userAgent);
        return super.performRequest(request, additionalHeaders);
    }
}
