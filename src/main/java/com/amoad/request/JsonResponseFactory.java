/*
 * Turns an HttpResponse into one of the Response types. A missing status line or any status other
 * than 200 yields an ErrorResponse. For a 200, the body is decoded, trimmed and then matched: "{}"
 * gives a SuccessResponse for any request, and otherwise the request's class picks the response
 * type.
 */
package com.amoad.request;

import android.text.TextUtils;

import com.amoad.Logger;
import com.amoad.request.Api.BaseRequest;
import com.amoad.request.Api.ErrorResponse;
import com.amoad.request.Api.Response;
import com.amoad.request.Api.SuccessResponse;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;

final class JsonResponseFactory {

    static final Response create(BaseRequest request, HttpResponse response) throws IOException {
        // The value -1 stays when there is no status line, which yields the error "http status
        // code=-1".
        int statusCode = -1;
        StatusLine statusLine = response.getStatusLine();
        if (statusLine != null) {
            statusCode = statusLine.getStatusCode();
        }
        Logger.log(3, "JSONResponseFactory", "http status code:" + statusCode, null);
        Response result;
        if (statusCode == HttpStatus.SC_OK) {
            HttpEntity entity = response.getEntity();
            // The charset named in the Content-Type is used, and falls back to UTF-8 when absent
            // or empty.
            String responseEncoding = EntityUtils.getContentCharSet(entity);
            if (TextUtils.isEmpty(responseEncoding)) {
                responseEncoding = "UTF-8";
            }
            String entityString = EntityUtils.toString(entity, responseEncoding);
            if (entityString == null) {
                result = new ErrorResponse("Response result is null.");
            } else {
                String trim = entityString.trim();
                // An empty JSON object is checked before the request type, so it never reaches the
                // type-specific responses.
                if ("{}".equals(trim)) {
                    result = new SuccessResponse(trim, responseEncoding);
                } else if (request instanceof RequestParams) {
                    result = new RequestResponse(trim, responseEncoding);
                } else if (request instanceof ValueParams) {
                    result = new PairRequest(trim, responseEncoding);
                } else if (request instanceof EndpointParams) {
                    result = new EndpointResponse(trim, responseEncoding);
                } else if (request instanceof TokenParams) {
                    result = new PairParams(entityString, responseEncoding);
                } else {
                    // Any request type not listed here, even with a valid body, yields this error.
                    result = new ErrorResponse("Response class not found.");
                }
            }
        } else {
            result = new ErrorResponse("http status code=" + statusCode);
        }
        return result;
    }
}
