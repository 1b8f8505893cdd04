/*
 * Keeps at most one Credential per type, keyed by the type's name string. Adding a second
 * credential of the same type replaces the first. check looks up the stored credential of the
 * candidate's type and delegates to Credential.equals. equals compares two collections by size
 * first, then requires every stored credential to pass the other collection's check.
 */
package com.zallador.security.sin.is.ldap;

import java.util.Enumeration;
import java.util.Hashtable;

public class Credentials {
    Hashtable<String, Credential> gList = null;

    public Credentials() {
        gList = new Hashtable<String, Credential>(5);
    }

    public void add(final Credential cred) {
        gList.put(cred.getTypeString(), cred);
    }

    public boolean check(final Credential cred) {
        final Credential c = gList.get(cred.getTypeString());

        if (c == null) {
            return false;
        }

        return c.equals(cred);
    }

    public Credential get(final int aType) {
        return gList.get(Credential.getTypeString(aType));
    }

    public boolean equals(final Credentials creds) {
        // Each type appears at most once, so equal sizes plus every entry matching means both hold
        // the same types.
        if (gList.size() != creds.gList.size()) {
            return false;
        }

        final Enumeration<Credential> e = gList.elements();

        while (e.hasMoreElements()) {
            final Credential c = e.nextElement();

            if (!creds.check(c)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("{Credentials:");

        final Enumeration<Credential> e = gList.elements();

        while (e.hasMoreElements()) {
            sb.append(e.nextElement());
        }

        sb.append("}");

        return sb.toString();
    }
}
