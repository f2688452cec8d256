/*
 * Turns a web address into an app deep link. It URL-encodes the address as UTF-8 and appends it to
 * a fixed prefix whose last parameter, h5Url, takes the value. The fields keep the last call's
 * results.
 */
package com.xk.span.zutuan.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlConverter {

    private String prefix = "taobao://m.taobao.com/tbopen/index.html?action=ali.open.nav&module=h5&bootImage=0&h5Url=";
    private String encoded,result;

    public String convert(String url) {
        try {
            encoded = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        result = new StringBuilder(prefix).append(encoded).toString();
        return result;
    }

}
