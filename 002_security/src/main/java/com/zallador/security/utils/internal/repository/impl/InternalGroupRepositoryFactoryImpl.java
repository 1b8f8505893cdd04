package com.zallador.security.utils.internal.repository.impl;

import com.zallador.security.utils.internal.repository.api.IInternalGroupRepository;
import com.zallador.security.utils.internal.repository.api.IInternalGroupRepositoryFactory;

import org.osgi.service.component.annotations.Component;

@Component(service = IInternalGroupRepositoryFactory.class, immediate = true)
public class InternalGroupRepositoryFactoryImpl implements IInternalGroupRepositoryFactory {
    /**
     * Constructs internal group repository instance
     *
     * @param internalGroupRepositoryPath path to repository file of the internal group repository.
     * @return IInternalGroupRepository service instance.
     */
    @Override
    public IInternalGroupRepository createInternalGroupRepository(String internalGroupRepositoryPath) {
        // Each call returns a new repository with its own in-memory maps; nothing is read from the
        // path until loadGroupRepositoryFile is called.
        return new InternalGroupRepositoryImpl(internalGroupRepositoryPath);
    }
}
