/*
 * Extends BaseWebView with a way to expose a Java object to the page's JavaScript.
 */
package org.tordero.base.web;

import android.content.Context;
import android.util.AttributeSet;

public class JSWebView extends BaseWebView {
    public JSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/**
	 * The object becomes reachable from page scripts under the name JSInterface; the base settings
	 * already enable JavaScript.
	 */
	public void setJSInterface(Object jsObj) {
    	getWebView().addJavascriptInterface(jsObj, "JSInterface");
    }
}
