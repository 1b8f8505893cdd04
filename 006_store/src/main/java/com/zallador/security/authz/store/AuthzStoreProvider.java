package com.zallador.security.authz.store;

import java.util.Map;

/**
 * This interface is to be implemented by provider specific needs to manage authorization information in a different
 * way. The notion of a provider being a non-abstract implementation
 * to be selected by configuration to support authorization data management needs to follow two principles:
 * <ul>
 *     <li>- Any provider must be able to interact with the authorization binding of the runtime.</li>
 *     <li>- An administrator must (via 'normal' tools like configuration pages and wizards, commands or CLI-tools)
 *     have the possibility to manage authorization data needs, usually to manage roles, rights, entitlements and
 *     users.</li>
 * </ul>
 * <p>
 * To solve these aspects in an elegant way, there is an <code>Authorization</code> class defined to implement the needs
 * of an authorization binding (implementing interface
 * <code>com.zallador.security.web.spi.auth.Authorization</code>). And there is a second implementation needed
 * containing the setup specific needs to save, read, create or manage in any other way authorization data. There is
 * an <code>AuthzStore</code> class defined to implement these needs via an empty wrapping implementation and
 * delegating all calls to an actual (empty) provider implementation. Then any technology specific and/or logic needs
 * will have to be tailored into an <code>AuthzProvider</code>.
 * </p>
 * <p>
 * To define the methods of an authorization provider implementation we usually have to find a "common set of calls"
 * that can be implemented and made available in any technology or storage mechanism. And this has to be compared to
 * the needs of the authorization binding.
 * </p>
 */
public interface AuthzStoreProvider extends AuthzStoreService {

    /**
     * This method is used during the process of reading the configuration values to initialize and load the
     * implementation class instance.
     *
     * @param props A property map this instance may use for setup issues.
     * @return true if the operation succeeded.
     */
    boolean load(Map props);

    /**
     * This method is used to close, deallocate or free resources.
     *
     * @return true if the operation succeeded.
     */
    boolean destroy();
}
