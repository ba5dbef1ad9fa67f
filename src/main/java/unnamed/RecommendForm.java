/*
 * Shows a form that asks for a friend's phone number and an optional sender name, then sends a
 * text message carrying that name and the promo id. The constructor builds the form and makes it
 * the current screen. commandAction copies the trimmed field values into shared fields and starts
 * a thread. run reads those fields and calls sendSms.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class RecommendForm extends Form implements CommandListener, Runnable
{
	public String senderName = null;
	public String recipientPhone = null;

	public int promoId;
	public Command cancelCommand, okCommand;
	public TextField byField, toWhomField;
	public Displayable previous;
	public Display display;

	public RecommendForm(Display display, String senderName, int promoId)
	{
		super("Recommend to a Friend");
		this.display = display;
		this.promoId = promoId;
		// Read before setCurrent(this), so this holds the screen shown before the form, which
		// commandAction restores.
		previous = display.getCurrent();

		cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		okCommand = new Command("OK", Command.OK, 1);

		byField = new TextField("From:", senderName, 30, 0);
		// Limited to 12 characters, and the PHONENUMBER constraint restricts input to dialable
		// characters.
		toWhomField = new TextField("Tel:", null, 12, TextField.PHONENUMBER);

		append("If you like this program, inform your friends. Put their phone number.");
		append(toWhomField);
		append(byField);
		append("(this field can be left empty)");

		addCommand(cancelCommand);
		addCommand(okCommand);


		setCommandListener(this);
		display.setCurrent(this);
	}


	private static void sendSms(String recipientPhone, String senderName, int promoId)
	{
		MessageConnection smsconn = null;
		try
		{
			String destination = "sms://" + recipientPhone;
			smsconn = (MessageConnection) Connector.open(destination);
			TextMessage txtmsg = (TextMessage)smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
			txtmsg.setPayloadText("Your friend " 
				+ senderName 
				+ " love this GoogleMap interface for mobile phone, and would like to download it at: http://wap.example/r.php?f=" 
				+ promoId);
			smsconn.send(txtmsg);
		}
		catch (InterruptedIOException iioe)
		{
			// Send failures are only printed, and the user is not told about them.
			iioe.printStackTrace();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			try
			{
				// Stays null when Connector.open throws, so close is called only on a connection
				// that was opened.
				if (smsconn != null)
					smsconn.close();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}

	public void commandAction(Command c, Displayable s)
	{

		if(c == okCommand)
		{
			// Assigned before the thread starts, so run sees these values.
			recipientPhone = toWhomField.getString().trim();
			senderName = byField.getString().trim();
			//Just ignore the validity
			new Thread(this).start();
		}
		// Runs for both commands, so the form closes at once without waiting for the send to
		// finish.
		display.setCurrent(previous);
	}

	public void run()
	{
		// Runs on its own thread so the blocking send does not hold up commandAction's caller.
		sendSms(recipientPhone, senderName, promoId);
	}
}
