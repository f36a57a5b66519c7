/*
 * Single hook that takes a URL and returns the URL string to use.
 */
package com.cp.base.http;

public interface URLFilter {
    String filter(String url);
}
