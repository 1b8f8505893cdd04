/*
 * Copies the "Default" and "PlatformManagement" login contexts from a new JAAS configuration into
 * an old one, but only when the old and new version strings start with the expected prefixes.
 * updateJaas reads which context names the old file already has. If a copied context's name is
 * already there (ignoring case), it is renamed with a timestamp suffix. It then tags both entries
 * with a fixed prefix comment, puts them into the old configuration and saves only that one. Both
 * modifier services are closed in a finally block.
 */
package com.zallador.security.sin.jaas.update;

import com.zallador.security.sin.jaas.manager.SAGJaasModifierFactory;
import com.zallador.security.sin.jaas.service.SAGJaasModifierService;
import com.zallador.security.sin.jaas.util.JaasConfigException;
import com.zallador.security.sin.jaas.util.SAGLoginContextEntry;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class JaasUpdateUtility
{
 
 private static String OLDVERSIONIDENTIFIER = "8.2.2";   
 private static String NEWVERSIONIDENTIFIER = "9.0.1" ;
 private static String DEFAULRCONTEXTNAME =  "Default";
 private static String PMCONTEXTNAME =  "PlatformManagement";
 /**
  * Set as the prefix comment of both copied contexts; the embedded "\n" makes it span two lines in
  * the written file.
  */
 private static String COMMENTS =  "This LoginContext is authomaticaly added during update of \nSoftware AG products from version 8.2 SP2 to 9.0 SP1.";
 
  
 
public static void main ( String [] args ){
	JaasUpdateUtility util = new JaasUpdateUtility();
             
	try {
		// Expects four arguments: old version, new version, old file location and new file
		// location. Any exception, including too few arguments, is printed rather than rethrown.
		System.out.println(util.updateJaas(args[0], args[1], args[2], args[3]));
	} catch (Exception e) {
		e.printStackTrace();
	}
	
 }
	
  

public Set<String> updateJaas (String oldVersion, String newVesrion, String oldJaasFileLocation, String newJaasFileLocation ) throws JaasConfigException{
	
	// A null argument yields null, while a version mismatch below yields an empty set, so callers
	// can tell the two cases apart.
	if (oldVersion == null ) return null;
	if (newVesrion == null ) return null;
	if (oldJaasFileLocation == null || newJaasFileLocation == null ) return null;
	
	if (!oldVersion.startsWith (OLDVERSIONIDENTIFIER )) return new HashSet<String>();
	
	if (!newVesrion.startsWith (NEWVERSIONIDENTIFIER )) return new HashSet<String>();
	
	SAGJaasModifierFactory oldFact = SAGJaasModifierFactory.getInstance();
	SAGJaasModifierFactory newFact = SAGJaasModifierFactory.getInstance();
	
	
	// Created outside the try, so if opening the old file fails there is nothing to close; if
	// opening the new file fails, the finally still closes the old one and skips newJaas because
	// it is null.
	SAGJaasModifierService oldJaas = oldFact.createSAGJaasModifier(oldJaasFileLocation);
	SAGJaasModifierService newJaas = null;
	try {
	newJaas = newFact.createSAGJaasModifier(newJaasFileLocation);
	
	Set<String> oldContexts = oldJaas.getLoginContextsName();
	
	boolean changeDefault = false;
	boolean changePM = false;
	// Matching ignores case, so an old context named "default" also triggers renaming the copied
	// Default entry.
	for ( String ctxName : oldContexts ){
		if ( DEFAULRCONTEXTNAME.equalsIgnoreCase(ctxName))
		{
			changeDefault = true;
		}
		if ( PMCONTEXTNAME.equalsIgnoreCase(ctxName))
		{
			changePM = true;
		}
    }
	
	//get same login contexts from new JASS configuration
	
	SAGLoginContextEntry lcDefaultEntry = newJaas.getLoginContext(DEFAULRCONTEXTNAME);
	SAGLoginContextEntry lcPMEntry = newJaas.getLoginContext(PMCONTEXTNAME);
	
	// Both contexts are required; the exception leaves the old file unsaved.
	if (lcDefaultEntry == null || lcPMEntry == null){
		//throw exception. Jaas config not complete, PM context and Default are reqired
		throw new JaasConfigException ("Login Contexts " + DEFAULRCONTEXTNAME  + 
				" and "  + PMCONTEXTNAME + " are not found in "+ newJaasFileLocation);
	}
		
		Calendar rightNow = Calendar.getInstance();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmm");
		// yyyyMMddHHmm gives twelve digits, so a clashing entry becomes "Default_" followed by
		// twelve digits, at minute granularity.
		String date = fmt.format(rightNow.getTime()).toString();
		
		//If old jaas config have same login context, change the name of existing new context 
		if ( changeDefault )
		{
		  lcDefaultEntry.setName(lcDefaultEntry.getName() + "_" + date );
		}
		
		if ( changePM )
		{
		  lcPMEntry.setName(lcPMEntry.getName() + "_" + date );
		}
		lcDefaultEntry.setPrefixComment(COMMENTS);
		lcPMEntry.setPrefixComment(COMMENTS);
		// The entries read from the new file are written into the old configuration; only the old
		// file is saved, and the new file is never written.
		oldJaas.setLoginContext(lcDefaultEntry);
		oldJaas.setLoginContext(lcPMEntry);
		
		oldJaas.saveConfiguration();
		
		// Holds the final names, so after a rename the caller sees the suffixed names.
		Set<String> retSet  = new HashSet <String>();
		retSet.add(lcDefaultEntry.getName());
		retSet.add(lcPMEntry.getName());
		
		return retSet;
		
	} finally {
		oldJaas.close();
		if (newJaas != null) newJaas.close();
	}
} //end updateJaas

} //end class JaasUpdateUtility
