package com.zallador.security.jaas.interfaces;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;

import java.security.Principal;
import java.util.List;

/**
 * This interface provides methods for retrieving, creating, deleting and updating role
 * and association information in the repository
 */
public interface IRoleManager {

   /**
    * Opens a connection to the repository and prepares for updating role information.
    *
    * @throws SagGeneralSecurityException
    */
   void openConnection() throws SagGeneralSecurityException;

   /**
    * Closes the connection to the repository. Throws an exception if there
    * was an explicit transaction that was not finished yet.
    *
    * @throws SagGeneralSecurityException
    */
   void closeConnection() throws SagGeneralSecurityException;

   /**
    * Sets an already open repository connection. This method allows us to
    * use an existing transaction context (JDBC transaction, LDAP will transparently use a context for a uid)
    * to perform role management tasks.
    *
    * @param theConnection the repository connection to use.
    * @throws SagGeneralSecurityException
    */
   void setConnection(Object theConnection) throws SagGeneralSecurityException;

   /**
    * Returns all roles that a certain principal has been assigned to. This includes all nested roles.
    *
    * @param thePrincipal the principal for which the roles are to be returned
    * @return List of SagPrincipals of type role.
    * @throws SagGeneralSecurityException
    */
   List getRoles(SagPrincipal thePrincipal) throws SagGeneralSecurityException;

   /**
    * Returns a list of all available roles in the repository.
    *
    * @return List of SagPrincipal of type role.
    * @throws SagGeneralSecurityException
    */
   List getRoles() throws SagGeneralSecurityException;

   /**
    * Creates a new role.
    *
    * @param theRoleName
    * @return SagPrincipal of type role that was created.
    * @throws SagGeneralSecurityException
    */
   SagPrincipal createRole(String theRoleName) throws SagGeneralSecurityException;

   /**
    * Deletes a role of the given name from the repository.
    *
    * @param theRoleName
    * @throws SagGeneralSecurityException
    */
   void deleteRole(String theRoleName) throws SagGeneralSecurityException;

   /**
    * Creates the association between a role and a user or another role.
    *
    * @param thePrincipal the principal (a SagGroupPrincipal) for which the role will be set
    * @param theRole the SagRolePrincipal to which the thePrincipal needs to be associated with
    * @throws SagGeneralSecurityException
    */
   void addPrincipalToRole(SagPrincipal thePrincipal, SagPrincipal theRole) throws SagGeneralSecurityException;

   /**
    * Removes the mapping between a role and a group/user or a role.
    *
    * @param thePrincipal
    * @param theRole
    * @throws SagGeneralSecurityException
    * @see #removePrincipalFromRole(SagPrincipal, SagPrincipal)
    */
   void removePrincipalFromRole(Principal thePrincipal, SagPrincipal theRole) throws SagGeneralSecurityException;

   /**
    * Removes the assocation between a role and a user or a role.
    *
    * @param thePrincipal
    * @param theRole
    * @throws SagGeneralSecurityException
    */
   void removePrincipalFromRole(SagPrincipal thePrincipal, SagPrincipal theRole) throws SagGeneralSecurityException;

   /**
    * Returns all Principals (not roles) that have been directly assigned for the given role.
    *
    * @param theRole
    * @return List of SagPrincipal of type user or group.
    * @throws SagGeneralSecurityException
    * @see getAllPrincipals()
    */
   List getDirectPrincipals(SagPrincipal theRole) throws SagGeneralSecurityException;

   /**
    * Returnes all Principals (not roles) that have assigned for the given role.
    * This includes members of nested roles.
    *
    * @param theRole
    * @return List of SagPrincipal of type user or group.
    * @throws SagGeneralSecurityException
    * @see getDirectPrincipals()
    */
   List getAllPrincipals(SagPrincipal theRole) throws SagGeneralSecurityException;

   /**
    * Checks if a given principal has been assigned to a particular role - also
    * considering the case of nested roles.
    *
    * @param thePrincipal
    * @param theRole
    * @return boolean value with the result of the check.
    * @throws SagGeneralSecurityException
    */
   boolean isPrincipalInRole(SagPrincipal thePrincipal, SagPrincipal theRole) throws SagGeneralSecurityException;

   /**
    * Returns role principal for a given role name.
    *
    * @param theRoleName
    * @return a SagPrincipal of type role.
    * @throws SagGeneralSecurityException
    */
   SagPrincipal getRole(String theRoleName) throws SagGeneralSecurityException;
   
   /**
    * Starts a transaction which locks the underlying repository and ensures that after this
    * call no one else can modify options data.
    * 
    * @throws SagGeneralSecurityException
    */
   void startLockingTransaction() throws SagGeneralSecurityException;
   
   /**
    * Commits a transaction started by startLockingTransaction.
    * 
    * @throws SagGeneralSecurityException
    */
   void commitLockingTransaction() throws SagGeneralSecurityException;

   /**
    * Rolls back a transaction started by startLockingTransaction.
    * 
    * @throws SagGeneralSecurityException
    */
   void rollbackLockingTransaction() throws SagGeneralSecurityException;
}
