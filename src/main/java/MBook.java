/*
 * Starts the reader application: it calls Storage.loadVerification, builds the chapter menu from
 * the book resource, and shows a cover form with the intro text. The static instance and display
 * give other screens access to the application and the shared Display. Entering opens the chapter
 * menu; exit ends the application.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MBook extends MIDlet implements CommandListener
{
	public static MBook instance = null;
	public static Display display = null;
	public ChapterMenu chapterMenu = null;
	public Form mainForm = null;
	private Command enterCommand = null;
	private Command exitCommand = null;
	private Image coverImage = null;
	public static byte[] data;
	public MBook()
	{
		instance = this;
	}

	protected final void startApp() throws MIDletStateChangeException
	{
		ImageItem item = null;
		Storage.loadVerification();
		try
		{
			// A missing or unreadable cover only drops the image from the form.
			coverImage = Image.createImage("/cover.png");
		}
		catch (Exception e)
		{
			coverImage = null;
		}
		// ChapterMenu reads its resource in the constructor, so chapterCount is known before the
		// form is filled.
		chapterMenu = new ChapterMenu();
		display = Display.getDisplay(this);
		mainForm = new Form("QingFeng出品");
		enterCommand = new Command("进入", Command.BACK, 1);
		exitCommand = new Command("退出", Command.ITEM, 1);
		if (coverImage != null)
		{
			item = new ImageItem(null, coverImage, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null);
			mainForm.append(item);
		}
		// Without chapters only exit is offered, and no intro text is shown.
		if (chapterMenu.chapterCount > 0)
		{
			mainForm.append(chapterMenu.text);
			mainForm.addCommand(enterCommand);
		}
		mainForm.addCommand(exitCommand);
		mainForm.setCommandListener(this);
		display.setCurrent(mainForm);
	}

	protected final void pauseApp()
	{
	}

	public final void quit()
	{
		notifyDestroyed();
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
	}

	public final void commandAction(Command cmd, Displayable s)
	{
		if (cmd == enterCommand)
		{
			chapterMenu.show(mainForm);
		}
		else if (cmd == exitCommand)
		{
			notifyDestroyed();
		}
	}
}
