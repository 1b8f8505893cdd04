package com.zallador.security.sin.internal.esapi;

import com.zallador.security.sin.esapi.ConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.configuration.EsapiPropertyManager;
import org.owasp.esapi.reference.DefaultSecurityConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for initialisation of ESAPI - Environment.  This class knows which  System and which location the properties-files are at 
 */
public class ESAPIConfigurator 
{
	
	private static final String SIN_ESAPI_RESOURCES = "com.zallador.sin.esapi.resources";
	private static final Logger LOG = LoggerFactory.getLogger(ESAPIConfigurator.class);
	/**
	 * These static fields are shared by every wrapper. Once configAlreadySet is true, init returns
	 * without reading any file or looking at its argument.
	 */
	private static boolean configAlreadySet = false;	
	private static Properties ESAPIproperties = null;
	/**
	 * Null until init has run once. It keeps the system type of that first call, even if later
	 * callers pass another one.
	 */
	private static SystemType sysType = null;
	private final static String ESAPI_PROPERTIES_FILENAME="ESAPI.properties";
	
	/**
	 * Enum defining the type of operating system
	 */
	public static enum SystemType 
	{
        WIN(0), UNIX(1);
        
        //used if a SystemType-Object shall be equal to another 
        SystemType(SystemType t)
        {
        	this(t.getKey());
        }
        
        SystemType(int key)
        {
        	this.key = key;
        }
        
        private int key;

        public int getKey(){
            return key;
        }
        
        /**
         * Method mapping a String representing a OSType
         * @param sysType
         * @return SystemType-Object
         */
        public static SystemType getFromString(String sysType)
        {
        	SystemType tmp = null;
        	// Any value starting with "WIN" in any case maps to WIN, e.g. "Windows 10". Everything
        	// else, such as "Linux" or "Mac OS X", maps to UNIX. A null argument throws
        	// NullPointerException here.
        	if(sysType.toUpperCase().startsWith("WIN"))
        	{
        		tmp = SystemType.WIN;
        	}
        	else
        	{
        		tmp = SystemType.UNIX;
        	}
        	
        	return tmp;
        }

    }
	
	/**
	 * @return ESAPIproperties-Object
	 */
	public static Properties getESAPIproperties() 
	{
		// Null until init has run.
		return ESAPIproperties;
	}
	
	/**
	 * @return Type of System 
	 */
	public static SystemType getSysType() 
	{
		return sysType;
	}

	private ESAPIConfigurator()
	{
		//private constructor
	}
	
	/**
	 * Method to initialize the ESAPI (only done once):
	 * 
	 * 	ESAPI.properties is loaded from the directory set as system property "com.zallador.sin.esapi.resources" (failing if the
	 * property is set but the file doesn't exist). Otherwise it is loaded from the directory set as system property 
	 * "osgi.configuration.area" if it exists there, otherwise the internal ESAPI.properties is used.
	 * 	Based on SystemType the validation properties are loaded from the classpath and merged into the ESAPI properties,
	 * which then override the ESAPI configuration.
	 */
	public static void init(SystemType tmpSysType) throws ConfigurationException
	{
		Properties validatorProperties = null;
		String validationPropertiesFilename = null;
		InputStream stream = null;
		
		// Configuration is loaded only on the first call. ESAPI is overridden once with the merged
		// properties.
		if(!configAlreadySet)
		{
			ESAPIproperties = new Properties();
			
			//load esapi file (chk system property first)
			String esapiSysProp = System.getProperty(SIN_ESAPI_RESOURCES);
			
			File f = null;
			if (null != esapiSysProp) 
			{
				LOG.info("Using '"+esapiSysProp+"/"+ESAPI_PROPERTIES_FILENAME+"'");
				// chk if path is actually a path/URI
				try 
				{
					// Accepts a URI such as file:/opt/conf. A plain path fails here instead:
					// "/opt/conf" is not an absolute URI, so File(URI) throws
					// IllegalArgumentException, and "C:\conf" throws URISyntaxException. In both
					// cases f stays null.
					f = new File(new File(new URI(esapiSysProp)), ESAPI_PROPERTIES_FILENAME);
				} 
				catch (URISyntaxException | IllegalArgumentException e) 
				{
					// it wasn't a path/URI
				}
				
				// else use it as a plain directory name
				if (f == null) 
				{
					f = new File(esapiSysProp, ESAPI_PROPERTIES_FILENAME);
				}
				
				// if the property is set, the file must exist. There is no fallback!
				if (!f.exists()) 
				{
					// When the property is set, a missing file is fatal. Nothing falls back to the
					// profile directory or to the internal file.
					LOG.error(String.format("System property %s is set, but file '%s' doesn't exist",SIN_ESAPI_RESOURCES,esapiSysProp+"/"+ESAPI_PROPERTIES_FILENAME));
					throw new ConfigurationException("System property com.zallador.sin.esapi.resources is set, but file doesn't exist '"+esapiSysProp+"/"+ESAPI_PROPERTIES_FILENAME+"'");							
				}
				
				//load the file
				try 
				{
					stream = new FileInputStream(f);	
				} 
				catch (FileNotFoundException e) 
				{
					LOG.error(String.format("%s not found",esapiSysProp+"/"+ESAPI_PROPERTIES_FILENAME));
					throw new ConfigurationException("Error loading '"+esapiSysProp+"/"+ESAPI_PROPERTIES_FILENAME+"'", e);
				}
			} 
			else 
			{
				// chk for existence of the file in the profile's configuration directory
				String profileConfigDir = System.getProperty("osgi.configuration.area");
			
				if (null != profileConfigDir) 
				{
					LOG.info("Using '"+profileConfigDir+"/"+ESAPI_PROPERTIES_FILENAME+"'");
					// chk if path is actually a path/URI
					try 
					{
						// Same URI-or-path handling as for the system property above.
						f = new File(new File(new URI(profileConfigDir)), ESAPI_PROPERTIES_FILENAME);
					} 
					catch (URISyntaxException | IllegalArgumentException e) {
						// it wasn't a path/URI
					}
					
					// else use it as a plain directory name
					if (f == null) 
					{
						f = new File(profileConfigDir, ESAPI_PROPERTIES_FILENAME);
					}
					
					//if found, load the file
					if (f.exists()) 
					{
						try 
						{
							stream = new FileInputStream(f);	
						} 
						catch (FileNotFoundException e) 
						{
							LOG.error(String.format("%s not found",profileConfigDir+"/"+ESAPI_PROPERTIES_FILENAME));
							throw new ConfigurationException("Error loading '"+profileConfigDir+"/"+ESAPI_PROPERTIES_FILENAME+"'", e);

						}
					} 
					else 
					{
						//file not found, load internal
						LOG.info("Using internal "+ESAPI_PROPERTIES_FILENAME);
						stream = ESAPIConfigurator.class.getResourceAsStream("/"+ESAPI_PROPERTIES_FILENAME);
					}
				} 
				else  
				{
					//no config-directory set, load internal
					LOG.info("Using internal "+ESAPI_PROPERTIES_FILENAME);
					stream = ESAPIConfigurator.class.getResourceAsStream("/"+ESAPI_PROPERTIES_FILENAME);
				}
			}
			
			//internal file not found
			if(stream == null)
			{
				LOG.error(String.format("%s not found",ESAPI_PROPERTIES_FILENAME));
				throw new ConfigurationException("/"+ESAPI_PROPERTIES_FILENAME+" not found");
			}
			
			//load the esapi properties from stream
			try 
			{
				// stream is whichever one the branches above opened.
				ESAPIproperties.load(stream);
			} 
			catch (IOException e) 
			{
				  LOG.error(String.format("Error loading %s",ESAPI_PROPERTIES_FILENAME));
				  throw new ConfigurationException(e);
			}
			finally{
				try 
				{
					stream.close();
				} 
				catch (IOException e) 
				{
					// ignored
				}
			}
			
			
			//creating a utility object for validation properties
			validatorProperties = new Properties();
			// The validation file is chosen by the tmpSysType argument, not by anything read from
			// ESAPI.properties.
			LOG.debug("Successfully loaded "+ESAPI_PROPERTIES_FILENAME+" with keys: "+ESAPIproperties.stringPropertyNames());
			
			//loading the validation file (based depending on config)
			switch(tmpSysType)
			{
				case WIN:
					validationPropertiesFilename = "validation_win.properties";
					break;
				case UNIX:
					validationPropertiesFilename = "validation_unix.properties";
					break;
				default:
					// Unreachable with the two current constants. It only fires if a constant is
					// added without a matching file.
					throw new IllegalArgumentException("Found no validation - configuration for system type: "+tmpSysType+"!");
			}
			
			LOG.debug("System Type of Configuration is: "+tmpSysType);
			// Recorded only on this first initialization.
			sysType = tmpSysType;
			// Points ESAPI at the validation file for this system type. It is set before the merge
			// below.
			ESAPIproperties.setProperty("Validator.ConfigurationFile", validationPropertiesFilename);
			
			//load validation properties from stream
			stream = ESAPIConfigurator.class.getResourceAsStream("/"+validationPropertiesFilename);	
			
			//not found
			if(stream ==null)
			{
				LOG.error(String.format("%s not found",validationPropertiesFilename));
				  throw new ConfigurationException("/"+validationPropertiesFilename+" not found");
			}
			
			try 
			{
				validatorProperties.load(stream);
			} 
			catch (IOException e) 
			{
				  LOG.error(String.format("Error loading %s",validationPropertiesFilename));
				  throw new ConfigurationException(e);
			}
			finally{
				if(stream != null){
					try 
					{
						stream.close();
					} 
					catch (IOException e) 
					{
						// ignored
					}
				}
			}
			
			// Next, all validation keys are merged in. On a clash they replace the value from
			// ESAPI.properties.
			LOG.debug("Successfully loaded "+validationPropertiesFilename+": "+validatorProperties.toString());

			// all validation properties are put into the ESAPI properties
			ESAPIproperties.putAll(validatorProperties);
			
			//to initialize the ESAPI-Library
			configAlreadySet = true;
			// The flag is set before override runs, so an exception thrown by override is not
			// followed by a retry on later calls.
			DefaultSecurityConfiguration configuration = new DefaultSecurityConfiguration(ESAPIproperties);
			// ESAPI 2.2.0.0 builds no property manager from Properties, so its get*Prop methods would
			// throw NullPointerException: set the one its other constructors make.
			try 
			{
				Field propertyManager = DefaultSecurityConfiguration.class.getDeclaredField("esapiPropertyManager");
				propertyManager.setAccessible(true);
				propertyManager.set(configuration, new EsapiPropertyManager());
			} 
			catch (ReflectiveOperationException | IOException e) 
			{
				throw new ConfigurationException("Error creating the ESAPI property manager", e);
			}
			ESAPI.override(configuration);
		}

	}
}
