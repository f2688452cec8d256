/*
 * Prepends a scheme to scheme-relative URLs; a null url is returned as null.
 */
package com.xk.span.zutuan.helper;

/** Makes protocol-relative image URLs loadable. */
public class ImageUrlUtils {

    /** "//host/x.jpg" becomes "https://host/x.jpg"; other URLs are returned unchanged. */
    public static String formatImageUrl(String url) {
        if (url != null && url.startsWith("//")) {
            return "https:" + url;
        }
        return url;
    }
}
