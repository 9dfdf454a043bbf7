/*
 * Holds one language's interface strings in a single shared instance. getInstance replaces that
 * instance when a different language is requested. loadLanguage fills it from a UTF-8 resource of
 * key=value lines. The static get looks keys up in whichever instance is current, and returns the
 * key itself when there is no instance or no entry.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * 界面文字资源：从 /名称_语言.txt 读取 key=value 行（UTF-8）
 */
public final class LocaleResources
{
    private static LocaleResources current = null;
    private String language;
    private Hashtable texts = new Hashtable();

    private LocaleResources(String language)
    {
        this.language = language;
    }

    public static LocaleResources getInstance(String language)
    {
        // A replacement instance starts with an empty table, so loadLanguage has to run again
        // after switching languages.
        if (current == null || !current.language.equals(language))
        {
            current = new LocaleResources(language);
        }
        return current;
    }

    /**
     * 取文字；没有该键时返回键本身
     */
    public static String get(String key)
    {
        String text = (current == null) ? null : (String) current.texts.get(key);
        return (text == null) ? key : text;
    }

    public final void loadLanguage(String name)
    {
        InputStream in = getClass().getResourceAsStream("/" + name + "_" + language + ".txt");
        if (in == null)
        {
            System.out.println("没有语言文件: " + name + "_" + language);
            return;
        }
        try
        {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do
            {
                c = reader.read();
                // End of stream also stores the pending line, so a last line without a newline is
                // kept. Carriage returns and the U+FEFF byte-order mark are dropped.
                if (c == -1 || c == '\n')
                {
                    addLine(line.toString());
                    line.setLength(0);
                }
                else if (c != '\r' && c != 0xFEFF)
                {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        }
        catch (IOException e)
        {
            System.out.println("读取语言文件失败: " + e);
        }
    }

    private void addLine(String line)
    {
        int eq = line.indexOf('=');
        // Skips lines with no '=', lines with '=' first, and lines starting with '#'. Only the key
        // is trimmed, so spaces around the value stay. A repeated key overwrites the earlier
        // entry.
        if (eq > 0 && !line.startsWith("#"))
        {
            texts.put(line.substring(0, eq).trim(), line.substring(eq + 1));
        }
    }
}
