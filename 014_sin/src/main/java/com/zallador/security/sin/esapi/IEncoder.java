package com.zallador.security.sin.esapi;

import java.io.IOException;

/**
 * This interface defines common "codec" methods that developers can use to encode data before
 * adding that data to the output stream. Different types of encoding should be used for data that is
 * being sent to the client in different locations, such as inside attributes, inside
 * JavaScript, JSON, CSS or HTML elements.
 *
 * A reasonable attempt has been made to provide support for many popular or security sensitive elements.
 * 
 * Compared to the OWASP interface the following methods have been added:
 * encodeForCSS, encodeForHTMLAttribute, encodeForVBScript, encodeForJavaScript, encodeForMySQL, 
 * encodeForOracle,
 * encodeForShellLocalOS, encodeForShellUnix, encodeForShellWindows
 * encodeForLDAP, encodeForDN, encodeForXPath, encodeForHTTPHeaderName, encodeForHTTPHeaderValue,
 * encodeForMailHeaderName, encodeForMailHeaderValue
 */
public interface IEncoder {

    /**
     * Encode data for use in a Style Sheet context in EN.
     * @param input the text to encode for CSS
     * @return input encoded for CSS
     */
    public String encodeForCSS( String input );
	
	/**
     * Encode data for use in HTML using HTML entity encoding. Does not escape space or / to support HTML
     * unquoted attribute values. If needing to escape these characters too, see html4 taglib escapeXml4 tag.
     * @param input the text to encode for HTML
     * @return input encoded for HTML
     */
    public String encodeForHTML(String input);
	
 /**
     * Convert HTML entity to string using HTML entity encoding. In EN the HTML
     * entity encode is converted into normal chars.
     * @param input the text to convert for HTML
     * @return input converted for HTML
     */
    public String decodeForHTML(String input);

	/**
     * Encode data for use in HTML attributes in EN.
	 * !!! NOT ESCAPING THE / LIKE OWASP-LIBRARY !!!
     * @param input the text to encode for a HTML attribute.
     * @return input encoded for a HTML attribute
     */
	public String encodeForHTMLAttribute(String input);


    /**
     * Encode data for use in JavaScript in EN.
     * @param input the text to encode for JavaScript
     * @return input encoded for JavaScript
     */
    public String encodeForJavaScript(String string);
	
	 /**
     * Encode data for use in VBScript
     * @param input the text to encode for VBScript
     * @return input encoded for VBScript
     */
    public String encodeForVBScript(String string);
	
	/**
	 * Quoting mode passed to encodeForMySQL. Each constant carries a fixed integer key.
	 */
	public enum MySQLMode {
        /**
         * ANSI has key 1 and STANDARD key 0. The key is given explicitly, so reordering the
         * constants does not change it, unlike ordinal().
         */
        ANSI(1), STANDARD(0);

        /**
         * Set once by the constructor and never changed afterwards.
         */
        private int key;

        MySQLMode( int key ) {
            this.key = key;
        }

        /**
         * Returns the declared key, e.g. 1 for ANSI. It is not the position of the constant in the
         * enum.
         */
        public int getKey( ){
            return key;
        }
    }
	
	/**
     * Encode data for insertion inside a data value or parameter name in a type of a MySQL SQL query.
     * Example use:<br>
     * <code>
     * String query = "SELECT projectId FROM projects WHERE author='" +
     *                  ESAPI.encoder().encodeForMySQL( ESAPI.codecs().DATABASE_MYSQL.ANSI, request.getParameter( "author" )) + "'"
     * );
     * </code>
     * @param input the text to encode for MySQL
     * @return input encoded for MySQL
     */
    public String encodeForMySQL(MySQLMode mode, String string);
	
	
	/**
     * Encode data for insertion inside a data value or parameter name in an Oracle SQL query. This method encodes special characters
	 * like \t and '\n' to #09 or #0A and adds parantheses before and afterwards.
     * Example use:<br>
     * <code>
     * String query = "SELECT projectId FROM projects WHERE author='" +
     *                  ESAPI.encoder().encodeForOracle(request.getParameter( "author" )) + "'"
     * );
     * </code>
	 * The parentheses are necessary to prevent fraudulent injections of  special chars like whitespaces " " and "="  
     * @param input the text to encode for Oracle SQL
     * @return input encoded for Oracle and returned in parentheses
     */
    public String encodeForOracle(String string);
	

	
	/**
     * Encode data for insertion inside localOS in a type of a shell query. This method is public to allow other encoding methods based on LocalOS, Unix or Windows
	 * If the method is called directly the System gets asked for the SystembType.
     * Example use:<br>
     * <code>
     * String query = "SELECT projectId FROM projects WHERE author='" +
     *                  ESAPI.encoder().encodeForShellLocalOS(request.getParameter( "author" ) + "'"
     * );
     * </code>
     * @param input the text to encode in a shell - command
     * @return input encoded for a shell-command
     */
	public String encodeForShellLocalOS(String string);
	
	/**
	 * Counterpart of encodeForShellLocalOS with the target shell fixed to Unix. The escaping
	 * therefore does not depend on the system the code runs on. Use it when the command is built
	 * here but run by a Unix shell.
	 */
	public String encodeForShellUnix(String string);
	
	/**
	 * Counterpart of encodeForShellLocalOS with the target shell fixed to Windows, whatever the
	 * local system type is. Unix and Windows shells treat different characters as special, so the
	 * two methods cannot replace each other.
	 */
	public String encodeForShellWindows(String string);
	 
		 /**
     * Encode data for insertion inside an LDAP search filter in a type of a LDAP query. This method encodes special characters
	 * like \t and '\n' to '\t\ and adding parantheses around the inserted value.
     * Example use:<br>
     * <code>
     * String query = "&(objectClass=" +
     *                  ESAPI.encoder().encodeForLDAP(request.getParameter( "objectClass" )) + ")"
     * );
     * </code>
	 * The parentheses are necessary to prevent fraudulent injections of  special chars like whitespaces " " and "="  
     * @param input the text to encode for LDAP query
     * @return input encoded for LDAP query and returned in parentheses
     */
	public String encodeForLDAP(String string);
	
	/**
     * Encode data for insertion inside a Domain - Name. This method encodes special characters
	 * like "\n", "\t" and prepends them  with "\".
	 * @param input the text to for insertion of an LDAP component into a domain-name
     * @return input encoded for LDAP query and returned in parentheses
     */
	public String encodeForDN(String string);
	
	/**
     * Encode data for insertion inside a xpath query. This method encodes special characters
	 * like '/', " " and "=" to their corresponding decimal value, prepended with the Services code.
	 * This method prints parentheses around the inserted value to prevent fraudulent injection or exclusion of objects in the answer.
	 * Example use:<code> String xpath = "Projects/language[@name=" + ESAPI.encoder().encodeForXPath(request.getParameter( "langName" )) + ']';</code>
	 * @param input the text for a xpath query to encode
     * @return input encoded for xpath query and returned in parentheses
     */
	public String encodeForXPath(String string);
	
    
	/**
     * Encode data for use in an XML element or CDATA section. Does not support XML attributes.
     * Useful for encoding XML content and element text.
     * @param input the text to encode for XML
     * @return input encoded for use directly in XML
     */
    public String encodeForXML(String string);
    
	  /**
     * Encode data for use in an XML attribute.
     * @param input the data to encode
     * @return encoded output
     */
    public String encodeForXMLAttribute(String string);
	
	/**
     * Encode URL to protect against malicious characters. This method only encodes special characters
     * actually found in the input. This method will not double encode entities if any are present in the input.
     * However, it will encode all reserved characters with an alphabet character following a % character
     * to avoid confusing them with %nn-style ESAPI Encoding.
     * @param input text to be URL encoded
     * @return String containing the encoded text
     * @throws EncodingException if unsupported encoding is requested.
     */
    public String encodeForURL( String input ) throws EncodingException;
    
    /**
     * Decode URL which may contain %hh-style characters.
     * @param input the text to decode
     * @return String containing the decoded text
     * @throws EncodingException if the encoding scheme is not supported.
     */
    public String decodeFromURL( String input ) throws EncodingException;

   /**
    * 
    * @param input the data to encode
    * @param wrap should line breaks be inserted
    * @return String containing the Base64 encoded data
    */
    public String encodeForBase64(byte[] input, boolean wrap);
    
    /**
     * Decode base64 encoded data.
     * @param input
     * @return decoded bytes
     * @throws IOException if there are problems decoding the data or the data is not Base64 encoded
     */
    public byte[] decodeFromBase64( String input ) throws IOException;
    

	
	/**
	 * Encode text for use as an HTTP header name. Names and values follow different character
	 * rules, so the name and the value each have their own method. Do not use the value encoder on
	 * a name, or the reverse.
	 */
	public String encodeForHTTPHeaderName(String s);
	/**
	 * Encode text for use as an HTTP header value. Line breaks in a value could otherwise end the
	 * header and start a new one.
	 */
	public String encodeForHTTPHeaderValue(String s);
	
	/**
	 * Encode text for use as a mail header name. As with HTTP, names and values are encoded by
	 * separate methods because they allow different characters.
	 */
	public String encodeForMailHeaderName(String s);
	/**
	 * Encode text for use as a mail header value. A line break left in the value could start an
	 * extra header line.
	 */
	public String encodeForMailHeaderValue(String s);
}
