/*
 * Single hook that takes an async-http response handler and returns the handler to use instead.
 */
package com.cp.base.http;

import com.loopj.android.http.ResponseHandlerInterface;

public interface HandlerWrapper {
    ResponseHandlerInterface wrap(ResponseHandlerInterface handler);
}
