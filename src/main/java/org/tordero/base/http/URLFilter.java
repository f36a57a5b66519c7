package org.tordero.base.http;

/**
 * URL处理
 * 
 * 
 */
public interface URLFilter {

	/**
	 * Maps a URL to the string that is used in its place.
	 */
	public String filter(String url);
}
