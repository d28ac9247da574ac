/*
 * Response built for ValueParams requests, passing the trimmed body and encoding to KeyValuePair.
 */
package com.amoad.request;

import com.amoad.request.Api.KeyValuePair;

/**
 * #json response
 */
public final class PairRequest extends KeyValuePair {
    protected PairRequest(String body, String encoding) {
        super(body, encoding);
    }
}
