/*
 * Writes JAAS configuration text to a Writer, producing the same constructs JaasReader tokenizes.
 * The caller emits them in order: writeContextName, then for each module writeModule, its
 * writeOption calls and writeModuleEnd, and finally writeContextEnd. The ident counter goes up in
 * the start methods and down in the end methods, and sets the tab prefix of each new line.
 */
package com.zallador.security.sin.jaas.util;

import java.io.IOException;
import java.io.Writer;

public class JaasWriter implements AutoCloseable
{

    final static String NL = System.getProperty("line.separator");
    /**
     * Precomputed prefixes for indentation levels 0 to 2.
     */
    private static final String[] identStr = { "", "\t", "\t\t" };

    private int ident = 0;
    private Writer output;

    public JaasWriter(Writer output)
    {
        this.output = output;
    }

    /**
     * Deeper levels start from the longest entry and add one tab per extra level; for example, 4
     * gives "\t\t" plus tabs for i = 2 and 3, four tabs in all.
     */
    public static String getIdentation(int identation)
    {
        if (identation < identStr.length)
            return identStr[identation];
        else
        {
            StringBuilder temp = new StringBuilder();
            temp.append(identStr[identStr.length - 1]);

            for (int i = identStr.length - 1; i < identation; i++)
                temp.append(identStr[1]);

            return temp.toString();
        }
    }

    public void writeContextName(String name) throws IOException
    {
        output.append(JaasWriter.NL).append(JaasWriter.getIdentation(ident));
        output.append(name).append(" {");
        ident++;
    }

    public void writeModule(String name, String controlFlag) throws IOException
    {
        output.append(JaasWriter.NL).append(JaasWriter.getIdentation(ident));
        output.append(name).append(' ').append(controlFlag);
        ident++;
    }

    /**
     * Always writes a quoted value, escaping '"' and '\' with a backslash, so a"b is written as
     * name="a\"b", which JaasReader's quoted branch reverses.
     */
    public void writeOption(String name, String value) throws IOException
    {
        StringBuilder temp = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);

            if (c == '"' || c == '\\')
                temp.append('\\');
            temp.append(c);
        }

        output.append(JaasWriter.NL).append(JaasWriter.getIdentation(ident));
        output.append(name).append("=\"").append(temp).append('"');
    }

    public void writeModuleEnd() throws IOException
    {
        // The ';' goes on the module's last line, right after its last option or its control flag.
        output.append(';');
        output.append(JaasWriter.NL);
        ident--;
    }

    public void writeContextEnd() throws IOException
    {
        output.append(JaasWriter.NL);
        // "};" is written at column zero regardless of the current indentation.
        output.append("};");
        output.append(JaasWriter.NL).append(JaasWriter.NL);
        ident--;
    }
    
    public void writeCommentString(String comment) throws IOException
    {
        output.append(JaasWriter.NL).append(JaasWriter.getIdentation(ident));
        output.append(comment);
    }

    @Override
    public void close() throws Exception
    {
        output.close();
    }
}
