/*
 * Static factories that assemble the Spring SAML service-provider objects: parser pool, key
 * manager, metadata manager, context provider, bindings and SAML processor. A typical flow creates
 * the parser pool first, because the bindings, the metadata providers and the processor all take
 * it. The key manager is needed next by both the metadata manager and the context provider. The
 * metadata manager in turn feeds the context provider and the artifact-resolution profile.
 * Configuration failures are wrapped in SamlSsoConfigException.
 */
package com.zallador.security.saml2.websso.impl;

import com.zallador.security.saml2.SamlSsoConfigException;
import com.zallador.security.saml2.websso.WebSsoConfigContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;

import javax.servlet.ServletException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.velocity.app.VelocityEngine;
import org.opensaml.saml2.metadata.provider.AbstractReloadingMetadataProvider;
import org.opensaml.saml2.metadata.provider.FileBackedHTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.FilesystemMetadataProvider;
import org.opensaml.saml2.metadata.provider.HTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.ParserPool;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.saml.context.SAMLContextProvider;
import org.springframework.security.saml.context.SAMLContextProviderImpl;
import org.springframework.security.saml.key.JKSKeyManager;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.security.saml.parser.ParserPoolHolder;
import org.springframework.security.saml.processor.HTTPArtifactBinding;
import org.springframework.security.saml.processor.HTTPPAOS11Binding;
import org.springframework.security.saml.processor.HTTPPostBinding;
import org.springframework.security.saml.processor.HTTPRedirectDeflateBinding;
import org.springframework.security.saml.processor.HTTPSOAP11Binding;
import org.springframework.security.saml.processor.SAMLBinding;
import org.springframework.security.saml.processor.SAMLProcessor;
import org.springframework.security.saml.processor.SAMLProcessorImpl;
import org.springframework.security.saml.storage.EmptyStorageFactory;
import org.springframework.security.saml.util.VelocityFactory;
import org.springframework.security.saml.websso.ArtifactResolutionProfileImpl;

/**
 * <p> A utility class that encapsulates several static methods for creating various objects related to the Spring SAML module </p><br>
 */
final class SpringSamlObjectsUtil
{
	//============================================================================================================
	//Properties
	//============================================================================================================
	private static Logger log = LoggerFactory.getLogger(SpringSamlObjectsUtil.class);

	//============================================================================================================
	//Internal 'helper' methods
	//============================================================================================================
	/**
	 * Marked private so that subclasses don't get any ideas ;)
	 */
	private SpringSamlObjectsUtil()
	{
		//NO-OP
	}

	//============================================================================================================
	//Factory methods
	//============================================================================================================
	static ParserPool createParserPool() throws SamlSsoConfigException
	{
		final StaticBasicParserPool parserPool = new StaticBasicParserPool();
		final Map<String, Boolean> builderFeatureMap = new HashMap<>();
		// Turns off the Xerces deferred-DOM feature, so parsed documents are built as full nodes
		// straight away.
		builderFeatureMap.put("http://apache.org/xml/features/dom/defer-node-expansion", Boolean.FALSE);
		parserPool.setBuilderFeatures(builderFeatureMap);

		try
		{
			// The pool cannot be used before initialize(); a failure here is turned into the
			// module's configuration exception.
			parserPool.initialize();
		} 
		catch (XMLParserException e)
		{
			throw new SamlSsoConfigException("Error initializing parser pool", e);
		}

		final ParserPoolHolder parserPoolHolder = new ParserPoolHolder();
		parserPoolHolder.setParserPool(parserPool);

		return parserPool;
	}

	/**
	 * Builds the standard binding list with createBindings and wraps it in a processor. The
	 * metadata manager is needed for the artifact binding.
	 */
	static SAMLProcessor createSAMLProcessor(ParserPool parserPool, MetadataManager metadata)
	{
		final List<SAMLBinding> bindings = createBindings(parserPool, metadata);

		return createSAMLProcessor(parserPool, bindings);
	}

	
	/**
	 * Only the binding list reaches the processor; the parser pool argument is not used in this
	 * method.
	 */
	static SAMLProcessor createSAMLProcessor(ParserPool parserPool, List<SAMLBinding> bindings)
	{
		return new SAMLProcessorImpl(bindings);
	}
	
	/**
	 * Loads a keystore from a URL and wraps it in a JKSKeyManager that has the per-alias key
	 * passwords and the default alias. It behaves the same as the File overload, apart from how
	 * the stream is opened and the log code.
	 */
	static KeyManager createKeyManager(final URL storeLocation, final String keystoreType, char[] storePassword, String defaultAlias, Map<String, char[]> credentials) throws SamlSsoConfigException
	{
		final Map<String, String> passwords = new HashMap<>();

		// The key manager takes String passwords, so each char[] is turned into a String. A null
		// array value would throw here, before the keystore is opened.
		for (Entry<String, char[]> entry: credentials.entrySet())
		{
			passwords.put(entry.getKey(), new String(entry.getValue()));
		}

		KeyStore ks = null;

		try(InputStream inputStream = storeLocation.openStream())
		{
			String realKeystoreType = keystoreType;

			// A null type falls back to "JKS", so callers can leave the type unset for plain Java
			// keystores.
			if (realKeystoreType == null)
			{
				realKeystoreType = "JKS";
			}

			ks = KeyStore.getInstance(realKeystoreType);
			// Under the standard KeyStore contract, a null store password still loads the entries
			// but skips the integrity check.
			ks.load(inputStream, storePassword);
		}
		catch (Exception e)
		{
			log.error("SINSOE0003", e);
			// Every failure is logged and rethrown with the location in the message, including a
			// missing resource, an unknown store type or a wrong password.
			throw new SamlSsoConfigException(String.format("Error initializing keystore from location '%s'", storeLocation), e);
		}

		return new JKSKeyManager(ks, passwords, defaultAlias);
	}

	/**
	 * Same as the URL overload, but the keystore is read from a local file.
	 */
	static KeyManager createKeyManager(final File storeLocation, final String keystoreType, char[] storePassword, String defaultAlias, Map<String, char[]> credentials) throws SamlSsoConfigException
	{
		final Map<String, String> passwords = new HashMap<>();

		for (final Entry<String, char[]> entry: credentials.entrySet())
		{
			passwords.put(entry.getKey(), new String(entry.getValue()));
		}

		KeyStore ks = null;

		try(InputStream inputStream = new FileInputStream(storeLocation))
		{
			String realKeystoreType = keystoreType;

			if (realKeystoreType == null)
			{
				realKeystoreType = "JKS";
			}

			ks = KeyStore.getInstance(realKeystoreType);
			ks.load(inputStream, storePassword);
		}
		catch (Exception e)
		{
			log.error("SINSOE0004", e);
			throw new SamlSsoConfigException(String.format("Error initializing keystore from location '%s'", storeLocation), e);
		}

		return new JKSKeyManager(ks, passwords, defaultAlias);
	}

	static SAMLContextProvider createSAMLContextProvider(KeyManager keyManager, MetadataManager metadataManager) throws SamlSsoConfigException
	{
		// Keeps request caching on by passing false for disableRequestCaching.
		return createSAMLContextProvider(keyManager, metadataManager, false);
	}
	
	
	static SAMLContextProvider createSAMLContextProvider(KeyManager keyManager, MetadataManager metadataManager, boolean disableRequestCaching) throws SamlSsoConfigException
	{
		// The project's context provider subclass gets the keys and metadata it needs to build
		// SAML message contexts.
		final SAMLContextProviderImpl ctxProvider = new CustomSamlContextProvider();
		ctxProvider.setKeyManager(keyManager);
		ctxProvider.setMetadata(metadataManager);

		// With caching disabled, the default storage factory is replaced by one that supplies no
		// message storage.
		if (disableRequestCaching)
		{
			ctxProvider.setStorageFactory(new EmptyStorageFactory());
		}

		try
		{
			// afterPropertiesSet must run after the setters, because it checks and completes the
			// configured provider.
			ctxProvider.afterPropertiesSet();
		} 
		catch (ServletException e)
		{
			// Only the cause of the ServletException is chained, so its own message is not carried
			// into the new exception.
			throw new SamlSsoConfigException("Error initializing SAMLContextProvider", e.getCause());
		}

		return ctxProvider;
	}
	
	
	/**
	 * Builds the five bindings the processor supports: HTTP-Redirect, HTTP-POST, HTTP-Artifact,
	 * SOAP 1.1 and PAOS. They all share one parser pool, and the POST and artifact bindings share
	 * one Velocity engine.
	 */
	static List<SAMLBinding> createBindings(ParserPool parserPool, MetadataManager metadata)
	{
		final VelocityEngine velocityEngine = VelocityFactory.getEngine();
		final SAMLBinding redirectBinding = new HTTPRedirectDeflateBinding(parserPool);
		final SAMLBinding postBinding = new HTTPPostBinding(parserPool, velocityEngine);
		final SAMLBinding soapBinding = new HTTPSOAP11Binding(parserPool);

		// The multi-threaded connection manager lets concurrent artifact resolutions share a
		// single HttpClient.
		final ArtifactResolutionProfileImpl artifactProfile = new ArtifactResolutionProfileImpl(new HttpClient(new MultiThreadedHttpConnectionManager()));
		// Artifact resolution is a back-channel SOAP exchange, so the profile's processor has only
		// the SOAP binding.
		artifactProfile.setProcessor(new SAMLProcessorImpl(soapBinding));
		// The profile uses metadata to find the artifact resolution endpoint of the issuing party.
		artifactProfile.setMetadata(metadata);
		final SAMLBinding artifactBinding = new HTTPArtifactBinding(parserPool, velocityEngine, artifactProfile);

		final SAMLBinding paosBinding = new HTTPPAOS11Binding(parserPool);

		return Arrays.asList(redirectBinding, postBinding, artifactBinding, soapBinding, paosBinding);
	}
	
	
	/**
	 * Shorthand for the full overload with both trust-check flags false. Non-file IDP and SP
	 * locations therefore keep their metadata trust check.
	 */
	static MetadataManager createMetadataManager(ParserPool parserPool, 
			 									 KeyManager keyManager, 
			 									 URL idpMetadataLocation, 
			 									 File idpMetadataCachePath, 
			 									 long idpMetadataMaxRefreshDelay, 
			 									 int idpMetadataMinRefreshDelay, 
			 									 URL spMetadataLocation, 
			 									 ExtendedMetadata spExtendedMetadata, 
			 									 String spHostedName) throws SamlSsoConfigException
	{
		return createMetadataManager(parserPool, keyManager, idpMetadataLocation, idpMetadataCachePath, idpMetadataMaxRefreshDelay, idpMetadataMinRefreshDelay,
				 spMetadataLocation, spExtendedMetadata, spHostedName, false, false);
	}
	
	
	/**
	 * Creates one reloading provider each for IDP and SP metadata, wraps each in an
	 * ExtendedMetadataDelegate with trust settings chosen by URL protocol, and loads both into a
	 * caching manager. A null location throws a NullPointerException. An unsupported protocol
	 * escapes as an unwrapped IllegalArgumentException from createMetadataProvider.
	 */
	static MetadataManager createMetadataManager(ParserPool parserPool, 
												 KeyManager keyManager, 
												 URL idpMetadataLocation, 
												 File idpMetadataCachePath, 
												 long idpMetadataMaxRefreshDelay, 
												 int idpMetadataMinRefreshDelay, 
												 URL spMetadataLocation, 
												 ExtendedMetadata spExtendedMetadata, 
												 String spHostedName,
												 boolean disableIDPTrustCheck,
												 boolean disableSPTrustCheck) throws SamlSsoConfigException
	{
		CachingMetadataManager manager = null;

		try
		{
			log.info("Creating IDP metadata provider using location: {}, cache path: {}, min refresh delay: {} and max refresh delay: {} ", 
					  idpMetadataLocation, idpMetadataCachePath, idpMetadataMinRefreshDelay, idpMetadataMaxRefreshDelay);
			
			MetadataProvider idpMetadataProvider = null;
			
			try
			{
				// Only the IDP gets the caller's cache path and refresh delays. With a cache path
				// and an http(s) location, a file-backed provider is used.
				idpMetadataProvider = createMetadataProvider(idpMetadataLocation, idpMetadataCachePath, idpMetadataMaxRefreshDelay, idpMetadataMinRefreshDelay, parserPool);
			}
			catch (final MetadataProviderException e)
			{
				throw new SamlSsoConfigException("Failed to create IDP metadata provider using location: " + idpMetadataLocation, e);
			}
			
			ExtendedMetadataDelegate idpDelegate = new ExtendedMetadataDelegate(idpMetadataProvider);
			
			// A file URL turns the trust check off whatever disableIDPTrustCheck says. Any other
			// protocol requires a signature and checks trust unless the flag disables it.
			if ("file".equals(idpMetadataLocation.getProtocol()))
			{
				log.info("Disabling metadata trust check for file-based IDP location: {}", idpMetadataLocation.toString());
				idpDelegate.setMetadataTrustCheck(false);
			}
			else
			{
				log.info("Enabling metadata trust check and signature requirement for non-file IDP location: {}", idpMetadataLocation.toString());
				idpDelegate.setMetadataTrustCheck(!disableIDPTrustCheck);
				idpDelegate.setMetadataRequireSignature(true);
			}
						
			MetadataProvider spMetadataProvider;
			
			try
			{
				// SP metadata never gets a cache file and always uses the default delays from
				// WebSsoConfigContext. An http(s) SP location therefore gets a plain
				// HTTPMetadataProvider.
				spMetadataProvider = createMetadataProvider(spMetadataLocation, null, WebSsoConfigContext.DEFAULT_METADATA_MAX_REFRESH_DELAY, WebSsoConfigContext.DEFAULT_METADATA_MIN_REFRESH_DELAY, parserPool);
			}
			catch (MetadataProviderException e)
			{
				throw new SamlSsoConfigException("Failed to create SP metadata provider using location: " + spMetadataLocation, e);
			}
			
			// Only the SP delegate carries the caller's extended metadata; the IDP delegate uses
			// the library defaults.
			ExtendedMetadataDelegate spDelegate = new ExtendedMetadataDelegate(spMetadataProvider, spExtendedMetadata);
			
			// Same protocol rule as for the IDP. For example, file:/etc/sp.xml skips the trust
			// check, while an https location requires a signature and checks trust unless
			// disableSPTrustCheck is true.
			if ("file".equals(spMetadataLocation.getProtocol()))
			{
				log.info("Disabling metadata trust check for file-based SP location: {}", spMetadataLocation.toString());
				spDelegate.setMetadataTrustCheck(false);
			}
			else
			{
				log.info("Enabling metadata trust check and signature requirement for non-file SP location: {}", spMetadataLocation.toString());
				spDelegate.setMetadataTrustCheck(!disableSPTrustCheck);
				spDelegate.setMetadataRequireSignature(true);
			}
			
			// The IDP delegate is listed before the SP delegate. The hosted SP name marks which
			// entity in the loaded metadata is this service provider.
			manager = new CustomCachingMetadataManager(Arrays.asList(idpDelegate, spDelegate));
			manager.setKeyManager(keyManager);
			manager.setHostedSPName(spHostedName);
			// Loads both providers now, so bad metadata or a failed signature check shows up here
			// as a configuration exception and not on the first login.
			manager.refreshMetadata();
		}
		catch (MetadataProviderException e)
		{
			throw new SamlSsoConfigException("Error processing SP and IDP metadata", e);
		}

		return manager;
	}
	
	
	/**
	 * Picks a provider by URL protocol: HTTP or file-backed HTTP for http and https, a filesystem
	 * provider for file, and an IllegalArgumentException for anything else. Each of these OpenSAML
	 * providers is a reloading provider, so the casts after the branches can set the refresh
	 * delays and the parser pool.
	 */
	static MetadataProvider createMetadataProvider(URL metadataLocation, final File metadataCachePath, long metadataMaxRefreshDelay, int metadataMinRefreshDelay, ParserPool parserPool) throws MetadataProviderException, SamlSsoConfigException
	{
		MetadataProvider metadataProvider = null;
		
		if ("http".equals(metadataLocation.getProtocol()) || "https".equals(metadataLocation.getProtocol()))
		{
			// Each http(s) provider gets its own daemon timer thread for refreshes. That thread
			// does not keep the JVM alive.
			final Timer timer = new Timer(true);
			final HttpClient httpClient = new HttpClient();

			// With a cache path, the file-backed provider keeps a local copy of the fetched
			// metadata at that absolute path.
			if (metadataCachePath == null)
			{
				metadataProvider = new HTTPMetadataProvider(timer, httpClient, metadataLocation.toString());
			}
			else
			{
				metadataProvider = new FileBackedHTTPMetadataProvider(timer, httpClient, metadataLocation.toString(), metadataCachePath.getAbsolutePath());
			}
		}
		else if ("file".equals(metadataLocation.getProtocol()))
		{
			try
			{
				// Going through toURI turns the URL into a file path. A URL that is not a valid
				// URI is reported as a configuration error.
				metadataProvider = new FilesystemMetadataProvider(new File(metadataLocation.toURI()));
			}
			catch (URISyntaxException e)
			{
				throw new SamlSsoConfigException("Cannot convert metadata location URL to an URI: " + metadataLocation.toString(), e);
			}
		}
		else
		{
			throw new IllegalArgumentException(String.format("Metadata location URL's protocol '%s' is not supported. Supported protocols are: file, http and https.", metadataLocation.getProtocol()));
		}
		
		((AbstractReloadingMetadataProvider) metadataProvider).setMinRefreshDelay(metadataMinRefreshDelay);
		((AbstractReloadingMetadataProvider) metadataProvider).setMaxRefreshDelay(metadataMaxRefreshDelay);
		((AbstractReloadingMetadataProvider) metadataProvider).setParserPool(parserPool);
		
		return metadataProvider;
	}
}
