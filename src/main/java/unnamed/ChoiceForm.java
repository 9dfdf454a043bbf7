/*
 * Shows a message with one confirm and one cancel command and reports the choice back to the
 * ModalDialog passed in. The form registers itself as its own command listener, so ModalDialog
 * reads the choice from fields that commandAction sets on it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class ChoiceForm extends Form implements CommandListener {
    // 确认命令
    public Command okCommand;
    // 取消命令
    public Command cancelCommand;
    // 对话框控制器
    public ModalDialog controller;

    public ChoiceForm(ModalDialog controller, String title, String message, String okText, String cancelText){
        super(title);
        this.controller = controller;
        this.append(message);
        // 初始化命令
        this.okCommand = new Command(okText, Command.OK, 1);
        this.cancelCommand = new Command(cancelText, Command.CANCEL, 1);
        // 添加命令
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    /**
     * Sets dismissed and result before calling wakeWaiter, so the woken waiter already sees the
     * outcome. Commands other than these two are ignored and leave the dialog open.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if(cmd == this.okCommand){
            this.controller.dismissed = true;
            this.controller.result = ModalDialog.CODE_OK;
            this.controller.wakeWaiter();
        }else if(cmd == this.cancelCommand){
            this.controller.dismissed = true;
            this.controller.result = ModalDialog.CODE_CANCEL;
            this.controller.wakeWaiter();
        }
    }

}
