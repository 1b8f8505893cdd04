package com.zallador.security.sin.esapi;

import com.zallador.security.sin.internal.esapi.ESAPIRandomizerWrapper;
import com.zallador.security.sin.internal.esapi.ESAPIValidatorWrapper;
import com.zallador.security.sin.internal.esapi.OWASPEncodingWrapper;
import com.zallador.security.sin.internal.esapi.SAGCustomEncoder;
import com.zallador.security.sin.internal.esapi.SAGCustomValidator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Factory Class implementation to get access to either "default"(OWASP accepted) or extended Validator and Encoder Interfaces
 */

public class ServiceFactory implements IServiceFactory
{

	/**
	 * Defaults to the JVM os.name. A value starting with "WIN", in any case, means WIN and any
	 * other value means UNIX.
	 */
	private String sysType = System.getProperty("os.name");
	
	public ServiceFactory()
	{
		//DO NOTHING
	}
	
	/**
     * Implementation to get OS type from context provided to initialize sin-esapi configuration. At the moment handles OSGI API only
     * @deprecated use ServiceFactory(String sysType)
     * @param ctx - org.osgi.framework.BundleContext implementation
     */
    @Deprecated
	public ServiceFactory(Object ctx)
	{
		
        // A null context is rejected instead of silently keeping os.name.
        if(ctx == null)
        {
        		throw new IllegalArgumentException("null ctx provided. Please provide org.osgi.framework.BundleContext object");
        }
        
        // This check has no effect. Any object with a public getProperty(String) method is used.
        if(!ctx.getClass().getName().equals("org.osgi.framework.BundleContext"))
        {
        		//other context types are accepted as well
        }
        
        //if the property can't be read, the OS type from the system properties is kept
        try 
        {
			// The method is looked up by reflection, so no OSGi type is needed on the classpath.
			Method m = ctx.getClass().getMethod("getProperty",new Class[] {String.class});
			// If osgi.os is null, os.name stays. A result that is not a String throws
			// ClassCastException, which the catch does not list.
			String osgiOs = (String) m.invoke(ctx, new Object[] {"osgi.os"});
			if (osgiOs != null)
			{
				sysType = osgiOs;
			}
		}
        catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) 
        {
			
		}
	}
	
	/**
     * Implementation to get OS type from context provided to initialize sin-esapi configuration.
     * @param sysType
     */
	public ServiceFactory(String sysType)
	{
		// Only null is rejected. An unknown value is accepted and later maps to UNIX.
		if(sysType == null)
        {
        		throw new IllegalArgumentException("null sysType provided. Please provide result of BundleContext.getProperty(\"osgi.os\") call or required OS type value");
        }
        
        this.sysType = sysType;
	}
	
    /**
	 * @return default OWASP accepted IValidator reference
	 */
	@Override
	public IValidator getValidator() throws ConfigurationException{
		// A new wrapper is created per call. The ESAPI configuration is loaded only once, so the
		// sysType of later factories does not change the validation file already loaded.
		return new ESAPIValidatorWrapper(sysType);
	}

	/**
	 * @return extended IValidatorExtended reference
	 */
	@Override
	public IValidatorExtended getValidatorExtended() throws ConfigurationException{
		return new SAGCustomValidator(sysType);
	}
	
	/**
	 * @return default OWASP accepted IEncoder reference
	 */
	@Override
	public IEncoder getEncoder()throws ConfigurationException	{
		return new OWASPEncodingWrapper(sysType);
	}
	
	/**
	 * @return default OWASP accepted IRandomizer reference
	 */
	@Override
	public IRandomizer getRandomizer()throws ConfigurationException	{
		return new ESAPIRandomizerWrapper(sysType);
	}
	
	/**
	 * @return extended IEncoderExtended reference
	 */
	@Override
	public IEncoderExtended getEncoderExtended()throws ConfigurationException	{
		return new SAGCustomEncoder(sysType);
	}
	
}
