package com.zallador.security.sin.esapi;

import java.io.IOException;
import java.io.InputStream;

/**
 * Extended Validator Interface 
 */
public interface IValidatorExtended extends IValidator {

	/**
     * Returns a canonicalized and validated existing directory path. This implementation only accepts
     * an existing directory.
     *
     * USE THIS METHOD WHEN YOUR USE CASE EXPLICITLY SAYS YOU WANT AN EXISTING DIRECTORY!
     *
     * For a non I/O validation option please use getValidDirectoryPathLocalOS() instead.
     *
     * @param input the actual input data to validate, in this case a directory path
     * @param parentDir the parent directory
     * @return the valid existing directory path
     * @throws ValidationException
     */
    public String getValidExistingDirectoryPathLocalOS(String input, String parentDir)throws ValidationException;
   

	/**
     * Returns a canonicalized and validated directory path. This implementation only validates
     * the input, not the directory itself. This method only examines
     * the path provided, and does not perform any I/O, a directory with such a name might not exist on the underlying filesystem.
     *
     * Use this method if you like to explicitly allow also non existing paths to be validated.
     *
     * @param input the actual input data to validate, in this case a directory path
     * @param parentDir the parent directory
     * @return the valid directory path
     * @throws ValidationException
     */
    public String getValidDirectoryPathLocalOS(String input, String parentDir)throws ValidationException;
    

    /**
     * Returns a canonicalized and validated file path. This implementation only validates the input path,
     * not the actual file. This method only examines the path provided, and does not perform any I/O.
     *
     * For a validation that also requires the file to exist please use getValidExistingFilePathLocalOS() instead.
     *
     * @param input the actual input data to validate, in this case a path
     * @param approvedPath the approved path for the input provided
     * @return the valid filepath
     * @throws ValidationException
     */
    public String getValidFilePathLocalOS(String input, String approvedPath ) throws ValidationException;
    
    /**
     * Returns a canonicalized and validated existing file path. This implementation checks that the file
     * exists.
     *
     * USE THIS METHOD WHEN YOUR USE CASE EXPLICITLY SAYS YOU WANT AN EXISTING FILE!!!
     *
     * For a pure non I/O validation option please use getValidFilePathLocalOS() instead.
     *
     * @param input the actual input data to validate, in this case a path
     * @param approvedPath the path for the input provided
     * @return the valid existing filepath
     * @throws ValidationException
     */
    public String getValidExistingFilePathLocalOS(String input, String approvedPath) throws ValidationException;

	    /**
     * Checks if given zipStream is safe, i.e. the unpacked stream does not grow bigger than allowed.
     *
     * Caution!!! <br>
     * This method will only work for verbose ZIP encodings.
     * This limitation is caused by the ZipInputStream Java base class implementation!
     *
     * @param zipStream the InputStream to be checked
     * @param thresholdbytes the maximum number of bytes allowed
     * @throws ValidationException is thrown if the stream is not safe.
     * @throws IOException is thrown if the stream can't be read
     */
	public void checkIsZipFileSafe(InputStream zipStream, long thresholdbytes) throws ValidationException, IOException;

		 /**
     * Checks if given zipStream does not contain more zip entries within than allowed.
     *
     * Caution!!! <br>
     * This method will only work for verbose ZIP encodings.
     * This limitation is caused by the ZipInputStream Java base class implementation!
     *
     * @param zipStream the InputStream to be checked
     * @param maxFileCount the maximum number of ZipEntries allowed to be contained in the given stream
     * @throws ValidationException is thrown if the stream contains more ZipEntries than allowed or if any validation error occurs.
     * @throws IOException is thrown if the stream doesn't contain valid ZIP data at all
     */
     public void checkZipFileWithFileCount(InputStream zipStream, int maxFileCount) throws ValidationException, IOException;

	 /**
     * Checks if the entries of given zipStream would not be extracted outside of the target directory (zip slip).
     *
     * Caution: This method only works for verbose ZIP encodings.
     * This limitation is caused by the ZipInputStream Java base class implementation!
     *
     * @param zipStream the InputStream to be checked
     * @return The total number of ZipEntries found within the zipStream.
     * @throws ValidationException is thrown if the check fails.
     * @throws IOException is thrown if the stream can't be read
     */
	public long checkZipSlipSafe(InputStream zipStream) throws ValidationException, IOException;

}
