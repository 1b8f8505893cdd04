package com.zallador.security.sin.esapi;

import java.util.Set;

/**
 * The Randomizer interface defines a set of methods used with a strong pseudo-random number generator (PRNG).
 */
public interface IRandomizer {
	
	
	/**
	 * The characters are taken from characterSet. Because it is a Set, no character can appear
	 * twice in it.
	 */
	public String getRandomString( int length, Set<Character> characterSet );
	
	public boolean getRandomBoolean();
	
	
	public int getRandomInteger( int min, int max );
	

	public long getRandomLong();
	

	public String getRandomFilename( String extension );
	

	public float getRandomReal(float min, float max);
    
	

	/**
	 * This is the only method here that declares a checked exception.
	 */
	public String getRandomGUID() throws EncryptionException;
    

	public byte[] getRandomBytes(int length);
}
