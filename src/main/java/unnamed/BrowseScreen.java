/*
 * Shows a live video frame from a VideoFetcher session centered on a canvas, and swaps the
 * screen's commands to match the session's state. Zoom commands set the session's mode and
 * resetPending flag, and paint shows a solid fill while that flag is set or no pixels exist yet.
 * With PTZ turned on, arrow-key game actions each start a PtzClient thread for this user and
 * channel. Stop and Back end the session and wait on the return screen's flags before showing it
 * again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Ticker;

public final class BrowseScreen extends Canvas implements CommandListener {
   public ChannelListCanvas returnScreen = null;
   private Display display = null;
   private String tickerText;
   private int userId;
   private int channel;
   private boolean ptzActive;
   private Command backCommand;
   private Command stopBrowseCommand;
   private Command zoomInCommand;
   private Command zoomOutCommand;
   private Command beginPtzCommand;
   private Command stopPtzCommand;
   private int offsetX;
   private int offsetY;
   /**
    * Frame pixels read by drawRGB as rows of frameWidth entries, so the array needs at least
    * frameWidth * frameHeight values.
    */
   public int[] pixels;
   public int frameWidth;
   public int frameHeight;
   public VideoFetcher browseSession;
   public Thread workerThread;
   public Thread auxThread;

   /**
    * Only Back is shown at first; the stop, zoom and PTZ commands appear through updateCommands
    * once the session is running.
    */
   public BrowseScreen(String title, Display display, ChannelListCanvas returnScreen, int userId, int channel) {
      this.tickerText = LocaleResources.get("browsescreen.showstr");
      this.userId = 0;
      this.channel = 0;
      this.ptzActive = false;
      this.backCommand = new Command(LocaleResources.get("browsescreen.cmd.back"), Command.BACK, 1);
      this.stopBrowseCommand = new Command(LocaleResources.get("browsescreen.cmd.stopbrowse"), Command.BACK, 1);
      this.zoomInCommand = new Command(LocaleResources.get("browsescreen.cmd.zoomin"), Command.ITEM, 2);
      this.zoomOutCommand = new Command(LocaleResources.get("browsescreen.cmd.zoomout"), Command.ITEM, 2);
      this.beginPtzCommand = new Command(LocaleResources.get("browsescreen.cmd.beginptz"), Command.ITEM, 3);
      this.stopPtzCommand = new Command(LocaleResources.get("browsescreen.cmd.stopptz"), Command.ITEM, 3);
      this.offsetX = 0;
      this.offsetY = 0;
      this.pixels = null;
      this.frameWidth = 176;
      this.frameHeight = 144;
      this.browseSession = null;
      this.workerThread = null;
      this.auxThread = null;
      super.setTitle(title);
      this.returnScreen = returnScreen;
      this.display = display;
      this.userId = userId;
      this.channel = channel;
      this.setTicker(new Ticker(this.tickerText));
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
   }

   public final void paint(Graphics g) {
      try {
         // resetPending is checked before pixels, so after a zoom the old frame is not drawn until
         // the flag is cleared.
         if(this.browseSession.resetPending) {
            g.setColor(8421504);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            return;
         }

         if(this.pixels == null) {
            g.setColor(8421504);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            return;
         }

         // center the frame on the screen
         this.offsetX = (this.getWidth() - this.frameWidth) / 2;
         // For a 240x320 screen, offsetX = (240 - 176) / 2 = 32 and offsetY = (320 - 144) / 2 =
         // 88; if the screen is smaller than the frame the offsets go negative and the frame is
         // clipped on both sides.
         this.offsetY = (this.getHeight() - this.frameHeight) / 2;
         g.drawRGB(this.pixels, 0, this.frameWidth, this.offsetX, this.offsetY, this.frameWidth, this.frameHeight, false);
      } catch (IndexOutOfBoundsException e) {
         System.out.println("****BrowseScreen的paint()方法出错*****");
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.stopBrowseCommand) {
         System.out.println("----停止预览----");
         // Clearing running before closing the connection lets the session's loop see it should
         // end when the close interrupts its reads.
         this.browseSession.running = false;
         this.browseSession.closeConnection();

         // Polls every 50 ms until the return screen's loading, stopped and loaded flags are all
         // false, and only then switches back to it.
         while(this.returnScreen.loading || this.returnScreen.stopped || this.returnScreen.loaded) {
            try {
               Thread.sleep(50L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

         this.display.setCurrent(this.returnScreen);
      } else {
         // Back does the same shutdown as Stop, but returns at once instead of falling through to
         // the other checks.
         if(command == this.backCommand) {
            System.out.println("----返回预览----");
            this.browseSession.running = false;
            this.browseSession.closeConnection();

            while(this.returnScreen.loading || this.returnScreen.stopped || this.returnScreen.loaded) {
               try {
                  Thread.sleep(50L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }

            this.display.setCurrent(this.returnScreen);
            return;
         }

         if(command == this.zoomInCommand) {
            this.browseSession.mode = 1;
            // Mode 1 is the zoomed-in view; setting resetPending makes paint blank the screen
            // until the session clears it for the new mode.
            this.browseSession.resetPending = true;
            this.updateCommands();
         } else if(command == this.zoomOutCommand) {
            this.browseSession.mode = 0;
            this.browseSession.resetPending = true;
            this.updateCommands();
         } else if(command == this.beginPtzCommand) {
            this.ptzActive = true;
            this.updateCommands();
         } else if(command == this.stopPtzCommand) {
            this.ptzActive = false;
            this.updateCommands();
         }
      }
   }

   public final void keyPressed(int keyCode) {
      // Arrow keys drive the camera only after Begin PTZ; otherwise key presses are ignored.
      if(this.ptzActive) {
         Thread ptzThread;
         // Game actions UP, LEFT, RIGHT, DOWN map to PTZ codes 21, 23, 24, 22. Each
         // press starts a new max-priority thread, and other keys do nothing.
         switch(this.getGameAction(keyCode)) {
         case UP:
            System.out.println("*************************************************************** //  云台UP");
            (ptzThread = new Thread(new PtzClient(this.returnScreen.channelSource, 21, this.userId, this.channel))).setPriority(Thread.MAX_PRIORITY);
            ptzThread.start();
            break;
         case LEFT:
            System.out.println("*************************************************************** //  云台LEFT");
            (ptzThread = new Thread(new PtzClient(this.returnScreen.channelSource, 23, this.userId, this.channel))).setPriority(Thread.MAX_PRIORITY);
            ptzThread.start();
            break;
         case RIGHT:
            System.out.println("*************************************************************** //  云台RIGHT");
            ptzThread = new Thread(new PtzClient(this.returnScreen.channelSource, 24, this.userId, this.channel));
            ptzThread.setPriority(Thread.MAX_PRIORITY);
            ptzThread.start();
            break;
         case DOWN:
            System.out.println("*************************************************************** //  云台DOWN");
            (ptzThread = new Thread(new PtzClient(this.returnScreen.channelSource, 22, this.userId, this.channel))).setPriority(Thread.MAX_PRIORITY);
            ptzThread.start();
         }

      }
   }

   /**
    * Does nothing while the session is not running, so only Back stays shown. Each pair is swapped
    * by removing one command and adding the other, which leaves one stop, one PTZ and one zoom
    * command on screen. Removing a command that is not present has no effect.
    */
   public final void updateCommands() {
      if(this.browseSession.running) {
         this.removeCommand(this.backCommand);
         this.addCommand(this.stopBrowseCommand);
         if(this.ptzActive) {
            this.removeCommand(this.beginPtzCommand);
            this.addCommand(this.stopPtzCommand);
         } else {
            this.removeCommand(this.stopPtzCommand);
            this.addCommand(this.beginPtzCommand);
         }

         // A mode other than 0 or 1 leaves the zoom commands unchanged.
         if(this.browseSession.mode == 1) {
            this.removeCommand(this.zoomInCommand);
            this.addCommand(this.zoomOutCommand);
         } else if(this.browseSession.mode == 0) {
            this.removeCommand(this.zoomOutCommand);
            this.addCommand(this.zoomInCommand);
         }
      }

   }
}
