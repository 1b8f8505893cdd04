/*
 * Represents a directory user tied to one ConfiguredServer. Password checks arrive through
 * LCredential and reach checkPassword. checkPassword accepts a salted SHA-256 match of the last
 * successfully bound password while the manager's cache expiry has not passed, and otherwise binds
 * to the server with the user's DN. Group membership is answered from local state, then from a set
 * of group names known to be negative, then from a server lookup whose outcome is stored in one of
 * those two places. Any password check that misses the credential cache clears both caches, while
 * group lists and properties are fetched from the server on every call.
 */
package com.zallador.security.sin.is.ldap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LUser<T> extends User
{
    String gDN;
    ConfiguredServer gConfiguredServer;

    public String getDN()
    {
        return gDN;
    }

    /**
     * Digest of the last password that bound successfully, or null before any bind or when no
     * digest is available. gCacheTimestamp holds when that bind happened.
     */
    byte[] gCachedCreds = null;
    long gCacheTimestamp;
    MessageDigest gDigest;
    // per-user salt mixed into the cached credential digest
    private final byte[] gCredSalt = new byte[16];

    // credential handle used for lookups on the configured server
    char[] gCredHandle;
    // create Server attributes as binary UserProps in IS?
    boolean gCreateUserBinaryProps = false;
    // max length of binary IS UserProps
    int gMaxBinaryPropLength = 0;

    public LUser(String name, String dn, ConfiguredServer cs, char[] credHandle,
            boolean createUserBinaryProps, int maxBinaryPropLength)
    {
        super(name);
        gDN = dn;
        gConfiguredServer = cs;

        // set whether we're creating binary optional User Props and the max lengths
        gCreateUserBinaryProps = createUserBinaryProps;
        gMaxBinaryPropLength = maxBinaryPropLength;

        setCredHandle(credHandle);
        // The credential keeps a reference to this user, so its check runs checkPassword on this
        // instance.
        addCredential(new LCredential(this));
        try
        {
            // If SHA-256 is unavailable, gDigest stays null. digestbytes is then always null, so
            // the cached path can never match and every check binds to the server.
            gDigest = MessageDigest.getInstance("SHA-256");
            new SecureRandom().nextBytes(gCredSalt);
        }
        catch (NoSuchAlgorithmException e)
        {
            gDigest = null;
        }
        LDAPUserManagerV2.debug("LUser: creating " + this);
    }

    /**
     * Drops both the positive members and the negative names, so the next hasMember asks the
     * server again.
     */
    private void clearMemberCache()
    {
        members.clear();
        gNegativeCache.clear();
    }

    public synchronized boolean checkPassword(char[] guess)
    {
        boolean db = LDAPUserManagerV2.debugEnabled();
        if (db) LDAPUserManagerV2.debug("LUser.checkPassword: " + this);
        byte[] digestbytes = null;
        LDAPUserManagerV2 lum = LDAPUserManagerV2.getInstance();
        if (lum == null)
            return false;

        if (guess == null)
        {
            if (db) LDAPUserManagerV2.debug("LUser.checkPassword cannot create digest of null password. ");
            return false;
        }

        if (gDigest != null)
        {
            gDigest.reset();
            gDigest.update(gCredSalt);
            // The salt is fixed for this instance, so the same guess gives the same digest on
            // every call. new String(guess).getBytes() encodes with the platform default charset.
            digestbytes = gDigest.digest(new String(guess).getBytes());
        }

        if (gCachedCreds != null)
        {
            long age = System.currentTimeMillis() - gCacheTimestamp;
            // Age is a millisecond difference. Example: with an expiry of 60000 and a bind 30000
            // ms ago, a matching digest returns true without binding; at 60001 ms the check falls
            // through to a new bind.
            if (age <= lum.getCacheExpire())
            {
                if (digestbytes != null && MessageDigest.isEqual(digestbytes, gCachedCreds))
                {
                    if (db) LDAPUserManagerV2.debug("LUser.checkPassword using cached credentials: " + this);
                    return true; // same as previously bound
                }
                else if (db)
                    LDAPUserManagerV2.debug("LUser.checkPassword cached credentials didn't match: " + this);
            }
            else if (db) LDAPUserManagerV2.debug("LUser.checkPassword cached credentials expired: " + this);
        }

        // Since we just tried to connect with different credentials,
        // the results in the cache are no longer valid
        clearMemberCache();
        if (db) LDAPUserManagerV2.debug("LUser.checkPassword trying bind: " + this);
        // A failed bind leaves gCachedCreds and gCacheTimestamp unchanged, but the member caches
        // have already been cleared by then.
        if (lum.bind(gConfiguredServer, gDN, guess))
        {
            // A null digest here clears the credential cache instead of storing one.
            gCachedCreds = digestbytes;
            gCacheTimestamp = System.currentTimeMillis();
            if (db) LDAPUserManagerV2.debug("LUser.checkPassword bind succeeded: " + this);
            return true;
        }
        if (db) LDAPUserManagerV2.debug("LUser.checkPassword bind failed: " + this);
        return false;
    }

    public synchronized boolean hasMember(UGClass member)
    {
        boolean db = LDAPUserManagerV2.debugEnabled();
        if (db) LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member);

        if (!(member instanceof LGroup))
        {
            if (db)
                LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + " not a LGroup");
            return false;
        }
        // first, check to see whether we know locally
        if (super.hasMember(member))
        {
            if (db)
                LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + ": super has member");
            return true;
        }

        // Reached only for LGroup members that the local check did not find; the negative set is
        // consulted before any server lookup.
        LDAPUserManagerV2 lum = LDAPUserManagerV2.getInstance();
        if (lum == null)
            return false;

        // skip groups already known not to contain this user
        if (notMember(member))
        {
            if (db)
                LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + ": group negatively cached to prevent extra lookups");
            return false;
        }

        // otherwise, go out to LDAP host to get the answer
        boolean isMem = lum.isMember(gConfiguredServer, this, (LGroup) member, getName(), getCredHandle());
        // A negative result is remembered by group name and a positive one is recorded with add.
        // Both last until a password check misses the credential cache.
        if (!isMem)
        {
            if (db)
                LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + ": group not a member, so negatively caching");
            addNotMember(member);
        }
        else
        {
            if (db)
                LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + ": group is a member, so caching relationship");
            add(member);
        }
        return isMem;
    }

    /**
     * Keyed by group name only, so two LGroup objects with the same name share one entry. The
     * field is transient, so it is not written out by Java serialization.
     */
    private transient Set<String> gNegativeCache = new HashSet<String>();

    private boolean notMember(UGClass member)
    {
        return gNegativeCache.contains(member.getName());
    }

    private void addNotMember(UGClass member)
    {
        gNegativeCache.add(member.getName());
    }

    class LCredential extends Credential
    {
        LUser<T> u;

        LCredential(LUser<T> u)
        {
            setType(PASSWORD);
            this.u = u;
        }

        public boolean check(char[] pass)
        {
            return u.checkPassword(pass);
        }
    }


    /**
     * Asks the server on every call and does not read or fill the membership caches.
     */
    public synchronized Set<LGroup> listMembership()
    {
        return gConfiguredServer.listMembership(this, getName(), getCredHandle());
    }

    public String getConfiguredServerAlias()
    {
        return gConfiguredServer.getAlias();
    }

    /**
     * Fetched from the server on each call, with no caching here.
     */
    public Map<String, Set<String>> getProperties()
    {
        return gConfiguredServer.getUserProperties(this, getName(), getCredHandle());
    }

    public boolean getCreateUserBinaryProps()
    {
        return gCreateUserBinaryProps;
    }

    public void setCreateUserBinaryProps(boolean createUserBinaryProps)
    {
        gCreateUserBinaryProps = createUserBinaryProps;
    }

    public int getMaxBinaryPropLength()
    {
        return gMaxBinaryPropLength;
    }

    public void setMaxBinaryPropLength(int maxBinaryPropLength)
    {
        gMaxBinaryPropLength = maxBinaryPropLength;
    }

    /**
     * @return the gCredHandle
     */
    public char[] getCredHandle()
    {
        // Returns the stored array itself, and setCredHandle stores the caller's array, so changes
        // made by the caller affect later server lookups.
        return gCredHandle;
    }

    /**
     * @param credHandle the gCredHandle to set
     */
    public void setCredHandle(char[] credHandle)
    {
        this.gCredHandle = credHandle;
    }
}
