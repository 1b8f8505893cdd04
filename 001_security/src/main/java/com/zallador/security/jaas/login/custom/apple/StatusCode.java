/*
 * Pairs each status with its string code, and turns a code back into its constant through a map
 * that is filled once when the enum class loads.
 */
package com.zallador.security.jaas.login.custom.apple;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

enum StatusCode {
    STATUS_SUCCESS("0"),
    STATUS_INVALID_IP("1"),
    STATUS_IP_NOT_SUPPLIED("2"),
    STATUS_INVALID_SESSION("3"),
    STATUS_EXPIRED_SESSION("4"),
    STATUS_INVALID_APP_ID("5"),
    STATUS_COOKIE_NOT_SUPPLIED("6"),
    STATUS_CAN_NOT_KEEP_ALIVE("7"),
    STATUS_BAD_ALLGROUP_PARAM_SUPPLIED("8"),
    STATUS_DS_AUTH_WEB_UNDER_MAINTENANCE("99");
    private String code;
    private static final Map<String, StatusCode> lookup = new HashMap<String, StatusCode>();

    static {
        for (StatusCode s : EnumSet.allOf(StatusCode.class))
            lookup.put(s.getCode(), s);
    }

    private StatusCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for a code that has no constant, such as "9"; a null code also gives null from
     * the HashMap.
     */
    public static StatusCode get(String code) {
        return lookup.get(code);
    }


}
