/*
 * Holds a shortening reply as a list of entries, each exposing only its short URL string through
 * getUrl_short.
 */
package com.xk.span.zutuan.model;

import java.util.List;

/**
 * Reply of the Weibo short_url/shorten.json call.
 */
public class SinShortUrlData {
    private List<UrlsBean> urls;

    public List<UrlsBean> getUrls() {
        return urls;
    }

    public static class UrlsBean {
        private String url_short;

        public String getUrl_short() {
            return url_short;
        }
    }
}
