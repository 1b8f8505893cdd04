/*
 * Static helpers for LDAP strings: DN escaping controlled by settings read from Config when the
 * class loads, a Config switch for extended messages, and turning a comma-separated URL list into
 * the space-separated form JNDI's provider URL expects. Only escapeDN depends on the static fields
 * filled by the initializer.
 */
package com.zallador.security.sin.is.ldap;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility static methods for the LDAP package.
 */
public class LDAPUtil {

  static final String EXTENDED_MESSAGES_PROP  = "watt.server.ldap.extendedMessages";
  static final String DN_ESCAPE_CHARS_PROP = "watt.server.ldap.DNescapeChars";
  static final String DN_ESCAPE_PAIRS_PROP = "watt.server.ldap.DNescapePairs";
  static final String DN_STRIP_QUOTES_PROP = "watt.server.ldap.DNstripQuotes";
  static final String DN_ESCAPE_URL_PROP = "watt.server.ldap.DNescapeURL";
  static final String SERVER_URL_START = "ldap://";
  private static String gDNescapeChars = "";
  private static String gDNescapePairs = ",=+<>#;/\\";
  private static boolean gDNstripQuotes = true; 
  private static boolean gDNescapeURL = false;
  
  static {
      // Configured pairs and chars are appended to the defaults rather than replacing them;
      // without a DNescapeChars setting the char set stays empty and escapeDN adds no backslashes.
      String ep = Config.getProperty(DN_ESCAPE_PAIRS_PROP);
      if(ep != null)
          gDNescapePairs += ep;
      
      String ec = Config.getProperty(DN_ESCAPE_CHARS_PROP);
      if(ec != null)
          gDNescapeChars += ec;     
      
      // Each flag changes only when its property is non-blank, and Boolean.valueOf turns any text
      // other than true (ignoring case) into false.
      String dsq = Config.getProperty(DN_STRIP_QUOTES_PROP);
      if(dsq != null && dsq.trim().length() != 0)
          gDNstripQuotes = Boolean.valueOf(dsq);
      
      String dneu = Config.getProperty(DN_ESCAPE_URL_PROP);
      if(dneu != null && dneu.trim().length() != 0)
          gDNescapeURL = Boolean.valueOf(dneu);     
  }

  public static boolean extendedMessages() {
    String m = Config.getProperty(EXTENDED_MESSAGES_PROP);
    return ((m != null) && Boolean.valueOf(m));
  }
  
  /**
   * The DN Escape Chars are defined in 
   * watt.server.ldap.DNescapeChars
   * watt.server.ldap.DNescapePairs
   */
  protected static String escapeDN(String dn) {
      if(dn == null || dn.length() == 0)
          return "";
      
      char buf[] = dn.trim().toCharArray();
      int len = buf.length;
      int start = 0;      
      StringBuffer sb = new StringBuffer(len*2);
      
      if(gDNstripQuotes) {
          // Matching outer quotes are dropped by moving start past the first one and shortening
          // len so the loop stops before the last; "cn=x" (6 chars) yields cn=x.
          if(len > 0 && (buf[0] == '\"' || buf[0] == '\'') && (buf[0] == buf[len-1])) {
              start++;
              len--;
          }
      }
      
      // unless the URL part is escaped too, escaping starts at the first equal sign
      int ts = start;
      // ts indexes the trimmed text, as buf does; with no equal sign indexOf gives -1 and the
      // whole DN is escaped.
      if(!gDNescapeURL)
          ts = dn.trim().indexOf('=', ts);
      
      // skip escape pairs from escaping
      for (int i=start; i<len; i++) { 
          // An existing backslash plus pair character is copied unchanged and both are skipped, so
          // escaped text is not escaped twice; with escape chars "," the DN cn=a,b becomes
          // cn=a\,b.
          if(buf[i] == '\\' && ((i+1) < len) && (gDNescapePairs.indexOf(buf[i+1])!= -1)) {
              sb.append(buf[i]).append(buf[i+1]);
              i++;
              continue;
          }
          
          if(i >= ts && gDNescapeChars.indexOf(buf[i]) != -1)
              sb.append('\\');
            
          sb.append(buf[i]);          
      }
      
      return sb.toString();
  }
  
  /**
   * Returns validated LDAP URL(s) from a comma delimited list of urls as input, separated by
   * spaces as JNDI's provider url wants them
   */
  public static String fixLdapUrl(final String urlToFix) {
	  String ldapUrlPattern = "(ldap|ldaps|ldaptls)://([-a-zA-Z0-9+&_.]*)?:?([0-9+]*)?/?([-a-zA-Z0-9+&@#/%=~_|]*)?";
	  final String [] urls = urlToFix.split(",");
	  final String [] retUrls = new String[urls.length];
	  int i = 0;
	  // Each entry must match the whole pattern, so one with surrounding spaces fails and is
	  // dropped.
	  for (String url : urls) {
		  Pattern p = Pattern.compile(ldapUrlPattern);
		  Matcher m = p.matcher(url);
		  if (m.matches()) {
			  m.reset();
			  m.find();
			  String scheme, host, port, file;
			  try {
				  scheme = m.group(1);
				  host = m.group(2);
				  port = m.group(3);
				  file = m.group(4);
			  } catch (Exception e) {
				  // ignore invalid urls
				  continue;
			  }
			  
			  if (scheme.startsWith("ldap") && !host.isEmpty()) {
				  if (port.isEmpty()) {
					  // set default ports
					  if (scheme.startsWith("ldaps")) port = "636";
					  else port = "389";
				  }
				  retUrls[i] =  LDAPUtil.SERVER_URL_START + host + ":" + port + "/" + file;
				  LDAPUserManagerV2.debug("Found ldap url: " + retUrls[i]);
				  i++;
			  }
		  }
	  }
	  // Only the first i slots hold accepted URLs; if none were accepted the result is an empty
	  // string.
	  final String ret = String.join(" ",  Arrays.copyOf(retUrls, i));
	  LDAPUserManagerV2.debug("Final fixed ldap url(s) ("+i+"): " + ret);
	  return ret;
  }
  
}
