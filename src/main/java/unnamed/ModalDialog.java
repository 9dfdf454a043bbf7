/*
 * Shows a two-choice ChoiceForm and blocks the calling thread until the form marks the dialog
 * dismissed, then returns the stored result. The dismissed flag and result must be set before
 * wakeWaiter is called, because the wait loop rechecks dismissed after every wakeup.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class ModalDialog {
   private Display display;
   public boolean dismissed = false;
   public static int CODE_OK = 0;
   public static int CODE_CANCEL = 1;
   public int result;

   public ModalDialog(Display display) {
      this.display = display;
   }

   public final int showDialog(String title, String message, String firstChoice, String secondChoice) {
      this.dismissed = false;
      ChoiceForm form = new ChoiceForm(this, title, message, firstChoice, secondChoice);
      this.display.setCurrent(form);

      // block until the form sets dismissed and wakes this waiter
      try {
         synchronized(this) {
            while(!this.dismissed) {
               // The loop guards against spurious wakeups; an interrupt ends the wait and returns
               // whatever result is stored.
               this.wait();
            }
         }
      } catch (InterruptedException e) {
         e.printStackTrace();
         System.out.println("InterruptedException in Dialog.show");
      }

      return this.result;
   }

   public final void wakeWaiter() {
      synchronized(this) {
         this.notifyAll();
      }
   }
}
