/*
 * Each enum constant pairs a key with the preferences file of its group, so callers pass both to
 * PrefUtil, as ItemRequestBuilder does for the tbId.
 */
package com.xk.span.zutuan.constant;

/** SharedPreferences keys, each with the file it is stored in. */
public class PrefKeys {

    /**
     * A constant's name prefix gives the value type that is read and written under its key.
     */
    public enum LoginKeys {
        BOOLEAN_IS_LOGIN("isLogin"),
        STRING_OPENID("openid"),
        STRING_OPENSID("opensid"),
        STRING_USER_NAME("userName"),
        STRING_USER_ICON("userIcon"),
        STRING_TB_ID("tbId");

        public final String key;
        public final String fileName = "login";

        LoginKeys(String key) {
            this.key = key;
        }
    }

    public enum SignKeys {
        INT_SIGN_DAY("signDay");

        public final String key;
        public final String fileName = "sign";

        SignKeys(String key) {
            this.key = key;
        }
    }

    public enum SuffixKeys {
        BOOLEAN_EXIST_SIX_SUFFIX("existSixSuffix");

        public final String key;
        public final String fileName = "suffix";

        SuffixKeys(String key) {
            this.key = key;
        }
    }
}
