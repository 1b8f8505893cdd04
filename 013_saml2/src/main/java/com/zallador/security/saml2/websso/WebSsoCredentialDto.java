/*
 * Carries the result of a processed SSO response: the subject's NameID, the assertion, its
 * attributes, the local and remote entity IDs, the relay state and optional extra data. The
 * OpenSAML objects are stored inside SAMLObject and SAMLCollection wrappers that the setters
 * create and the getters unwrap. Two lookup helpers find an attribute by name and turn its values
 * into strings through one shared conversion.
 */
package com.zallador.security.saml2.websso;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.NameID;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.springframework.security.saml.parser.SAMLCollection;
import org.springframework.security.saml.parser.SAMLObject;

public class WebSsoCredentialDto implements Serializable {

    private static final long serialVersionUID = -558205752950275045L;

    /**
     * Each setter wraps its argument in a new wrapper on every call, so a getter returns null only
     * when the setter was never called.
     */
    private SAMLObject<NameID> nameId;

    private SAMLObject<Assertion> assertion;

    private String localEntityId;

    private String remoteEntityId;

    private String relayState;

    private Serializable additionalData;

    private SAMLCollection<Attribute> attributes;

    public NameID getNameId() {
        return (nameId != null ? nameId.getObject() : null);
    }

    public Assertion getAssertion() {
        return (assertion != null ? assertion.getObject() : null);
    }

    /**
     * Returns a read-only view, so callers cannot add or remove attributes through it; null when
     * setAttributes was never called.
     */
    public List<Attribute> getAttributes() {
        return (attributes != null ? Collections.unmodifiableList(attributes.getObject()) : null);
    }

    /**
     * Matches the first attribute whose name equals attrName ignoring case, then converts only its
     * first value; attrName must not be null because equalsIgnoreCase is called on it. Returns
     * null when there are no attributes, no match, no values, or the first value is neither
     * XSString nor XSAny.
     */
    public String getAttrValueAsString(String attrName) {
        Attribute attribute = null;
        if (getAttributes() == null) return null;

        for (Attribute attr : getAttributes()) {
            if (attrName.equalsIgnoreCase(attr.getName())) {
                attribute = attr;
                break;
            }
        }

        if (attribute == null) return null;

        List<XMLObject> attributeValues = attribute.getAttributeValues();
        if ((attributeValues == null) || (attributeValues.size() == 0)) {
            return null;
        }

        XMLObject xmlValue = attributeValues.iterator().next();

        return getString(xmlValue);
    }

    /**
     * Same case-insensitive lookup, but converts every value in order; for values XSString "admin"
     * and XSAny "user" the result is {"admin", "user"}. A missing attribute gives null while a
     * matched attribute with no values gives an empty array, and values of other types become null
     * entries.
     */
    public String[] getAttrValueAsStringArray(String attrName) {
        Attribute attribute = null;
        if (getAttributes() == null) return null;

        for (Attribute attr : getAttributes()) {
            if (attrName.equalsIgnoreCase(attr.getName())) {
                attribute = attr;
                break;
            }
        }

        if (attribute == null) return null;

        List<XMLObject> attributeValues = attribute.getAttributeValues();
        if ((attributeValues == null) || (attributeValues.size() == 0)) {
            return new String[0];
        }

        String result[] = new String[attributeValues.size()];
        int i = 0;
        for (XMLObject attributeValue : attributeValues) {
            result[i++] = getString(attributeValue);
        }

        return result;
    }

    /**
     * Reads the value of an XSString or the text content of an XSAny; any other value type yields
     * null.
     */
    private String getString(XMLObject xmlValue) {
        if (xmlValue instanceof XSString) {
            return ((XSString)xmlValue).getValue();
        } else if (xmlValue instanceof XSAny) {
            return ((XSAny)xmlValue).getTextContent();
        } else {
            return null;
        }
    }

    public String getLocalEntityId() {
        return localEntityId;
    }

    public String getRemoteEntityId() {
        return remoteEntityId;
    }

    public String getRelayState() {
        return relayState;
    }

    public Serializable getAdditionalData() {
        return additionalData;
    }

    public void setLocalEntityId(String localEntityId) {
        this.localEntityId = localEntityId;
    }

    public void setRemoteEntityId(String remoteEntityId) {
        this.remoteEntityId = remoteEntityId;
    }

    public void setNameId(NameID nameId) {
        this.nameId = new SAMLObject<NameID>(nameId);
    }

    public void setAssertion(Assertion assertion) {
        this.assertion = new SAMLObject<Assertion>(assertion);
    }

    public void setRelayState(String relayState) {
        this.relayState = relayState;
    }

    public void setAdditionalData(Serializable additionalData) {
        this.additionalData = additionalData;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = new SAMLCollection<Attribute>(attributes);
    }

}
