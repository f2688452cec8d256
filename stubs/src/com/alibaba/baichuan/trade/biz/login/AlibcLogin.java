// Stand-in for the Alibaba Baichuan Taobao sign-in (not served): showLogin() signs in the user
// named by the system property "alibc.stub.user" (the nick), or fails when it is not set.
package com.alibaba.baichuan.trade.biz.login;

import com.ali.auth.third.core.model.Session;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AlibcLogin {
    public static final String USER_PROPERTY = "alibc.stub.user";
    public static final int LOGIN_SUCCESS = 0;
    public static final int ERROR_NO_USER = -1;

    private static final AlibcLogin INSTANCE = new AlibcLogin();

    private Session session = new Session();

    public static AlibcLogin getInstance() {
        return INSTANCE;
    }

    /**
     * Signs in at once: nick from the property, openId "openid-" + the nick URL-encoded (ASCII, as a header
     * must be, and one per nick), openSid "opensid-" + nick.
     */
    public void showLogin(AlibcLoginCallback callback) {
        String nick = System.getProperty(USER_PROPERTY);
        if (nick == null || nick.isEmpty()) {
            callback.onFailure(ERROR_NO_USER, "no stub user set (" + USER_PROPERTY + ")");
            return;
        }
        Session signedIn = new Session();
        signedIn.nick = nick;
        signedIn.openId = "openid-" + URLEncoder.encode(nick, StandardCharsets.UTF_8);
        signedIn.openSid = "opensid-" + nick;
        signedIn.avatarUrl = "https://avatar.example/" + nick + ".png";
        session = signedIn;
        callback.onSuccess(LOGIN_SUCCESS);
    }

    /** Never null: when signed out, a Session whose fields are all null (callers read it unchecked). */
    public Session getSession() {
        return session;
    }

    public void logout(AlibcLoginCallback callback) {
        session = new Session();
        callback.onSuccess(LOGIN_SUCCESS);
    }
}
