/*
 * Empty marker classes: subscribers tell the events apart only by their type, and none of them
 * carries data.
 */
package com.xk.span.zutuan.helper;

/** Login events posted on EventBus. */
public class LoginEvents {

    /** Asks the user screen to start a Taobao login. */
    public static class LoginRequestEvent {
    }

    public static class LoginFailedEvent {
    }

    public static class LoginSuccessEvent {
    }

    /** Asks the user screen to send the login to the server and fetch the tbid. */
    public static class TbidRequestEvent {
    }
}
