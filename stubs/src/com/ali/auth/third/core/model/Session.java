// Stand-in for the Alibaba sign-in session (not served): the signed-in user's fields.
package com.ali.auth.third.core.model;

public class Session {
    public String nick;
    public String openId;
    public String openSid;
    public String avatarUrl;
}
