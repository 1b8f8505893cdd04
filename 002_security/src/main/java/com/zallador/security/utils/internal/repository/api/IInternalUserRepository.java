package com.zallador.security.utils.internal.repository.api;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;

import java.util.Set;

/**
 * Service interface for managing an internal user repository.
 */
public interface IInternalUserRepository {

    /**
     * Loads the user repository into the memory.
     *
     * @throws SagGeneralSecurityException
     */
    public void loadUserRepositoryFile() throws SagGeneralSecurityException;

    /**
     * Saves the internal user repository back to the file.
     *
     * @throws SagGeneralSecurityException
     */
    public void saveUserRepositoryFile() throws SagGeneralSecurityException;

    /**
     * This function adds the user if it doesn't already exist.
     * @param name
     * @param password
     * @return true if the user is added or saved false otherwise.
     */
    public boolean addUser(String name, char[] password) throws SagGeneralSecurityException;

    /**
     * This function deletes a user from the internal repository.
     * @param name
     * @return true if the user was deleted or false otherwise.
     */
    public boolean deleteUser(String name);

    /**
     * This function returns all the users from the repository.
     * @return a set containing the names of all the users.
     */
    public Set<String> listUsers();

    /**
     * This function changes the password of an user.
     * @param name
     * @param password
     * @return true if the password is successfully changed.
     */
    public boolean changePassword(String name, char[] password) throws SagGeneralSecurityException;

}
