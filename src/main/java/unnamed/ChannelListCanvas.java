/*
 * Shows a device's channels as a paged list on a Canvas, moves a highlighted row with the arrow
 * keys and opens a browse screen for the chosen channel. The constructor registers the commands
 * and starts a heartbeat thread at once, so the heartbeat runs from the moment the canvas exists.
 * paint recomputes rowsPerPage and pageCount from the canvas height and channelInfo.channelCount,
 * and keyPressed clamps page and row against the values left by the last paint. Choosing a channel
 * through the browse command or FIRE builds a BrowseScreen and a VideoFetcher, runs the fetcher on
 * browseThread and switches the display to it; the logout command hands the work to a
 * LogoutThread.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 设备通道列表界面
 */
public final class ChannelListCanvas extends Canvas implements CommandListener
{
    /**
     * Replaced each time a channel is opened; it holds the screen whose VideoFetcher runs on
     * browseThread.
     */
    public BrowseScreen browseScreen = null;

    public DeviceInfo channelSource = null;

    private LoginInfo channelInfo = null;
    private DeviceListCanvas home = null;
    private String title;
    /**
     * page and row are both 1-based, and row counts positions within the current page, not within
     * the whole list.
     */
    private int page = 1;
    private int row = 1;
    /**
     * Stays 0 until the first paint sets it from the canvas height.
     */
    private int rowsPerPage = 0;
    private int channelCount;
    private int pageCount = 0;
    private Display display = null;

    private int canvasWidth;
    private int canvasHeight;

    private Image channelIcon = null;
    private Command browseCommand = new Command(LocaleResources.get("channellist.cmd.browse"), Command.ITEM, 1);
    private Command logoutCommand = new Command(LocaleResources.get("channellist.cmd.logout"), Command.BACK, 1);

    public boolean loading = false;
    public boolean loaded = false;
    public boolean stopped = false;
    public boolean heartBeatRunning = false;

    public Thread heartBeatThread = null;
    public Thread browseThread = null;

    public ChannelListCanvas(String title, DeviceInfo channelSource, LoginInfo channelInfo,
                    Display display, DeviceListCanvas home)
    {
        super();
        this.title = title;
        this.channelSource = channelSource;
        this.channelInfo = channelInfo;
        this.display = display;
        this.home = home;
        addCommands(); // 添加命令
        setCommandListener(this); // 设置命令监听，模拟事件回叫自动调用commandAction方法
        // The heartbeat starts here, before the canvas is ever shown.
        startLoading();
    }

    private void startLoading()
    {
        try
        {
            // If loading the image fails, the icon stays null and only the message is printed.
            channelIcon = null;
            channelIcon = Image.createImage("/img/channel.png");
        }
        catch (IOException e)
        {
            System.out.println("设备列表中创建图片失败!");
        }

        // The heartbeat gets this canvas and home, so it can act on both screens.
        HeartBeatThread heartBeat = new HeartBeatThread(channelSource, channelInfo.userId, display, home, this);

        heartBeatThread = new Thread(heartBeat);

        heartBeatThread.start();
    }

    private void addCommands()
    {
        addCommand(browseCommand);
        addCommand(logoutCommand);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == browseCommand)
        {
            try
            {
                // 提示查看通道的界面
                System.gc();
                // Browsing is refused when two thirds of the free memory after gc is under 50 KB;
                // for example 61440 bytes free gives 40960, below 51200, so the alert is shown.
                long size = Runtime.getRuntime().freeMemory();
                int minSafe = 50 * 1024;
                if (minSafe > (int) size * 2 / 3)
                {
                    AlertHelper.showAlert(LocaleResources.get("app.warning"),
                            LocaleResources.get("app.memoryout"), "alarm",
                            AlertType.ALARM, -2, display, this);
                    return;
                }
                // Matches the label drawn in paint (i + firstChannel). Example: page 2, 10 rows per page,
                // row 3 and firstChannel 1 give 10+2+1 = 13.
                int targetNum = (page - 1) * rowsPerPage + (row - 1)
                        + channelInfo.firstChannel;
                // 列表界面
                browseScreen = new BrowseScreen(LocaleResources.get("browsescreen.title"),display, this,
                        channelInfo.userId, targetNum);
                // 播放界面线程
                browseScreen.browseSession = null;
                // The fetcher is kept on the browse screen and started before the display switches
                // to that screen.
                browseScreen.browseSession = new VideoFetcher(
                        this, display, browseScreen,  channelSource,
                        channelInfo.userId, targetNum);
                browseThread = new Thread(browseScreen.browseSession);
                browseThread.start();
                display.setCurrent(browseScreen);
                return;
            }
            catch (Exception e)
            {
                // Any failure while building the browse screen is reported with the same
                // low-memory warning.
                AlertHelper.showAlert(LocaleResources.get("app.warning"),
                        LocaleResources.get("app.memoryout"), "alarm",
                        AlertType.ALARM, -2, display, this);
                return;
            }

        }
        if (c == logoutCommand)
        {
            // Logout runs on its own thread with home, so this handler returns at once.
            LogoutThread logout = new LogoutThread(channelSource, channelInfo.userId,display, home, this);
            Thread logoutThread = new Thread(logout);
            logoutThread.start();
        }
    }

    // 绘制列表
    public final void paint(Graphics g)
    {
        // Read on every paint so that a changed channel count is picked up.
        channelCount = channelInfo.channelCount;
        // With no channels, an alert is shown over home and nothing is drawn; page values keep
        // their previous state.
        if (channelCount == 0)
        { AlertHelper.showAlert(LocaleResources.get("app.warning"),
                            LocaleResources.get("channellist.zerochannel"),
                            "alarm", AlertType.ALARM, -2, display, home);
          return;
        }

        // 显示背景与文字
        g.setColor(0xFFFFFF);
        // The whole canvas is cleared to white before each redraw.
        g.fillRect(0, 0, this.getWidth(), getHeight());

        canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();
        // 在标题上显示当前页码
        rowsPerPage = canvasHeight / 20;
        pageCount = channelCount % rowsPerPage == 0 ? channelCount
                / rowsPerPage : channelCount / rowsPerPage + 1;
        this.setTitle(title + "----" + page + "/" + pageCount + LocaleResources.get("channellist.page"));

        // 绘制列表
        g.setColor(0x000000);

        // Index of the first channel on the current page, e.g. 10 for page 2 with 10 rows.
        int startRow = (page - 1) * rowsPerPage;
        int count = 0;
        for (int i = startRow; i < channelCount; i++)
        {
            count++;
            // The selected row gets a black bar from x=50 with its label drawn in white; the next
            // unselected row sets the colour back to black.
            if (count == row)
            {
                g.fillRect(50, 20 * (count - 1), canvasWidth, 20);
                // With the BOTTOM anchor at y = 20*count, row count fills the band from
                // 20*(count-1) to 20*count; the left number is the 1-based list position, while
                // the label uses i + firstChannel.
                g.drawString(String.valueOf(i + 1), 5, 20 * count,
                        Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(channelIcon, 30, 20 * count,
                        Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(0xffffff);
                g.drawString(LocaleResources.get("channellist.channel") + (i + channelInfo.firstChannel), 55, 20 * count,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
            else
            {
                g.setColor(0x000000);
                g.drawString(String.valueOf(i + 1), 5, 20 * count,
                        Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(channelIcon, 30, 20 * count,
                        Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(LocaleResources.get("channellist.channel") + (i + channelInfo.firstChannel), 55, 20 * count,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
            // Stops after one page of rows, even when more channels follow.
            if (count == rowsPerPage)
            {
                break;
            }
        }
    }

    // 设置全局键盘响应
    public final void keyPressed(int keyCode)
    {
        // Game actions let both the arrow keys and the keys mapped to them drive the list.
        int action = getGameAction(keyCode);
        switch (action)
        {
        case Canvas.UP:
            // UP stays on the current page and never moves back to the previous one.
            row--;
            if (row < 1)
            {
                row = 1;
            }
            repaint();
            break;
        case Canvas.DOWN:
            row++;
            // On the last page the row cannot pass the channels actually there: 23 channels at 10
            // per page leave 3, and a remainder of 0 means a full page.
            if (page == pageCount)
            {
                int last = channelCount % rowsPerPage;
                if (last == 0)
                {
                    last = rowsPerPage;
                }
                if (row > last)
                {
                    row = last;
                }
            }
            else
            {
                if (row > rowsPerPage)
                {
                    row = rowsPerPage;
                }
            }
            repaint();
            break;
        case Canvas.LEFT:
            // Changing page always puts the highlight back on the first row.
            page--;
            row = 1;
            if (page < 1)
            {
                page = 1;
            }
            repaint();
            break;
        case Canvas.RIGHT:
            page++;
            row = 1;
            if (page > pageCount)
            {
                page = pageCount;
            }
            repaint();
            break;
        // This path repeats the browse command in commandAction, so both must be kept in step.
        case Canvas.FIRE: // 选择（中间）键
            try
            {
                // 提示查看通道的界面
                System.gc();
                long size = Runtime.getRuntime().freeMemory();
                int minSafe = 50 * 1024;
                if (minSafe > (int) size * 2 / 3)
                {
                    AlertHelper.showAlert(LocaleResources.get("app.warning"),
                            LocaleResources.get("app.memoryout"), "alarm",
                            AlertType.ALARM, -2, display, this);
                    return;
                }
                // Same channel number as in commandAction: page 1, row 4 and firstChannel 1 give
                // 0+3+1 = 4.
                int targetNum = (page - 1) * rowsPerPage + (row - 1)
                        + channelInfo.firstChannel;
                // 列表界面
                browseScreen = new BrowseScreen(LocaleResources.get("browsescreen.title"),display, this,
                        channelInfo.userId, targetNum);
                // 播放界面线程
                browseScreen.browseSession = null;
                browseScreen.browseSession = new VideoFetcher(
                        this, display, browseScreen, channelSource, 
                        channelInfo.userId, targetNum);
                browseThread = new Thread(browseScreen.browseSession);
                browseThread.start();
                display.setCurrent(browseScreen);
            }
            catch (Exception e)
            {
                AlertHelper.showAlert(LocaleResources.get("app.warning"),
                        LocaleResources.get("app.memoryout"), "alarm",
                        AlertType.ALARM, -2, display, this);
            }
            break;
        default:
        }
        // The default handling runs for every key after the switch.
        super.keyPressed(keyCode);
    }

}
