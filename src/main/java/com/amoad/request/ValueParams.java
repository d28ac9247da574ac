package com.amoad.request;

import com.amoad.request.Api.BaseRequest;

public final class ValueParams extends BaseRequest {
    private String value;

    /**
     * The endpoint is exactly the string passed here.
     */
    public ValueParams(String value) {
        super();
        this.value = value;
    }

    @Override
    protected final String getEndpoint() {
        return this.value;
    }
}
