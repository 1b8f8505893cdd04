/*
 * Represents a directory group by its name and DN. Membership is never stored on the group: both
 * the membership query and adding a member hand off to the LUser side, where the relationship is
 * looked up and cached per user.
 */
package com.zallador.security.sin.is.ldap;

public class LGroup extends Group
{
    String gDN;

    public LGroup(String name, String dn)
    {
        super(name);
        gDN = dn;
        LDAPUserManagerV2.debug("LGroup: creating " + this);
    }

    public boolean hasMember(UGClass member)
    {
        boolean db = LDAPUserManagerV2.debugEnabled();
        if (db) LDAPUserManagerV2.debug("LGroup.(" + this + ")hasMember: " + member);

        if (!(member instanceof LUser))
        {
            if (db) LDAPUserManagerV2.debug("LGroup.(" + this + ")hasMember: " + member + " not a LUser");
            return false;
        }

        // Only LUser members can be checked, and the answer comes from LUser.hasMember. That
        // method may query the user's configured server and caches the result on that user.
        return ((LUser) member).hasMember(this);
    }

    public LGroup()
    {
    }

    public String getDN()
    {
        return gDN;
    }

    public synchronized String add(String name)
    {
        return name; //special.  we will not add users to group in LDAP.
    }

    // the relationship is recorded on the user side
    synchronized UGClass add(UGClass member)
    {
        // Members that are not LUser instances are returned unchanged with nothing recorded.
        if (member instanceof LUser)
        {
            member.add(this);
        }
        return member;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("LGroup name: ");
        sb.append(name);
        sb.append("; DN: ");
        sb.append(gDN);
        sb.append(";");

        return sb.toString();
    }

}
