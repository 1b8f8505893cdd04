package com.zallador.security.sin.is.ldap;

import java.util.Collection;
import java.util.Vector;

/**
 * Internal class.
 */
public class UGClass {

    String name;
    /**
     * Vector is synchronized; members keep insertion order and may hold duplicates.
     */
    Collection<Object> members = new Vector<Object>();

    /**
     * Constructor.
     */
    public UGClass() {
    }

    /**
     * Constructor.
     *
     * @param name
     *            the name
     */
    public UGClass(String name) {
        this.name = name;
    }

    /**
     * Adds a member.
     *
     * @param group
     *            the member object
     * @return the added member
     */
    public Object add(Object group) {
        // No duplicate check; the argument is returned unchanged.
        members.add(group);
        return group;
    }

    /**
     * Test member.
     *
     * @param member
     *            the member object
     * @return boolean flag
     */
    public boolean hasMember(Object member) {
        // Matches by the members' equals method.
        return members.contains(member);
    }

    /**
     * Returns name.
     *
     * @return name
     */
    public String getName() {
        return name;
    }
}
