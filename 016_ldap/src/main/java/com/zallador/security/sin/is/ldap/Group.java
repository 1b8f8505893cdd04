/*
 * Specializes UGClass for groups whose add takes a User and returns the result cast to User.
 */
package com.zallador.security.sin.is.ldap;

public class Group extends UGClass {
    public Group() {
        super();
    }

    public Group(final String name) {
        super(name);
    }

    public User add(final User user) {
        return (User) super.add(user);
    }
}
