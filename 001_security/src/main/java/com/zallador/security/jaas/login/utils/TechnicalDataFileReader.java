package com.zallador.security.jaas.login.utils;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

/**
 * It is a base class for all kinds of technical data file reader.
 * The file have a specific version and implement this concept.
 */
@Deprecated
public abstract class TechnicalDataFileReader {
	
    public static final String rcsId = "$Id: TechnicalDataFileReader.java 845750 2013-04-16 12:14:50Z jdoe $";
	private static Logger logger = LogMgr.getInstance().getLogger(TechnicalDataFileReader.class);
	
	private  static final String COMMENT_SYMBOL = "*";
    // ****************************** private constants *****************************//
    private static final int MAX_VERSION_LENGTH = 3;

	// ****************************** protected constants *****************************//
	protected static final String USER_IDENTIFIER = "user:";
	protected static final String REGEX_COLON = ":";
	// *********************************members****************************************//
	protected String technicalFileName = null;
	/**
	 * Expected file version; the value after "version:" must equal this string exactly, so with
	 * the default only "1.1" is accepted.
	 */
	protected String versionNumber = "1.1";
	/**
	 * Required size of the key file in bytes, checked before any byte is read.
	 */
	protected int keyLength = 64;
	/**
	 * Never reset, so a second load on the same instance skips the version check and appends to
	 * crrentUsers again.
	 */
	boolean versionChecked = false;
	protected List<String> crrentUsers = new LinkedList<String>();
	// *********************************methods****************************************//
	
	public TechnicalDataFileReader(String fileName) {
		technicalFileName = fileName;
	}
	/**
	 * Loads the technical user info from technical file into the memory
	 * 
	 * @throws SagGeneralSecurityException
	 */
	protected void loadDataFromFile() throws SagGeneralSecurityException {

		if (logger.isDebugEnabled()) {
			logger.debug("Entering lodaTechnicalUser.");
		}

		// Open the file
		File techUseFile = new File(technicalFileName);

		// A missing path and a directory are both rejected before any read is attempted.
		if (!techUseFile.exists() || !techUseFile.isFile()) {
			throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, "File "
					+ technicalFileName + " does not exist.");
		}

		try {
			FileInputStream fstream = new FileInputStream(techUseFile);

			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;

			try {
			while ((strLine = br.readLine()) != null) {
				// skip comments
				if (strLine.trim().startsWith(COMMENT_SYMBOL)) {
					// Comment lines are skipped before the version check, so a commented-out
					// "version:" line never counts.
					continue;
				}

				// check version
				if (!versionChecked) {
					// Every non-comment line is tried until one "version:" line passes. User lines
					// that come before it are still collected.
					checkFileVersion(strLine);
				}

				// only read values beginning with user:
				if (strLine.trim().startsWith(USER_IDENTIFIER)) {
					// The raw line is stored, including the "user:" prefix and any leading spaces;
					// no parsing happens here.
					crrentUsers.add(strLine);
				}
			}
			
			} finally {
			br.close();
			in.close();
			}

			// version not checked
			if (!versionChecked) {
				// A file without an accepted "version:" line is rejected even when it holds user
				// lines.
				String errorMessage = "There is no version specified in file " + technicalFileName;
				logger.error("SINRME0102", new Object[] { technicalFileName });
				throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
			}
		} catch (IOException ioe) {
			String errorMessage = "Cannot open file " + technicalFileName + " " + ioe.toString();
			logger.error("SINRME0103", new Object[] { technicalFileName, ioe.toString() });
			throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Exit lodaTechnicalUser.");
		}
	}


private void checkFileVersion(String strLine) throws SagGeneralSecurityException {
    // The prefix match ignores case and leading spaces, so "  Version: 1.1" is taken as a version
    // line.
    if (strLine.trim().toLowerCase().startsWith("version:")) {
        // Exactly one colon is allowed. "version:1.1" gives two parts; "version:1:1" gives three
        // and "version:" gives one, and both are rejected.
        String[] versionInfo = strLine.split(REGEX_COLON);

        // wrong version declaration
        if (versionInfo.length != 2) {
            String errorMessage = "Version " + strLine + " is not correct in " + technicalFileName;
            logger.error("SINRME0104", new Object[]{strLine, technicalFileName});
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
        }

        String versionNumberinFile = versionInfo[1].trim();

        // The length limit applies after trimming. "1.10" has four characters and fails here,
        // before the equality check.
        if (versionNumberinFile.length() > MAX_VERSION_LENGTH) {
            String errorMessage = "Technical file version " + versionNumberinFile + " is larger than " + MAX_VERSION_LENGTH;
            logger.error("SINRME0105",
                    new Object[]{versionNumberinFile, MAX_VERSION_LENGTH});
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
        }

        if (!versionNumber.equals(versionNumberinFile)) {

            String errorMessage = "Invalid version detected " + versionNumberinFile + " is not like permitted " + versionNumber;

            logger.error("SINRME0106",
                    new Object[]{versionNumberinFile, versionNumber});

            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("File version:" + versionNumberinFile);
        }
        // finished
        versionChecked = true;
    }

}

/**
 * loads key from key file.
 * 
 * @return String hex representation of the key
 * @throws SagGeneralSecurityException
 */
protected String loadKeyFile(String keyFileName) throws SagGeneralSecurityException {

    String resultKey = null;
    if (logger.isDebugEnabled()) {
        logger.debug("Entering loadKeyFile. Key file is :" + keyFileName);
    }

    // No key file is not an error; callers get null.
    if (keyFileName == null) {
        logger.debug("Key file is not specified.");
        return null;
    }

    File keyFile = new File(keyFileName);
    if (!keyFile.exists() || !keyFile.isFile()) {
        throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, "Key file " + keyFileName + " does not exist.");
    }

    long fileSize = keyFile.length();
    // With keyLength 64 the file must be exactly 64 bytes, so a trailing newline (65 bytes) fails
    // here.
    if (fileSize != keyLength) {
        String errorMessage = "Key file size " + keyFileName + " is different from " + keyLength;
        logger.error("SINRME0107", new Object[]{keyFileName, keyLength});

        throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
    }

    try {
        StringBuffer resultString = new StringBuffer();

        FileInputStream fis = new FileInputStream(keyFile);
        try {

        int curByte = 0;
        char ch;
        // read the file byte by byte until its end; key data allow 0-9 and a-f
        while ((curByte = fis.read()) != -1) {
            ch = (char) curByte;
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f')) {
                resultString.append(ch);
            } else {
                // found invalid data
                fis.close();
                String errorMessage = "Invalid data found as key.";
                logger.error("SINRME0108");
                throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
            }
        }

        } finally {
            fis.close();
        }
        resultKey = resultString.toString();
    } catch (IOException e) {
        String errorMessage = "Cannot read key file " + keyFileName;
        logger.error("SINRME0109", new Object[]{keyFileName});
        throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
    }
    return resultKey;
}

/**
 * Converts a hex-encoded string into an array of bytes. The
 * <code>hexString</code> parameter is a string that represents a hex-encoded
 * octet array. The <code>hexString</code> string size should be even and
 * sized to allow an even number of bytes. For each octet, the first 4 bits of
 * <code>hexString</code> are expected to be the first hexadecimal digit as
 * matched (case insensitively) in the the hexadecimal encoding digits string
 * ("0123456789abcdef"), and the next 4 most significant bits should match the
 * second digit.
 * 
 * @param hexString hex-encoded string
 * @return the decoded bytes
 */
protected static byte[] fromHexString(String hexString) {

    // An odd length such as "abc" cannot form whole bytes.
    if (hexString.length() % 2 != 0) {
        throw new IllegalArgumentException("Input string must contain an even number of characters");
    }

    byte result[] = new byte[hexString.length() / 2];
    char enc[] = hexString.toCharArray();
    for (int i = 0; i < enc.length; i += 2) {
        StringBuilder curr = new StringBuilder(2);
        curr.append(enc[i]).append(enc[i + 1]);
        // Each pair is read in base 16 and narrowed to a byte, so "ff" gives 255 and is stored as
        // -1. A non-hex pair makes parseInt throw NumberFormatException.
        result[i / 2] = (byte) Integer.parseInt(curr.toString(), 16);
    }
    return result;

}


public abstract void loadCredentials() throws SagGeneralSecurityException;
}
