/*
 * Starts the application: it binds the display, then shows the language picker when no stored
 * language is found, or loads the stored language's texts and opens the main menu.
 */
package com.mobile;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.LanguageSelectScreen;
import unnamed.LocaleResources;
import unnamed.LocaleSetting;
import unnamed.MainCanvas;
import unnamed.StoreHelper;

/**
 * 程序入口：第一次启动选择语言，以后直接进入主界面
 */
public class MobileToDeviceMidlet extends MIDlet
{
    public Display display = null;

    protected void startApp()
    {
        display = Display.getDisplay(this);
        LocaleSetting setting = new StoreHelper().getLanguage();
        // A record id of -1 means no stored language record was found, so the picker is opened
        // with a null second argument.
        if (setting.recordId == -1)
        {
            new LanguageSelectScreen(this, null);
        }
        else
        {
            LocaleResources.getInstance(setting.language).loadLanguage("propertity");
            new MainCanvas(this);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
