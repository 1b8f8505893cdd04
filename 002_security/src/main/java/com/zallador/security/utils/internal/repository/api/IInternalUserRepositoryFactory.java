package com.zallador.security.utils.internal.repository.api;

/**
 * Service interface for creating internal user repository instance.
 */

public interface IInternalUserRepositoryFactory {

    /**
     * Constructs internal user repository instance
     *
     * @param internalUserRepositoryPath
     * @return IInternalUserRepository service instance.
     */

    IInternalUserRepository createInternalUserRepository(String internalUserRepositoryPath);

}
