/*
 * Validates caller-supplied file and directory paths and inspects zip streams without writing
 * anything to disk. Each public path method chooses a whitelist pattern and length limit for the
 * operating system and passes them to one shared routine. That routine decodes the input,
 * canonicalizes it, optionally checks that it exists with the right kind, and requires it to sit
 * inside a given parent directory. The zip checks walk every entry, reject names that resolve
 * outside the current working directory, and read each file entry's data to total the uncompressed
 * bytes, optionally capped by a byte budget or an entry count.
 */
package com.zallador.security.sin.internal.esapi;

import com.zallador.security.sin.esapi.ConfigurationException;
import com.zallador.security.sin.esapi.IValidatorExtended;
import com.zallador.security.sin.esapi.ValidationException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.owasp.esapi.reference.DefaultEncoder;
import org.owasp.esapi.reference.validation.StringValidationRule;

/**
 * Internal class meant to validate String correctly.
 * This class is a child class of ESAPIValidatorWrapper.
 * The main purpose of this class is to expose the getValidExistingFilePath() & getValidDirectoryPath() 
 * checks and the zip file checks.
 */
public class SAGCustomValidator extends ESAPIValidatorWrapper implements IValidatorExtended {

	/**
	 * The directory and file patterns are identical per OS. The Windows forms additionally allow
	 * the drive colon and backslash.
	 */
	private static final String WIN_DIR_REGEX = "^[a-zA-Z0-9:/\\\\!@#$%^&{}\\[\\]()_+\\-=,.~'` ]+$";
	private static final String UNIX_DIR_REGEX = "^[a-zA-Z0-9/!@#$%^&{}\\[\\]()_+\\-=,.~'` ]+$";
	private static final String WIN_FILE_REGEX = "^[a-zA-Z0-9:/\\\\!@#$%^&{}\\[\\]()_+\\-=,.~'` ]+$";
	private static final String UNIX_FILE_REGEX = "^[a-zA-Z0-9/!@#$%^&{}\\[\\]()_+\\-=,.~'` ]+$";

	/**
	 * The limit is applied to the decoded input string, not to the canonical path produced later.
	 */
	private static final int WIN_PATH_MAXLENGTH = 255;
	private static final int UNIX_PATH_MAXLENGTH = 4096;
	// Read buffer size
	private static final int BUFFER = 8192;

	// Prefix for directory name
	private static final String TEMP_DIR_PREFIX = "zipFileCheck";
	
	// number of files for zip flag
	private static final int NUMBEROFZIPFILE = 1024; 

	public SAGCustomValidator(String sysType) throws ConfigurationException {
		super(sysType);
	}

	/**
	 * Dispatches on the configured system type rather than the sysType argument given to this
	 * instance; any other type yields an empty string instead of an exception.
	 */
	@Override
	public String getValidExistingFilePathLocalOS(String input, String parent) throws ValidationException {
		String ret = "";
		switch (ESAPIConfigurator.getSysType()) {
		case WIN:
			ret = getValidExistingFilePathWindows(input, parent);
			break;
		case UNIX:
			ret = getValidExistingFilePathUnix(input, parent);
			break;
		default:
			ret = "";
			break;
		}
		return ret;
	}

	/**
	 * The file variants pass the directory regex, so file and directory names share one whitelist;
	 * the flags select a file that must exist.
	 */
	public String getValidExistingFilePathWindows(String input, String parent) throws ValidationException {
		return this.getValidPath(input, parent, WIN_DIR_REGEX, WIN_PATH_MAXLENGTH, false, true);
	}

	public String getValidExistingFilePathUnix(String input, String parent) throws ValidationException {
		return this.getValidPath(input, parent, UNIX_DIR_REGEX, UNIX_PATH_MAXLENGTH, false, true);
	}

	public String getValidFilePathWindows(String input, String parent) throws ValidationException {
		return this.getValidPath(input, parent, WIN_DIR_REGEX, WIN_PATH_MAXLENGTH, false, false);
	}

	public String getValidFilePathUnix(String input, String parent) throws ValidationException {
		return this.getValidPath(input, parent, UNIX_DIR_REGEX, UNIX_PATH_MAXLENGTH, false, false);
	}

	@Override
	public String getValidExistingDirectoryPathLocalOS(String input, String parent) throws ValidationException {
		String ret = "";
		switch (ESAPIConfigurator.getSysType()) {
		case WIN:
			ret = getValidExistingDirectoryPathWindows(input, parent);
			break;
		case UNIX:
			ret = getValidExistingDirectoryPathUnix(input, parent);
			break;
		default:
			ret = "";
			break;
		}
		return ret;
	}

	public String getValidExistingDirectoryPathWindows(String input, String parent) throws ValidationException {
		return this.getValidPath(input, parent, WIN_DIR_REGEX, WIN_PATH_MAXLENGTH, true, true);
	}

	public String getValidExistingDirectoryPathUnix(String input, String parent) throws ValidationException {
		return this.getValidPath(input, parent, UNIX_DIR_REGEX, UNIX_PATH_MAXLENGTH, true, true);
	}

	public String getValidDirectoryPathWindows(String input, String parent) throws ValidationException {
		return this.getValidPath(input, parent, WIN_DIR_REGEX, WIN_PATH_MAXLENGTH, true, false);
	}

	public String getValidDirectoryPathUnix(String input, String parent) throws ValidationException {
		return this.getValidPath(input, parent, UNIX_DIR_REGEX, UNIX_PATH_MAXLENGTH, true, false);
	}

	/**
	 * Checks run in a fixed order: non-blank input, decode plus whitelist plus length,
	 * canonicalization, existence and kind (only when mustExist), parent existence and kind, then
	 * containment. The returned value is the canonical form of the decoded input.
	 */
	private String getValidPath(String input, String parent, String DirectoryPathRegEx, int maxLength, boolean isDir,
			boolean mustExist) throws ValidationException {
		String context = "getValidDirectoryPath";
		String canonicalPath;
		File dir;
		File parentDir = null;
		// Whitespace-only input counts as empty and fails here before any decoding.
		if (this.isEmpty(input))
			throw new ValidationException(context + ": Input directory path required",
					"Input directory path required: context=" + context + ", input=" + input, context);
		try {
			// ESAPI failures are rewrapped into this package's ValidationException, keeping the
			// log message and cause.
			canonicalPath = this.getValidInput(input, DirectoryPathRegEx, maxLength);
		} catch (org.owasp.esapi.errors.ValidationException e) {
			throw new ValidationException(e.getLogMessage(), e);
		}
		dir = new File(canonicalPath);
		String canonical = null;
		try {
			canonical = dir.getCanonicalPath();
		} catch (IOException e) {
			throw new ValidationException(e.getMessage(), e);
		}

		parentDir = new File(parent);

		// When mustExist is false, a path that is missing, or of the other kind, still passes as
		// long as it lies inside the parent.
		if (mustExist && !dir.exists())
			throw new ValidationException(context + ": Invalid directory name",
					"Invalid directory, does not exist: context=" + context + ", input=" + input, context);
		if (mustExist && isDir && !dir.isDirectory())
			throw new ValidationException(context + ": Invalid directory name",
					"Invalid directory, not a directory: context=" + context + ", input=" + input, context);

		if (mustExist && !isDir && !dir.isFile())
			throw new ValidationException(context + ": Invalid file name",
					"Invalid file, not a file: context=" + context + ", input=" + input, context);

		// The parent is always required to exist as a directory, even when the checked path itself
		// need not exist.
		if (!parentDir.exists())
			throw new ValidationException(context + ": Invalid directory name",
					"Invalid directory, specified parent does not exist: context=" + context + ", input=" + input
							+ ", parent=" + parent,
					context);
		if (!parentDir.isDirectory())
			throw new ValidationException(context + ": Invalid directory name",
					"Invalid directory, specified parent is not a directory: context=" + context + ", input=" + input
							+ ", parent=" + parent,
					context);
		try {
			String parentCanonical = parentDir.getCanonicalPath();
			// compare against the parent plus separator so that sibling directories sharing a prefix are rejected
			String parentPrefix = parentCanonical.endsWith(File.separator) ? parentCanonical
					: parentCanonical + File.separator;
			String dirCanonical = dir.getCanonicalPath();
			// Equality lets the parent itself pass. For parent /data, an input of /data2/x
			// canonicalizes to a path that does not start with /data/ and is rejected, while
			// /data/x is accepted.
			if (!dirCanonical.equals(parentCanonical) && !dirCanonical.startsWith(parentPrefix))
				throw new ValidationException(context + ": Invalid directory name",
						"Invalid directory, not inside specified parent: context=" + context + ", input=" + input
								+ ", parent=" + parent,
						context);
		} catch (IOException e) {
			throw new ValidationException(e.getMessage(), e);
		}

		return canonical;
	}

	/**
	 * Null, empty and all-whitespace strings are treated as empty.
	 */
	private boolean isEmpty(String input) {
		if (input == null || input.trim().length() == 0)
			return true;
		return false;
	}

	/**
	 * Builds a fresh rule on every call, so no validation state is shared between calls.
	 */
	private String getValidInput(String input, String pattern, int maxLength)
			throws org.owasp.esapi.errors.ValidationException {
		List<String> codecList = Arrays.asList("HTMLEntityCodec", "PercentCodec");
		StringValidationRule rvr = new StringValidationRule("Generic", new DefaultEncoder(codecList));
		rvr.addWhitelistPattern(pattern);
		rvr.setMaximumLength(maxLength);
		rvr.setAllowNull(false);
		// With canonicalization on, HTML entities and percent escapes are decoded first. The
		// length and whitelist checks therefore apply to the decoded text, for example %2F
		// becoming a slash.
		rvr.setCanonicalize(true);
		return rvr.getValid("getValidInput", input);
	}

	@Override
	public String getValidDirectoryPathLocalOS(String input, String parent) throws ValidationException {
		String ret = "";
		switch (ESAPIConfigurator.getSysType()) {
		case WIN:
			ret = getValidDirectoryPathWindows(input, parent);
			break;
		case UNIX:
			ret = getValidDirectoryPathUnix(input, parent);
			break;
		default:
			ret = "";
			break;
		}
		return ret;
	}
	
	@Override
	public String getValidFilePathLocalOS(String input, String parent) throws ValidationException {
		String ret = "";
		switch (ESAPIConfigurator.getSysType()) {
		case WIN:
			ret = getValidFilePathWindows(input, parent);
			break;
		case UNIX:
			ret = getValidFilePathUnix(input, parent) ;
			break;
		default:
			ret = "";
			break;
		}
		return ret;
	}
	
	@Override
	public void checkIsZipFileSafe(InputStream is, long maxSizeInBytes ) throws ValidationException, IOException {
		
		// Zero or a negative limit is refused outright instead of meaning unlimited.
		if (maxSizeInBytes <= 0) {
			throw new ValidationException("Error: input for maxSizeInBytes must be a positive integer.");
		}
		
		long uploadlimit = maxSizeInBytes;
		
		// entries are checked against the current working directory
		String currentPath = Paths.get(".").toAbsolutePath().normalize().toString();

		ZipEntry entry;
		long total = 0;
		// The try-with-resources closes the ZipInputStream, and with it the caller's stream.
		try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, BUFFER))) {

			while ((entry = zis.getNextEntry()) != null) {
				// The name check runs before the directory test, so directory entries are also
				// rejected if they escape. Only non-directory entries are read and counted.
				if (this.validateFilename(currentPath + File.separator, entry.getName()) && (!entry.isDirectory())) {
					// This precheck uses the size declared in the header. With limit 1000, 900
					// bytes already read and a declared 200, the sum 1100 is rejected before
					// reading. An unknown size is reported as -1, which lets this pass.
					if ((total + entry.getSize()) > uploadlimit) {
						throw new ValidationException("The uncompressed zip file content " + (total + entry.getSize())
								+ " bytes is larger than the maximum allowed size " + uploadlimit + " bytes");
					}

					// read the data for calculating the total size
					byte data[] = new byte[BUFFER];
					int count;
					// read returns -1 at the end of the current entry, so this loop totals one
					// entry. The running total carries across entries, so the cap applies to the
					// whole archive.
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						total += count;
						// entry sizes may be unknown in the header, so enforce the limit on the data actually read
						if (total > uploadlimit) {
							throw new ValidationException("The uncompressed zip file content " + total
									+ " bytes is larger than the maximum allowed size " + uploadlimit + " bytes");
						}
					}
				}
			}
		}
		// The total is printed to standard output only after every entry has passed.
		System.out.println("checkIsZipFileSafe with upperlimit Uncompressed zip file size : " + total + " bytes");
	
	}
	
	/*
	 * Do the default checks against the given zip stream without an upper
	 * limit on the size.
	 */
	@Override
	public long checkZipSlipSafe(InputStream is) throws ValidationException, IOException {
		
		// entries are checked against the current working directory
		String currentPath = Paths.get(".").toAbsolutePath().normalize().toString();
		ZipEntry entry;
		long total = 0;
		// Same scan as the size-limited check with no byte cap. Name validation still throws on
		// the first escaping entry, and the summed uncompressed size is returned.
		try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, BUFFER))) {
			while ((entry = zis.getNextEntry()) != null) {
				if (validateFilename(currentPath.toString() + File.separator, entry.getName()) && (!entry.isDirectory())) {
					byte data[] = new byte[BUFFER];
					int count;
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						total += count;
					}
				}
			}
			System.out.println("checkZipSlipSafe  witout arbitary limit Uncompressed zip file size : " + total + " bytes");
		}

		return total;
	}
	
	/**
	 * Never returns false; a bad name always throws, so callers' boolean tests only guard the
	 * directory check.
	 */
	private Boolean validateFilename(String absPath, String filename) throws IOException, ValidationException {
		
		// absPath already ends with a separator, so the entry name is appended directly. The file
		// need not exist for canonicalization.
		File f = new File(absPath + filename);
		// it doesn't need to exist but the canonical path still needs to be the folder
		// as the cwd
		String canonicalPath = f.getCanonicalPath();
		String canonicalID = new File(absPath).getCanonicalPath();
		String prefixID = canonicalID.endsWith(File.separator) ? canonicalID : canonicalID + File.separator;

		// With working directory /work, the entry ../etc/x becomes /work/../etc/x and
		// canonicalizes to /etc/x. That lacks the /work/ prefix and throws.
		if (canonicalPath.equals(canonicalID) || canonicalPath.startsWith(prefixID)) {
			// ok, file is inside the extraction target directory
		} else {
			throw new ValidationException(
					"The file '" + filename + "' is outside the extraction of target directory");
		}
		return true;
	}
	
	@Override
	public void checkZipFileWithFileCount(InputStream is, int numberOfFileToUnzip) throws ValidationException, IOException {

		// Zero or a negative count falls back to the 1024-entry default instead of failing.
		if (numberOfFileToUnzip <= 0) {
			numberOfFileToUnzip = NUMBEROFZIPFILE;
		}
		
		// entries are checked against the current working directory
		String currentPath = Paths.get(".").toAbsolutePath().normalize().toString();
		int entries = 0;
		ZipEntry entry;
		long total = 0;
		
		try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, BUFFER))) {
			while ((entry = zis.getNextEntry()) != null) {
				// Counted before the name or type check, so directory entries use up the allowance
				// too. With a limit of 3, the fourth entry of any kind throws.
				if (++entries > numberOfFileToUnzip) {
					throw new ValidationException(
							"The extracted zip file has exceeded expected number " + numberOfFileToUnzip + " of files");
				}
				// The byte total here is only accumulated for the printed message; no size limit
				// is enforced.
				if (this.validateFilename(currentPath+File.separator, entry.getName()) && (!entry.isDirectory()) ) {
					// read the data for calculating the total size
					byte data[] = new byte[BUFFER];
					int count;
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						total += count;
					}
				}

			}
		}
		System.out.println("checkZipFileWithFileCount zip file size : " + total + " bytes");
	}
	
}
