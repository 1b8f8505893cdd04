/*
 * Picks the public key for checking an XML signature. select walks the KeyInfo items in order and
 * takes the first certificate key from X509Data, or the key of a KeyValue. It returns that key
 * only if fits finds the key type matches the signature method's URI. A missing KeyInfo, an
 * unreadable KeyValue or no fitting key ends in a KeySelectorException.
 */
package com.zallador.security.identity.util;

import java.security.Key;
import java.security.KeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Selects the public key of a signature from its KeyInfo: the key of an X509 certificate or a
 * KeyValue whose algorithm fits the signature method. It makes no trust decision; the caller
 * checks the signer against its truststore.
 */
public class KeyValueKeySelector extends KeySelector {

    @Override
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
            XMLCryptoContext context) throws KeySelectorException {
        // Without KeyInfo there is nothing to search.
        if (keyInfo == null) {
            throw new KeySelectorException("Signature has no KeyInfo");
        }
        for (Object item : keyInfo.getContent()) {
            PublicKey key = null;
            // Within X509Data only certificates count; the first one whose key fits is taken, and
            // other content such as names is passed over.
            if (item instanceof X509Data) {
                for (Object data : ((X509Data) item).getContent()) {
                    if (data instanceof X509Certificate && fits(method, ((X509Certificate) data).getPublicKey())) {
                        key = ((X509Certificate) data).getPublicKey();
                        break;
                    }
                }
            } else if (item instanceof KeyValue) {
                try {
                    // An unreadable KeyValue ends the search with an exception instead of moving
                    // on to the next item.
                    key = ((KeyValue) item).getPublicKey();
                } catch (KeyException e) {
                    throw new KeySelectorException(e);
                }
            }
            // This check also filters KeyValue keys; a key that does not fit lets the loop go on
            // to the next item.
            if (key != null && fits(method, key)) {
                final Key selected = key;
                // KeySelectorResult has the single method getKey, so a lambda serves; the final
                // copy is what the lambda captures.
                return () -> selected;
            }
        }
        throw new KeySelectorException("No key in KeyInfo fits signature method " + method.getAlgorithm());
    }

    private static boolean fits(AlgorithmMethod method, PublicKey key) {
        String uri = method.getAlgorithm().toLowerCase();
        switch (key.getAlgorithm()) {
            case "RSA":
                return uri.contains("rsa");
            case "DSA":
                // "ecdsa" contains "dsa", so without the second test a DSA key would fit an ECDSA
                // method such as "...#ecdsa-sha256".
                return uri.contains("dsa") && !uri.contains("ecdsa");
            case "EC":
                return uri.contains("ecdsa");
            // Keys of any other algorithm never fit, whatever the URI.
            default:
                return false;
        }
    }
}
