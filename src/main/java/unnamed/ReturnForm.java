/*
 * A Form whose every command shows previous on display again; the caller sets both public fields
 * and must register this form as its command listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class ReturnForm extends Form
	implements CommandListener
{
    public MapProjection previous;
    public Display display;

    public ReturnForm(String title) {
	super(title);
    }
    
    public final void commandAction(Command cmd, Displayable d) {
	System.out.println("Clicked...");
	display.setCurrent(previous);
    }
}
