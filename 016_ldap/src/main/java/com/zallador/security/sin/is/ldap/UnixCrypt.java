package com.zallador.security.sin.is.ldap;

/**
 * Traditional Unix crypt(3) of a password with a two-character salt, as stored in {crypt} values.
 */
final class UnixCrypt {

    private UnixCrypt() {
    }

    static String crypt(String salt, String original) {
        return org.apache.commons.codec.digest.UnixCrypt.crypt(original, salt);
    }
}
