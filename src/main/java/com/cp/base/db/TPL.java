/*
 * Plain holder for one TPL row: the key, name, md5, url and html strings that TPLDao reads and
 * writes.
 */
package com.cp.base.db;

public class TPL {
    private String key;
    private String name;
    private String md5;
    private String url;
    private String html;

    /**
     * Every field starts as an empty string rather than null, so a fresh TPL can be bound by
     * TPLDao, whose bindString calls reject null for these NOT NULL columns.
     */
    public TPL() {
        key = "";
        name = "";
        md5 = "";
        url = "";
        html = "";
    }

    public TPL(String key, String name, String md5, String url, String html) {
        this.key = key;
        this.name = name;
        this.md5 = md5;
        this.url = url;
        this.html = html;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMD5() {
        return md5;
    }

    public void setMD5(String md5) {
        this.md5 = md5;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getHTML() {
        return html;
    }

    public void setHTML(String html) {
        this.html = html;
    }
}
