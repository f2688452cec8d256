package org.yx.android.httpframework;

public final class R
{

    public R()
    {
    }

    public static final class string
    {

        public static final int http_connect_time_out = 2131296488;
        public static final int http_response_exception = 2131296489;
        public static final int network_exception = 2131296502;
        public static final int socket_exception = 2131296532;
        public static final int app_name = 2131296425;
        public static final int net_not_good = 2131296501;
    }

}
