package com.zallador.security.jaas.login.helper;

import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Utility class to read and merge the various URL and other configuration options for a particular login module and its
 * associated login context. Local, if any, values take precedence over remote configuration options.
 */
public class LoginModuleConfigInitializer {
	
	public static final String rcsId = "$Id: LoginModuleConfigInitializer.java,v 1.1 2009/05/19 10:29:12 devuser Exp $";

	/**
    * The logger.
    */
	private static Logger logger = LogMgr.getInstance().getLogger(LoginModuleConfigInitializer.class);
	
	/** An empty string. */
	public static final String EMPTY_STRING = "";

	/** The remote options URL key. */
	public static final String OPTIONS_URL = "options_url";

	public static final String USE_DOMAIN_REMOTE = "UseDomainForOptionsURL";

	/** The default groups creation flag key */
	public static final String CREATE_GROUPS = "CreateGroups";
	
	/** The default user properties creation flag key */
	public static final String CREATE_USER_PROPERTIES = "CreateUserProperties";
	
	/** The default group properties creation flag key */
	public static final String CREATE_GROUP_PROPERTIES = "CreateGroupProperties";
	
   /** Is set by the initConfiguration method for later use by other methods. */
	private Map localOptions = null;
	
	/** this is the string used in options to specify number of mapping properies */
	private static final String PROPERTY_MAPPING_NUMBER="propertyMapping.number";
	
	private static final String PROP_DTD_NAME = "http://java.sun.com/dtd/properties.dtd";
	
	private static final String PROP_DTD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
	+ "    <!ELEMENT properties (comment?, entry*) >"
	+ "    <!ATTLIST properties version CDATA #FIXED \"1.0\" >"
	+ "    <!ELEMENT comment (#PCDATA) >"
	+ "    <!ELEMENT entry (#PCDATA) >"
	+ "    <!ATTLIST entry key CDATA #REQUIRED >";
	
	
	/**
	 * We just store the native configuration in the localOptions variable for now.
	 *
	 * @param options the native login module options
	 * @return an empty properties object
	 */
	public Properties initConfiguration(Map options) {
		// Options are kept by reference, not copied. initProperties and getRemoteURL read this
		// field, so this method must run before either of them.
		localOptions = options;

		if(logger.isDebugEnabled()){
			logger.debug("leaving initConfiguration() returning empty properties");
		}
		// The merged configuration comes from initProperties. This result is always empty.
		return new Properties();
	}

	/**
	 * Read the remote configuration and merge it with local options.
	 *
	 * @return the merged options, or null if the remote options URL is malformed
	 */
	public Properties initProperties(SagCredentials userCreds) {
		if(logger.isDebugEnabled()){
			logger.debug("entering initProperties()");
		}
		Properties authConfig = new Properties();
		if(logger.isDebugEnabled()){
			logger.debug("Original options: " + localOptions);
		}
		URL optionsURL = null;
		String optionsURLString = null;
		try {
			// An IOException is only logged and leaves the URL null. Processing then continues
			// with the local options alone.
			optionsURLString = getRemoteURL(userCreds);
		}
		catch (IOException ioe) {
			logger.debug("Options Url: Domain name enabled: Error in options url concationation with domain.",ioe);
		}

		// A missing or empty options_url skips the remote read, and the local options are returned
		// unchanged.
		if ((optionsURLString != null) && !"".equals(optionsURLString)) {
			if(logger.isDebugEnabled()){
				logger.debug("Remote options URL: " + optionsURLString);
			}
			try {
				optionsURL = new URL(optionsURLString);
				HashMap remoteOptions = new HashMap();
				Properties remoteProps = readOptionsFromURL(optionsURL);
				addURLProperties(remoteOptions, remoteProps);
				// Remote entries go in first so the later putAll of the old local map overwrites
				// clashes. Example: remote CreateGroups=true and local CreateGroups=false give
				// false.
				Map oldOptions = localOptions;
				localOptions = new HashMap();
				localOptions.putAll(remoteOptions);
				// now add local options, these take precedence
				localOptions.putAll(oldOptions);

				if(logger.isDebugEnabled()){
					logger.debug("After merge with remote options: " + localOptions);
				}
			}
			catch (MalformedURLException exc) {
				// readOptionsFromURL also throws MalformedURLException when neither format could
				// be read, so unreadable content ends here too.
				logger.error("SINLME0102",optionsURLString);
				
				// cannot continue without valid remote options
				return null;
			}
		}
		else{
			if(logger.isDebugEnabled()){
				logger.debug("Options Url is not specified:");
			}
		}

		if (localOptions != null) {
			authConfig.putAll(localOptions);
		}

		if(logger.isDebugEnabled()){
			logger.debug("exiting initProperties()");
		}
		return authConfig;
	}

	/**
	 * Reads propertyMapping.number and arranges all properties into Properties object and returns them
	 * 
	 */
	 public Properties getMappingPropertoes(Map options){
		// Returns null when the count is absent, not an integer, or not above zero. Indexes are
		// zero based. Example: number=2 reads propertyMapping.0.key/value and
		// propertyMapping.1.key/value.
		String mappingPropertiesNumber = (String) options.get(PROPERTY_MAPPING_NUMBER);
		int numberOfMappingProperties = 0;
		Properties mappingProperties = null;
		if(mappingPropertiesNumber != null)
		{
			try{
				numberOfMappingProperties= Integer.parseInt(mappingPropertiesNumber);
				if(numberOfMappingProperties > 0)
				{
					mappingProperties = new Properties();
				    for (int iprop = 0; iprop < numberOfMappingProperties; iprop++)
				    {
				    	String currentKeyName = "propertyMapping." + iprop + ".key";
				    	String currentValueName = "propertyMapping." + iprop + ".value";
				    	String curKey = (String) options.get(currentKeyName);
				    	String curValue = (String) options.get(currentValueName);
				    	
				    	// Properties rejects null, so every index below the count needs both a key
				    	// and a value entry. A repeated key keeps the value of the higher index.
				    	mappingProperties.setProperty(curKey, curValue);
				    	
				    }
				}
			}
			catch(NumberFormatException nfe){
				// A non-numeric count is only logged, and the method returns null.
				logger.error("SINLME0103");

			}
		}
		return mappingProperties;
	}

	/**
	 * Reads a set of properties that starts with the passed in parameter from a URL.
	 *
	 * @param templateUrl     The URL to read from
	 * @param templateSection The section name that indicates which properties to read
	 * @return The read properties
	 */
	public Properties readProperties(URL templateUrl, String templateSection) {
		Properties theProps = null;
		try {
			InputStream theIS = templateUrl.openStream();
			Properties theTempProps = new Properties();
			try {
				theTempProps.load(theIS);
			}
			finally {
				theIS.close();
			}
			theProps = new Properties();
			for (Enumeration enu = theTempProps.propertyNames(); enu.hasMoreElements(); ) {
				final String theKey = (String) enu.nextElement();
				// The section prefix and the dot separator are stripped. Example: section
				// "ldap" turns key "ldap.host" into "host".
				if (theKey.startsWith(templateSection + ".")) {
					final String value = theTempProps.getProperty(theKey);
					final String theNewKey = theKey.substring(templateSection.length() + 1);
					theProps.setProperty(theNewKey, value);
				}
			}
		}
		catch (IOException exc) {
			logger.error("SINLME0104",templateUrl.toString());
		}
		// Null when the URL could not be read.
		return theProps;
	}

	/**
	 * Creates the URL based on the generic config and a user.
	 *
	 * @return The remote options URL
	 * @throws IOException 
	 */
	protected String getRemoteURL(SagCredentials userCreds) throws IOException {
		if(logger.isDebugEnabled()){
			logger.debug("getRemoteURL: enter");
		}
		String theURL = (String) localOptions.get(OPTIONS_URL);
		String useDomainString = (String)localOptions.get(USE_DOMAIN_REMOTE);
		// The domain is appended only when a URL is set, the flag is "true" in any case, and the
		// credentials carry a domain.
		if (theURL != null && "true".equalsIgnoreCase(useDomainString) && userCreds.getDomainName()!=null) {
			URL theNormalizedURL = createNormalizedURL(theURL,userCreds.getDomainName());
			if (theNormalizedURL == null) {
				throw new MalformedURLException(theURL);
			}
			theURL = theNormalizedURL.toString();
		}
		if(logger.isDebugEnabled()){
			logger.debug("getRemoteURL: URL created: "+theURL);
		}
		return theURL;
	}

	/**
	 * Create a normalized URL
	 * @param optionURL the base options URL
	 * @param domain the domain name appended to the URL path
	 * @return the encoded URL, or null if it could not be created
	 */
	private URL createNormalizedURL(String optionURL, String domain) {		
		if(logger.isDebugEnabled()){
			logger.debug("createNormalizedURL: optionURL="+optionURL+", domain="+domain);
		}
		URL optionsUrl = null;
		try {
			optionsUrl = new URL(optionURL);

			// The multi-argument URI constructor quotes characters that are illegal in a path,
			// such as a space becoming %20. The domain is appended with no separator: path
			// "/opts/" plus "DOM" gives "/opts/DOM". User info, query and fragment of the
			// configured URL are dropped.
			URI uri = new URI(optionsUrl.getProtocol(), null, optionsUrl.getHost(), optionsUrl.getPort(), optionsUrl.getPath() + domain, null, null);
			optionsUrl = uri.toURL();
			if(logger.isDebugEnabled()){
				logger.debug("createNormalizedURL: encoded: "+optionsUrl);
			}
			return optionsUrl;
		}
		catch (Exception exc) {   
			if(logger.isDebugEnabled()){
				logger.debug("createNormalizedURL: exception in encoding oprtions URL.",exc);
			}
			return null;
		}            
	}

	/**
	 * Read the options properties from a URL.
	 *
	 * @param optionsURL The URL to read from
	 * @return The read properties
	 */
	protected Properties readOptionsFromURL(URL optionsURL) throws MalformedURLException {
		Properties theProps = null;
		boolean isXML = true;
		try {
			InputStream theIS = optionsURL.openStream();
			try {
				theProps = loadFromXML(theIS);
			}
			finally {
				theIS.close();
			}
		}
		catch (InvalidPropertiesFormatException pfex) {
			// This catch must come before the IOException one, because
			// InvalidPropertiesFormatException is an IOException subclass. Only this format error
			// leads to the plain-properties retry below. Other I/O errors do not retry.
			isXML = false;
			logger.error("SINLME0105",optionsURL.toString(),pfex.getMessage());
		}
		catch (IOException exc) {
			logger.error("SINLME0106",optionsURL.toString(),exc.getMessage());
		}

		if (!isXML) {
			//try other format
			try {
				// The stream is opened again because the XML attempt already consumed the first
				// one.
				InputStream theIS = optionsURL.openStream();
				theProps = new Properties();
				try {
					theProps.load(theIS);
				}
				finally {
					theIS.close();
				}
			}
			catch (IOException exc) {
				logger.error("SINLME0107",optionsURL.toString(),exc.getMessage());
			}
		}
		if(logger.isDebugEnabled()){
			logger.debug("Read options from URL: " + theProps);
		}

		// Null means no format could be read. It is reported as MalformedURLException so that
		// initProperties returns null.
		if (theProps == null) {
			throw new MalformedURLException();
		}
		else {
			return theProps;
		}
	}

	/**
	 * Loads all of the properties represented by the XML document on the specified input stream into a new properties
	 * table.
	 *
	 * @param in the input stream from which to read the XML document.
	 * @throws IOException                      if reading from the specified input stream results in an
	 *                                          <tt>IOException</tt>.
	 * @throws InvalidPropertiesFormatException Data on input stream does not constitute a
	 *                                          valid XML document with the mandated document type.
	 * @throws NullPointerException             if <code>in</code> is <code>null</code>.
	 * @see <a href="http://java.sun.com/dtd/properties.dtd"> &lt;!ELEMENT properties (comment?, entry*) &gt;
	 *      &lt;!ATTLIST properties version CDATA #FIXED "1.0"&gt; &lt;!ELEMENT comment (#PCDATA)&gt;
	 *      &lt;!ELEMENT entry (#PCDATA)&gt; &lt;!ATTLIST entry key CDATA #REQUIRED&gt; </a>
	 */
	private Properties loadFromXML(InputStream in) throws IOException, InvalidPropertiesFormatException {
		if (in == null)
			throw new NullPointerException();
		DocumentBuilderFactory factory = DocumentBuilderFactory
		.newInstance();
		// With validation on and the handler below rethrowing every problem, any DTD violation or
		// even a warning aborts the parse. That becomes an InvalidPropertiesFormatException and
		// leads to the plain-format retry.
		factory.setValidating(true);
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			throw new Error(e); // Should not happen
		}
		builder.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) throws SAXException {
				throw e;
			}

			public void error(SAXParseException e) throws SAXException {
				throw e;
			}

			public void fatalError(SAXParseException e) throws SAXException {
				throw e;
			}
		});
		// only the properties DTD may be resolved, any other external entity is rejected
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId,
					String systemId) throws SAXException, IOException {
				// The properties DTD is served from the in-memory PROP_DTD, so validating never
				// fetches it over the network.
				if (systemId.equals(PROP_DTD_NAME)) {
					InputSource result = new InputSource(
							new StringReader(PROP_DTD));
					result.setSystemId(PROP_DTD_NAME);
					return result;
				}
				throw new SAXException("Invalid DOCTYPE declaration: "
						+ systemId);
			}
		});
		Properties result = new Properties();
		try {
			Document doc = builder.parse(in);
			NodeList entries = doc.getElementsByTagName("entry");
			if (entries == null)
				return result;
			int entriesListLength = entries.getLength();
			for (int i = 0; i < entriesListLength; i++) {
				Element entry = (Element) entries.item(i);
				String key = entry.getAttribute("key");
				String value = entry.getTextContent();
				// When two entries share a key, the later one in document order wins.
				result.put(key, value);				
			}
			
		}
		catch (SAXException e) {
			throw new InvalidPropertiesFormatException(e);
		}
		return result;
	}


	/**
	 * Copies all URL input properties into the given options map.
	 *
	 * @param someOpts      the map receiving the properties
	 * @param urlProperties the properties read from the URL
	 */
	protected void addURLProperties(HashMap someOpts, Properties urlProperties) {
		// propertyNames also includes keys from the defaults of urlProperties, and existing keys
		// in someOpts are overwritten.
		for (Enumeration enu = urlProperties.propertyNames(); enu.hasMoreElements(); ) {
			final String key = (String) enu.nextElement();
			final String value = urlProperties.getProperty(key);
			someOpts.put(key, value);
		}
	}
}
