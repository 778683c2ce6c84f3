/*
 * Shows a one-field form for naming a bookmark, remembering whichever screen was current so that
 * either command returns there. On confirm it prefixes the name with the reading percentage and
 * hands the bookmark to the reader canvas for saving.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class BookmarkEditor implements CommandListener {

	private Form form;

	private TextField nameField;

	private Bookmark bookmark;

	private int chapterLength;

	private Displayable previous;

	private ReaderCanvas callback;

	private Command okCommand;

	private Command cancelCommand;

	public BookmarkEditor(int chapterLength) {
		this.chapterLength = chapterLength;
	}

	public final void show(Bookmark bookmark, ReaderCanvas callback) {

		// Captured before the form replaces it, so commandAction can restore it after either OK or
		// Cancel.
		previous = MBook.display.getCurrent();
		this.callback = callback;
		this.bookmark = bookmark;

		form = new Form("请输入书签信息");

		nameField = new TextField("书签名称", bookmark.title, 32, TextField.ANY);
		form.append(nameField);

		cancelCommand = new Command("取消", Command.BACK, 0);
		okCommand = new Command("确定", Command.BACK, 0);
		form.addCommand(cancelCommand);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		MBook.display.setCurrent(form);

	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			// The stored title becomes the bracketed progress tag followed by the typed name. The
			// percentage comes from the bookmark's position measured against the chapter length
			// given at construction.
			bookmark.title = "[保存进度" + bookmark.percentFor(chapterLength) + "%]"
					+ nameField.getString();

			if (bookmark.title == null || bookmark.title.length() == 0) {
				bookmark.title = "未命名书签"
						+ new Integer(bookmark.position).toString();
			}

			callback.saveBookmark(bookmark);
		}
		MBook.display.setCurrent(previous);
	}

}
