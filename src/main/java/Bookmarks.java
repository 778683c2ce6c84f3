/*
 * Keeps up to ten bookmarks persisted through Storage and shows them in an implicit List, where
 * one can be opened in the reader, deleted, or all cleared. Every change is saved at once. show
 * must run before commandAction, since it builds the list and the commands that commandAction
 * compares against and records the screen to return to.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class Bookmarks implements CommandListener
{
	private Displayable returnTo;
	private Vector items = new Vector();
	private ReaderCanvas reader;
	private List list;
	private Command selectCommand;
	private Command deleteCommand;
	private Command clearCommand;
	private Command backCommand;
	private ReaderCanvas readerForBack = null;

	public Bookmarks(String chapterPath, int chapterLength, ReaderCanvas readerForBack)
	{
		this.readerForBack = readerForBack;
		// Replaces the empty Vector with what Storage has stored.
		load();
	}

	public final void add(Bookmark b)
	{
		// At ten entries the oldest, at index 0, is dropped before appending.
		if (items.size() >= 10)
		{
			items.removeElementAt(0);
		}
		items.addElement(b);
		save();
	}

	public final void show(ReaderCanvas reader)
	{
		returnTo = MBook.display.getCurrent();
		this.reader = reader;
		list = new List("我的书签:", Choice.IMPLICIT);
		for (int i = 0; i < items.size(); i++)
		{
			Bookmark b = (Bookmark)items.elementAt(i);
			list.append(b.title, null);
		}
		selectCommand = new Command("选择", Command.ITEM, 1);
		deleteCommand = new Command("删除", Command.ITEM, 2);
		clearCommand = new Command("清空", Command.ITEM, 2);
		backCommand = new Command("返回", Command.BACK, 2);
		// Select, delete and clear are offered only when a bookmark exists.
		if (items.size() > 0)
		{
			list.addCommand(selectCommand);
			list.addCommand(deleteCommand);
			list.addCommand(clearCommand);
		}
		list.addCommand(backCommand);
		list.setCommandListener(this);
		MBook.display.setCurrent(list);
	}

	private void save()
	{
		Storage.saveBookmarks(items);
	}

	private void load()
	{
		items = Storage.loadBookmarks();
	}

	public final void commandAction(Command cmd, Displayable s)
	{
		int index = list.getSelectedIndex();
		if (cmd == selectCommand || cmd == List.SELECT_COMMAND)
		{
			// List and items share indices, since the list was filled from items in order.
			Bookmark b = (Bookmark)items.elementAt(index);
			reader.gotoBookmark(b);
			MBook.display.setCurrent(readerForBack);
		}
		else if (cmd == deleteCommand)
		{
			if (index >= 0)
			{
				items.removeElementAt(index);
				list.delete(index);
				// Removing the last entry also removes the commands that need a selection.
				if (items.size() == 0)
				{
					list.removeCommand(deleteCommand);
					list.removeCommand(clearCommand);
					list.removeCommand(selectCommand);
				}
				save();
			}
		}
		else if (cmd == clearCommand)
		{
			items.removeAllElements();
			while (list.size() > 0)
			{
				list.delete(0);
			}
			list.removeCommand(deleteCommand);
			list.removeCommand(clearCommand);
			list.removeCommand(selectCommand);
			save();
		}
		else if (cmd == backCommand)
		{
			MBook.display.setCurrent(returnTo);
		}
	}
}
