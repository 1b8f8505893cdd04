/*
 * Holds the outcome of one certificate validation: the end-entity certificate, the built
 * certification path, the trust anchor, a CRL, and the valid and revoked flags. Getters are
 * public, but setters are package-private, so only classes in this package can fill a result in.
 * Revocation implies invalidity, because marking a result revoked also clears its valid flag.
 */
package com.zallador.security.pkix;

import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;

/**
 * Result of a certificate validation cycle.
 * 
 */
public class CertificateValidationResult {
    
    public static final String rcsId = "$Id: CertificateValidationResult.java,v 1.4 2009/04/07 08:31:25 asmith Exp $";
    
    private X509Certificate userCertificate = null;
    /**
     * Stays null unless a path was set, so readers must check for null before using it.
     */
    private CertPath certPath = null;
    private TrustAnchor trustAnchor = null;
    private CRL crl = null;

    /**
     * Starts false, so a new result reports invalid until setValid(true) is called.
     */
    private boolean isValid = false;
    private boolean isRevoked = false;
    
    /**
     * Default constructor.
     */
    public CertificateValidationResult() {    }
    
    /**
     * Getter.
     */
    public X509Certificate getUserCertificate() {
        return userCertificate;
    }
    
    /**
     * Getter.
     */
    public CertPath getCertPath() {
        return certPath;
    }
    
    /**
     * Getter.
     */
    public TrustAnchor getTrustAnchor() {
        return trustAnchor;
    }
    
    /**
     * Getter.
     */
    public CRL getCrl() {
        return crl;
    }
    
    /**
     * Getter.
     */
    public boolean isValid() {
        return isValid;
    }
    
    /**
     * Getter.
     */
    public boolean isRevoked() {
        return isRevoked;
    }

    /**
     * Setter.
     */
    void setUserCertificate( X509Certificate userCertificate ) {
        this.userCertificate = userCertificate;
    }

    /**
     * Setter.
     */
    void setCertPath( CertPath certPath ) {
        this.certPath = certPath;
    }

    /**
     * Setter.
     */
    void setTrustAnchor( TrustAnchor trustAnchor ) {
        this.trustAnchor = trustAnchor;
    }

    /**
     * Setter.
     */
    void setCrl( CRL crl ) {
        this.crl = crl;
    }

    /**
     * Setter.
     */
    void setValid( boolean isValid ) {
        this.isValid = isValid;
    }

    /**
     * Setter.
     */
    void setRevoked( boolean isRevoked ) {
        this.isRevoked = isRevoked;
        // Only true forces invalid; a later setValid(true) would still override this, so call
        // order matters.
        if( isRevoked ) {
            setValid(false);
        }
    };
    
}
