package com.zallador.security.pkix;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Certificate validator is used to validate trust to given certificate chain and check the CRL.
 * <br><br>
 * It is possible to validate the given certificate chain against the trusted certificate and 
 * trusted certificate chain. The given certificate chain is also checked against the CRL.
 * <br><br>
 * If no CRL is given then property to enable CRLDP must be set, otherwise the it will not be used.<br>
 * Check java.security document form CRLDP, but you can set up dynamically following property:<br>
 * <code>
 * System.setProperty("com.sun.security.enableCRLDP", "true");
 * </code><br>
 * Keep in mind that it should be enabled/disabled anytime when the CRL is not supplied.
 * 
 */
public class CertificateValidator {
    
    public static final String rcsId = "$Id: CertificateValidator.java,v 1.16 2009/05/05 15:53:03 mmuster Exp $";
    
    private static Logger logger = LogMgr.getInstance().getLogger(CertificateValidator.class);
    
    /**
     * Default constructor.
     */
    public CertificateValidator() {
    }
    
    /**
     * Checks trust for certChain, whose first entry must be the end-entity certificate. Trust
     * anchors come from truststore. Entries of crls must be X509CRL. additionalCerts serve only as
     * candidates for path building. Failures inside the try block are returned as a result, not
     * thrown. A null certChain is not handled.
     */
    public CertificateValidationResult validate(X509Certificate[] certChain, KeyStore truststore, List crls, List additionalCerts) {
        if( logger.isDebugEnabled() ) {
            logger.debug("Certificate validation: start ");
            logger.debug("Certificate chain: ");
            for (int iloop = 0; iloop < certChain.length; iloop++) {
                logger.debug(certChain[iloop].toString());
            }
            logger.debug(" Trust store: truststore, CRL: crl");
        }
        CertificateValidationResult certValidationResult = new CertificateValidationResult();
        // An empty chain gives a result that is neither valid nor revoked, and no path is built.
        if( certChain.length <= 0 ) {
            logger.error( "SINLME0098" );
            
            certValidationResult.setValid(false);
            return certValidationResult;
        }
        
        X509Certificate endEntityCert = certChain[0];
        
        try {
            // initialize components
            CertPathBuilder certPathBuilder = CertPathBuilder.getInstance("PKIX");
            CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");
            
            X509CertSelector x509CertSelector = new X509CertSelector();
            // The selector makes the built path end at exactly this certificate.
            x509CertSelector.setCertificate(endEntityCert);
            
            // No CRLs. Don't enable revocation checking.
            PKIXParameters pkixParams = new PKIXParameters( truststore );
            
            // creating pkixBuilderParams
            List storeMaterial = new ArrayList();   // contains all trust material
            // The builder takes intermediates from this collection, not from the order of the
            // array.
            storeMaterial.addAll( Arrays.asList(certChain) );
            if( additionalCerts != null ) {
                storeMaterial.addAll( additionalCerts );
            }
            // The trust store supplies only trust anchors. A store without trusted certificate
            // entries already fails in the PKIXParameters constructor and lands in the catch
            // block.
            PKIXBuilderParameters pkixBuilderParams = new PKIXBuilderParameters(pkixParams.getTrustAnchors(), x509CertSelector);
            CertStore store = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters( storeMaterial ));
            List stores = new ArrayList();
            stores.add(store);
            pkixBuilderParams.setCertStores(stores);
            // The first pass builds and validates without revocation, so an untrusted chain fails
            // here before any CRL work.
            pkixBuilderParams.setRevocationEnabled(false);
            
            // building CertPath
            PKIXCertPathBuilderResult pkixCertPathBuilderResult =
                (PKIXCertPathBuilderResult) certPathBuilder.build(pkixBuilderParams);
            
            if( logger.isDebugEnabled() ) {
                logger.debug("Successfully created the certification path");
            }
            
            // validate the built certPath without taking into account the crls
            PKIXCertPathValidatorResult pkixCertPathValidatorResult = (PKIXCertPathValidatorResult) certPathValidator.validate(pkixCertPathBuilderResult.getCertPath(), pkixBuilderParams);
            
            if( logger.isDebugEnabled() ) {
                logger.debug("Successfully validated the certificate and certification path without CRL check.");
                logger.debug("The result of the validation: " + pkixCertPathValidatorResult);
            }
            
            // prepare CertificateValidationResult
            TrustAnchor trustAnchor = pkixCertPathValidatorResult.getTrustAnchor();
            // When the end-entity certificate is itself a trust anchor, the method returns here.
            // No CRL check is made, even when CRLs are supplied.
            if( endEntityCert.equals( trustAnchor.getTrustedCert() ) ) {
                // trust anchor is given as the certificate.
                // CertPath and CRL is not available
                // the result object is updated and returned
                
                if( logger.isDebugEnabled() ) {
                    logger.debug("Direct trust is used. CertPath and CRL check are not available.");
                }
                certValidationResult.setTrustAnchor(trustAnchor);
                certValidationResult.setUserCertificate(endEntityCert);
                certValidationResult.setValid( true );
                return certValidationResult;
            }
            
            // trust anchor is given as certPath. User certificate is available.
            CertPath certPath = pkixCertPathBuilderResult.getCertPath();
            List certs = certPath.getCertificates();
            // An empty path keeps the input certificate and leaves the result without a CertPath.
            if (certs != null && !certs.isEmpty()) {
                endEntityCert = (X509Certificate) certs.get( 0 );
                certValidationResult.setCertPath(certPath);
            }
            certValidationResult.setUserCertificate(endEntityCert);
            certValidationResult.setTrustAnchor(trustAnchor);
            // Valid is set before the CRL pass. If that pass throws, the catch block replaces this
            // result.
            certValidationResult.setValid( true );
            
            /*=-------------------------------------------------------------=*/
            /* checking CRL                                                    */
            /*=-------------------------------------------------------------=*/
            
            if (logger.isDebugEnabled()) {
                logger.debug("check CRL if crl is given");
            }
            
            // The CRL pass runs when CRLs are given or when the system property is "true" in any
            // case.
            if( (crls != null && !crls.isEmpty()) ||
                "true".equalsIgnoreCase(System.getProperty("com.sun.security.enableCRLDP"))) {
                    
                if( logger.isDebugEnabled() ) {
                    logger.debug("Trying to do validation with CRL check.");
                }
            
                // adding CRLs to the storeMaterial
                if( crls != null ) {
                    Iterator iterator = crls.iterator();
                    while (iterator.hasNext()) {
                        // Any element that is not an X509CRL throws ClassCastException and is
                        // reported like any other failure.
                        X509CRL item = (X509CRL) iterator.next();
                        storeMaterial.add(item);
                    }
                }
                
                // rebuild PKIXBuilderParameters with added CRLs to check
                // certification path against crl
                pkixBuilderParams = new PKIXBuilderParameters(
                        pkixParams.getTrustAnchors(), x509CertSelector);
                store = CertStore.getInstance("Collection",
                        new CollectionCertStoreParameters( storeMaterial ));
                stores = new ArrayList();
                stores.add(store);
                pkixBuilderParams.setCertStores(stores);
                pkixBuilderParams.setRevocationEnabled(false);
                
                pkixCertPathBuilderResult =
                    (PKIXCertPathBuilderResult) certPathBuilder.build(pkixBuilderParams);
                // Revocation is on only for validation, so building the path does no revocation
                // checks.
                pkixBuilderParams.setRevocationEnabled(true);
                
                // trying to validate the built cert with the CRL
                pkixCertPathValidatorResult = (PKIXCertPathValidatorResult) certPathValidator.validate(pkixCertPathBuilderResult.getCertPath(), pkixBuilderParams); 
                // no exception occurred
                if( logger.isDebugEnabled() ) {
                    logger.debug("Successfully validated the certificate and certification path with CRL check.");
                    logger.debug("The result of the validation: " + pkixCertPathValidatorResult);
                }
            }
            return certValidationResult;
            
        } catch( Exception exc ) {
            /* all errors are logged */
            logger.error("SINLME0099", new Object[] { exc.getMessage() });
            // getCause may be null.
            logger.error("SINLME0100", exc.getCause() );
            
            // the certificate is marked revoked only when validation reports revocation
            // create an invalid result
            certValidationResult = new CertificateValidationResult();
            certValidationResult.setRevoked( exc instanceof CertPathValidatorException
                    && ((CertPathValidatorException) exc).getReason() == CertPathValidatorException.BasicReason.REVOKED );
            certValidationResult.setValid(false);
            return certValidationResult;            
        }
    }
}
