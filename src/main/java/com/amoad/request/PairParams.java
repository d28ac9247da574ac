/*
 * Response built for TokenParams requests, passing the body and encoding to KeyValuePair.
 */
package com.amoad.request;

import com.amoad.request.Api.KeyValuePair;

/**
 * #json response
 */
public final class PairParams extends KeyValuePair {
    protected PairParams(String body, String encoding) {
        super(body, encoding);
    }
}
