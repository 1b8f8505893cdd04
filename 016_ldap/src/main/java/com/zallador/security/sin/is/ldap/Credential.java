/*
 * Represents one credential as a type code (unknown, password or certificate) paired with an
 * arbitrary value, and checks candidate values against it. A stored password may be plain or carry
 * a crypt marker. With the marker, the first two characters after it act as the salt for
 * UnixCrypt, and the hashed candidate is compared with the rest of the stored string.
 */
package com.zallador.security.sin.is.ldap;

public class Credential {
    public final static int UNKNOWN = 0;
    public final static int PASSWORD = 1;
    public final static int CERTIFICATE = 2;

    static String CRYPT = "{crypt}";
    static String CRYPT_CAPS = "{CRYPT}";
    public static String HASH = "{sha1}";
    /**
     * Indexed directly by the type codes 0 to 2, and also used as map keys by Credentials.
     */
    static String[] credTypes = {"unknown", "password", "certificate"};
    private int gType = UNKNOWN;
    private Object gValue = null;

    public Credential() {
    }

    public Credential(final int type, final Object cred) {
        setType(type);
        gValue = cred;
    }

    /**
     * Any code other than PASSWORD or CERTIFICATE is stored as UNKNOWN, so gType always stays a
     * valid index into credTypes.
     */
    public void setType(final int credType) {
        if (credType == PASSWORD) {
            gType = PASSWORD;
        }
        else if (credType == CERTIFICATE) {
            gType = CERTIFICATE;
        }
        else {
            gType = UNKNOWN;
        }
    }

    public int getType() {
        return gType;
    }

    public String getTypeString() {
        return credTypes[gType];
    }

    /**
     * The type must be 0, 1 or 2; any other value is outside credTypes and throws.
     */
    public static String getTypeString(final int type) {
        return credTypes[type];
    }

    public void setValue(final Object cred) {
        gValue = cred;
    }

    public Object getValue() {
        return gValue;
    }

    /**
     * Two passwords are compared through the crypt-aware check; every other pairing needs equal
     * types and equal values.
     */
    public boolean equals(final Credential c) {
        if ((gType == PASSWORD) && c.gType == PASSWORD) {
            return (check((String) c.gValue));
        }

        return ((gType == c.gType) && check(c.gValue));
    }

    public boolean check(final String pass) {
        if (gType != PASSWORD) {
            return false;
        }

        String realPass = (String) gValue;
        String test = null;

        if ((realPass != null) && (realPass.startsWith(CRYPT) || realPass.startsWith(CRYPT_CAPS))) {
            // Both markers are seven characters long, so the same length strips either one;
            // "{crypt}abXYZ" leaves "abXYZ" and salt "ab".
            realPass = realPass.substring(CRYPT.length());
            final String salt = realPass.substring(0, 2);
            test = UnixCrypt.crypt(salt, pass);
        }
        else {
            test = pass;
        }


        // A null stored password matches only a null or empty candidate.
        return ((realPass == null && (test == null || test.length() == 0))
                || (realPass != null && realPass.equals(test)));
    }

    public boolean check(final Object o) {
        return gValue.equals(o);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(credTypes[gType]);
        sb.append(" : ");

        if (gValue != null) {
            sb.append(gValue.toString());
        }
        else {
            sb.append("<null>");
        }

        sb.append("]");

        return sb.toString();
    }
}
