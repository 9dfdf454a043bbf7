/*
 * Shows the main menu as an implicit List with three entries plus an exit command, and routes
 * selections. Entry 0 opens the device list at the remembered page and row. Entry 1 opens the
 * language picker and passes this menu to it. Entry 2 or the exit command ends the MIDlet.
 */
package unnamed;

import com.mobile.MobileToDeviceMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * 主界面：设备列表、语言选择、退出
 */
public final class MainCanvas extends List implements CommandListener
{
    // 设备列表的页号和选中行，登录时由 DeviceListCanvas 记录
    public int page = 1;
    public int selectedRow = 1;
    private MobileToDeviceMidlet midlet = null;
    /**
     * The label is looked up when the menu is created, so it keeps the language that was loaded at
     * that time.
     */
    private Command exitCommand = new Command(LocaleResources.get("mainscreen.exit"), Command.EXIT, 1);

    public MainCanvas(MobileToDeviceMidlet m)
    {
        super(LocaleResources.get("mainscreen.title"), Choice.IMPLICIT);
        this.midlet = m;
        append(LocaleResources.get("mainscreen.devicelist"), null);
        append(LocaleResources.get("mainscreen.language"), null);
        append(LocaleResources.get("mainscreen.exit"), null);
        addCommand(exitCommand);
        setCommandListener(this);
        midlet.display.setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        int idx = getSelectedIndex();
        // The third entry quits only through SELECT_COMMAND, which an implicit List sends when an
        // item is chosen.
        if (c == exitCommand || (c == SELECT_COMMAND && idx == 2))
        {
            midlet.notifyDestroyed();
        }
        else if (idx == 0)
        {
            midlet.display.setCurrent(new DeviceListCanvas(LocaleResources.get("devicelist.title"),
                    midlet.display, this, page, selectedRow));
        }
        else if (idx == 1)
        {
            new LanguageSelectScreen(midlet, this);
        }
    }
}
