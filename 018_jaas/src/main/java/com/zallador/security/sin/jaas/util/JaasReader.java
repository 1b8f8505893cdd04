/*
 * Tokenizes JAAS login configuration text one construct per call to next(), returning a constant
 * that names the construct. The text of that construct is left in data, or, for an option, in
 * optionName and optionValue. previousSection keeps the last construct returned and drives a state
 * machine: context name, "{", then per module a name, a control flag, zero or more options and
 * ";", and finally "};" to close the context. Look-ahead helpers use mark/reset so peeking
 * consumes nothing, and the read helpers reset after their stopping character so the next call
 * sees it. Comments between constructs are always returned as COMMENT tokens, while whitespace is
 * returned only when ignoreWhitespace is false.
 */
package com.zallador.security.sin.jaas.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JaasReader implements AutoCloseable
{

    /**
     * Equal to -1 so it can be compared directly with the result of BufferedReader.read().
     */
    public static final int EOF = -1;

    /**
     * Token kinds returned by next(); NEW_DOCUMENT is only the starting state and is never
     * returned, and WHITESPACE and COMMENT are never stored in previousSection.
     */
    public static final int NEW_DOCUMENT = 0;

    public static final int CONTEXT_NAME = 1;

    public static final int CONTEXT_START = 2;

    public static final int MODULE_NAME = 3;

    public static final int CONTROL_FLAG = 4;

    public static final int OPTION = 5;

    public static final int MODULE_END = 6;

    public static final int CONTEXT_END = 7;

    public static final int WHITESPACE = 8;

    public static final int COMMENT = 9;

    /**
     * Control flag words in lower case; readControlFlag lowercases the input before comparing
     * against them.
     */
    public static final String REQUIRED = "required";

    public static final String REQUISITE = "requisite";

    public static final String SUFFICIENT = "sufficient";

    public static final String OPTIONAL = "optional";
    
    public static final Set<String> CONTROL_FLAGS;

    /**
     * Text of the token just returned (context name, module name, lowercased control flag,
     * whitespace or comment); next() clears it first, so it stays empty for structural and OPTION
     * tokens.
     */
    StringBuilder       data         = new StringBuilder();

    /**
     * optionName and optionValue are filled only when next() returns OPTION and are overwritten by
     * the next option.
     */
    StringBuilder       optionName   = new StringBuilder();

    StringBuilder       optionValue  = new StringBuilder();

    /**
     * Must support mark/reset, because every look-ahead helper relies on them.
     */
    BufferedReader      input;

    /**
     * Last structural token returned; it selects which construct the next call expects.
     */
    int                 previousSection = NEW_DOCUMENT;

    /**
     * When true, leading whitespace is consumed silently instead of being returned as a WHITESPACE
     * token.
     */
    boolean ignoreWhitespace = true;

    static {

        // LinkedHashSet keeps the flags in declaration order for iteration over CONTROL_FLAGS.
        Set<String> flags = new LinkedHashSet<String>();
        flags.add(REQUIRED);
        flags.add(REQUISITE);
        flags.add(SUFFICIENT);
        flags.add(OPTIONAL);

        CONTROL_FLAGS = Collections.unmodifiableSet(flags);
    }

    public JaasReader(BufferedReader input)
    {
        this(input, true);
    }

    public JaasReader(BufferedReader input, boolean ignoreWhitespace)
    {
        this.input = input;
        this.ignoreWhitespace = ignoreWhitespace;
    }

    /**
     * Applies the same rules as readModuleName: the first character is a Java identifier start and
     * later ones are identifier parts or '.'. For example, "a.b.Login" passes, while "1abc" and ""
     * fail.
     */
    public static boolean isModuleNameValid(String name)
    {
        if (name.length() == 0)
        {
            return false;
        }
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (i == 0)
            {
                if (!Character.isJavaIdentifierStart(c))
                    return false;
            }
            else
            {
                if (!Character.isJavaIdentifierPart(c) && c != '.')
                    return false;
            }
        }

        return true;
    }

    /**
     * The first character must be a letter or '_', later ones letters, digits, '-', '_' or '.',
     * and every character must encode in US-ASCII. So "_x.y-1" passes, and "1x" or a name
     * containing 'é' fails.
     */
    public static boolean isOptionNameValid(String name)
    {
        if (name.length() == 0)
        {
            return false;
        }

        CharsetEncoder usAsciiCharset = Charset.forName("US-ASCII").newEncoder();

        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (i == 0 && !Character.isLetter(c) && c != '_')
                return false;

            if (!Character.isLetterOrDigit(c) && c != '-' && c != '_' && c != '.')
                return false;

            if (!usAsciiCharset.canEncode(c))
                return false;
        }
        return true;
    }

    /**
     * Handles leading whitespace and comments first, then EOF, then reads exactly one construct
     * chosen by previousSection and records it as the new state.
     */
    public int next() throws IOException, JaasConfigException
    {
        data.setLength(0);
        if (isNextWhitespaceToken())
        {
            // Whitespace text is stored in data only when it is going to be returned.
            readWhitespace(!ignoreWhitespace);
            if (!ignoreWhitespace)
            {
                return WHITESPACE;
            }
        }
        if (isNextCommentToken())
        {
            readComment(true);
            return COMMENT;
        }
        if (isEofReached())
        {
            // EOF is legal only before any context or right after a complete "};"; anywhere else
            // the context is unfinished and an exception is thrown.
            if (previousSection != NEW_DOCUMENT && previousSection != CONTEXT_END)
            {
                throw new JaasConfigException("Invalid file format, unexpected EOF is reached.");
            }
            else
            {
                return EOF;
            }
        }
        switch (previousSection)
        {
            case NEW_DOCUMENT:
            case CONTEXT_END:
                readContextName();
                previousSection = CONTEXT_NAME;
                return CONTEXT_NAME;
            // Whitespace between the name and "{" was already consumed at the top of this call, or
            // returned as its own token, so "{" must come next.
            case CONTEXT_NAME:
                match("{");
                previousSection = CONTEXT_START;
                return CONTEXT_START;
            case CONTEXT_START:
                // An empty context such as "name { };" is accepted here.
                if (isNext("}"))
                {
                    match("}");
                    // Whitespace and comments between "}" and ";" are skipped within this call, so
                    // CONTEXT_END covers the whole "};".
                    skipNextWhitespaceAndCommentToken();
                    match(";");
                    previousSection = CONTEXT_END;
                    return CONTEXT_END;
                }
                readModuleName();
                previousSection = MODULE_NAME;
                return MODULE_NAME;
            case MODULE_NAME:
                readControlFlag();
                previousSection = CONTROL_FLAG;
                return CONTROL_FLAG;
            case CONTROL_FLAG:
            case OPTION:
                // After a control flag or an option, either ";" ends the module or another
                // name=value pair follows.
                if (isNext(";"))
                {
                    match(";");
                    previousSection = MODULE_END;
                    return MODULE_END;
                }
                readOptionName();

                // Whitespace and comments around '=' are skipped here because the whole pair is
                // returned as a single OPTION token.
                skipNextWhitespaceAndCommentToken();
                match("=");
                skipNextWhitespaceAndCommentToken();

                readOptionValue();

                previousSection = OPTION;
                return OPTION;

            case MODULE_END:
                if (isNext("}"))
                {
                    match("}");
                    skipNextWhitespaceAndCommentToken();
                    match(";");

                    previousSection = CONTEXT_END;
                    return CONTEXT_END;
                }
                readModuleName();
                previousSection = MODULE_NAME;
                return MODULE_NAME;
            // Throws for any previousSection value not handled by the cases above.
            default:
                throw new JaasConfigException("Invalid file format.");
        }
    }

    private void skipNextWhitespaceAndCommentToken() throws IOException
    {
        while (true)
        {
            if (isNextWhitespaceToken())
            {
                readWhitespace(false);
            }
            else if (isNextCommentToken())
            {
                readComment(false);
            }
            else
                break;
        }
    }

    private boolean isNextCommentToken() throws IOException
    {

        input.mark(2);
        try
        {
            char first = (char) input.read();
            char second = (char) input.read();

            return first == '/' && (second == '/' || second == '*');
        }
        finally
        {
            input.reset();
        }

    }

    private void readComment(boolean storeData) throws IOException
    {
        char first = (char) input.read();
        char second = (char) input.read();

        if (storeData)
            data.append(first).append(second);

        boolean singleLine = first == '/' && second == '/';

        if (!singleLine)
        {
            String commentTerminator = "*/";
            int count = 0;
            while (count < commentTerminator.length())
            {
                int i = input.read();
                if (i == JaasReader.EOF)
                {
                    // At EOF inside a block comment, the stored text is completed with the missing
                    // part of the terminator.
                    if (storeData)
                        data.append(commentTerminator.substring(count));
                    break;
                }
                char c = (char) i;
                if (c == commentTerminator.charAt(count))
                {
                    count++;
                }
                else
                {
                    count = c == commentTerminator.charAt(0) ? 1 : 0;
                }
                if (storeData)
                    data.append(c);
            }
        }
        else
        {
            // readLine consumes the rest of the line including its terminator, but the terminator
            // is not stored.
            String commentLine = input.readLine();
            if (storeData && commentLine != null)
                data.append(commentLine);
        }
    }

    private boolean isNextWhitespaceToken() throws IOException
    {
        input.mark(1);
        try
        {
            return Character.isWhitespace(input.read());
        }
        finally
        {
            input.reset();
        }
    }

    /**
     * The mark is moved before each read, so the reset returns to the first non-whitespace
     * character, or to the EOF position.
     */
    private void readWhitespace(boolean storeData) throws IOException
    {
        input.mark(1);
        int i;
        while ((i = input.read()) != EOF)
        {
            char c = (char) i;

            if (!Character.isWhitespace(c))
                break;
            else
                if (storeData)
                    data.append(c);
            input.mark(1);
        }
        input.reset();
    }

    private boolean isEofReached() throws IOException
    {
        input.mark(1);
        try
        {
            return input.read() == EOF;
        }
        finally
        {
            input.reset();
        }
    }

    /**
     * Reads up to '{', '/' or whitespace and leaves that character unread; other characters are
     * not checked, and EOF throws.
     */
    private void readContextName() throws IOException, JaasConfigException
    {
        boolean stopReading = false;
        do
        {
            input.mark(1);
            int i = input.read();

            if (i == EOF)
                throw new JaasConfigException("Invalid file format, expected: 'context name' fount EOF.");

            char c = (char) i;
            if (c == '{' || c == '/' || Character.isWhitespace(c))
            {
                stopReading = true;
            }
            else
                data.append(c);

        }
        while (!stopReading);
        input.reset();

    }

    /**
     * Rejects a first character that is not a Java identifier start, then accepts identifier parts
     * and '.'. For "a.Login required" it stops at the space, which stays unread.
     */
    private void readModuleName() throws IOException, JaasConfigException
    {
        boolean stopReading = false;
        do
        {
            input.mark(1);
            int i = input.read();
            
            if (i == EOF)
                throw new JaasConfigException("Invalid file format, unexpected EOF is reached.");
            
            char c = (char) i;
            if (data.length() == 0)
            {
                if (Character.isJavaIdentifierStart(c))
                {
                    data.append(c);
                }
                else
                    throw new JaasConfigException("Invalid file format, the name of the module starts with invalid "
                            + "character.");
            }
            else if (Character.isJavaIdentifierPart(c) || c == '.')
            {
                data.append(c);
            }
            else
                stopReading = true;

        }
        while (!stopReading);
        input.reset();
    }

    /**
     * Reads letters only, then replaces data with the lowercased text, so "REQUIRED" yields
     * "required"; anything outside CONTROL_FLAGS throws.
     */
    private void readControlFlag() throws IOException, JaasConfigException
    {
        boolean stopReading = false;
        do
        {
            input.mark(1);
            int i = input.read();
            
            if (i == EOF)
                throw new JaasConfigException("Invalid file format, unexpected EOF is reached.");
            
            if (Character.isLetter(i))
            {
                data.append((char) i);
            }
            else
                stopReading = true;
        }
        while (!stopReading);
        input.reset();

        String cf = data.toString().toLowerCase();

        data.setLength(0);
        data.append(cf);

        if (!CONTROL_FLAGS.contains(cf))
            throw new JaasConfigException("Invalid file format, invalid control flag: " + cf);
    }

    /**
     * Reads up to '/', '=' or whitespace into optionName; no other character is rejected here.
     */
    private void readOptionName() throws IOException, JaasConfigException
    {
        optionName.setLength(0);
        boolean stopReading = false;
        do
        {
            input.mark(1);
            int i = input.read();
            
            if (i == EOF)
                throw new JaasConfigException("Invalid file format, unexpected EOF is reached.");

            char c = (char) i;
            if (c == '/' || c == '=' || Character.isWhitespace(c))
            {
                stopReading = true;
            }
            else
                optionName.append(c);

        }
        while (!stopReading);
        input.reset();

    }

    /**
     * A quoted value runs to the first '"' preceded by an even number of consecutive backslashes,
     * and the closing quote is consumed. For a\"b, the backslash makes maskCounter 1 (odd), so the
     * quote is kept as text. A bare value stops at ';', '/' or whitespace, and any character
     * outside the allowed set throws.
     */
    private void readOptionValue() throws IOException, JaasConfigException
    {
        optionValue.setLength(0);

        int maskCounter = 0;

        boolean quoted = isNext("\"");

        if (quoted)
            match("\"");
        boolean stopReading = false;
        do
        {
            input.mark(1);
            int i = input.read();      
            
            if (i == EOF)
                throw new JaasConfigException("Invalid file format, unexpected EOF is reached.");

            char c = (char) i;

            if (quoted)
            {
                if (c == '\\')
                {
                    maskCounter++;
                    optionValue.append(c);
                }
                else if (c == '"')
                {

                    if (maskCounter % 2 == 0)
                    {
                        stopReading = true;
                    }
                    else
                        optionValue.append(c);
                    maskCounter = 0;
                }
                else
                {
                    maskCounter = 0;
                    optionValue.append(c);
                }
            }
            else
            {
                if (c == ';' || c == '/' || Character.isWhitespace(c))
                {
                    stopReading = true;
                }
                else if (Character.isLetterOrDigit(c) || c == '$' || c == '_' || c == '-' || c == '.'
                        || (c >= 0x00A0 && c < 0x00FF))
                {
                    optionValue.append(c);
                }
                else
                    throw new JaasConfigException("Invalid file format, unexpected character was found: " + c);
            }

        }
        while (!stopReading);
        // Only a bare value's stopping character belongs to the next token; a quoted value's
        // closing quote is part of the value.
        if (!quoted)
            input.reset();

        if (quoted)
        {
            String value = optionValue.toString();

            // Unescapes \\ to \ and \" to "; for example, the raw text a\\ becomes a\ and x\"y
            // becomes x"y.
            value = value.replaceAll("\\\\(\\\\|\\\")", "$1");

            optionValue.setLength(0);

            optionValue.append(value);
        }
    }

    /**
     * Consumes the expected characters one by one and throws on the first mismatch; characters
     * already read are not restored.
     */
    private void match(String expected) throws IOException, JaasConfigException
    {
        int counter = 0;
        while (counter < expected.length())
        {
            if (input.read() != expected.charAt(counter++))
            {
                throw new JaasConfigException("Invalid file format, expected: " + expected + " fount " + data.toString());
            }
        }
    }

    /**
     * Peeks with a mark as long as the expected string, so the reset always restores the position
     * whether or not it matched.
     */
    private boolean isNext(String expected) throws IOException
    {
        input.mark(expected.length());
        int counter = 0;
        try
        {
            while (counter < expected.length())
            {
                if (input.read() != expected.charAt(counter++))
                {
                    return false;
                }
            }

            return true;
        }
        finally
        {
            input.reset();
        }
    }

    @Override
    public void close() throws Exception
    {
        // Closes the wrapped reader as well.
        input.close();

    }
}
