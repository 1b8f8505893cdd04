package com.zallador.security.jaas.util;

import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.AbstractSagPrincipal;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * Static helpers over javax.security.auth.Subject: typed principal and credential lookups,
 * membership checks, array copies and char-to-byte encoding.
 */
public class SINUtils {
    public static final String rcsId = "$Id: SINUtils.java,v 1.12 2009/05/27 09:13:40 jdoe Exp $";

    /**
     * Logger for this class (SINUtils)
     */
    private static Logger logger = LogMgr.getInstance().getLogger(SINUtils.class);

    /**
     * getSagPrincipals returns class type of SagPrincipal from the suybject.
     * 
     * @param aSubj
     *            Subject.
     * @param aClass
     *            Class type (SagUserPrincipal.class, SagGroupPrincipal.class,
     *            SagRolePrincipal.class).
     * @return Object[] Array of SagPrincipal objects.
     */
    public static Object[] getSagPrincipals(Subject aSubj, Class aClass) {
        // Subject.getPrincipals(Class) returns a new set of the principals that are instances of
        // the class or its subclasses. It is not backed by the subject, so changes to it do not
        // affect the subject.
        Set theSet = aSubj.getPrincipals(aClass);
        return theSet.toArray();
    }

    /**
     * getSagUserPrincipals returns typed SagUserPrincipal from the suybject.
     * 
     * @param aSubj
     *            Subject.
     * @return SagUserPrincipal[] Array of typed SagUserPrincipal objects.
     */
    public static SagUserPrincipal[] getSagUserPrincipals(Subject aSubj) {
        Set theSet = aSubj.getPrincipals(SagUserPrincipal.class);
        SagUserPrincipal[] thePrinc = new SagUserPrincipal[theSet.size()];
        // Presizing lets toArray fill and return a typed array. An empty set yields a zero-length
        // array, never null.
        thePrinc = (SagUserPrincipal[]) theSet.toArray(thePrinc);
        return thePrinc;
    }

    /**
     * getSagGroupPrincipals returns typed SagGroupPrincipal from the suybject.
     * 
     * @param aSubj
     *            Subject.
     * @return SagGroupPrincipal[] Array of typed SagGroupPrincipal objects.
     */
    public static SagGroupPrincipal[] getSagGroupPrincipals(Subject aSubj) {
        Set theSet = aSubj.getPrincipals(SagGroupPrincipal.class);
        SagGroupPrincipal[] thePrinc = new SagGroupPrincipal[theSet.size()];
        thePrinc = (SagGroupPrincipal[]) theSet.toArray(thePrinc);
        return thePrinc;
    }

    /**
     * getSagRolePrincipals returns typed SagRolePrincipal from the suybject.
     * 
     * @param aSubj
     *            Subject.
     * @return SagRolePrincipal[] Array of typed SagRolePrincipal objects.
     */
    public static SagRolePrincipal[] getSagRolePrincipals(Subject aSubj) {
        Set theSet = aSubj.getPrincipals(SagRolePrincipal.class);
        SagRolePrincipal[] thePrinc = new SagRolePrincipal[theSet.size()];
        thePrinc = (SagRolePrincipal[]) theSet.toArray(thePrinc);
        return thePrinc;
    }

    /**
     * isInGroup used to determine if a given subject is a member of a given
     * group. This method works on a flattened subject.
     * 
     * @param aSubj
     * @param aName
     */
    public static boolean isInGroup(Subject aSubj, String aName) {
        boolean theVal = false;

        // Matches on getQualifiedName, exactly and case-sensitively, against only the group
        // principals held directly. Nested groups must already be flattened into the subject. A
        // null aName throws NullPointerException.
        Set theSet = aSubj.getPrincipals(SagGroupPrincipal.class);
        for (Iterator it = theSet.iterator(); it.hasNext();) {
            SagGroupPrincipal thePrinc = (SagGroupPrincipal) it.next();
            if (aName.equals(thePrinc.getQualifiedName())) {
                theVal = true;
                break;
            }
        }
        return theVal;
    }

    /**
     * isInRole used to determine if a given subject is a member of a given role.
     * This method works on a flattened subject.
     * 
     * @param aSubj
     * @param aName
     */
    public static boolean isInRole(Subject aSubj, String aName) {
        boolean theVal = false;

        // Same rules as isInGroup: exact qualified-name match over only the role principals held
        // directly.
        Set theSet = aSubj.getPrincipals(SagRolePrincipal.class);
        for (Iterator it = theSet.iterator(); it.hasNext();) {
            SagRolePrincipal thePrinc = (SagRolePrincipal) it.next();
            if (aName.equals(thePrinc.getQualifiedName())) {
                theVal = true;
                break;
            }
        }
        return theVal;
    }

    /**
     * getSagCredentials returns SagCredentials object from the subject.
     * 
     * @param aSubj
     *            the subject that has the credentials.
     * 
     * @return SagCredentials object that is part of the subject.
     */
    public static SagCredentials getSagCredentials(Subject aSubj) {
        SagCredentials theCred = null;

        Set theSet = aSubj.getPrivateCredentials(SagCredentials.class);
        SagCredentials[] theCreds = new SagCredentials[theSet.size()];
        theCreds = (SagCredentials[]) theSet.toArray(theCreds);

        // Exactly one SagCredentials is required. With none or several, the error is logged (each
        // duplicate separately) and null is returned, so callers must handle null.
        if (theCreds == null || theCreds.length != 1) {
            logger.error("SINLME0147", aSubj);
            if (theCreds != null && theCreds.length > 1) {
                for (int iloop = 0; iloop < theCreds.length; iloop++) {
                    logger.error("SINLME0148", theCreds[iloop]);
                }
            }
        } else {
            theCred = theCreds[0];
        }

        return theCred;
    }

    /**
     * Maps the attributes inside the principal. The mapping parameter associates
     * an attribute name to a new attribute name. For example if the original
     * principal contains an attribute named "uniqueMember", with the mapping:
     * <br>
     * <code>
     * mapping.setProperty("uniqueMember","member");
     * </code> <br>
     * the value of the attribute "uniqueMember" is also set as the property
     * "member". If the mapping is null the function returns the principal
     * without any mapping made.
     * 
     * @param princ
     *            the principal to map.
     * @param mapping
     *            original attribute names mapped to new names.
     * @return the given principal.
     */
    public static AbstractSagPrincipal mapProperties(AbstractSagPrincipal princ,
            Properties mapping) {
        if ((mapping == null) || (princ == null)) {
            return princ;
        }
        // Only keys stored directly in mapping are used: keySet and get ignore Properties
        // defaults. Keys and values must be Strings, or the casts throw ClassCastException.
        final Iterator it = mapping.keySet().iterator();
        while (it.hasNext()) {
            final String theKey = (String) it.next();
            final String originPropValue = princ.getPropertyAttribute(theKey);
            if (originPropValue != null) {
                // The value is copied under the new name and the original attribute is kept. Keys
                // the principal has no value for are skipped.
                princ.setProperty(((String) mapping.get(theKey)), originPropValue);
            }
        }

        return princ;

    }

    /**
     * Clone of the char array.
     * 
     * @param anArray
     * @return The clone copy, null if null is in.
     */
    public static char[] clone(char[] anArray) {
        if (anArray == null) {
            return null;
        }

        return anArray.clone();
    }

    public static byte[] clone(byte[] anArray) {
        if (anArray == null) {
            return null;
        }

        return anArray.clone();
    }

    /**
     * Clone of a Object array
     * 
     * @param anArray
     * @return The clone copy, null if null is in.
     */
    public static Object[] clone(Object[] anArray) {
        if (anArray == null) {
            return null;
        }

        // The copy has the same runtime component type, so a String[] comes back as a String[].
        // The elements themselves are shared, not copied.
        Class arrayType = anArray.getClass().getComponentType();
        Object[] copy = (Object[]) Array.newInstance(arrayType, anArray.length);
        System.arraycopy(anArray, 0, copy, 0, anArray.length);
        return copy;
    }

    /**
     * Convert a char array to byte array with the UTF-8 character encoding
     * 
     * @param carr
     * @return The convert copy, null if null is in.
     */
    public static byte[] toByteArray(char[] carr) {
        // UTF-8 is the default encoding. A null input still returns null.
        return toByteArray(carr, "UTF-8");
    }

    /**
     * Convert a char array to byte array with the given character encoding
     * 
     * @param carr
     * @param charsetName
     * @return The convert copy, null if null is in.
     */
    public static byte[] toByteArray(char[] carr, String charsetName) {
        if (carr == null) {
            return null;
        }
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // Charset.forName throws for an illegal or unsupported charset name, so an invalid
        // charsetName fails here.
        OutputStreamWriter wOut = new OutputStreamWriter(bOut, Charset
                .forName(charsetName).newEncoder());
        PrintWriter writer = new PrintWriter(wOut);
        writer.print(carr);
        // Closing flushes the writer chain into bOut. Reading bOut before this would return
        // incomplete bytes.
        writer.close();
        if (writer.checkError()) {
            throw new IllegalArgumentException("Characters cannot be encoded with charset " + charsetName);
        }
        return bOut.toByteArray();
    }
}
