package com.zallador.security.utils.internal.repository.api;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;

import java.util.Set;

/**
 * Service interface for managing an internal group repository.
 */
public interface IInternalGroupRepository {

    /**
     * Loads the group repository into the memory.
     *
     * @throws SagGeneralSecurityException
     */
    public void loadGroupRepositoryFile() throws SagGeneralSecurityException;

    /**
     * Saves the internal group repository back to the file.
     *
     * @throws SagGeneralSecurityException
     */
    public void saveGroupRepositoryFile() throws SagGeneralSecurityException;

    /**
     * This function creates a group in the group repository.
     * @param groupName
     * @return true if the group was created, false otherwise.
     */
    public boolean createGroup(String groupName);

    /**
     * This function creates a group with users specified in the group repository.
     * @param groupName
     * @param users
     * @return true if the group was created, false otherwise.
     */

    public boolean createGroup(String groupName, String[] users);

    /**
     * This function creates a group with users and id specified in the group repository.
     * @param groupName
     * @param groupId
     * @param users
     * @return true if the group was created, false otherwise.
     */
    public boolean createGroup(String groupName, Integer groupId, String[] users);

    /**
     * This function deletes a group and its contents from the group repository.
     * @param groupName
     * @return true if the group was deleted, false otherwise.
     */
    public boolean deleteGroup(String groupName);

    /**
     * This function remove the previous contents of the group and add the new ones.
     * @param groupName
     * @param users
     * @return true if the group was reset, false otherwise.
     */
    public boolean resetGroup(String groupName, String[] users);

    /**
     * This function adds users to the group if they don't already exist.
     * @param groupName
     * @param users
     * @return true if the group was updated, false otherwise.
     */
    public boolean addUsersToGroup(String groupName, String[] users);

    /**
     * This function deletes users from group if they exist.
     * @param groupName
     * @param usersToDelete
     * @return true if the group was updated, false otherwise.
     */
    public boolean deleteUsersFromGroup(String groupName, String[] usersToDelete);

    /**
     * This function returns the groups in the internal group repository.
     * @return a set containing the group names.
     */
    public Set<String> listGroups();

    /**
     * This function returns all the users from one group.
     * @param groupName
     * @return an array of strings with all the users from the group.
     */
    public String[] listUsersFromGroup(String groupName);

}
