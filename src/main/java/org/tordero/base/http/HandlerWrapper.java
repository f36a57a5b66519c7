package org.tordero.base.http;

import com.loopj.android.http.ResponseHandlerInterface;

/**
 * 处理wrapper
 * 
 * 
 */
public interface HandlerWrapper {

	/**
	 * Takes a response handler and returns the handler to use in its place.
	 */
	public ResponseHandlerInterface wrap(ResponseHandlerInterface handler);
}
