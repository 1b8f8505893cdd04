/*
 * Collects the string constants shared by the login module, its configuration reader and the
 * response parser. These are the option keys looked up in the JAAS options map, the default cookie
 * name and trust store type, the separators used to build and split query strings and func lists,
 * and the default set of required funcs.
 */
package com.zallador.security.jaas.login.custom.apple;

final class AppleCommonConstants
{
   /**
    * The RCS Id of this class.
    */
   public static final String rcsId = "$Id: AppleCommonConstants.java 151561 2010-09-08 09:45:40Z jdoe $";   
   
   public static final String AUTH_URL = "auth_url";
   
   public static final String FUNC_LIST = "func";
   
   public static final String AUTH_URL_CUSTOM = "auth_url_custom";

   public static final String APPLICATION_ID = "appID";
   
   public static final String TRUSTSTORE_URL = "truststore_url";  
   
   public static final String TRUSTSTORE_PASSWORD = "truststore_password";
   
   public static final String TRUSTSTORE_TYPE = "truststore_type";
   
   public static String APPLE_DS_COOKIE_NAME = "cookie_name";
   
   public static final String REQUIRED_FUNCS = "requiredFuncs";
   
   /**
    * Option key of the application admin password.
    */
   public static final String APP_ADMIN_PASS = "appAdminPassword";
   
   public static final String APPLE_COOKIE = "cookie";
   
   public static final String JKS_TRUST_STORE_TYPE = "JKS";
   
   public static final String DEFAULT_COOKIE_NAME = "myacinfo";
   
   public static final String STATUS_CODE = "status";
   
   /**
    * Includes the leading ampersand, so getQueryElemFromURL finds the func parameter only when
    * another parameter comes before it in the query.
    */
   public static final String FUNC_URL_QUERY_FIELD = "&func=";
   
   public static final String EQUAL_SIGN = "=";
   
   public static final String QUESTION_SIGN = "?";
   
   public static final String SEMICOLON_SIGN = ";";
   
   public static final String AMPERSAND_SIGN = "&";

   public static final String PERSONAL_ID = "prsId";
   
   private static final String FIRST_NAME = "firstName";
   
   private static final String LAST_NAME = "lastName";
   
   /**
    * Used when no requiredFuncs option is set, and always used by the parser's required-property
    * check, whatever the configuration says.
    */
   public static String[] defaultRequierdFunc = { PERSONAL_ID,
                                                  FIRST_NAME,
                                                  LAST_NAME
                                                };


   
  } // End of AppleCommonConstants class
