/*
 * Lets the user pick an interface language from a list that shows itself as soon as it is built.
 * OK saves the chosen code through StoreHelper, loads that language's resources and creates a new
 * MainCanvas; Back, offered only when a parent screen was given, returns to that parent.
 */
package unnamed;

import com.mobile.MobileToDeviceMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * 语言选择界面
 */
public final class LanguageSelectScreen extends List implements CommandListener
{
    private Command okCommand = new Command("OK", Command.SCREEN, 2);
    private Command backCommand = new Command("Back", Command.BACK, 2);
    private MobileToDeviceMidlet midlet = null;
    private MainCanvas parent = null;
    private Object items[];

    public LanguageSelectScreen(MobileToDeviceMidlet m, MainCanvas c)
    {
        super("Select Language", Choice.IMPLICIT);
        this.midlet = m;
        this.parent = c;
        buildItems();
    }

    private void buildItems()
    {
        // 每项三个元素：名称、语言代码、图标
        items = new Object[] { "English", "en", null
                             };
        for (int i = 0; i < items.length; i += 3)
        {
            append((String) items[i], (Image) items[(i + 2)]);
        }
        addCommand(okCommand);
        if (parent != null)
        {
            // Without a parent there is nowhere to go back to, so Back is only made the select
            // command when one exists.
            setSelectCommand(backCommand);
        }
        setCommandListener(this);
        midlet.display.setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == okCommand)
        {
            int idx = getSelectedIndex();
            // Row 0 maps to items[1], the code of the first language.
            String language = (String) items[(3 * idx + 1)];
            StoreHelper store = new StoreHelper();
            store.setLanguage(language);
            LocaleResources.getInstance(language).loadLanguage("propertity");
            new MainCanvas(midlet);
        }
        if (c == backCommand)
        {
            midlet.display.setCurrent(parent);
        }

    }

}
