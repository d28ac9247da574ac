/*
 * Request sent to the URL held in its endpoint field; a 200 reply becomes a PairParams.
 */
package com.amoad.request;

import com.amoad.request.Api.BaseRequest;

public final class TokenParams extends BaseRequest {
    private String endpoint;

    @Override
    protected final String getEndpoint() {
        return this.endpoint;
    }
}
