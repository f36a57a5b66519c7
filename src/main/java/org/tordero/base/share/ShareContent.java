package org.tordero.base.share;

/**
 * What Share.share(ShareContent) reads: title, text, link and image of one share.
 */
public interface ShareContent {

	String getTitle();

	String getContent();

	String getUrl();

	String getImage();
}
