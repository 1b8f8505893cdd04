package com.zallador.security.jaas.interfaces;

import java.security.Principal;
import java.util.Enumeration;

/**
 * This interface extends default Principal java security identifier.
 * It is used as root interface for all types of principals.
 **/
public interface SagPrincipal extends Principal {
   static final public String rcsId = "$Id: SagPrincipal.java,v 1.9 2008/05/16 13:28:13 jdoe Exp $";

   /**
    * Possible results of getType(). These are compile-time string constants, so code using them
    * gets the literal inlined and must be recompiled if a value here changes.
    */
   static final public String USER_TYPE = "USER_TYPE";
   static final public String GROUP_TYPE = "GROUP_TYPE";
   static final public String ROLE_TYPE = "ROLE_TYPE";
   static final public String ROLE_MANAGEMENT_TYPE = "ROLE_MANAGEMENT_TYPE";
   
   static final public String ASSERTION_PROP_NAME = "DELEGATION_ASSERTION";
   
   /** Domain separator used in the getName() and getQualifiedName() strings. */
   static final public char DOMAIN_SEPARATOR = '\\';

   /**
    * Returns names of all properties in the object.
    *
    * @return actual properties in the object
    */
   public Enumeration getPropertyKeys();

   /**
    * Returns the value of a requested property attribute,
    * or null if none exists
    *
    * If the requested property attribute is multi-valued,
    * this method returns the first value.
    *
    * @param propertyName - property name of the attribute to retrive
    * @return the value of the property attribute
    */
   public String getPropertyAttribute(String propertyName);

   /**
    * returns the name (without any domain)
    *
    * @return The name as it was supplied in the constructor
    */
   @Override
   public String getName();

   /**
    * returns the domain part of this SagPrincipal
    *
    * @return The domain
    */
   public String getDomain();
   


   /**
    * returns a name of the form <Domain>DOMAIN_SEPARATOR<name>. If Domain is null returns just <name>.
    *
    * @return The name plus optional domain
    */
   public String getQualifiedName();

   /**
    * Returns type of this principal. Possible values are: USER_TYPE, GROUP_TYPE, ROLE_TYPE.
    *
    * @return the type of this principal
    */
   public String getType();

}
