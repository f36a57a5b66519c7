package org.tordero.base.share;

/**
 * 分享的URL
 * 
 */
public interface ShareURL {

	/**
	 * Returns the URL that is actually shared; may receive null when no URL was set.
	 */
	public String getURLToShare(String url);
}
