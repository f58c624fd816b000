/*
 * Text form with one back command: it shows a message, and pressing back puts the stored game
 * canvas back on the display and calls its showNotify.
 */
package lotus;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ReturnForm extends javax.microedition.lcdui.Form implements javax.microedition.lcdui.CommandListener {

    /**
     * midlet and previousScreen must be assigned by whoever creates the form before back is
     * pressed, since commandAction uses both.
     */
    public Princess midlet;
    public Command backCommand = new Command("返回", Command.BACK, 2);
    public PrincessCanvas previousScreen;

    public ReturnForm(String title, String message) {
        super(title);
        setCommandListener(this);
        addCommand(backCommand);
        try {
            append(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void commandAction(Command c, Displayable arg1) {
        if (c == backCommand) {
            removeCommand(backCommand);
            Display.getDisplay(midlet).setCurrent(previousScreen);
            previousScreen.showNotify();
        }
    }
}
