/*
 * Abstract holder for options that shape an SSO request: binding, passive and forced
 * authentication, scoping and proxy count, requested authentication contexts and their comparison,
 * NameID format and creation, allowed identity providers, provider name, assertion consumer index
 * and relay state. Instances come from the static factories, which create the concrete
 * WebSsoOptionsDtoImpl.
 */
package com.zallador.security.saml2.websso;

import com.zallador.security.saml2.websso.impl.WebSsoOptionsDtoImpl;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;

public abstract class WebSsoOptionsDto implements Serializable, Cloneable {

    private static final long serialVersionUID = 2617401947193892513L;

    /**
     * Delegates with a null binding, leaving the binding choice unset.
     */
    public static WebSsoOptionsDto newInstance() {
        return newInstance(null);
    }

    public static WebSsoOptionsDto newInstance(String binding) {
        WebSsoOptionsDto optionsDto = new WebSsoOptionsDtoImpl(binding);
        // Scoping is off by default, see setIncludeScoping(Boolean)
        optionsDto.setIncludeScoping(Boolean.FALSE);
        return optionsDto;
    }

    /**
     * Relies on Object.clone, which copies fields without copying the objects they refer to, so
     * collections held by the copy are the same instances as in the original. The class implements
     * Cloneable, so the catch branch runs only if that contract is broken.
     */
    @Override
    public WebSsoOptionsDto clone() {
        try {
            return (WebSsoOptionsDto)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Invalid cloning support", e);
        }
    }

    public abstract String getBinding();

    public abstract void setBinding(String binding);

    /**
     * Flags and counts use Boolean and Integer wrappers rather than primitives, so each can also
     * hold null.
     */
    public abstract Boolean getPassive();

    public abstract void setPassive(Boolean passive);

    public abstract Boolean getForceAuthN();

    public abstract void setForceAuthN(Boolean force);

    public abstract Boolean getIncludeScoping();

    /**
     * Sets whether the scoping section is included. Instances created by
     * newInstance have this set to false.
     */
    public abstract void setIncludeScoping(Boolean includeScoping);

    public abstract Integer getProxyCount();

    public abstract void setProxyCount(Integer proxyCount);

    public abstract Collection<String> getAuthnContexts();

    public abstract void setAuthnContexts(Collection<String> authnContexts);

    public abstract String getNameID();

    public abstract void setNameID(String nameID);

    public abstract Boolean getAllowCreate();

    public abstract void setAllowCreate(Boolean allowCreate);

    public abstract AuthnContextComparisonTypeEnumeration getAuthnContextComparison();

    public abstract void setAuthnContextComparison(AuthnContextComparisonTypeEnumeration comparison);

    public abstract Set<String> getAllowedIDPs();

    public abstract void setAllowedIDPs(Set<String> allowedIDPs);

    public abstract String getProviderName();

    public abstract void setProviderName(String providerName);

    public abstract Integer getAssertionConsumerIndex();

    public abstract void setAssertionConsumerIndex(Integer assertionConsumerIndex);

    public abstract String getRelayState();

    public abstract void setRelayState(String relayState);

}
