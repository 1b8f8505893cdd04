package com.zallador.security.utils.internal.repository.impl;

import com.zallador.security.utils.internal.repository.api.IInternalUserRepository;
import com.zallador.security.utils.internal.repository.api.IInternalUserRepositoryFactory;

import org.osgi.service.component.annotations.Component;

/**
 * Constructs internal user repository instance with the specified path to the repository file.
 */
@Component(service = IInternalUserRepositoryFactory.class, immediate = true)
public class InternalUserRepositoryFactoryImpl implements IInternalUserRepositoryFactory {

    /**
     * Constructs internal user repository instance
     *
     * @param internalUserRepositoryPath path to repository file of the internal user repository.
     * @return IInternalUserRepository service instance.
     */
    @Override
    public IInternalUserRepository createInternalUserRepository(String internalUserRepositoryPath) {
        // Each call constructs a new InternalUserRepositoryImpl for the given path. The factory
        // keeps no reference to it and caches nothing, so the caller owns the instance.
        return new InternalUserRepositoryImpl(internalUserRepositoryPath);
    }

}
