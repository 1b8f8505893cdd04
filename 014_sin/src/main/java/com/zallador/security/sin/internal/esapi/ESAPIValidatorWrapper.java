/*
 * Validates untrusted strings and converts them to numbers, dates or pattern-checked text by
 * delegating to an ESAPI DefaultValidator. The constructor first runs the one-time ESAPI
 * configuration, mapping the OS name to a system type, and only then builds the validator, so the
 * merged validation rules are in place. Every method passes a fixed context name and allowNull set
 * to false. Each one rewraps ESAPI's ValidationException into this package's type, and returns
 * null when ESAPI raises an IntrusionException.
 */
package com.zallador.security.sin.internal.esapi;

import com.zallador.security.sin.esapi.ConfigurationException;
import com.zallador.security.sin.esapi.IValidator;
import com.zallador.security.sin.esapi.ValidationException;

import java.text.DateFormat;
import java.util.Date;

import org.owasp.esapi.Validator;
import org.owasp.esapi.errors.IntrusionException;
import org.owasp.esapi.reference.DefaultValidator;

/**
 * Implementation of IValidator delegating to the ESAPI DefaultValidator
 *
 */
public class ESAPIValidatorWrapper implements IValidator {

    /**
     * Built once by the constructor, after ESAPI has been configured, and shared by all validation
     * methods.
     */
    protected Validator validator = null;
    /**
     * Passed as ESAPI's allowNull argument in every call, so null or empty input is reported as a
     * validation error rather than accepted.
     */
    private boolean allowNull = false;


    /**
     *  <p> This constructor uses the SIN API to initialize the SIN-ESAPI</p>
     * @param sysType - a String describing type of localOS (typically set using System names like "Windows..." or "Linux")
     */
    public ESAPIValidatorWrapper(String sysType) throws ConfigurationException
    {
        // Must run before DefaultValidator is created; init works only on the first call, so a
        // later wrapper with a different sysType still uses the first configuration.
        ESAPIConfigurator.init(ESAPIConfigurator.SystemType.getFromString(sysType));
        validator = new DefaultValidator();
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public Double getValidDouble( String input, double minValue, double maxValue )
      throws ValidationException
    {
        Double ret = null;
        try {
            ret = validator.getValidDouble("getValidDouble", input, minValue, maxValue, allowNull);
        } catch (org.owasp.esapi.errors.ValidationException e) {
        	// Keeps ESAPI's log message as the message and the original exception as the cause.
        	throw new ValidationException(e.getLogMessage(),e);
        } catch (IntrusionException e) {
        	//intrusion is ignored, null is returned
		}
        
        // Null here means an IntrusionException was caught and ignored.
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getValidInteger( String input,
                                    int minValue, int maxValue )
            throws ValidationException {

        Integer ret = null;
        try {
            ret = validator.getValidInteger("getValidInteger", input, minValue, maxValue, allowNull);
        } catch (org.owasp.esapi.errors.ValidationException e) {
        	throw new ValidationException(e.getLogMessage(),e);
        } catch (IntrusionException e) {
        	//intrusion is ignored, null is returned
		}
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getValidLong( String input, long minValue, long maxValue )
        throws ValidationException
      {
    	  
    	  Long ret = null;
          try {
		        //only whole numbers are valid longs
		        Double derivedNumber = validator.getValidNumber("getValidLong", input, minValue, maxValue, allowNull);
		        
		        // Rejects fractional values: 3.5 rounds to 4, which differs from 3.5, so it fails;
		        // 3.0 rounds to 3 and passes.
		        if(!derivedNumber.equals(Double.valueOf(Math.round(derivedNumber))))
		        {
		        		// This is the package's own exception type, so the ESAPI catch below does
		        		// not rewrap it; it propagates with the raw input in its message.
		        		throw new ValidationException("Number " + input + " is no valid Long number");
		        }
		        
		        // Math.round on a double yields a long, which is boxed into the Long result.
		        ret = Math.round(derivedNumber);
          }catch (org.owasp.esapi.errors.ValidationException e) {
          	throw new ValidationException(e.getLogMessage(),e);
          } catch (IntrusionException e) {
          	//intrusion is ignored, null is returned
		  }
          
          return ret;
      
      }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Date getValidDate( String input, DateFormat format)
            throws ValidationException {

        Date ret = null;
        try {
            ret = validator.getValidDate("getValidDate", input, format, allowNull);
        } catch (org.owasp.esapi.errors.ValidationException e) {
        	throw new ValidationException(e.getLogMessage(),e);
        } catch (IntrusionException e) {
        	//intrusion is ignored, null is returned
		}
        
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValidEmail( String input )
            throws ValidationException {
        
    	String ret = null;
    	try {
    		// Checks against the regex named Email in the loaded validation properties, with a cap
    		// of 256 characters.
    		ret = validator.getValidInput("getValidEmail", input, "Email", 256, allowNull);
        } catch (org.owasp.esapi.errors.ValidationException e) {
        	throw new ValidationException(e.getLogMessage(),e);
        } catch (IntrusionException e) {
        	//intrusion is ignored, null is returned
		}
    	
    	return ret;
    }

    
    @Override
    public String getValidURL( String input )
            throws ValidationException {
        
    	String ret = null;
    	try {
			// Uses the URL regex rule with a cap of 2000 characters.
			ret = validator.getValidInput("getValidURL", input, "URL", 2000, allowNull);
        } catch (org.owasp.esapi.errors.ValidationException e) {
        	throw new ValidationException(e.getLogMessage(),e);
        } catch (IntrusionException e) {
        	//intrusion is ignored, null is returned
		}
    	
    	return ret;
    }

    
    @Override
    public String getValidString( String input, int maxLength )
            throws ValidationException {
        	
        String ret = null;
        try {
            // Uses the SafeString rule; the caller's maxLength is the only length cap here.
            ret = validator.getValidInput( "getValidString", input, "SafeString", maxLength, allowNull);
        } catch (org.owasp.esapi.errors.ValidationException e) {
        	throw new ValidationException(e.getLogMessage(),e);
        } catch (IntrusionException e) {
        	//intrusion is ignored, null is returned
		}
        
        return ret;
    }



}
