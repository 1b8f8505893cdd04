/*
 * Wraps one configured LDAP directory server as a pool of directory contexts and answers user and
 * group questions against it. It resolves IDs to distinguished names, checks passwords by binding,
 * tests membership, and lists members or memberships down to a configured nesting depth. It also
 * reads entry attributes and runs searches. Most query methods follow the same shape: bail out
 * unless the server is available, borrow a PooledContext with the configured timeout, optionally
 * switch it to the caller's uid and credentials, run JNDI searches, and hand the context back in a
 * finally block. Configuration arrives as a Dictionary through setFromData, which fills the
 * fields, derives missing root DNs, sets the pool bounds and, on its first call, initialises the
 * pool and marks the server available. Changing the URL rebuilds the pool on a background thread
 * that holds the server's monitor, and allocate waits for that monitor before borrowing.
 */
package com.zallador.security.sin.is.ldap;

import com.zallador.security.jaas.util.logger.LogMessageReader;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * Pooled objects are PooledContext instances created by createObject; the real pool bounds come
 * from setBounds in setFromDataWithException. The g-prefixed fields hold the configuration the
 * query methods read; those methods are not synchronized, while the setters and setFromData change
 * the fields.
 */
public class ConfiguredServer extends ObjectPool
{
    private static final Logger LOG = LogMgr.getInstance().getLogger(ConfiguredServer.class);
    /**
     * Stays false until setFromDataWithException initialises the pool, and cleanup sets it back to
     * false; the query methods check it first and return null, false or an empty result while it
     * is false.
     */
    private boolean           gAvailable   = false;
    private String            gAlias       = "";
    private String            gURL         = "ldap://localhost:389/";
    private String            gPrin        = null;
    private String            gCred        = null;
    private long              gTimeout     = 5000;
    /**
     * When true, a user's DN is built as gDNPrefix + uid + gDNSuffix instead of being searched
     * for; for example prefix "uid=" and suffix ",ou=people,dc=corp" turn "alice" into
     * "uid=alice,ou=people,dc=corp". In this mode listUsers also takes its attribute and search
     * base from the affixes.
     */
    private boolean           gUseAffices  = false;
    /**
     * Attribute that holds a user's ID; used in the uid searches and by getUserID to read a
     * member's ID. It is package-private, so other classes in this package can read it directly.
     */
    String                    gUIDProperty = "CN";
    /**
     * Base DN for user searches. When null, getDNFromUid treats the given value as a DN and only
     * checks that the entry exists; setFromDataWithException tries to derive it when it is unset.
     */
    private String            gUserRootDN  = null;
    private String            gDNPrefix    = null;
    private String            gDNSuffix    = null;
    private boolean           gUseCaching    = true;
    String                    gPersonObjectClass = "person";
    String                    gGroupObjectClass  = "group";
    private String            gMemberAttribute    = "memberOf";
    /**
     * Chooses which side stores membership: true means group entries list their members in
     * gMemberAttribute, false means user entries name their groups there. isMember, listMembers
     * and listMembership switch their search direction on it.
     */
    private boolean           gMemberInfoInGroups = false;
    String                    gGIDProperty        = "CN";
    private String            gGroupRootDN = null;
    /**
     * Set from the Config property watt.server.ldap.doNotBind on each setFromData; when true, bind
     * returns false without contacting the server.
     */
    private boolean           gDoNotBind = false;
    /**
     * Together with a null gPrin, decides whether setContextCredentials leaves the borrowed
     * context as it is (true) or switches it to the caller's uid and credentials (false).
     */
    private boolean           gNoPrinIsAnonymous = true;
    /**
     * Number of levels the member and membership walks expand. 1 stops after the direct members or
     * groups, 2 also expands the entries found at the first level, and so on; any value below 2
     * gives the direct level only.
     */
    private int               gRecursiveSearchDepth = 1;

    /**
     * Count limit for most searches, read from the Config property
     * watt.server.jndi.searchresult.maxlimit at the end of each setFromData; JNDI treats a count
     * limit of 0 as no limit.
     */
    private int maxLimit = 0;

    /**
     * Keys that setFromDataWithException accepts without a warning. Several of them are not read
     * by this class at all. A new configuration key has to be added here, or every configuration
     * that uses it logs an unknown-key warning.
     */
    private List<String> ldapServerProperties = Arrays.asList(new String[]{
                    "enabled",
                    "alias",
                    "configAlias",
                    "url",
                    "credhandle",
                    "prin",
                    "cred",
                    "timeout",
                    "poolmin",
                    "poolmax",
                    "useaf",
                    "dnprefix",
                    "dnsuffix",
                    "uidprop",
                    "userrootdn",
                    "usecaching",
                    "group",
                    "mattr",
                    "gidprop",
                    "grouprootdn",
                    "personobjclass",
                    "groupobjclass",
                    "memberinfoingroups",
                    "keystoreUrl",
                    "keystorePassword",
                    "keystoreType",
                    "keyAlias",
                    "keyPassword",
                    "truststoreUrl",
                    "truststorePassword",
                    "truststoreType",
                    "noPrinIsAnonymous",
                    "recursiveSearchDepth",
                    "watt.server.ldap.disableEndpointIdentification"});

    /**
     * Keys that belong to the login module rather than to the server; setFromDataWithException
     * warns when one appears in a server configuration and also uses this list for
     * case-insensitive spelling suggestions.
     */
    private List<String> ldapLoginModuleProperties = Arrays.asList(new String[]{
                    "domain",
                    "ignorePasswordCheck",
                    "useFQDNForAuth",
                    "applyDomain"});

    public String getAlias()
    {
        return this.gAlias;
    }

    public boolean getUseCaching()
    {
        return this.gUseCaching;
    }

    public String getURL()
    {
        return this.gURL;
    }

    /**
     * Synchronized, so the URL change and the reset request happen under the server's monitor. The
     * reset thread started by resetPool needs the same monitor, so it runs only after this method,
     * and any synchronized caller such as setFromData, has returned. A null or unchanged value
     * leaves the pool alone.
     */
    public synchronized void setURL(String url)
    {
        if ((url == null) || (url.equals(gURL))) {
            return;
        }
        this.gURL = url.trim();
        resetPool();
    }

    public String getPrincipal()
    {
        return this.gPrin;
    }

    public void setPrincipal(String prin)
    {
        setPrincipal(prin, false);
    }

    /**
     * With applyDn true and affixes enabled, the trimmed principal is wrapped in the prefix and
     * suffix; otherwise it is stored trimmed as given. The single-argument overload always stores
     * it unwrapped.
     */
    public void setPrincipal(String prin, boolean applyDn)
    {

        if (prin != null) {
            prin = prin.trim();
        }
        if ((applyDn) && (this.gUseAffices)) {
            this.gPrin = (this.gDNPrefix + prin + this.gDNSuffix);
        }
        else {
            this.gPrin = prin;
        }
    }

    /**
     * Returns a new char array on each call, so a caller may clear it without touching the stored
     * credential; returns null when no credential is set.
     */
    public char[] getCredentials()
    {
        return this.gCred != null ? this.gCred.toCharArray() : null;
    }

    public void setCredentials(String cred)
    {
        this.gCred = cred;
    }

    /**
     * Marks the server unavailable before releasing the pooled contexts, so query methods that
     * check gAvailable afterwards bail out instead of trying to borrow.
     */
    public synchronized void cleanup()
    {
        LOG.debug("CS.cleanup: removing " + this);

        this.gAvailable = false;
        releaseAll();
    }

    public long getTimeout()
    {
        return this.gTimeout;
    }

    public void setTimeout(long millis)
    {
        this.gTimeout = millis;
    }

    public String getMemberAttribute()
    {
        return this.gMemberAttribute;
    }

    public void setMemberAttribute(String s) {
        this.gMemberAttribute = s;
    }

    public boolean getMemberInfoInGroups() {
        return this.gMemberInfoInGroups;
    }

    public void setMemberInfoInGroups(boolean memberInfoInGroups) {
        this.gMemberInfoInGroups = memberInfoInGroups;
    }

    public boolean isNoPrinIsAnonimous() {
        return this.gNoPrinIsAnonymous;
    }

    public void setNoPrinIsAnonimous(boolean gNoPrinIsAnonymous) {
        this.gNoPrinIsAnonymous = gNoPrinIsAnonymous;
    }

    /**
     * Requests a pool rebuild on a new thread. The flag is cleared first; the thread then waits
     * for the server's monitor and releases and re-creates the pool only if no other reset thread
     * has done so since the request. For example, if two resets are requested before either thread
     * gets the monitor, the first thread rebuilds and sets the flag and the second skips, so one
     * rebuild covers both.
     */
    public void resetPool() {
        gPoolReset = false;
        // Inside the anonymous Runnable, this refers to the Runnable itself, so the server is
        // captured in a local to serve as the lock.
        Object lock = this;
        new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!gPoolReset) {
                        releaseAll();
                        initPool();
                        gPoolReset = true;
                    }
                }
            }
        }).start();
    }
    /**
     * True once a reset thread has rebuilt the pool since the last resetPool call; the reset
     * threads read and set it while holding the server's monitor.
     */
    private boolean gPoolReset = false;

    public PooledObject allocate(boolean blocking, long time){
        // wait until no one else holds the server's lock (e.g. a pool reset) before allocating
        synchronized (this) {}
        // The monitor is released before borrowing, so a caller blocked waiting for a free context
        // does not hold up reset threads or the synchronized setters.
        return super.allocate(blocking, time);
    }

    public ConfiguredServer()
    {
        // initPool is not called here; it first runs in setFromDataWithException, and gAvailable
        // stays false until then, so queries on an unconfigured server bail out.
        super(0, 10, "LDAP Context Pool", true);

        LOG.debug("CS: Creating new Configured Server (delaying pool init): " + this);
    }

    public String getDNFromUid(String uid, char[] cred)
    {
        return getDNFromUid(null, uid, cred);
    }

    /**
     * Resolves a user ID to a full DN by one of three routes. With affixes, the DN is synthesized
     * and looked up to get its name as the directory reports it. With no user root DN, the value
     * itself is tried as a DN with a base-object search. Otherwise a subtree search under the user
     * root matches gUIDProperty against the value. otherUID, when given, is what gets resolved,
     * while uid still supplies the identity for setContextCredentials. Returns null on a blank
     * uid, an unavailable server, no free context, a connection failure, no match, or a naming
     * error.
     */
    public String getDNFromUid(String otherUID, String uid, char[] cred)
    {
        if ((uid == null) || (uid.trim().length() == 0)) {
            return null;
        }

        boolean db = LOG.isDebugEnabled();
        if (!this.gAvailable)
        {
            if (db) {
                LOG.debug("CS.getDNFromUid: uid=" + uid + ": bailing out because this configured server is no longer available.");
            }
            return null;
        }

        if (db) LOG.debug("CS.getDNFromUid: uid=" + uid + ", timeout=" + this.gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");
        // The borrowed context must go back through poolReturn; the finally at the end of the
        // following try does that on every return path inside it.
        PooledContext ctx = (PooledContext)allocate(this.gTimeout);

        if (ctx == null) {
            LOG.error("SINLDE0030");
            return null;
        }
        try
        {
            // Runs before getContext, so any principal and credential set on ctx are already in
            // place when the context is fetched.
            setContextCredentials(uid, cred, ctx);

            String dn = null;
            LdapContext context = ctx.getContext();
            // A null context means connecting failed; the connect error code and the principal
            // kept on ctx are turned into a readable reason at debug level.
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return null;
            }

            // Example: prefix "cn=", suffix ",ou=people,dc=corp" and uid "alice" give
            // "cn=alice,ou=people,dc=corp". The lookup confirms that the entry exists, and
            // getNameInNamespace returns its full name; a missing entry throws NamingException and
            // the method returns null.
            if (this.gUseAffices) {
                try
                {
                    if (otherUID == null) dn = this.gDNPrefix + uid + this.gDNSuffix; else {
                        dn = this.gDNPrefix + otherUID + this.gDNSuffix;
                    }

                    if (db) LOG.debug("CS.getDNFromUID: synthesized: " + dn);

                    // escapeDN is applied to the synthesized string before the lookup; the
                    // returned DirContext is closed in the finally after its name has been read.
                    DirContext dc = (DirContext)context.lookup(LDAPUtil.escapeDN(dn));
                    if (dc != null) try {
                            return dc.getNameInNamespace();
                        } finally {
                            dc.close();
                        }

                    return null;
                }
                catch (NamingException ne)
                {
                    LOG.error("SINLDE0031", new Object[] { this.gURL });
                    LOG.debug("lookup NamingException dn: " + dn, ne);
                    if (db) LOG.debug("Exception ", ne);
                    return null;
                }
            }

            String userDN = otherUID != null ? otherUID : uid;

            // Without a user root there is nothing to search under, so the value is treated as a
            // DN. A base-object search with a match-all filter succeeds only when that entry
            // exists, and the same value is then returned unchanged. For example,
            // "cn=alice,dc=corp" comes back as given if the entry is there, and null otherwise.
            if (this.gUserRootDN == null) {
                try {
                    String filter = "(objectClass=*)";

                    SearchControls controls = new SearchControls();
                    controls.setSearchScope(SearchControls.OBJECT_SCOPE);
                    controls.setReturningObjFlag(false);
                    controls.setTimeLimit((int)this.gTimeout);
                    controls.setCountLimit(1);

                    if (db) LOG.debug("CS.getDNFromUID: querying with filter (dn=" + userDN + ")");

                    NamingEnumeration<SearchResult> ne = context.search(userDN, filter, new Object[] { userDN }, controls);

                    try {
                        if (ne.hasMore()) {
                            return userDN;
                        }
                    } finally {
                        ne.close();
                    }
                }
                catch (NamingException e) {
                    LOG.error("SINLDE0032", new Object[] { userDN });
                    if (db) LOG.debug("Exception ", e);
                }

                // Reached when the entry is missing or the search failed; both cases end in null.
                LOG.error("SINLDE0100");
                return null;
            }
            try
            {
                // Both the attribute name and the value are passed as filter arguments, so JNDI
                // escapes special characters in the supplied value instead of letting them alter
                // the filter.
                String filter = "({0}={1})";

                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                controls.setReturningObjFlag(true);
                controls.setTimeLimit((int)this.gTimeout);
                // Count limit 1, because only the first match is used.
                controls.setCountLimit(1);

                if (db) LOG.debug("CS.getDNFromUID: querying from " + this.gUserRootDN + " with filter (" + this.gUIDProperty + "=" + userDN + ")");

                NamingEnumeration<SearchResult> ne = context.search(this.gUserRootDN, filter, new Object[] { 
                    this.gUIDProperty, 
                    userDN }, controls);

                if (!ne.hasMore()) return null;

                SearchResult sr = ne.next();

                // A second match only logs a warning, and the first result is still used. An
                // exception while checking for more results, such as a partial result caused by a
                // referral, is logged at debug level and ignored.
                try { if (ne.hasMore())
                        LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0063", new Object[] { this.gUIDProperty, userDN }));
                }
                catch (NamingException e) {
                    if (db) LOG.debug("Exception ", e);

                    if ((db) && ((e instanceof PartialResultException)))
                        LOG.debug("Previous exception is NOT an error! It just indicates that there MIGHT be more info about this LDAP object in a referral LDAP and we currently don't support referrals.");
                }

                // A non-relative name means the result came from outside this context, for example
                // through a referral. Its name is already complete, so it is returned as is
                // without touching the result's object.
                if (!sr.isRelative())
                {
                    dn = sr.getName();

                    if (db) LOG.debug("CS.getDNFromUID: queried(probably referral): " + dn);

                    return dn;
                }

                // The returning-object flag is set, so the result carries a DirContext for the
                // entry; its full name is read and the context is closed.
                DirContext dc = (DirContext)sr.getObject();

                dn = dc.getNameInNamespace();
                dc.close();

                if (db) LOG.debug("CS.getDNFromUID: queried: " + dn);

                return dn;
            }
            catch (NamingException e) {
                LOG.error("SINLDE0032", new Object[] { userDN });
                if (db) LOG.debug("Exception ", e);
            }

            return null;
        } finally {
            ctx.poolReturn();
        }
    }

    /**
     * The borrowed context switches to the caller only when no service principal is configured and
     * anonymous access is off. In that case uid, wrapped in the affixes when they are enabled,
     * becomes its principal and cred its credential; otherwise the context keeps whatever identity
     * it already has. Example: with gPrin null, gNoPrinIsAnonymous false, and affixes "uid=" and
     * ",dc=corp", uid "bob" sets the principal to "uid=bob,dc=corp".
     */
    private void setContextCredentials(String uid, char[] cred, PooledContext ctx) {
        if ((this.gPrin == null) && (!this.gNoPrinIsAnonymous)) {
            if (this.gUseAffices)
                ctx.setPrin(this.gDNPrefix + uid + this.gDNSuffix);
            else {
                ctx.setPrin(uid);
            }
            ctx.setCred(cred);
        }
    }

    /**
     * Maps a connect error code from PooledContext to a message for the debug and info logs. Codes
     * not listed fall through to the default text, which still names the code and the principal.
     */
    private String getContextAuthenticationError(int error, String prin) {
        String text = "";
        switch (error) {
        // Code 0 means PooledContext recorded no authentication error, so the failure is reported
        // as a probable connection problem.
        case 0:
            text = "No error. Probably connection problem";
            break;
        case PooledContext.INVALID_PASSWORD:
            text = "Invalid password for user '" + prin + "'";
            break;
        case PooledContext.USERNAME_NOT_FOUND:
            text = "Username '" + prin + "' not found";
            break;
        case PooledContext.NOT_PERMITTED:
            text = "User '" + prin + "' not permitted";
            break;
        case PooledContext.PASSWORD_EXPIRED:
            text = "Password of user '" + prin + "' expired";
            break;
        case PooledContext.ACCOUNT_DISABLED:
            text = "User '" + prin + "' disabled";
            break;
        case PooledContext.ACCOUNT_EXPIRED:
            text = "Account of user '" + prin + "' expired";
            break;
        case PooledContext.PASSWORD_NEEDS_RESET:
            text = "Password for user '" + prin + "' needs reset";
            break;
        case PooledContext.ACCOUNT_LOCKED:
            text = "User '" + prin + "' locked";
            break;
        default:
            text = "Unknown error code " + error + " when trying to authenticate user '" + prin + "'";
        }

        return text;
    }

    /**
     * Resolves a group ID to a DN with a subtree search under gGroupRootDN that matches
     * gGIDProperty. It follows the same first-match, referral and cleanup rules as the search
     * route of getDNFromUid. uid and cred only feed setContextCredentials. Returns null on a blank
     * gid, no match, or any failure.
     */
    public String getDNFromGid(String gid, String uid, char[] cred)
    {
        if ((gid == null) || (gid.trim().length() == 0)) {
            return null;
        }
        boolean db = LOG.isDebugEnabled();
        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.getDNFromGid: gid=" + gid + ": bailing out because this configured server is no longer available.");
            }
            return null;
        }

        if (db) LOG.debug("CS.getDNFromGid: gid=" + gid + ", timeout=" + this.gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");
        PooledContext ctx = (PooledContext)allocate(this.gTimeout);

        if (ctx == null) {
            LOG.error("SINLDE0030");
            return null;
        }
        try {
            setContextCredentials(uid, cred, ctx);

            String dn = null;
            LdapContext context = ctx.getContext();
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return null;
            }
            try
            {
                String filter = "({0}={1})"; 
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                controls.setReturningObjFlag(true);
                controls.setTimeLimit((int)this.gTimeout);
                controls.setCountLimit(1);
                if (db) LOG.debug("CS.getDNFromGID: querying from " + this.gGroupRootDN + " with filter (" + this.gGIDProperty + "=" + gid + ")");
                NamingEnumeration<SearchResult> ne = context.search(this.gGroupRootDN, filter, new Object[] { 
                    this.gGIDProperty, 
                    gid }, controls);
                if (!ne.hasMore()) return null;
                SearchResult sr = ne.next();
                try {
                    if (ne.hasMore())
                        LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0064", new Object[] { this.gGIDProperty, gid }));
                }
                catch (NamingException e) {
                    if (db) LOG.debug("Exception ", e);

                    if ((db) && ((e instanceof PartialResultException)))
                        LOG.debug("Previous exception is NOT an error! It just indicates that there MIGHT be more info about this LDAP object in a referral LDAP and we currently don't support referrals.");
                }

                if (!sr.isRelative())
                {
                    dn = sr.getName();

                    if (db) LOG.debug("CS.getDNFromGID: queried(probably referral): " + dn);

                    return dn;
                }

                DirContext dc = (DirContext)sr.getObject();

                dn = dc.getNameInNamespace();
                dc.close();

                if (db) LOG.debug("CS.getDNFromGID: queried: " + dn);

                return dn;
            }
            catch (NamingException e) {
                LOG.error("SINLDE0049", new Object[] { gid });
                if (db) LOG.debug("Exception ", e);
            }

            return null;
        } finally {
            ctx.poolReturn();
        }
    }

    /**
     * Checks a password by opening a context as dn with creds, and returns true only when that
     * context is obtained. The borrowed pooled context is used for the attempt and returned
     * afterwards. When doNotBind is configured the answer is false before anything else is
     * checked, so every password check fails in that mode.
     */
    public boolean bind(String dn, char[] creds)
    {
        if (this.gDoNotBind)
        {
            return false;
        }

        boolean db = LOG.isDebugEnabled();
        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.bind: dn=" + dn + ": bailing out because this configured server is no longer available.");
            }
            return false;
        }

        if (db) LOG.debug("CS.bind: dn=" + dn + ", creds" + (creds == null ? "=null" : new StringBuilder(".length=").append(creds.length).toString()) + ", timeout=" + this.gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");
        // A null DN is rejected after the debug log but before any context is borrowed.
        if (dn == null) return false;

        PooledContext ctx = (PooledContext)allocate(this.gTimeout);

        if (ctx == null) {
            LOG.error("SINLDE0030");
            return false;
        }
        try
        {
            // escapeDN is applied to the DN before it is used as the bind identity. A null result
            // means the bind failed, which is logged at info level with the reason derived from
            // the connect error code.
            LdapContext context = ctx.getContext(LDAPUtil.escapeDN(dn), creds);
            if (context == null) {
                LOG.info("bind failed: dn:" + dn + ", reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return false;
            }

            if (db) LOG.debug("CS.bind: successful for " + dn);
        }
        finally {
            ctx.poolReturn();
        }
        return true;
    }

    /**
     * Tests membership with one base-object search on a single entry, matching gMemberAttribute.
     * When member info lives in groups, the group entry is searched for the user DN; otherwise the
     * user entry is searched for the group DN. Any error, including an unexpected Throwable, gives
     * false.
     */
    public boolean isMember(LUser user, LGroup group, String uid, char[] cred)
    {
        boolean db = LOG.isDebugEnabled();
        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.isMember: user=" + user + ": bailing out because this configured server is no longer available.");
            }
            return false;
        }

        if (db) LOG.debug("CS.isMember: user=" + user + ", group=" + group + ", timeout=" + this.gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");
        PooledContext ctx = (PooledContext)allocate(this.gTimeout);

        if (ctx == null) {
            LOG.error("SINLDE0030");
            return false;
        }
        try {
            setContextCredentials(uid, cred, ctx);
            LdapContext context = ctx.getContext();
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return false;
            }
            NameParser np = context.getNameParser("");
            Name lookupName = null;
            String attrValue = null;
            if (this.gMemberInfoInGroups) {
                if (db) LOG.debug("CS.isMember: attempting lookup(" + group.getDN() + ")");
                lookupName = np.parse(LDAPUtil.escapeDN(group.getDN()));
                attrValue = user.getDN();
            }
            else {
                if (db) LOG.debug("CS.isMember: attempting lookup(" + user.getDN() + ")");
                lookupName = np.parse(LDAPUtil.escapeDN(user.getDN()));
                attrValue = group.getDN();
            }

            // Search names are relative to the context, so the context's own DN is parsed in order
            // to strip it from the entry name.
            Name root = np.parse(LDAPUtil.escapeDN(context.getNameInNamespace()));

            // An entry outside the context's subtree cannot be reached by a relative name, so it
            // counts as not a member.
            if (!lookupName.startsWith(root)) {
                if (db) LOG.debug("CS.isMember: " + lookupName + " is not under root " + root);
                return false;
            }
            if (db) LOG.debug("CS.isMember: " + lookupName + " startsWith " + root);

            // LDAP names count components from the right, so getSuffix keeps the part below the
            // root. Example: root "dc=corp" (size 1) and entry "cn=alice,ou=people,dc=corp" leave
            // "cn=alice,ou=people".
            lookupName = lookupName.getSuffix(root.size());

            if (db) LOG.debug("CS.isMember: attempting lookup with " + lookupName);

            String filter = "({0}={1})";
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.OBJECT_SCOPE);
            controls.setReturningObjFlag(true);
            // With base-object scope and count limit 1, the search returns the entry itself if its
            // member attribute holds attrValue, and nothing otherwise.
            controls.setCountLimit(1L);
            controls.setTimeLimit((int)this.gTimeout);
            NamingEnumeration<SearchResult> ne = context.search(lookupName, filter, new Object[] { 
                this.gMemberAttribute, 
                attrValue }, controls);

            if (ne.hasMore()) {
                ne.close();
                if (db) LOG.debug("CS.isMember: " + user + " found as member of " + group);
                return true;
            }
            if (db) LOG.debug("CS.isMember: " + user + " not a member of " + group);
        } catch (NamingException e) {
            if (db) LOG.debug("CS.isMember: " + user + " not a member of " + group);
            if (db) LOG.debug("Exception ", e);
        } catch (Throwable e) {
            if (db) LOG.debug("Exception ", e);
        } finally {
            if (db) LOG.debug("CS.isMember finally");
            ctx.poolReturn();
        }

        return false;
    }

    /**
     * Reads every attribute of the user entry into a map of attribute ID to values, using a
     * base-object search filtered on gPersonObjectClass. String values are kept as is. Binary
     * values are added as Base64 text only when the user asks for binary properties and the
     * encoded text fits the user's maximum length. Returns an empty map on any early failure, and
     * otherwise whatever was collected before a naming error.
     */
    public Map<String, Set<String>> getUserProperties(LUser user, String uid, char[] cred)
    {
        boolean db = LOG.isDebugEnabled();
        Map properties = new HashMap();

        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.getUserProperties: bailing out because this configured server is no longer available.");
            }
            return properties;
        }

        if (db) LOG.debug("CS.getUserProperties: userDN=" + user.getDN() + ", timeout=" + this.gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");
        PooledContext ctx = (PooledContext)allocate(this.gTimeout);
        if (ctx == null) {
            LOG.error("SINLDE0030");
            return properties;
        }
        try
        {
            setContextCredentials(uid, cred, ctx);
            LdapContext context = ctx.getContext();
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return properties;
            }
            SearchControls userSearchCtls = new SearchControls();
            userSearchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);

            String userSearchFilter = "({0}={1})"; 
            String userSearchBase = user.getDN();
            // Requesting "*" returns all user attributes of the entry.
            String[] userReturnedAtts = { "*" };
            userSearchCtls.setReturningAttributes(userReturnedAtts);
            userSearchCtls.setCountLimit(this.maxLimit);
            userSearchCtls.setTimeLimit((int)this.gTimeout);
            NamingEnumeration userAnswer = context.search(userSearchBase, userSearchFilter, new Object[] { 
                "objectClass", 
                this.gPersonObjectClass }, userSearchCtls);

            while (userAnswer.hasMoreElements()) {
                SearchResult sr = (SearchResult)userAnswer.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    try {
                        NamingEnumeration ae = attrs.getAll();
                        while (ae.hasMoreElements())
                        {
                            Attribute attr = (Attribute)ae.nextElement();
                            NamingEnumeration e = attr.getAll();
                            Set v = new HashSet();
                            while (e.hasMoreElements()) {
                                Object value = e.nextElement();
                                if ((value instanceof String)) {
                                    v.add((String)value);
                                }
                                // Example: a 3-byte value encodes to 4 Base64 characters, so with
                                // a maximum of 3 it is skipped and with a maximum of 4 it is kept.
                                // Values that are neither String nor byte[] are dropped.
                                if ((user.getCreateUserBinaryProps()) && ((value instanceof byte[]))) {
                                    String base64 = Base64.getEncoder().encodeToString((byte[])value);
                                    if (base64.length() > user.getMaxBinaryPropLength()) {
                                        LOG.debug("length of base64 encoded binary value is " + base64.length() + " > maxBinaryPropertyLength(" + 
                                            user.getMaxBinaryPropLength() + "). Skipping it.");
                                    } else
                                        v.add(base64);
                                }
                            }
                            // A set is stored for each attribute even when none of its values
                            // survived, so an attribute can map to an empty set.
                            properties.put(attr.getID(), v);
                        }
                    }
                    catch (NamingException e) {
                        // An error while walking the attributes is logged as a warning and stops
                        // this entry's remaining attributes; the attributes already stored stay in
                        // the map.
                        LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0065", new Object[0]), e);
                    } catch (Exception e) {
                        LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0065", new Object[0]), e);
                    }
                }
            }

            if (db) LOG.debug("CS.getUserProperties: found " + properties);
        }
        catch (NamingException e)
        {
            LOG.error("SINLDE0054", new Object[] { this.gURL, user.getDN() });
            if (db) LOG.debug("Exception ", e);
        }
        finally
        {
            ctx.poolReturn();
        }return properties;
    }

    /**
     * Group counterpart of getUserProperties. It runs a base-object search on the group DN
     * filtered on gGroupObjectClass and keeps only String values, with the same map shape and the
     * same failure behaviour.
     */
    public Map<String, Set<String>> getGroupProperties(LGroup group, String uid, char[] cred)
    {
        boolean db = LOG.isDebugEnabled();
        Map properties = new HashMap();

        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.getGroupProperties: bailing out because this configured server is no longer available.");
            }
            return properties;
        }

        if (db) LOG.debug("CS.getGroupProperties: groupDN=" + group.getDN() + ", timeout=" + this.gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");
        PooledContext ctx = (PooledContext)allocate(this.gTimeout);
        if (ctx == null) {
            LOG.error("SINLDE0030");
            return properties;
        }
        try
        {
            setContextCredentials(uid, cred, ctx);

            LdapContext context = ctx.getContext();
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return properties;
            }
            SearchControls userSearchCtls = new SearchControls();
            userSearchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);

            String userSearchFilter = "({0}={1})"; 
            String userSearchBase = group.getDN();
            String[] userReturnedAtts = { "*" };
            userSearchCtls.setReturningAttributes(userReturnedAtts);
            userSearchCtls.setCountLimit(this.maxLimit);
            userSearchCtls.setTimeLimit((int)this.gTimeout);
            NamingEnumeration userAnswer = context.search(userSearchBase, userSearchFilter, new Object[] { 
                "objectClass", 
                this.gGroupObjectClass }, userSearchCtls);

            while (userAnswer.hasMoreElements()) {
                SearchResult sr = (SearchResult)userAnswer.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null)
                    try {
                        NamingEnumeration ae = attrs.getAll();
                        while (ae.hasMoreElements())
                        {
                            Attribute attr = (Attribute)ae.nextElement();
                            NamingEnumeration e = attr.getAll();
                            Set v = new HashSet();
                            while (e.hasMoreElements()) {
                                Object value = e.nextElement();
                                if ((value instanceof String)) {
                                    v.add((String)value);
                                }
                            }
                            properties.put(attr.getID(), v);
                        }
                    }
                    catch (NamingException e) {
                        LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0066", new Object[0]), e);
                    } catch (Exception e) {
                        LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0066", new Object[0]), e);
                    }
            }
            if (db) LOG.debug("CS.getGroupProperties: found " + properties);
        } catch (NamingException e) {
            LOG.error("SINLDE0055", new Object[] { this.gURL, group.getDN() });
            if (db) LOG.debug("Exception ", e);
        }
        finally {
            ctx.poolReturn();
        }return properties;
    }

    /**
     * Lists the ID values of users whose ID attribute matches a wildcard pattern. Without affixes
     * it searches the whole subtree under gUserRootDN on gUIDProperty. With affixes it searches
     * one level under the suffix, using the attribute named in the prefix. Any exception is logged
     * and the names gathered so far are returned.
     */
    public List<String> listUsers(String filter, String uid, char[] cred) {
        boolean db = LOG.isDebugEnabled();
        List users = new ArrayList();

        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.listUsers: bailing out because this configured server is no longer available.");
            }
            return users;
        }

        PooledContext ctx = (PooledContext)allocate(this.gTimeout);

        if (ctx == null) {
            LOG.error("SINLDE0030");
            return users;
        }

        String userIDAtt = null;
        String searchRoot = null;
        try
        {
            setContextCredentials(uid, cred, ctx);

            LdapContext context = ctx.getContext();
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return users;
            }
            SearchControls controls = new SearchControls();
          
            controls.setCountLimit(this.maxLimit);
            controls.setTimeLimit((int)this.gTimeout);
            if (!this.gUseAffices)
            {
                userIDAtt = this.gUIDProperty;
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                controls.setReturningObjFlag(true);
                searchRoot = this.gUserRootDN;
            }
            else
            {
                // Both affixes are required in this mode; setFromData normally turns unset affixes
                // into empty strings, and an empty prefix fails the '=' check below.
                if ((this.gDNPrefix == null) || (this.gDNSuffix == null)) {
                    LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0067", new Object[0]));
                    return users;
                }
                // The attribute is the text before the first '='. Example: prefix "uid=" gives
                // index 3 and attribute "uid"; a prefix such as "=x", or one without any '=',
                // gives an index of 0 or -1 and stops the listing.
                int index = this.gDNPrefix.indexOf('=');
                if (index <= 0) {
                    LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0088", new Object[] { this.gDNPrefix }));
                    return users;
                }

                userIDAtt = this.gDNPrefix.substring(0, index);
                controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
                controls.setReturningObjFlag(true);
                searchRoot = this.gDNSuffix;
                // Example: suffix ",ou=people,dc=corp" becomes the base "ou=people,dc=corp";
                // one-level scope then finds the entries directly below that base.
                if (searchRoot.startsWith(",")) searchRoot = searchRoot.substring(1);

            }

            String usedFilter = filter;
            // A null or empty pattern becomes "*", which lists every user under the base that has
            // the attribute. The pattern is escaped except for '*', so callers can use wildcards
            // but cannot change the structure of the filter.
            if ((usedFilter == null) || (usedFilter.isEmpty())) usedFilter = "*";
            NamingEnumeration<SearchResult> ne = context.search(searchRoot, userIDAtt + "=" + escapeFilterPattern(usedFilter), controls);
            if (ne == null) return users;
            while (ne.hasMore()) {
                SearchResult sr = ne.next();
                DirContext dc = null;
                String dn;
                // Results from outside the context get a DN for logging only; no name is added to
                // the list for them.
                if (!sr.isRelative()) {
                    dn = LDAPUtil.escapeDN(sr.getName());
                    if (db) LOG.debug("CS.listUsers: queried(probably referral): " + dn);
                }
                else
                {
                    dc = (DirContext)sr.getObject();
                    dn = dc.getNameInNamespace();
                    if (db) LOG.debug("CS.listUsers: queried: " + dn);

                    // Only the first value of the ID attribute is added; entries that lack the
                    // attribute are skipped with a warning.
                    Attributes attrs = dc.getAttributes("", new String[] { userIDAtt });
                    Attribute attr = attrs.get(userIDAtt);
                    if (attr == null)
                    {
                        LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0068", new Object[] { dn, userIDAtt }));
                    }
                    else {
                        String name = (String)attr.get();
                        users.add(name);
                    }
                    dc.close(); }
            }
            if (db) LOG.debug("CS.listUsers: found " + users);
        }
        catch (Exception e)
        {
            LOG.error("SINLDE0033", new Object[] { this.gURL, searchRoot });
            if (db) LOG.debug("Exception ", e);
        }
        finally {
            ctx.poolReturn();
        }return users;
    }

    /**
     * Runs the caller's filter as given over the subtree under grouproot and maps the value of
     * gnattr to each group's DN. Groups with the same gnattr value overwrite one another, and the
     * last one read wins. Results from outside the context and entries without the attribute are
     * left out. A naming error returns what was collected until then.
     */
    public Map<String, String> findGroups(String grouproot, String filter, String gnattr, String uid, char[] cred)
    {
        boolean db = LOG.isDebugEnabled();

        Map map = new HashMap();

        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.findGroups: grouproot=" + grouproot + ": bailing out because this configured server is no longer available.");
            }
            return map;
        }

        if (db) LOG.debug("CS.findGroups: grouproot=" + grouproot + ", filter=" + filter + ", gnattr=" + gnattr + ", timeout=" + this.gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");
        PooledContext ctx = (PooledContext)allocate(this.gTimeout);

        if (ctx == null) {
            LOG.error("SINLDE0030");
            return map;
        }
        try
        {
            setContextCredentials(uid, cred, ctx);
            LdapContext context = ctx.getContext();
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return map;
            }
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningObjFlag(true);
            controls.setCountLimit(this.maxLimit);
            controls.setTimeLimit((int)this.gTimeout);
            NamingEnumeration<SearchResult> ne = context.search(grouproot, filter, controls);
            while (ne.hasMore()) {
                SearchResult sr = ne.next();
                DirContext dc = null;
                String dn;
                if (!sr.isRelative()) {
                    dn = LDAPUtil.escapeDN(sr.getName());
                    if (db) LOG.debug("CS.findGroups: queried(probably referral): " + dn);
                }
                else
                {
                    dc = (DirContext)sr.getObject();
                    dn = dc.getNameInNamespace();
                    if (db) LOG.debug("CS.findGroups: queried: " + dn);

                    Attributes attrs = dc.getAttributes("", new String[] { gnattr });
                    Attribute attr = attrs.get(gnattr);
                    if (attr == null)
                        LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0069", new Object[] { dn, gnattr }));
                    else {
                        String name = (String)attr.get();
                        map.put(name, dn);
                    }
                    dc.close(); }
            }
            if (db) LOG.debug("CS.findGroups: found " + map);
        } catch (NamingException e) {
            LOG.error("SINLDE0034", new Object[] { this.gURL, grouproot, filter });
            if (db) LOG.debug("Exception ", e);
        }
        finally {
            ctx.poolReturn();
        }return map;
    }

    /**
     * Returns the first value of gGIDProperty if dn is an entry of gGroupObjectClass, and null
     * otherwise; the membership walks use it to keep only the DNs that are groups. Errors are
     * logged as warnings and also give null.
     */
    private String getGroupID(LdapContext context, String dn)
    {
        SearchControls groupSearchCtls = new SearchControls();
        groupSearchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);

        String groupSearchFilter = "({0}={1})"; 
        String groupSearchBase = dn;
        String[] groupReturnedAtts = { this.gGIDProperty };
        groupSearchCtls.setReturningAttributes(groupReturnedAtts);
        groupSearchCtls.setCountLimit(this.maxLimit);
        groupSearchCtls.setTimeLimit((int)this.gTimeout);
        try {
            NamingEnumeration groupAnswer = context.search(groupSearchBase, groupSearchFilter, new Object[] { 
                "objectClass", 
                this.gGroupObjectClass }, groupSearchCtls);

            while (groupAnswer.hasMoreElements()) {
                SearchResult sr = (SearchResult)groupAnswer.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    NamingEnumeration ae = attrs.getAll();
                    // Only gGIDProperty was requested, so the first returned attribute is that
                    // one.
                    if (ae.hasMoreElements())
                    {
                        Attribute attr = (Attribute)ae.nextElement();
                        return (String)attr.get();
                    }
                }
            }
        }
        catch (NamingException e)
        {
            LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0070", new Object[0]), e);
        }

        return null;
    }

    /**
     * User counterpart of getGroupID: it returns the first value of gUIDProperty when dn is an
     * entry of gPersonObjectClass, and null otherwise. The member listings use it to drop members
     * that are not users.
     */
    private String getUserID(LdapContext context, String dn)
    {
        SearchControls userSearchCtls = new SearchControls();
        userSearchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);

        String userSearchFilter = "({0}={1})"; 
        String userSearchBase = dn;
        String[] userReturnedAtts = { this.gUIDProperty };
        userSearchCtls.setReturningAttributes(userReturnedAtts);
        userSearchCtls.setCountLimit(this.maxLimit);
        userSearchCtls.setTimeLimit((int)this.gTimeout);
        try {
            NamingEnumeration userAnswer = context.search(userSearchBase, userSearchFilter, new Object[] { 
                "objectClass", 
                this.gPersonObjectClass }, userSearchCtls);

            while (userAnswer.hasMoreElements()) {
                SearchResult sr = (SearchResult)userAnswer.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    NamingEnumeration ae = attrs.getAll();
                    if (ae.hasMoreElements())
                    {
                        Attribute attr = (Attribute)ae.nextElement();
                        return (String)attr.get();
                    }
                }
            }
        }
        catch (NamingException e)
        {
            LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0071", new Object[0]), e);
        }

        return null;
    }

    /**
     * Picks the member-listing strategy. With a member attribute, the choice depends on where
     * membership is stored. Without one, the token-groups variant runs, which only logs an error
     * and returns null, so callers get null rather than an empty set in that case.
     */
    public Set<LUser> listMembers(LGroup group, String uid, char[] cred, boolean createUserBinaryProps, int maxBinaryPropLength) {
        if (this.gMemberAttribute != null)
        {
            if (this.gMemberInfoInGroups) {
                return listMembersGroups(group, uid, cred, createUserBinaryProps, maxBinaryPropLength);
            }
            return listMembersUsers(group, uid, cred, createUserBinaryProps, maxBinaryPropLength);
        }

        return listMembersTokenGroups(group, uid, cred);
    }

    /**
     * Collects a group's member users when groups list their members. Starting from the group's
     * own member values, it expands nested entries breadth-first up to gRecursiveSearchDepth
     * levels. It then keeps only the DNs that resolve to a user ID. Each DN is expanded at most
     * once, which also stops membership cycles. A naming error is logged and the users built so
     * far are returned.
     */
    public Set<LUser> listMembersGroups(LGroup group, String uid, char[] cred, boolean createUserBinaryProps, int maxBinaryPropLength)
    {
        boolean db = LOG.isDebugEnabled();
        String grouproot = this.gGroupRootDN;
        Set users = new HashSet();
        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.listMembersGroups: grouproot=" + grouproot + ": bailing out because this configured server is no longer available.");
            }
            return users;
        }

        if (db) LOG.debug("CS.listMembersGroups: grouproot=" + grouproot + ", group=" + group.getName() + ", timeout=" + this.gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");
        PooledContext ctx = (PooledContext)allocate(this.gTimeout);

        if (ctx == null) {
            LOG.error("SINLDE0030");
            return users;
        }
        try
        {
            setContextCredentials(uid, cred, ctx);
            LdapContext context = ctx.getContext();
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return users;
            }
            Set<String> membersSet = new HashSet<>();
            // Holds the DNs already expanded, starting with the group itself, so a group that
            // lists itself or one of its parents is not searched again.
            Set checkedDN = new HashSet();

            membersSet.addAll(getMembersOfDN(context, group.getDN(), true));
            checkedDN.add(group.getDN());
            int currentDepth = 1;

            // Example with depth 3: level 1 is the group's direct members; the first pass expands
            // those, the second pass expands what the first one found, and the loop ends with
            // currentDepth at 3. With depth 1 the loop body never runs.
            while (currentDepth < this.gRecursiveSearchDepth) {
                boolean anyChecked = false;
                // New DNs go into a separate set and are merged after the pass, because adding to
                // membersSet while iterating over it would throw ConcurrentModificationException.
                Set membersSet2 = new HashSet();
                for (String member : membersSet) {
                    if (!checkedDN.contains(member)) {
                        membersSet2.addAll(getMembersOfDN(context, member, true));
                        checkedDN.add(member);
                        anyChecked = true;
                    }
                }
                membersSet.addAll(membersSet2);
                // When every DN has already been expanded the walk stops early, leaving
                // currentDepth as the depth actually used, which the debug message reports.
                if (!anyChecked) break;
                currentDepth++;
            }

            // Expanded group DNs stay in the set, so the user-ID check is what separates users
            // from groups here; DNs that are not users are only logged.
            Iterator usersIterator = membersSet.iterator();
            while (usersIterator.hasNext()) {
                String dn = (String)usersIterator.next();
                String userID = getUserID(context, dn);
                if (userID != null) {
                    users.add(new LUser(userID, dn, this, null, createUserBinaryProps, maxBinaryPropLength));
                }
                else if (db) LOG.debug("Member with dn " + dn + " is not a user!");
            }

            if (db)
                LOG.debug("CS.listMembersGroups: found " + users + ". Effective depth for the search is " + currentDepth);
        } catch (NamingException e) {
            LOG.error("SINLDE0050", new Object[] { this.gURL, grouproot, this.gGroupObjectClass, group.getDN() });
            if (db) LOG.debug("Exception ", e);
        }
        finally {
            ctx.poolReturn();
        }return users;
    }

    /**
     * Returns the DNs linked to dn through gMemberAttribute, in one of two directions. With
     * memberInfoInGroups true, it reads the member attribute values of the entry dn itself,
     * provided that entry is a person or group entry. With false, it searches the user and group
     * roots for entries of the matching object class whose member attribute equals dn. Naming
     * errors propagate to the caller's catch.
     */
    private Set<String> getMembersOfDN(LdapContext context, String dn, boolean memberInfoInGroups) throws NamingException {
        SearchControls userSearchCtls = new SearchControls();
        userSearchCtls.setCountLimit(this.maxLimit);
        userSearchCtls.setTimeLimit((int)this.gTimeout);
        Set membersSet = new HashSet();

        if (!memberInfoInGroups) {
            String[] userReturnedAtts = { "objectClass" };
            userSearchCtls.setReturningAttributes(userReturnedAtts);
            userSearchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            if (this.gUserRootDN != null) {
                // The four values are filter arguments, so JNDI escapes the object class and dn
                // values. The filter reads as objectClass equals the person class and member
                // attribute equals dn.
                NamingEnumeration userAnswer = context.search(this.gUserRootDN, "(&({0}={1})({2}={3}))", new Object[] { 
                    "objectClass", 
                    this.gPersonObjectClass, 
                    this.gMemberAttribute, 
                    dn }, userSearchCtls);

                while (userAnswer.hasMoreElements()) {
                    SearchResult sr = (SearchResult)userAnswer.next();
                    Attributes attrs = sr.getAttributes();
                    // Only objectClass is requested, so a non-empty attribute set shows the entry
                    // was returned with data; the entry's full name is what gets collected.
                    if (attrs != null) {
                        NamingEnumeration ae = attrs.getAll();
                        if (ae.hasMoreElements()) {
                            membersSet.add(sr.getNameInNamespace());
                        }
                    }
                }
            }
            else {
                LOG.debug("getMembershipOfDN: userrootdn is null so it will not be searched for membership!");
            }

            if (this.gGroupRootDN != null) {
                NamingEnumeration userAnswer = context.search(this.gGroupRootDN, "(&({0}={1})({2}={3}))", new Object[] { 
                    "objectClass", 
                    this.gGroupObjectClass, 
                    this.gMemberAttribute, 
                    dn }, userSearchCtls);

                while (userAnswer.hasMoreElements()) {
                    SearchResult sr = (SearchResult)userAnswer.next();
                    Attributes attrs = sr.getAttributes();
                    if (attrs != null) {
                        NamingEnumeration ae = attrs.getAll();
                        if (ae.hasMoreElements()) {
                            membersSet.add(sr.getNameInNamespace());
                        }
                    }
                }
            }
            else {
                LOG.debug("getMembershipOfDN: grouprootdn is null so it will not be searched for membership!");
            }

        }
        else
        {
            String[] userReturnedAtts = { this.gMemberAttribute };
            userSearchCtls.setReturningAttributes(userReturnedAtts);
            userSearchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
            // A base-object search restricted to person or group entries. Only the member
            // attribute is requested, so the first returned attribute holds the member values.
            NamingEnumeration userAnswer = context.search(dn, "(|({0}={1})({0}={2}))", new Object[] { 
                "objectClass", 
                this.gPersonObjectClass, 
                this.gGroupObjectClass }, userSearchCtls);
            if (userAnswer.hasMoreElements()) {
                SearchResult sr = (SearchResult)userAnswer.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    NamingEnumeration ae = attrs.getAll();
                    if (ae.hasMoreElements()) {
                        // Values are cast to String, because the member attribute is expected to
                        // hold DNs as text.
                        NamingEnumeration at = ((Attribute)ae.nextElement()).getAll();
                        while (at.hasMoreElements()) {
                            membersSet.add((String)at.nextElement());
                        }
                    }
                }
            }

        }

        return membersSet;
    }

    /**
     * Same walk as listMembersGroups, but getMembersOfDN runs in the direction that searches for
     * entries naming the current DN in their member attribute. This suits directories where users
     * store their groups.
     */
    public Set<LUser> listMembersUsers(LGroup group, String uid, char[] cred, boolean createUserBinaryProps, int maxBinaryPropLength) {
        boolean db = LOG.isDebugEnabled();
        String grouproot = this.gGroupRootDN;
        Set users = new HashSet();
        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.listMembersUsers: grouproot=" + grouproot + ": bailing out because this configured server is no longer available.");
            }
            return users;
        }

        if (db) LOG.debug("CS.listMembersUsers: grouproot=" + grouproot + ", group=" + group.getName() + ", timeout=" + this.gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");
        PooledContext ctx = (PooledContext)allocate(this.gTimeout);

        if (ctx == null) {
            LOG.error("SINLDE0030");
            return users;
        }
        try
        {
            setContextCredentials(uid, cred, ctx);
            LdapContext context = ctx.getContext();
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return users;
            }
            Set<String> membersSet = new HashSet<>();
            Set checkedDN = new HashSet();

            membersSet.addAll(getMembersOfDN(context, group.getDN(), false));
            checkedDN.add(group.getDN());
            int currentDepth = 1;

            while (currentDepth < this.gRecursiveSearchDepth) {
                boolean anyChecked = false;
                Set membersSet2 = new HashSet();
                for (String member : membersSet) {
                    if (!checkedDN.contains(member)) {
                        membersSet2.addAll(getMembersOfDN(context, member, false));
                        checkedDN.add(member);
                        anyChecked = true;
                    }
                }
                membersSet.addAll(membersSet2);
                if (!anyChecked) break;
                currentDepth++;
            }

            Iterator usersIterator = membersSet.iterator();
            while (usersIterator.hasNext()) {
                String dn = (String)usersIterator.next();
                String userID = getUserID(context, dn);
                if (userID != null) {
                    users.add(new LUser(userID, dn, this, null, createUserBinaryProps, maxBinaryPropLength));
                }
                else if (db) LOG.debug("Member with dn " + dn + " is not a user!");
            }

            if (db)
                LOG.debug("CS.listMembersUsers: found " + users + ". Effective depth for the search is " + currentDepth);
        } catch (NamingException e) {
            LOG.error("SINLDE0051", new Object[] { this.gURL, grouproot, this.gGroupObjectClass, group.getDN() });
            if (db) LOG.debug("Exception ", e);
        }
        finally {
            ctx.poolReturn();
        }return users;
    }

    /**
     * Mirror of getMembersOfDN with the meaning of the flag inverted, used to find the groups of a
     * DN. With memberInfoInGroups true, it searches the user and group roots for entries whose
     * member attribute equals dn, that is, the entries listing it. With false, it reads the member
     * attribute of dn itself. Naming errors propagate.
     */
    private Set<String> getMembershipOfDN(LdapContext context, String dn, boolean memberInfoInGroups) throws NamingException {
        SearchControls userSearchCtls = new SearchControls();
        userSearchCtls.setCountLimit(this.maxLimit);
        userSearchCtls.setTimeLimit((int)this.gTimeout);
        Set membershipSet = new HashSet();

        if (memberInfoInGroups) {
            String[] userReturnedAtts = { "objectClass" };
            userSearchCtls.setReturningAttributes(userReturnedAtts);
            userSearchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            if (this.gUserRootDN != null) {
                NamingEnumeration userAnswer = context.search(this.gUserRootDN, "(&({0}={1})({2}={3}))", new Object[] { 
                    "objectClass", 
                    this.gPersonObjectClass, 
                    this.gMemberAttribute, 
                    dn }, userSearchCtls);

                while (userAnswer.hasMoreElements()) {
                    SearchResult sr = (SearchResult)userAnswer.next();
                    Attributes attrs = sr.getAttributes();
                    if (attrs != null) {
                        NamingEnumeration ae = attrs.getAll();
                        if (ae.hasMoreElements()) {
                            membershipSet.add(sr.getNameInNamespace());
                        }
                    }
                }
            }
            else {
                LOG.debug("getMembershipOfDN: userrootdn is null so it will not be searched for membership!");
            }

            if (this.gGroupRootDN != null) {
                NamingEnumeration userAnswer = context.search(this.gGroupRootDN, "(&({0}={1})({2}={3}))", new Object[] { 
                    "objectClass", 
                    this.gGroupObjectClass, 
                    this.gMemberAttribute, 
                    dn }, userSearchCtls);

                while (userAnswer.hasMoreElements()) {
                    SearchResult sr = (SearchResult)userAnswer.next();
                    Attributes attrs = sr.getAttributes();
                    if (attrs != null) {
                        NamingEnumeration ae = attrs.getAll();
                        if (ae.hasMoreElements()) {
                            membershipSet.add(sr.getNameInNamespace());
                        }
                    }
                }

            }
            else
            {
                LOG.debug("getMembershipOfDN: grouprootdn is null so it will not be searched for membership!");
            }
        }
        else
        {
            String[] userReturnedAtts = { this.gMemberAttribute };
            userSearchCtls.setReturningAttributes(userReturnedAtts);
            userSearchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
            NamingEnumeration userAnswer = context.search(dn, "(|({0}={1})({0}={2}))", new Object[] { 
                "objectClass", 
                this.gPersonObjectClass, 
                this.gGroupObjectClass }, userSearchCtls);
            if (userAnswer.hasMoreElements()) {
                SearchResult sr = (SearchResult)userAnswer.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    NamingEnumeration ae = attrs.getAll();
                    if (ae.hasMoreElements()) {
                        NamingEnumeration at = ((Attribute)ae.nextElement()).getAll();
                        while (at.hasMoreElements()) {
                            membershipSet.add((String)at.nextElement());
                        }
                    }
                }
            }
        }

        return membershipSet;
    }

    /**
     * Logs an error and returns null rather than a set; no search is made.
     */
    public Set<LUser> listMembersTokenGroups(LGroup group, String uid, char[] cred)
    {
        LOG.error("SINLDE0052");
        return null;
    }

    /**
     * Chooses the membership strategy the same way listMembers does; without a member attribute it
     * reads token groups.
     */
    public Set<LGroup> listMembership(LUser user, String uid, char[] cred) {
        if (this.gMemberAttribute != null) {
            if (this.gMemberInfoInGroups) {
                return listMembershipGroups(user, uid, cred);
            }

            return listMembershipUsers(user, uid, cred);
        }

        return listMembershipTokenGroups(user, uid, cred);
    }

    /**
     * Collects the groups of a user when groups list their members. Direct groups are found by
     * searching for entries whose member attribute equals the user DN. The parents of those groups
     * are then added level by level up to gRecursiveSearchDepth, with each DN expanded once. Only
     * DNs that resolve to a group ID become LGroup objects; the others, such as users found under
     * the user root, are logged and dropped.
     */
    public Set<LGroup> listMembershipGroups(LUser user, String uid, char[] cred)
    {
        boolean db = LOG.isDebugEnabled();
        String grouproot = this.gGroupRootDN;
        Set groups = new HashSet();
        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.listMembershipGroups: grouproot=" + grouproot + ": bailing out because this configured server is no longer available.");
            }
            return groups;
        }

        if (db) LOG.debug("CS.listMembershipGroups: grouproot=" + grouproot + ", user=" + user.getName() + ", timeout=" + this.gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");
        PooledContext ctx = (PooledContext)allocate(this.gTimeout);
        if (ctx == null) {
            LOG.error("SINLDE0030");
            return groups;
        }
        try
        {
            setContextCredentials(uid, cred, ctx);
            LdapContext context = ctx.getContext();
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return groups;
            }
            Set<String> groupsSet = new HashSet<>();
            Set checkedDN = new HashSet();

            // The user DN is marked as checked, so the walk never searches for its memberships a
            // second time.
            groupsSet.addAll(getMembershipOfDN(context, user.getDN(), true));
            checkedDN.add(user.getDN());
            int currentDepth = 1;

            while (currentDepth < this.gRecursiveSearchDepth) {
                boolean anyChecked = false;
                Set groupsSet2 = new HashSet();
                for (String group : groupsSet) {
                    if (!checkedDN.contains(group)) {
                        groupsSet2.addAll(getMembershipOfDN(context, group, true));
                        checkedDN.add(group);
                        anyChecked = true;
                    }
                }
                groupsSet.addAll(groupsSet2);
                if (!anyChecked) break;
                currentDepth++;
            }

            Iterator groupsIterator = groupsSet.iterator();
            while (groupsIterator.hasNext()) {
                String dn = (String)groupsIterator.next();
                String groupID = getGroupID(context, dn);
                if (groupID != null) {
                    groups.add(new LGroup(groupID, dn));
                }
                else if (db) LOG.debug("Member with dn " + dn + " is not a group!");
            }

            if (db)
                LOG.debug("CS.listMembershipGroups: found " + groups + ". Effective depth for the search is " + currentDepth);
        } catch (NamingException e) {
            LOG.error("SINLDE0035", new Object[] { this.gURL, grouproot, this.gGroupObjectClass, user.getDN() });
            if (db) LOG.debug("Exception ", e);
        }
        finally {
            ctx.poolReturn();
        }return groups;
    }

    /**
     * Same walk as listMembershipGroups, but each step reads the member attribute stored on the
     * current entry itself. This suits directories where users and groups name their own groups.
     */
    public Set<LGroup> listMembershipUsers(LUser user, String uid, char[] cred) {
        boolean db = LOG.isDebugEnabled();
        String grouproot = this.gGroupRootDN;
        Set groups = new HashSet();
        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.listMembershipUsers: grouproot=" + grouproot + ": bailing out because this configured server is no longer available.");
            }
            return groups;
        }

        if (db) LOG.debug("CS.listMembershipUsers: grouproot=" + grouproot + ", user=" + user.getName() + ", timeout=" + this.gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");
        PooledContext ctx = (PooledContext)allocate(this.gTimeout);
        if (ctx == null) {
            LOG.error("SINLDE0030");
            return groups;
        }
        try
        {
            setContextCredentials(uid, cred, ctx);
            LdapContext context = ctx.getContext();
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return groups;
            }
            Set<String> groupsSet = new HashSet<>();
            Set checkedDN = new HashSet();

            groupsSet.addAll(getMembershipOfDN(context, user.getDN(), false));
            checkedDN.add(user.getDN());
            int currentDepth = 1;
            while (currentDepth < this.gRecursiveSearchDepth) {
                boolean anyChecked = false;
                Set groupsSet2 = new HashSet();
                for (String group : groupsSet) {
                    if (!checkedDN.contains(group)) {
                        groupsSet2.addAll(getMembershipOfDN(context, group, false));
                        checkedDN.add(group);
                        anyChecked = true;
                    }
                }
                groupsSet.addAll(groupsSet2);

                if (!anyChecked) break;
                currentDepth++;
            }

            Iterator groupsIterator = groupsSet.iterator();
            while (groupsIterator.hasNext()) {
                String dn = (String)groupsIterator.next();
                String groupID = getGroupID(context, dn);
                if (groupID != null) {
                    groups.add(new LGroup(groupID, dn));
                }
                else if (db) LOG.debug("Member with dn " + dn + " is not a group!");
            }


            if (db)
                LOG.debug("CS.listMembershipUsers: found " + groups + ". Effective depth for the search is " + currentDepth);
        } catch (NamingException e) {
            LOG.error("SINLDE0036", new Object[] { this.gURL, grouproot, this.gGroupObjectClass, user.getDN() });
            if (db) LOG.debug("Exception ", e);
        }
        finally {
            ctx.poolReturn();
        }return groups;
    }

    /**
     * Finds a user's groups from the binary identifiers held in the user entry's tokenGroups
     * attribute. Each identifier is converted to its string form, and all of them are combined
     * into one OR filter on objectSid. A subtree search under gGroupRootDN then returns the
     * matching groups, with their sAMAccountName as the group name.
     */
    public Set<LGroup> listMembershipTokenGroups(LUser user, String uid, char[] cred)
    {
        boolean db = LOG.isDebugEnabled();
        Set groups = new HashSet();
        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.listMembershipTokenGroups: grouproot=" + this.gGroupRootDN + ": bailing out because this configured server is no longer available.");
            }
            return groups;
        }

        if (db) LOG.debug("CS.listMembershipTokenGroups: grouproot=" + this.gGroupRootDN + ", user=" + user.getName() + ", timeout=" + this.gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");
        PooledContext ctx = (PooledContext)allocate(this.gTimeout);

        if (ctx == null) {
            LOG.error("SINLDE0030");
            return groups;
        }
        try
        {
            setContextCredentials(uid, cred, ctx);
            LdapContext context = ctx.getContext();
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return groups;
            }
            SearchControls userSearchCtls = new SearchControls();
            userSearchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);

            String userSearchFilter = "({0}={1})"; 
            // Built as "(|({0}={1})({0}={2})...)" with the values passed separately as arguments,
            // so JNDI escapes each converted identifier.
            StringBuffer groupsSearchFilter = new StringBuffer();
            // filter arguments in the order of their {n} placeholders
            List<String> searchObjects = new ArrayList<>();

            String userSearchBase = user.getDN();
            String[] userReturnedAtts = { "tokenGroups" };
            userSearchCtls.setReturningAttributes(userReturnedAtts);
            userSearchCtls.setCountLimit(this.maxLimit);
            userSearchCtls.setTimeLimit((int)this.gTimeout);
            NamingEnumeration userAnswer = context.search(userSearchBase, userSearchFilter, new Object[] { 
                "objectClass", 
                this.gPersonObjectClass }, userSearchCtls);

            while (userAnswer.hasMoreElements()) {
                SearchResult sr = (SearchResult)userAnswer.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null)
                    try {
                        NamingEnumeration ae = attrs.getAll();
                        while (ae.hasMoreElements())
                        {
                            Attribute attr = (Attribute)ae.nextElement();
                            NamingEnumeration e = attr.getAll();
                            while (e.hasMoreElements()) {
                                // Values are cast to byte[]; a value of another type throws, which
                                // the catch below logs as a warning, ending processing of this
                                // entry.
                                byte[] val = (byte[])e.nextElement();
                                // The first value opens the OR and puts the attribute name at
                                // argument 0, so every term refers to {0} for the name and to the
                                // next index for its value. Example with two values: the terms are
                                // "({0}={1})" and "({0}={2})", and the arguments are [objectSid,
                                // first, second].
                                if (groupsSearchFilter.length() == 0) {
                                    groupsSearchFilter.append("(|");
                                    searchObjects.add("objectSid");
                                }
                                groupsSearchFilter.append("({0}={" + searchObjects.size() + "})");
                                searchObjects.add(binarySidToStringSid(val));
                            }
                            // Closes the OR after the attribute's values; tokenGroups is the only
                            // attribute requested.
                            groupsSearchFilter.append(")");
                        }
                    }
                    catch (NamingException e) {
                        LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0072", new Object[0]), e);
                    } catch (Exception e) {
                        LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0072", new Object[0]), e);
                    }
            }
            // When no identifiers were found the group search is skipped, and the empty set is
            // returned.
            if (groupsSearchFilter.length() > 0)
            {
                SearchControls groupsSearchCtls = new SearchControls();
                groupsSearchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

                String groupsSearchBase = this.gGroupRootDN;
                String[] groupsReturnedAtts = { "sAMAccountName" };
                groupsSearchCtls.setReturningAttributes(groupsReturnedAtts);
                groupsSearchCtls.setCountLimit(this.maxLimit);
                groupsSearchCtls.setTimeLimit((int)this.gTimeout);
                NamingEnumeration groupsAnswer = context.search(groupsSearchBase, groupsSearchFilter.toString(), 
                    searchObjects.toArray(), groupsSearchCtls);

                while (groupsAnswer.hasMoreElements()) {
                    SearchResult sr = (SearchResult)groupsAnswer.next();
                    Attributes attrs = sr.getAttributes();
                    // Groups without a sAMAccountName value are skipped; the first value becomes
                    // the group's name.
                    if (attrs != null && attrs.get("sAMAccountName") != null) {
                        groups.add(new LGroup((String)attrs.get("sAMAccountName").get(), sr.getNameInNamespace()));
                    }
                }

                if (db) LOG.debug("CS.listMembershipTokenGroups: found " + groups);
            }
        }
        catch (NamingException e)
        {
            LOG.error("SINLDE0037", new Object[] { this.gURL, this.gGroupRootDN, this.gGroupObjectClass, user.getDN() });
            if (db) LOG.debug("Exception ", e);
        }
        finally {
            ctx.poolReturn();
        }
        return groups;
    }

    /**
     * Converts a binary identifier to the "S-version-authority-sub..." text form. The version is
     * byte 0, the number of sub-authorities is byte 1, and the authority is taken from byte 7
     * alone. Each sub-authority is a 4-byte little-endian value, starting at byte 8. Example:
     * bytes 01 02 00 00 00 00 00 05, then 15 00 00 00 and 20 02 00 00, give "S-1-5-21-544".
     */
    private String binarySidToStringSid(byte[] SID)
    {
        String strSID = "S-";

        long version = SID[0];

        long count = SID[2];
        count = count << 8;
        count = SID[1];

        long authority = SID[7];

        strSID = strSID + Long.toString(version) + "-" + Long.toString(
            authority);

        for (int i = 0; i < count; i++) {
            // Masking with 0xFF turns each signed byte into 0..255 before it is shifted in, so a
            // byte such as 0x80 adds 128 rather than a negative number; the highest byte, at
            // offset 11 + 4i, is read first.
            long rid = 0xFF & SID[(11 + i * 4)];
            rid = rid << 8;
            rid += (0xFF & SID[(10 + i * 4)]);
            rid = rid << 8;
            rid += (0xFF & SID[(9 + i * 4)]);
            rid = rid << 8;
            rid += (0xFF & SID[(8 + i * 4)]);

            strSID = strSID + "-" + Long.toString(rid);
        }

        return strSID;
    }

    // escapes filter special characters in a value pattern, keeping '*' as wildcard
    private static String escapeFilterPattern(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            // Example: "a(b)*" becomes "a\28b\29*". Backslash and parentheses get their hex
            // escapes, NUL becomes \00, and '*' passes through unchanged as a wildcard.
            case '\\':
                sb.append("\\5c");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Finds groups whose gGIDProperty matches a wildcard pattern, using a subtree search under
     * gGroupRootDN, and returns each group's ID and DN. A blank pattern, or an unset ID attribute,
     * group root or member attribute, returns an empty set after a warning. Results from outside
     * the context are not added, and a warning is logged when nothing matched.
     */
    public Set<LGroup> searchGroups(String filter, String uid, char[] cred) {
        boolean db = LOG.isDebugEnabled();

        String userListattr = this.gMemberAttribute;
        String grouproot = this.gGroupRootDN;
        String gIDattr = this.gGIDProperty;
        Set list = new HashSet();
        // A blank pattern is rejected here, whereas listUsers treats one as "*".
        if ((filter == null) || (filter.trim().equals(""))) {
            filter = "*";
            LOG.error("SINLDE0031", new Object[] { this.gURL });
            LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0073", new Object[0]));
            return list;
        }if ((gIDattr == null) || (gIDattr.trim().equals(""))) {
            LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0074", new Object[0]));
            return list;
        }if ((grouproot == null) || (grouproot.trim().equals(""))) {
            LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0075", new Object[0]));
            return list;
        }if ((userListattr == null) || (userListattr.trim().equals(""))) {
            LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0076", new Object[0]));
            return list;
        }
        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.searchGroups: grouproot=" + grouproot + ": bailing out because this configured server is no longer available.");
            }
            return list;
        }

        if (db) LOG.debug("CS.searchGroups: grouproot=" + grouproot + ", filter=" + filter + ", userListattr=" + userListattr + ", timeout=" + this.gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");
        PooledContext ctx = (PooledContext)allocate(this.gTimeout);

        if (ctx == null) {
            LOG.error("SINLDE0030");
            return list;
        }
        try
        {
            setContextCredentials(uid, cred, ctx);
            LdapContext context = ctx.getContext();
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return list;
            }
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningObjFlag(true);
            controls.setCountLimit(this.maxLimit);
            controls.setTimeLimit((int)this.gTimeout);
            // The pattern is escaped except for '*', as in listUsers; a pattern of "*" matches
            // every group that has the ID attribute.
            NamingEnumeration<SearchResult> ne = context.search(grouproot, gIDattr + "=" + escapeFilterPattern(filter), controls);
            while (ne.hasMore()) {
                SearchResult sr = ne.next();
                DirContext dc = null;
                String dn;
                if (!sr.isRelative()) {
                    dn = sr.getName();
                    if (db) LOG.debug("CS.searchGroups: queried(probably referral): " + dn);
                }
                else
                {
                    dc = (DirContext)sr.getObject();
                    dn = dc.getNameInNamespace();
                    if (db) LOG.debug("CS.searchGroups: queried: " + dn);

                    // The member attribute is requested alongside the ID, but only the ID's first
                    // value is used.
                    Attributes attrs = dc.getAttributes("", new String[] { gIDattr, userListattr });
                    Attribute grpId = attrs.get(gIDattr);
                    String groupName = (String)grpId.get();
                    list.add(new LGroup(groupName, dn));
                    dc.close(); }
            }
            if (list.isEmpty())
                LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0077", new Object[] { this.gURL, grouproot, gIDattr, filter }));
        }
        catch (NamingException e)
        {
            LOG.error("SINLDE0038", new Object[] { this.gURL, filter });
            if (db) LOG.debug("Exception ", e);
        }
        finally {
            ctx.poolReturn();
        }return list;
    }

    /**
     * Runs the caller's LDAP filter as given over the subtree under gUserRootDN, and builds an
     * LUser from the first gUIDProperty value of each entry found. Any exception is logged and the
     * users gathered so far are returned.
     */
    public List<LUser> searchUsersLDAPFilter(String filter, String uid, char[] cred, boolean createUserBinaryProps, int maxBinaryPropLength) {
        boolean db = LOG.isDebugEnabled();
        List users = new ArrayList();

        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.listUsers: bailing out because this configured server is no longer available.");
            }
            return users;
        }

        PooledContext ctx = (PooledContext)allocate(this.gTimeout);

        if (ctx == null) {
            LOG.error("SINLDE0030");
            return users;
        }
        try
        {
            setContextCredentials(uid, cred, ctx);
            LdapContext context = ctx.getContext();
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return users;
            }
            SearchControls controls = new SearchControls();
            
            // This local value shadows the maxLimit field and is read from Config on every call,
            // so a Config change applies here without a new setFromData.
            int maxLimit = Config.getIntProperty(0, "watt.server.jndi.searchresult.maxlimit");
            controls.setCountLimit(maxLimit);

            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningObjFlag(true);
            controls.setCountLimit(maxLimit);
            controls.setTimeLimit((int)this.gTimeout);
            NamingEnumeration<SearchResult> ne = context.search(gUserRootDN, filter, controls);
            if (ne == null) return users;
            while (ne.hasMore()) {
                SearchResult sr = ne.next();
                DirContext dc = null;
                String dn;
                if (!sr.isRelative()) {
                    dn = LDAPUtil.escapeDN(sr.getName());
                    if (db) LOG.debug("CS.listUsers: queried(probably referral): " + dn);
                }
                else
                {
                    dc = (DirContext)sr.getObject();
                    dn = dc.getNameInNamespace();
                    if (db) LOG.debug("CS.listUsers: queried: " + dn);

                    Attributes attrs = dc.getAttributes("", new String[] { gUIDProperty });
                    Attribute attr = attrs.get(gUIDProperty);
                    if (attr == null)
                    {
                        LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0068", new Object[] { dn, gUIDProperty }));
                    }
                    else {
                        users.add(new LUser((String)attr.get(), dn, this, null, createUserBinaryProps, maxBinaryPropLength));
                    }
                    dc.close(); }
            }
            if (db) LOG.debug("CS.listUsers: found " + users);
        }
        catch (Exception e)
        {
            LOG.error("SINLDE0033", new Object[] { this.gURL, filter });
            if (db) LOG.debug("Exception ", e);
        }
        finally {
            ctx.poolReturn();
        }
        return users;
    }

    /**
     * Like searchGroups, except that the caller's filter is used as a complete LDAP filter without
     * escaping, and the results come back as a list in the order they were read.
     */
    public List<LGroup> searchGroupsLDAPFilter(String filter, String uid, char[] cred) {
        boolean db = LOG.isDebugEnabled();

        String userListattr = this.gMemberAttribute;
        String grouproot = this.gGroupRootDN;
        String gIDattr = this.gGIDProperty;
        List<LGroup> list = new ArrayList();
        if ((filter == null) || (filter.trim().equals(""))) {
            filter = "*";
            LOG.error("SINLDE0031", new Object[] { this.gURL });
            LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0073", new Object[0]));
            return list;
        }if ((gIDattr == null) || (gIDattr.trim().equals(""))) {
            LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0074", new Object[0]));
            return list;
        }if ((grouproot == null) || (grouproot.trim().equals(""))) {
            LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0075", new Object[0]));
            return list;
        }if ((userListattr == null) || (userListattr.trim().equals(""))) {
            LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0076", new Object[0]));
            return list;
        }
        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.searchGroups: grouproot=" + grouproot + ": bailing out because this configured server is no longer available.");
            }
            return list;
        }

        if (db) LOG.debug("CS.searchGroups: grouproot=" + grouproot + ", filter=" + filter + ", userListattr=" + userListattr + ", timeout=" + this.gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");
        PooledContext ctx = (PooledContext)allocate(this.gTimeout);

        if (ctx == null) {
            LOG.error("SINLDE0030");
            return list;
        }
        try
        {
            setContextCredentials(uid, cred, ctx);
            LdapContext context = ctx.getContext();
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return list;
            }
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningObjFlag(true);
            controls.setCountLimit(this.maxLimit);
            controls.setTimeLimit((int)this.gTimeout);
            NamingEnumeration<SearchResult> ne = context.search(grouproot, filter, controls);
            while (ne.hasMore()) {
                SearchResult sr = ne.next();
                DirContext dc = null;
                String dn;
                if (!sr.isRelative()) {
                    dn = sr.getName();
                    if (db) LOG.debug("CS.searchGroups: queried(probably referral): " + dn);
                }
                else
                {
                    dc = (DirContext)sr.getObject();
                    dn = dc.getNameInNamespace();
                    if (db) LOG.debug("CS.searchGroups: queried: " + dn);

                    Attributes attrs = dc.getAttributes("", new String[] { gIDattr, userListattr });
                    Attribute grpId = attrs.get(gIDattr);
                    String groupName = (String)grpId.get();
                    list.add(new LGroup(groupName, dn));
                    dc.close(); }
            }
            if (list.isEmpty())
                LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0077", new Object[] { this.gURL, grouproot, gIDattr, filter }));
        }
        catch (NamingException e)
        {
            LOG.error("SINLDE0038", new Object[] { this.gURL, filter });
            if (db) LOG.debug("Exception ", e);
        }
        finally {
            ctx.poolReturn();
        }return list;
    }

    /**
     * Runs a search with the caller's controls. When controls is null it uses subtree scope,
     * object return, the configured count limit and the timeout. All results are read into memory
     * before the pooled context is returned, so the enumeration handed back does not depend on
     * that context. Returns null when the server is unavailable, no context can be borrowed,
     * connecting fails, or the search throws.
     */
    public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls controls, String uid, char[] cred)
    {
        boolean db = LOG.isDebugEnabled();

        if (!this.gAvailable) {
            if (db) {
                LOG.debug("CS.search: bailing out because this configured server is no longer available.");
            }
            return null;
        }

        if (db) LOG.debug("CS.search: name=" + name + ", filter=" + filter + ", timeout=" + this.gTimeout + ", " + allocatable() + " available / " + getMaxSize() + " max");
        PooledContext ctx = (PooledContext)allocate(this.gTimeout);

        if (ctx == null) {
            LOG.error("SINLDE0030");
            return null;
        }
        NamingEnumeration ne = null;
        try
        {
            setContextCredentials(uid, cred, ctx);
            LdapContext context = ctx.getContext();
            if (context == null) {
                LOG.error("SINLDE0031", new Object[] { this.gURL });
                LOG.debug("Reason: " + getContextAuthenticationError(ctx.getConnectError(), ctx.getPrin()));
                return null;
            }
            SearchControls controlsUsed = null;
            if (controls == null) {
                controlsUsed = new SearchControls();
                controlsUsed.setSearchScope(SearchControls.SUBTREE_SCOPE);
                controlsUsed.setReturningObjFlag(true);
                controlsUsed.setCountLimit(this.maxLimit);
                controlsUsed.setTimeLimit((int)this.gTimeout);
            }
            else
            {
                controlsUsed = controls;
            }

            NamingEnumeration<SearchResult> found = context.search(name, filter, controlsUsed);
            // Results are read while the context is still held, so the returned enumeration
            // does not use the pooled context after it goes back to the pool.
            BasicAttribute results = new BasicAttribute("results", true);
            try {
                while (found.hasMore()) results.add(found.next());
            } catch (SizeLimitExceededException | PartialResultException e) {
                // The entries read before the count limit or a referral stay in the result.
                if (db) LOG.debug("Exception ", e);
            } finally {
                found.close();
            }
            // getAll enumerates the collected results in the order in which they were added.
            ne = results.getAll();
        } catch (NamingException e) {
            LOG.error("SINLDE0053", new Object[] { this.gURL, name, filter });
            if (db) LOG.debug("Exception ", e);
        }
        finally {
            ctx.poolReturn();
        }return ne;
    }

    /**
     * Snapshot of the main settings as a map, with keys named like the configuration keys. Strings
     * appear as stored, the timeout and pool bounds as Long, and the affix and caching flags as
     * "true"/"false" strings. The credential is included as stored. Synchronized, so it does not
     * interleave with setFromData.
     */
    public synchronized Map<String, Object> getAsData()
    {
        Map data = new HashMap();
        data.put("url", this.gURL);
        data.put("prin", this.gPrin);
        data.put("cred", this.gCred);
        data.put("timeout", new Long(this.gTimeout));
        data.put("poolmin", new Long(getMinSize()));
        data.put("poolmax", new Long(getMaxSize()));
        data.put("useaf", String.valueOf(this.gUseAffices));
        data.put("dnprefix", this.gDNPrefix);
        data.put("dnsuffix", this.gDNSuffix);
        data.put("uidprop", this.gUIDProperty);
        data.put("userrootdn", this.gUserRootDN);
        data.put("usecaching", String.valueOf(this.gUseCaching));
        data.put("mattr", this.gMemberAttribute);
        data.put("gidprop", this.gGIDProperty);
        data.put("grouprootdn", this.gGroupRootDN);
        return data;
    }

    /**
     * Synchronized wrapper; both entry points hold the server's monitor for the whole update,
     * which also makes allocate wait until the update ends.
     */
    public synchronized void setFromData(Dictionary<String, Object> config) {
        setFromDataWithException(config);
    }

    /**
     * Applies a configuration. Each present key overwrites its field, numeric and boolean values
     * are parsed from strings, unknown keys are reported, missing root DNs are derived, and the
     * pool bounds are set. While the inherited create field is 0, the call also initialises the
     * pool and marks the server available. A null config skips straight to normalising the current
     * fields. Parse errors from non-numeric values propagate to the caller.
     */
    public synchronized void setFromDataWithException(Dictionary<String, Object> config) {
        // The bounds start at the current pool sizes, so a configuration without poolmin or
        // poolmax keeps them.
        int min = getMinSize();
        int max = getMaxSize();
        if (config != null) {
            if (config.get("alias") != null) this.gAlias = ((String)config.get("alias"));
            // Goes through setURL, so a changed URL queues a pool rebuild that runs after this
            // synchronized method returns.
            if (config.get("url") != null) setURL((String)config.get("url"));
            if (config.get("prin") != null) setPrincipal((String)config.get("prin"));
            // Accepts the credential as either char[] or String and stores it as a String.
            if (config.get("cred") != null) if ((config.get("cred") instanceof char[]))
                    setCredentials(String.valueOf((char[])config.get("cred")));
                else
                    setCredentials((String)config.get("cred"));
            if (config.get("timeout") != null) setTimeout(Long.valueOf((String)config.get("timeout")).longValue());
            if (config.get("poolmin") != null) min = Long.valueOf((String)config.get("poolmin")).intValue();
            if (config.get("poolmax") != null) max = Long.valueOf((String)config.get("poolmax")).intValue();
            if (config.get("useaf") != null) this.gUseAffices = Boolean.valueOf((String)config.get("useaf")).booleanValue();
            if (config.get("dnprefix") != null) this.gDNPrefix = ((String)config.get("dnprefix"));
            if (config.get("dnsuffix") != null) this.gDNSuffix = ((String)config.get("dnsuffix"));
            if (config.get("uidprop") != null) this.gUIDProperty = ((String)config.get("uidprop"));
            if (config.get("userrootdn") != null) this.gUserRootDN = ((String)config.get("userrootdn"));
            if (config.get("usecaching") != null) this.gUseCaching = Boolean.valueOf((String)config.get("usecaching")).booleanValue();
            if (config.get("mattr") != null) this.gMemberAttribute = ((String)config.get("mattr"));
            if (config.get("gidprop") != null) this.gGIDProperty = ((String)config.get("gidprop"));
            if (config.get("grouprootdn") != null) this.gGroupRootDN = ((String)config.get("grouprootdn"));
            if (config.get("groupobjclass") != null) this.gGroupObjectClass = ((String)config.get("groupobjclass"));
            if (config.get("personobjclass") != null) this.gPersonObjectClass = ((String)config.get("personobjclass"));
            if (config.get("memberinfoingroups") != null) this.gMemberInfoInGroups = Boolean.valueOf((String)config.get("memberinfoingroups")).booleanValue();
            if (config.get("noPrinIsAnonymous") != null) this.gNoPrinIsAnonymous = Boolean.valueOf((String)config.get("noPrinIsAnonymous")).booleanValue();
            if (config.get("recursiveSearchDepth") != null) this.gRecursiveSearchDepth = Long.valueOf((String)config.get("recursiveSearchDepth")).intValue();
            // An empty or missing alias falls back to the current URL.
            if ((this.gAlias == null) || (this.gAlias.isEmpty()))
            {
                this.gAlias = getURL();
            }
            // The value, which is null when the key is absent, is written to Config rather than
            // kept on this server.
            String shouldDisableEndpointIdentification = (String)config.get("watt.server.ldap.disableEndpointIdentification");
            Config.setProperty("watt.server.ldap.disableEndpointIdentification", shouldDisableEndpointIdentification);
            this.gDoNotBind = "true".equals(Config.getProperty("watt.server.ldap.doNotBind"));
            // Key check: exact server keys pass silently, and login-module keys get a warning.
            // Otherwise a case-insensitive match against either list is reported together with the
            // expected spelling, and anything else is reported as unknown. Example: the key "URL"
            // draws a warning that suggests "url".
            Enumeration<String> keys = config.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                if (this.ldapServerProperties.contains(key)) continue;
                if (this.ldapLoginModuleProperties.contains(key)) {
                    LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0078", new Object[] { key }));
                } else {
                    boolean caseinsensitiveFound = false;
                    for (String misspelledKey : this.ldapServerProperties) {
                        if (misspelledKey.equalsIgnoreCase(key)) {
                            caseinsensitiveFound = true;
                            LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0079", new Object[] { key, misspelledKey }));

                            break;
                        }
                    }
                    if (!caseinsensitiveFound) {
                        for (String misspelledKey : this.ldapLoginModuleProperties) {
                            if (misspelledKey.equalsIgnoreCase(key)) {
                                caseinsensitiveFound = true;
                                LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0080", new Object[] { key, misspelledKey }));
                                break;
                            }
                        }
                    }
                    if (!caseinsensitiveFound)
                        LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0081", new Object[] { key }));
                }
            }
        }
        // After these steps both affixes are trimmed, non-null strings, and an unset affix is
        // empty.
        if (this.gDNPrefix == null)
            this.gDNPrefix = "";
        else this.gDNPrefix = this.gDNPrefix.trim();
        if (this.gDNSuffix == null)
            this.gDNSuffix = "";
        else this.gDNSuffix = this.gDNSuffix.trim();
        if (this.gGroupObjectClass == null)
            this.gGroupObjectClass = "group";
        else this.gGroupObjectClass = this.gGroupObjectClass.trim();
        if (this.gPersonObjectClass == null)
            this.gPersonObjectClass = "person";
        else this.gPersonObjectClass = this.gPersonObjectClass.trim();
        // When no user root is set, one is derived. With affixes on and a non-blank suffix, it is
        // taken from the suffix starting at its first "dc="; failing that branch, from the
        // principal in the same way; failing that, from the group root. The text is lowercased
        // before the search for "dc=". Example: suffix ",ou=People,DC=Corp,DC=Local" gives
        // "dc=corp,dc=local".
        if ((this.gUserRootDN == null) || (this.gUserRootDN.trim().isEmpty())) {
            LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0089", new Object[0]));
            if ((this.gUseAffices) && (this.gDNSuffix != null) && (!this.gDNSuffix.trim().isEmpty())) {
                String lowerSuffix = this.gDNSuffix.toLowerCase().trim();

                int index = lowerSuffix.indexOf("dc=");
                if (index != -1) {
                    String dc = lowerSuffix.substring(index);
                    LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0090", new Object[] { dc }));
                    this.gUserRootDN = dc;
                }
                else {
                    LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0091", new Object[0]));
                }
            } else if ((this.gPrin != null) && (!this.gPrin.trim().isEmpty())) {
                // Example: principal "CN=svc,OU=Apps,DC=Corp" gives user root "dc=corp".
                String lowerPrin = this.gPrin.toLowerCase().trim();

                int index = lowerPrin.indexOf("dc=");
                if (index != -1) {
                    String dc = lowerPrin.substring(index);
                    LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0092", new Object[] { dc }));
                    this.gUserRootDN = dc;
                }
                else {
                    LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0091", new Object[0]));
                }
            } else if ((this.gGroupRootDN != null) && (!this.gGroupRootDN.trim().isEmpty())) {
                LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0093", new Object[] { this.gGroupRootDN }));
                this.gUserRootDN = this.gGroupRootDN.trim();
            } else {
                LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0091", new Object[0]));
            }
        }
        // Same derivation for the group root. Because it runs after the user-root step, a user
        // root derived just above can become the group root here. If neither the suffix nor the
        // principal contains "dc=", and no root was configured, both roots stay unset.
        if ((this.gGroupRootDN == null) || (this.gGroupRootDN.trim().isEmpty())) {
            LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0094", new Object[0]));
            if ((this.gUseAffices) && (this.gDNSuffix != null) && (!this.gDNSuffix.trim().isEmpty())) {
                String lowerSuffix = this.gDNSuffix.toLowerCase().trim();

                int index = lowerSuffix.indexOf("dc=");
                if (index != -1) {
                    String dc = lowerSuffix.substring(index);
                    LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0095", new Object[] { dc }));
                    this.gGroupRootDN = dc;
                }
                else {
                    LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0096", new Object[0]));
                }
            } else if ((this.gPrin != null) && (!this.gPrin.trim().isEmpty())) {
                String lowerPrin = this.gPrin.toLowerCase().trim();

                int index = lowerPrin.indexOf("dc=");
                if (index != -1) {
                    String dc = lowerPrin.substring(index);
                    LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0097", new Object[] { dc }));
                    this.gGroupRootDN = dc;
                }
                else {
                    LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0096", new Object[0]));
                }
            } else if ((this.gUserRootDN != null) && (!this.gUserRootDN.trim().isEmpty())) {
                LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0098", new Object[] { this.gUserRootDN }));
                this.gGroupRootDN = this.gUserRootDN.trim();
            } else {
                LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0096", new Object[0]));
            }
        }
        // Trimmed after the derivation steps, so values from the configuration and from derivation
        // alike are used without surrounding spaces.
        if (this.gUIDProperty != null) this.gUIDProperty = this.gUIDProperty.trim();
        if (this.gUserRootDN != null) this.gUserRootDN = this.gUserRootDN.trim();
        if (this.gMemberAttribute != null) this.gMemberAttribute = this.gMemberAttribute.trim();
        // A pool of one context combined with a configured principal draws a warning; the check
        // uses the new bounds before they are applied.
        if ((max == 1) && (this.gPrin != null) && (!this.gPrin.trim().isEmpty()))
            LOG.warn(LogMessageReader.getUnlocalizedMessage("SINLDW0099", new Object[0]));
        // The bounds are applied only after all the fields are set.
        setBounds(min, max);

        // Only a call made while the inherited create field is 0 calls initPool and sets the
        // server available; later calls rebuild the pool only through setURL, when the URL
        // changes.
        if (this.create == 0L) {
            LOG.debug("CS initializing pool: " + this);
            initPool();
            this.gAvailable = true;
        }
        
        // The count limit for later searches is read on every configuration, so a Config change
        // takes effect at the next setFromData.
        this.maxLimit = Config.getIntProperty(0, "watt.server.jndi.searchresult.maxlimit");
    }

    /**
     * Creates the pooled objects for ObjectPool; each PooledContext is given this server.
     */
    public PooledObject createObject()
    {
        return new PooledContext(this);
    }

    /**
     * Used in debug logs, such as those from cleanup and pool initialisation; it lists the
     * settings without the credential value.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("available ");
        buf.append(this.gAvailable);
        buf.append(",alias ");
        buf.append(this.gAlias);
        buf.append(",url ");
        buf.append(this.gURL);
        buf.append(",prin ");
        buf.append(this.gPrin);
        buf.append(",cred ");
        // The credential itself is never written out; only whether one is set.
        buf.append((this.gCred == null) || (this.gCred.isEmpty()) ? "not present" : "present, but not shown");
        buf.append(",timeout ");
        buf.append(this.gTimeout);
        buf.append(",use affices ");
        buf.append(this.gUseAffices);
        buf.append(",dn prefix ");
        buf.append(this.gDNPrefix);
        buf.append(",dn suffix ");
        buf.append(this.gDNSuffix);
        buf.append(",use caching ");
        buf.append(this.gUseCaching);
        buf.append(",uidprop ");
        buf.append(this.gUIDProperty);
        buf.append(",user root dn ");
        buf.append(this.gUserRootDN);
        buf.append(",person object class ");
        buf.append(this.gPersonObjectClass);
        buf.append(",gidprop ");
        buf.append(this.gGIDProperty);
        buf.append(",group root dn ");
        buf.append(this.gGroupRootDN);
        buf.append(",group object class ");
        buf.append(this.gGroupObjectClass);
        buf.append(",member attr ");
        buf.append(this.gMemberAttribute);
        buf.append(",member info in groups ");
        buf.append(this.gMemberInfoInGroups);
        buf.append(",no prin is anon ");
        buf.append(this.gNoPrinIsAnonymous);

        buf.append(",do not bind ");
        buf.append(this.gDoNotBind);
        return buf.toString();
    }
}
