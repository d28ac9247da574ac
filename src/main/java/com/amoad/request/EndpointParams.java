/*
 * Request sent to the fixed endpointParamsUrl; JsonResponseFactory turns its 200 reply into an
 * EndpointResponse.
 */
package com.amoad.request;

import com.amoad.Endpoints;
import com.amoad.request.Api.BaseRequest;

/**
 * #json request
 */
public final class EndpointParams extends BaseRequest {

    @Override
    public final String getEndpoint() {
        return Endpoints.endpointParamsUrl;
    }
}
