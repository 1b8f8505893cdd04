package com.zallador.security.jaas.interfaces;

import com.zallador.security.jaas.principals.LightWeightPrincipal;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.util.List;

/**
 * This interface provides method for retrieving user and group information from the caller's repository
 */
public interface IUserRepositoryManager {
   /**
    * As an interface field this constant is implicitly public, static and final. Every
    * implementing class inherits it, and a field of the same name declared in such a class hides
    * it.
    */
   public static final String rcsId = "$Id: IUserRepositoryManager.java,v 1.9 2009/03/16 13:11:24 asmith Exp $";

   /**
    * Returns list of all user names in the repository of the login module.
    *
    * @return List of user names as SagPrincipal type SagUserPrincipal
    * @throws SagGeneralSecurityException
    */
   List getAllUsers(String pattern) throws SagGeneralSecurityException;

   /**
    * Returns list of all group names in the repository of the login module.
    *
    * @return List of group names as SagPrincipal type SagGroupPrincipal
    * @throws SagGeneralSecurityException
    */
   List getAllGroups(String pattern) throws SagGeneralSecurityException;

   /**
    * Gets the list of users in a given group.
    *
    * @param theGroup SagPrincipal representing a group
    * @return List of user names as SagPrincipal type SagUserPrincipal
    * @throws SagGeneralSecurityException
    */
   List getUsersOfGroup(SagPrincipal theGroup) throws SagGeneralSecurityException;

   /**
    * Gets the list of users and groups in a given group.
    *
    * @param theGroup SagPrincipal representing a group
    * @return List of principals as SagPrincipal type SagUserPrincipal
    *         and/or SagGroupPrincipal
    * @throws SagGeneralSecurityException
    */
   List getPrincipalsOfGroup(SagPrincipal theGroup) throws SagGeneralSecurityException;

   /**
    * Gets the list of a groups of a user
    *
    * @param theUser the user for which the list of groups should be retrieved
    * @return List of group names as SagPrincipal type SagGroupPrincipal
    * @throws SagGeneralSecurityException
    */
   List getGroupsOfUser(SagPrincipal theUser) throws SagGeneralSecurityException;

   /**
    * Identifies if a given SagPrincipalName instance represents a user or not
    *
    * @param thePrincipal
    * @return true if the principal is a user
    * @throws SagGeneralSecurityException
    */
   boolean isUser(SagPrincipal thePrincipal) throws SagGeneralSecurityException;

   /**
    * Identifies if a given SagPrincipalName instance represents a group or not
    *
    * @param thePrincipal
    * @return true if the principal is a group
    * @throws SagGeneralSecurityException
    */
   boolean isGroup(SagPrincipal thePrincipal) throws SagGeneralSecurityException;

   /**
    * Finds a certain user in the repository store.
    *
    * @param theLightWeightUser LightWeightPrincipal identifying the user to retrieve
    * @return SagUserPrincipal representing the user or null if no user with the given
    * @throws SagGeneralSecurityException
    */
   SagUserPrincipal getUserPrincipal(LightWeightPrincipal theLightWeightUser) throws SagGeneralSecurityException;

   /**
    * Finds a certain group in the repository store.
    *
    * @param theLightWeightGroup LightWeightPrincipal identifying the group to retrieve
    * @return SagGroupPrincipal representing the group or null if no group with the given
    * @throws SagGeneralSecurityException
    */
   SagGroupPrincipal getGroupPrincipal(LightWeightPrincipal theLightWeightGroup) throws SagGeneralSecurityException;

   /**
    * Retrieves the type of repository that is used by this module.
    *
    * @return the type of repository
    * @throws SagGeneralSecurityException
    */
   String getRepositoryType() throws SagGeneralSecurityException;

   /**
    * Sets the size of a result set that will be returned when a search for principals
    * or for groups is performed.
    *
    * @param thePageSize
    * @throws SagGeneralSecurityException
    */
   void setPageSize(int thePageSize) throws SagGeneralSecurityException;

}
