package com.zallador.security.sin.esapi;

import java.text.DateFormat;
import java.util.Date;

/**
 * This interface defines a set of methods for canonicalizing and validating untrusted input. Implementors
 * should feel free to extend this interface to accommodate their own validation requirements. In many
 * applications, all input validation is performed automatically in the controller, prior to
 * invoking the Java "HttpServlet*.do" methods. However, there are many opportunities for developers to
 * perform additional validation if they wish.
 */
public interface IValidator {
	
	/**
     * Returns a validated double that is within the range provided.
     *
     * @param input the actual input data to validate
     * @param minValue the minimum allowed value inclusive
     * @param maxValue the maximum allowed value inclusive
     * @return the converted double (if no exception is thrown)
     * @throws ValidationException
     */
    public Double getValidDouble(String input, double minValue, double maxValue) throws ValidationException;
    

    /**
     * Returns a validated integer that is within the range provided.
     *
     * @param input the actual input data to validate
     * @param minValue the minimum allowed value inclusive
     * @param maxValue the maximum allowed value inclusive
     * @return the converted integer (if no exception is thrown)
     * @throws ValidationException
     */
    public Integer getValidInteger(String input, int minValue, int maxValue) throws ValidationException;
    

    /**
     * Returns a validated long that is within the range provided.
     *
     * @param input the actual input data to validate
     * @param minValue the minimum allowed value inclusive
     * @param maxValue the maximum allowed value inclusive
     * @return the converted long (if no exception is thrown)
     * @throws ValidationException
     */
    public Long getValidLong(String input, long minValue, long maxValue) throws ValidationException ;
    

    /**
     * Validates a date provided in String format. The format of the String must match the given format.
     *
     * @param input the actual input data to validate, in String form
     * @param format the format the date is expected in
     * @return the parsed date as a java.util.Date (if no exception is thrown)
     * @throws ValidationException
     */
    public Date getValidDate(String input, DateFormat format) throws ValidationException ;
    

	/**
     * Returns a canonicalized and validated email address. This implementation uses a simplified
     * regular expression for emails and performs whitelist validation of that address.
     *
     * @param input the actual input data to validate
     * @return the valid email address
     * @throws ValidationException
     */
    public String getValidEmail(String input) throws ValidationException;
    

	/**
     * Returns a validated URL.
     *
     * @param input the actual input data to validate
     * @return the valid URL (if no exception is thrown)
     * @throws ValidationException
     */
    public String getValidURL(String input) throws ValidationException ;
    
	/**
     * Returns a validated string stripped off from all potentially harmful characters.  
     *
     * @param input the string to validate
     * @param maxLength the maximum allowed length
     * @return the valid String (if no exception is thrown)
     * @throws ValidationException
     */
    public String getValidString(String input, int maxLength) throws ValidationException ;
    
}
