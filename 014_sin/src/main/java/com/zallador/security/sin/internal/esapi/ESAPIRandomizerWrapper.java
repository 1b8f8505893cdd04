package com.zallador.security.sin.internal.esapi;

import com.zallador.security.sin.esapi.ConfigurationException;
import com.zallador.security.sin.esapi.EncryptionException;
import com.zallador.security.sin.esapi.IRandomizer;

import java.util.Set;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Randomizer;

/**
 * Implementation of IRandomizer delegating to the ESAPI Randomizer to generate random numbers, strings or GUIDs.
 */

public class ESAPIRandomizerWrapper implements IRandomizer {

	private Randomizer randomizer = null;
	
	
	/**
	 * 
	 * <p>This constructor uses the SIN API to initialize the SIN-ESAPI</p>
	 * 
	 * @param sysType - a String describing type of localOS (typically set using Systemnames like "Windows..." or "Linux")
	 */
	public ESAPIRandomizerWrapper(String sysType) throws ConfigurationException 
	{
		// ESAPI must be configured before ESAPI.randomizer() is called, so init runs first.
		ESAPIConfigurator.init(ESAPIConfigurator.SystemType.getFromString(sysType));
		randomizer = ESAPI.randomizer();
	}
	

	/**
	 * private Method copying elements of a Set<Character>-Object to a char[] - element
	 * @param charSet
	 * @return char[]-Object
	 */
	private char[] convertToCharArray(Set<Character> charSet)
	{
		// The array follows the set's iteration order, and an empty set gives an empty array. A
		// null element throws NullPointerException at charValue.
		Character[] oldArray = charSet.toArray(new Character[charSet.size()]);
		char[] charArray = new char[oldArray.length];
		for(int i = 0; i < oldArray.length; i++)
		{
			charArray[i] = oldArray[i].charValue();
		}
		
		return charArray;
	}
	
	/**
	 * Returns a random string of a desired length made up of a particular character set.
	 * 
	 * @param length the desired length of the random string to return
	 * @param characterSet the characters to use in the random string
	 * @return a random string of the desired length, from the provided character set
	 */
	@Override
	public String getRandomString( int length, Set<Character> characterSet )
	{
		// A null characterSet throws NullPointerException in convertToCharArray.
		return randomizer.getRandomString(length, this.convertToCharArray(characterSet));
	}
	
	/** 
	 * Convenience method to generate a random boolean.
	 * 
	 * @return a random boolean
	 */
	@Override
	public boolean getRandomBoolean() {
			return randomizer.getRandomBoolean();
	} 
	
	/**
	 * Returns a random integer between a min and max value.
	 * 
	 * @param min the minimum value of the random integer
	 * @param max the maximum value of the random integer
	 * @return a random integer between min and max
	 */
	@Override
	public int getRandomInteger( int min, int max ) {
		return randomizer.getRandomInteger(min, max);
	}
	

	/**
	 * Convenience method to generate a random long.
	 * @return a random long between Long.MIN_VALUE and Long.MAX_VALUE
	 */
	@Override
	public long getRandomLong() {
		return randomizer.getRandomLong();
	}
	

	/**
	 * Returns a random Filename with a specific extension. This
	 * is a useful method to generate random file names.
	 * @param extension alphanumerical extension of at most 32 characters
	 * @return a random filename with a given extension
	 */
	@Override
	public String getRandomFilename( String extension ) {

	    // An empty extension passes, because * also matches zero characters. A null extension
	    // throws NullPointerException.
	    if ( !extension.matches( "^[a-zA-Z0-9]*$" ) ) {
	         throw new IllegalArgumentException( "extension must be alphanumerical" );
	    }
	    
	    // e.g. a 33-character extension is rejected, while one of exactly 32 characters is
	    // accepted.
	    if( extension.length() > 32 ) {
	    	throw new IllegalArgumentException( "length of the extension must not be longer than 32" );
	    }
	    
	    return randomizer.getRandomFilename(extension);
	}
	
	/**
	 * Returns a random floating-point number between and min and max value.
	 * 
	 * @param min the minimum value of the random number
	 * @param max the maximum value of the random number
	 * @return a random floating-point number between min and max
	 */
	@Override
	public float getRandomReal(float min, float max) {
			return randomizer.getRandomReal(min, max);
	}
	

	/**
	 * Returns a randomly generated, cryptographically secure GUID.
	 * 
	 * @return the random GUID
	 * @throws EncryptionException 
	 */
	@Override
	public String getRandomGUID() throws EncryptionException {
		String ret = null;
		try {
			ret = randomizer.getRandomGUID();
		} catch (org.owasp.esapi.errors.EncryptionException e) {
			// The ESAPI log message becomes the message, and the ESAPI exception is kept as the
			// cause.
			throw new EncryptionException(e.getLogMessage(),e);
		}
			
		return ret;
	}
	

	/**
	 * Returns a random array of bytes of a desired length.
	 * 
	 * @param length
	 *            the desired number of bytes to return in the random byte array
	 * @return the random array of bytes
	 */
	@Override
	public byte[] getRandomBytes(int length) {
		return randomizer.getRandomBytes(length);
	}
}
