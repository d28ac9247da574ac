/*
 * Request sent to whatever URL its constructor receives; JsonResponseFactory turns a 200 reply
 * into a PairRequest.
 */
package com.amoad.request;

import com.amoad.request.Api.BaseRequest;

public final class ValueParams extends BaseRequest {
    private String endpoint;

    public ValueParams(String endpoint) {
        super();
        this.endpoint = endpoint;
    }

    @Override
    protected final String getEndpoint() {
        return this.endpoint;
    }
}
