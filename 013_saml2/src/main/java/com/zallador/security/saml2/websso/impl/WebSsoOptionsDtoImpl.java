/*
 * Adapts Spring SAML's WebSSOProfileOptions to the project's WebSsoOptionsDto type by forwarding
 * every accessor to one wrapped options object. The DTO keeps no option values of its own: each
 * getter reads the delegate and each setter writes to it. Defaults therefore come from the
 * library's own constructors. The no-argument constructor takes the library defaults, and the
 * String constructor passes the binding to the library constructor.
 */
package com.zallador.security.saml2.websso.impl;

import com.zallador.security.saml2.websso.WebSsoOptionsDto;

import java.util.Collection;
import java.util.Set;

import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.springframework.security.saml.websso.WebSSOProfileOptions;

/**
 * Default implementation of the {@link WebSsoOptionsDto} class
 */
public final class WebSsoOptionsDtoImpl extends WebSsoOptionsDto
{
	//============================================================================================================
	//Constants
	//============================================================================================================
	private static final long serialVersionUID = 4263231877529424172L;

	//============================================================================================================
	//Properties
	//============================================================================================================
	private WebSSOProfileOptions delegate = null;
	
	//============================================================================================================
	//Constructors
	//============================================================================================================
	public WebSsoOptionsDtoImpl()
	{
		// The library's no-argument constructor supplies the default values that every getter
		// returns until a setter is called.
		this.delegate = new WebSSOProfileOptions();
	}
	
	public WebSsoOptionsDtoImpl(String binding)
	{
		// The binding is given to the library constructor, so any other defaults it applies come
		// with it.
		this.delegate = new WebSSOProfileOptions(binding);
	}

	//============================================================================================================
	//Overriding methods
	//============================================================================================================
	@Override
	public String getBinding()
	{
		// The binding is read straight from the delegate; nothing is cached in this class.
		return delegate.getBinding();
	}

	@Override
	public void setBinding(String binding)
	{
		this.delegate.setBinding(binding);
	}

	@Override
	public Boolean getPassive()
	{
		return delegate.getPassive();
	}

	@Override
	public void setPassive(Boolean passive)
	{
		this.delegate.setPassive(passive);
	}

	@Override
	public Boolean getForceAuthN()
	{
		return delegate.getForceAuthN();
	}

	@Override
	public void setForceAuthN(Boolean forceAuthN)
	{
		this.delegate.setForceAuthN(forceAuthN);
	}

	@Override
	public Boolean getIncludeScoping()
	{
		// The DTO's get-style accessor maps onto the library's is-prefixed accessor, and the value
		// passes through unchanged.
		return delegate.isIncludeScoping();
	}

	@Override
	public void setIncludeScoping(Boolean includeScoping)
	{
		this.delegate.setIncludeScoping(includeScoping);
	}

	@Override
	public Integer getProxyCount()
	{
		return delegate.getProxyCount();
	}

	@Override
	public void setProxyCount(Integer proxyCount)
	{
		this.delegate.setProxyCount(proxyCount);
	}

	@Override
	public Collection<String> getAuthnContexts()
	{
		// No copy is made here: whatever collection the delegate returns goes back to the caller.
		return delegate.getAuthnContexts();
	}

	@Override
	public void setAuthnContexts(Collection<String> authnContexts)
	{
		// The caller's collection is handed to the delegate as is; this class makes no defensive
		// copy.
		this.delegate.setAuthnContexts(authnContexts);
	}

	@Override
	public String getNameID()
	{
		return delegate.getNameID();
	}

	@Override
	public void setNameID(String nameID)
	{
		this.delegate.setNameID(nameID);
	}

	@Override
	public Boolean getAllowCreate()
	{
		// The Boolean getter is backed by the library's is-prefixed accessor.
		return delegate.isAllowCreate();
	}

	@Override
	public void setAllowCreate(Boolean allowCreate)
	{
		this.delegate.setAllowCreate(allowCreate);
	}

	@Override
	public AuthnContextComparisonTypeEnumeration getAuthnContextComparison()
	{
		return delegate.getAuthnContextComparison();
	}

	@Override
	public void setAuthnContextComparison(AuthnContextComparisonTypeEnumeration authnContextComparison)
	{
		this.delegate.setAuthnContextComparison(authnContextComparison);
	}

	@Override
	public Set<String> getAllowedIDPs()
	{
		// The delegate's set of allowed IDPs is returned without copying.
		return delegate.getAllowedIDPs();
	}

	@Override
	public void setAllowedIDPs(Set<String> allowedIDPs)
	{
		// The caller's set is passed straight to the delegate, with no copy made at this level.
		this.delegate.setAllowedIDPs(allowedIDPs);
	}

	@Override
	public String getProviderName()
	{
		return delegate.getProviderName();
	}

	@Override
	public void setProviderName(String providerName)
	{
		this.delegate.setProviderName(providerName);
	}

	@Override
	public Integer getAssertionConsumerIndex()
	{
		// Returns the delegate's Integer as is, and null passes through unchanged.
		return delegate.getAssertionConsumerIndex();
	}

	@Override
	public void setAssertionConsumerIndex(Integer assertionConsumerIndex)
	{
		this.delegate.setAssertionConsumerIndex(assertionConsumerIndex);
	}
	
	@Override
	public String getRelayState()
	{
		// The relay state is held only by the delegate, like every other option in this class.
		return delegate.getRelayState();
	}

	@Override
	public void setRelayState(String relayState)
	{
		this.delegate.setRelayState(relayState);
	}
}
