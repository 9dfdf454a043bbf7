/*
 * Builds an Alert with an optional PNG icon from the /img/ folder and shows it on the given
 * display, moving to the next screen when it is dismissed or times out. The show method only
 * forwards to showAlert.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * 显示提示框，图片为 /img/图片名.png，超时 -2 即 Alert.FOREVER
 */
public final class AlertHelper
{
    public static void showAlert(String title, String text, String imageName, AlertType type,
            int timeout, Display display, Displayable next)
    {
        Image image = null;
        try
        {
            image = Image.createImage("/img/" + imageName + ".png");
        }
        catch (IOException e)
        {
            // A missing or unreadable image is only logged. The alert is then built with a null
            // image and is still shown.
            System.out.println("提示框图片不存在: " + imageName);
        }
        Alert alert = new Alert(title, text, image, type);
        alert.setTimeout(timeout);
        display.setCurrent(alert, next);
    }

    public static void show(String title, String text, String imageName, AlertType type,
            int timeout, Display display, Displayable next)
    {
        showAlert(title, text, imageName, type, timeout, display, next);
    }
}
