/*
 * Request sent to requestParamsUrl; the constructor fills in the parameters it sends, and
 * JsonResponseFactory turns its 200 reply into a RequestResponse.
 */
package com.amoad.request;

import android.content.Context;
import android.text.TextUtils;

import com.amoad.Endpoints;
import com.amoad.request.Api.BaseRequest;

/**
 * #json request
 */
public final class RequestParams extends BaseRequest {

    /**
     * <p>json type request
     */
    public RequestParams(Context context, String appName, String sid, String uid, String idType,
            boolean optOut, String acSegments, String aid, String fq) {
        addParam("sid", sid);
        addParam("uid", uid);
        addParam("id_type", idType);
        addParam("app", "1");
        addParam("version", "3.2.7");
        addParam("appdomain", context.getPackageName());
        addParam("appname", appName);
        // aid and fq are added only when they are non-null and non-empty, so such values are left
        // out rather than sent blank.
        if (!TextUtils.isEmpty(aid)) {
            addParam("aid", aid);
        }
        if (!TextUtils.isEmpty(fq)) {
            addParam("fq", fq);
        }

        // Opting out takes precedence: optout=1 is sent and acSegments is dropped even when it is
        // given.
        if (optOut) {
            addParam("optout", "1");
        } else if (!TextUtils.isEmpty(acSegments)) {
            addParam("ac_segs", acSegments);
        }
    }

    @Override
    public final String getEndpoint() {
        return Endpoints.requestParamsUrl;
    }
}
