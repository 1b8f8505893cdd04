/*
 * Converts JAAS configuration text to and from an ordered set of SAGLoginContextEntry objects
 * while keeping its comments. Reading feeds JaasReader tokens through a small state machine that
 * attaches pending comments to the next context, module or option, or to a context's end. Writing
 * walks the same structure through JaasWriter, to a temporary file or to memory. When saving to a
 * file, the temporary file is swapped in by replace, which keeps a backup copy until the swap
 * succeeds. File lookup accepts a file URI, a plain path or a "file:"-prefixed path. Most public
 * static methods are synchronized, so they share one class-wide lock.
 */
package com.zallador.security.sin.jaas.util;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.LineNumberReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provide functionality for reading, changing and writing a jaas config file.
 */
public class JaasConfigUtil {
    private static Logger logger = LogMgr.getInstance().getLogger(JaasConfigUtil.class);
    /**
     * Random longs make the temporary and backup file names unlikely to collide, for example
     * "backup_<random>_jaas.config".
     */
    private static SecureRandom secRand = new SecureRandom();

    /**
     * Return the timestamp of the jaas config file.
     * Throw a Exception if the jaas config can not be found.
     *
     * @return long - the timestamp of the jaas config file
     * @throws Exception
     */
    public static synchronized long getConfigTimestamp(String jaasConfigURI) throws Exception {
        // Resolving through getJaasConfigFile means a missing file raises JaasConfigException
        // instead of returning lastModified's 0.
        File jaasConfig = getJaasConfigFile(jaasConfigURI);
        return jaasConfig.lastModified();
    }

    /**
     * Retrieve the current contents of the jaas configuration file.
     *
     * @return LinkedHashSet<SAGLoginContextEntry> - contents of jaas config file
     * @throws Exception
     */
    public static synchronized LinkedHashSet<SAGLoginContextEntry> getSAGLoginContextEntrys(File jaasFile) throws Exception {
        // Decodes the file as UTF-8 and delegates to the LineNumberReader overload, so parse
        // errors report a line number.
        try (FileInputStream fis = new FileInputStream(jaasFile);
             InputStreamReader isr = new InputStreamReader(fis, "UTF-8")) {
            return getSAGLoginContextEntrys(new LineNumberReader(isr));
        }
    }

    /**
     * Retrieve the contents of String object.
     *
     * @param sContents - String object containing the contents of the jaas configuration file
     * @return LinkedHashSet<SAGLoginContextEntry> - contents of jaas config file
     * @throws Exception
     */
    public static synchronized LinkedHashSet<SAGLoginContextEntry> getSAGLoginContextEntrys(String sContents) throws Exception {
        // The string is encoded and then decoded as UTF-8, so in-memory text goes through exactly
        // the same parsing path as a file.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(sContents.getBytes(StandardCharsets.UTF_8));
             InputStreamReader isr = new InputStreamReader(bais, "UTF-8")) {
            return getSAGLoginContextEntrys(new LineNumberReader(isr));
        }
    }

    /**
     * Reads the entries, naming the line where a malformed text was found.
     */
    private static LinkedHashSet<SAGLoginContextEntry> getSAGLoginContextEntrys(LineNumberReader br) throws Exception {
        try (JaasReader reader = new JaasReader(br)) {
            return getSAGLoginContextEntrys(reader);
        } catch (JaasConfigException e) {
            throw new JaasConfigException(e.getMessage() + " Line " + (br.getLineNumber() + 1) + ".");
        }
    }

    /**
     * Builds contexts in file order. Comment tokens accumulate in a buffer, which the next context
     * name takes as its prefix comment, the next module or option as its comment, or the context
     * end as its inner comment. Text left after the last context becomes that context's suffix
     * comment.
     */
    private static LinkedHashSet<SAGLoginContextEntry> getSAGLoginContextEntrys(JaasReader reader) throws Exception {
        LinkedHashSet<SAGLoginContextEntry> contexts = new LinkedHashSet<>();
        int type;
        SAGLoginContextEntry context = null;
        SAGLoginModuleEntry module = null;
        StringBuilder comment = new StringBuilder();
        // Nesting depth used to indent joined comment lines: +1 at a context name, +1 at a control
        // flag, -1 at a module end and -1 at a context end, so option comments sit at depth 2.
        int ident = 0;

        // -1 marks the end of the input
        while ((type = reader.next()) != JaasReader.EOF) {
            switch (type) {
                case JaasReader.COMMENT:
                    // Consecutive comment tokens are joined by a newline plus indentation for the
                    // current depth; two comments inside a context at depth 1 become "c1", NL, one
                    // indentation level, "c2".
                    if (comment.length() > 0) {
                        comment.append( JaasWriter.NL )
                                .append( JaasWriter.getIdentation( ident ) );
                    }
                    comment.append(reader.data);
                    break;
                case JaasReader.CONTEXT_NAME:
                    context = new SAGLoginContextEntry(reader.data.toString());
                    // A LinkedHashSet keeps contexts in the order they appear in the file.
                    contexts.add(context);
                    ident++;
                    if (comment.length() > 0) {
                        context.setPrefixComment(comment.toString());
                    }
                    comment.setLength(0);
                    break;
                case JaasReader.MODULE_NAME:
                    // A module that appears before any context is skipped and only reported at
                    // debug level.
                    if (null == context) {
                        if (logger.isDebugEnabled()){
                            logger.debug("Context is null");
                        }
                        break;
                    }
                    module = new SAGLoginModuleEntry(reader.data.toString());
                    context.addModule(module);
                    if (comment.length() > 0) {
                        module.setComment(comment.toString());
                    }
                    comment.setLength(0);
                    break;
                case JaasReader.CONTROL_FLAG:
                    if (null == module) {
                        if (logger.isDebugEnabled()){
                            logger.debug("Module is null");
                        }
                        break;
                    }
                    // Lowercased, so "REQUIRED" is stored as "required".
                    module.setControlFlag(reader.data.toString().toLowerCase());
                    ident++;
                    // Comments between a module name and its control flag are dropped rather than
                    // carried forward.
                    comment.setLength(0);
                    break;
                case JaasReader.OPTION:
                    if (null == module) {
                        if (logger.isDebugEnabled()){
                            logger.debug("Module is null");
                        }
                        break;
                    }
                    String name =  reader.optionName.toString();
                    String value = reader.optionValue.toString();
                    SAGLoginModuleOption option = new SAGLoginModuleOption( name, value );
                    if (comment.length() > 0) {
                        option.setComment(comment.toString());
                    }
                    // Keyed by option name, so a repeated option replaces the earlier one under
                    // Map.put.
                    module.getOptionsMap().put(name, option);
                    comment.setLength(0);
                    break;
                case JaasReader.MODULE_END:
                    ident--;
                    break;
                case JaasReader.CONTEXT_END:
                    if (comment.length() > 0) {
                        // A comment after the last module but before the closing token becomes the
                        // context's inner comment.
                        context.setInnerComment( comment.toString() );
                        comment.setLength( 0 );
                    }
                    ident--;
                    break;
            }
        }
        // Without any context, trailing comments are discarded.
        if (comment.length() > 0 && context != null) {
            context.setSuffixComment(comment.toString());
            comment.setLength(0);
        }
        return contexts;
    }

    /**
     * Store the modified jaas configuration.
     * This method will backup the original contents of jaas configuration file to backup file.
     * Then it will overwrite the original jaas configuration with the new data.
     *
     * @param contextsToStore - a modified contents or new contents that will be stored in jaas config file
     * @throws Exception
     */
    public static synchronized void storeSAGLoginContextEntries(Set<SAGLoginContextEntry> contextsToStore, String jaasConfigURI) throws Exception {
        // The temporary file goes to the default temp directory; deleteOnExit removes it even if
        // replace fails and it is left behind.
        File newJaasConfig = File.createTempFile("jaas" + JaasConfigUtil.secRand.nextLong(), ".config");
        newJaasConfig.deleteOnExit();
        // The writer is closed before replace, so all text is flushed before the temporary file is
        // copied over the original.
        try (FileOutputStream fos = new FileOutputStream(newJaasConfig);
             OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
             JaasWriter writer = new JaasWriter(osw)) {
            writeSAGLoginContextEntry(writer, contextsToStore);
        }
        File jaasConfig = getJaasConfigFile(jaasConfigURI);
        // On failure the original is restored where possible and JaasConfigException is raised;
        // the temporary file then remains until the JVM exits.
        if (replace(jaasConfig, newJaasConfig)) {
            if (logger.isDebugEnabled() ){
                logger.debug("The jaas config was successfully stored.");
            }
            newJaasConfig.delete();
            return;
        } else {
            if (logger.isDebugEnabled() ){
                logger.debug("The jaas config was not stored.");
            }
            throw new JaasConfigException("Can't store the jaas config file.");
        }
    }

    public static StringBuffer convertSAGLoginContextEntries(Set<SAGLoginContextEntry> contexts) throws Exception {
        try (StringWriter stringWriter = new StringWriter();
             JaasWriter writer = new JaasWriter(stringWriter)) {
            writeSAGLoginContextEntry(writer, contexts);
            // Returns the StringWriter's own buffer; closing a StringWriter has no effect, so the
            // buffer stays usable after the try block.
            return stringWriter.getBuffer();
        }
    }

    /**
     * Emits items in the order the parser reads them: prefix comment, name, then for each module
     * its comment, name and flag, its commented options and its end, then inner comment, context
     * end and suffix comment. Each comment therefore returns to the position it was parsed from.
     */
    private static void writeSAGLoginContextEntry(JaasWriter writer, Set<SAGLoginContextEntry> contexts) throws IOException {
        for (SAGLoginContextEntry context : contexts) {
            if (context.getPrefixComment() != null) {
                writer.writeCommentString(context.getPrefixComment());
            }
            writer.writeContextName(context.getName());
            for (SAGLoginModuleEntry module : context.getModules()) {
                if (module.getComment() != null) {
                    writer.writeCommentString(module.getComment());
                }
                writer.writeModule(module.getName(), module.getControlFlag());
                for (Map.Entry<String, SAGLoginModuleOption> entry : module.getOptionsMap().entrySet()) {
                    SAGLoginModuleOption option = entry.getValue();
                    if (option.getComment() != null) {
                        writer.writeCommentString(option.getComment());
                    }
                    writer.writeOption(option.getName(), option.getValue());
                }
                writer.writeModuleEnd();
            }
            if (context.getInnerComment() != null) {
                writer.writeCommentString(context.getInnerComment());
            }
            writer.writeContextEnd();
            if (context.getSuffixComment() != null) {
                writer.writeCommentString(context.getSuffixComment());
            }
        }
    }

    /**
     * Return the path to jaas configuration file if exists, if not - throw a Exception.
     *
     * @return File  - jaas configuration file
     * @throws JaasConfigException
     */
    public static File getJaasConfigFile(String jaasFilePath) throws JaasConfigException {

        File jaasFile = null;
        // Force JASS config in URI format.
        try {
            // First attempt treats the string as a URI. Relative or opaque forms such as
            // "file:conf/jaas.config" make the File constructor throw, which is caught and logged.
            jaasFile = new File(new URI(jaasFilePath));
            if (jaasFile.exists()) {
                return jaasFile;
            } else if (logger.isDebugEnabled()){
                logger.debug("Jaas file specified by the URI was not found.");
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled()){
                logger.debug("Jaas config file is not specified with valid URI: \"" + jaasFilePath + "\"");
            }
        }

        // Try working with the path.
        try {
            // Second attempt treats it as a plain path, resolved against the working directory and
            // canonicalized.
            jaasFile = new File(jaasFilePath).getCanonicalFile();
            if (jaasFile.exists()) return jaasFile;
            else if (logger.isDebugEnabled()){
                logger.debug("Jaas file" + jaasFile.getPath() + " was not found.");
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled() ){
                logger.debug("Jaas config file is not specified with file path.");
            }

        }

        // Try removing the URI scheme and working with the rest of the path.
        if (!jaasFilePath.startsWith("file:")) {
            throw new JaasConfigException("Can't find the jaas file.");
        }
        try {
            jaasFilePath = jaasFilePath.substring("file:".length());
            jaasFile = new File(jaasFilePath).getCanonicalFile();
            if (jaasFile.exists()) {
                return jaasFile;
            } else if (logger.isDebugEnabled()){
                logger.debug("Jaas file" + jaasFile.getPath() + " was not found.");
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled()){
                logger.debug("Jaas config file not found.");
            }
        }
        throw new JaasConfigException("Can't find the jaas file.");
    }

    /**
     * Rename a file into a new name.
     * If the destination file exists, the file will be overwritten.
     *
     * @param src  - original file name
     * @param dest - new file name
     * @return true if success, otherwise false
     */
    private static boolean rename(File src, File dest) {
        // Implemented as delete destination, copy, then delete source. It returns true even when
        // the source cannot be deleted, and false when the copy throws, by which point the
        // destination may already have been deleted.
        if (logger.isDebugEnabled() ){
            logger.debug("Try to rename \"" + src.getPath() + "\" to \"" + dest.getPath() + "\".");
        }
        if (dest.exists()) {
            if (dest.delete()) {
                if (logger.isDebugEnabled() ){
                    logger.debug("Delete file: " + dest.getPath());
                }
            }
        }
        try {
            copy( src, dest );

            if ( !src.delete() ) {
                if (logger.isDebugEnabled() ){
                    logger.debug("Could not remove the source file: " + src.getPath() );
                }
            }

            if (logger.isDebugEnabled() ){
                logger.debug("Rename was successful.");
            }
            return true;
        } catch (Exception e) {
            if (logger.isDebugEnabled() ){
                logger.debug("Exception occurs while renaming: \"" + src.getPath() + "\" to \"" + dest.getPath() + "\".");
            }
            if (logger.isDebugEnabled() ){
                logger.debug("Rename was not successful.");
            }
            return false;
        }
    }

    public static void copy(File src, File dest) throws IOException {
        if (logger.isDebugEnabled() ){
            logger.debug("Copy \"" + src.getAbsolutePath() + "\" to \"" + dest.getAbsolutePath() + "\"");
        }

        // Try-with-resources closes both channels and streams in reverse order, even when a
        // transfer throws.
        try (FileInputStream fis = new FileInputStream(src);
             FileChannel input = fis.getChannel();
             FileOutputStream fos = new FileOutputStream(dest);
             FileChannel output = fos.getChannel()) {
            // Each transferTo call moves at most 65536 bytes and may move fewer, so position
            // advances by the count actually moved. With full transfers, a 150000-byte file takes
            // three calls: 65536, 65536 and 18928.
            int bufferSize = 1024 * 64;
            long position = 0;
            long size;
            final long total = input.size();
            while (position < total) {
                size = input.transferTo(position, bufferSize, output);
                position += size;
            }
            if (logger.isDebugEnabled() ){
                logger.debug("The files was successfully copied.");
            }
        }

    }

    /**
     * Replace the existing file with new file without losing old one contents in case of fail.
     * First,  rename original file to backup.
     * Then rename newFile to original file.
     * In case of failure, restore original file.
     *
     * @param originalFile the original file
     * @param newFile      the new file
     * @return true if success, otherwise false
     */
    public static boolean replace(File originalFile, File newFile) {
        if (logger.isDebugEnabled()) {
            logger.debug("Try to replace \"" + originalFile.getPath() + "\" with \"" + newFile.getPath() + "\".");
        }
        // The backup sits in the original's directory, so restoring it needs no other location.
        File backup = new File(originalFile.getParentFile(), "backup_" + secRand.nextLong() + "_" + originalFile.getName());
        // rename deletes its source only after a successful copy, so a failed backup leaves the
        // original in place.
        if (!rename(originalFile, backup)) {
            logger.debug("Can't backup file: " + originalFile.getPath());
            return false;
        }
        // The backup is kept until the new content is in place, then deleted.
        if (rename(newFile, originalFile)) {
            logger.debug("The file replacement was successful.");
            backup.delete();
            return true;
        }
        if (logger.isDebugEnabled() ){
            logger.debug("The file replacement failed.");
        }
        // If the backup is present, it is copied back over the original. If that also fails, an
        // error is logged under a message code with the original, new and backup paths as
        // arguments.
        if (!backup.exists()) {
            if (logger.isDebugEnabled() ){
                logger.debug("There is no backup file to restore.");
            }
            backup.delete();
        } else {
            if (logger.isDebugEnabled() ){
                logger.debug("Try to restore the original file from backup file: " + backup.getPath());
            }
            if (rename(backup, originalFile)) {
                if (logger.isDebugEnabled() ){
                    logger.debug("The original file was successfully restored.");
                }
            } else {
                logger.error("SINJCE0002", new Object[]{originalFile.getPath(), newFile.getPath(), originalFile.getPath(), backup.getPath()});
            }
        }
        // Any failed replacement returns false, whether or not the original was restored.
        return false;
    }

    /**
     * Return the cloned instance of Object.
     *
     * @param obj - object to be cloned
     * @return Object - cloned object or same object in case of fail
     */
    public static Object deepClone(Serializable obj) {

        // Serializing to a byte array and reading it back copies the whole graph reachable through
        // serializable fields. On any failure, such as a non-serializable member, the same
        // instance is returned, so only an identity check shows whether a copy was made.
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream objectOutput = new ObjectOutputStream(buffer);
            objectOutput.writeObject(obj);
            ObjectInputStream objectInput = new ObjectInputStream(new ByteArrayInputStream(buffer.toByteArray()));
            return objectInput.readObject();
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Can't clone an instance of class:" + obj.getClass(), e);
            }
            return obj;
        }
    }
}
