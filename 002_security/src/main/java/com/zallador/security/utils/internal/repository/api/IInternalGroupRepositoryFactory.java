package com.zallador.security.utils.internal.repository.api;

/**
 *
 * Service interface for creating internal group repository instance.
 */

public interface IInternalGroupRepositoryFactory {

    /**
     * Construct internal group repository instance
     *
     * @param internalGroupRepositoryPath
     * @return IInternalGroupRepository service instance.
     */

    IInternalGroupRepository createInternalGroupRepository(String internalGroupRepositoryPath);

}
