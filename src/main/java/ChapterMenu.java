/*
 * Builds the table of contents from resource "/0" and, when shown, reopens the autosaved chapter
 * or the first one, falling back to the list if that fails. The constructor reads the header,
 * keeps only entries that Chapter.parse accepts, and joins the remaining nonempty lines into text,
 * whose first line titles the list. Choosing a chapter creates a fresh BookReader and
 * ReaderCanvas, resuming the saved page only when its path matches Storage.chapterPath. A failure
 * while reading the header or entries leaves chapterCount 0.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ChapterMenu implements CommandListener
{
	public Displayable returnTo = null;
	public String text = "";
	public int chapterCount = 0;
	public Chapter[] chapters = null;
	public List chapterList = null;
	public Command readCommand = null;
	public Command backCommand = null;
	public ReaderCanvas reader = null;

	public ChapterMenu()
	{
		try
		{
			// resource "/0": a number, an ignored entry, the chapter count, the chapter entries, then the intro lines
			InputStream is = getClass().getResourceAsStream("/0");
			DataInputStream input = new DataInputStream(is);
			String s = input.readUTF();
			// A non-numeric first entry throws NumberFormatException into the outer catch, so no
			// chapters load.
			Integer.parseInt(s);
			s = input.readUTF();
			s = input.readUTF();
			chapterCount = Integer.parseInt(s);
			int cnt = 0;
			if (chapterCount > 0)
			{
				chapters = new Chapter[chapterCount];
				for (int i = 0; i < chapterCount; i++)
				{
					Chapter c = new Chapter();
					// Rejected entries are skipped and accepted ones packed to the front, so list
					// indices match chapters indices.
					if (c.parse(input.readUTF(), i))
					{
						chapters[cnt] = c;
						cnt++;
					}
				}
			}
			chapterCount = cnt;
			StringBuffer sb = new StringBuffer("");
			try
			{
				// read until the end of the stream, skipping empty lines
				while (true)
				{
					if ((s = input.readUTF()) != null && s.length() > 0)
					{
						sb.append(s);
						sb.append("\n");
					}
				}
			}
			catch (IOException e)
			{
				// readUTF ends the loop by throwing at end of stream, so text is only set here.
				text = sb.toString();
				input.close();
			}
		}
		catch (Exception e)
		{
			chapterCount = 0;
		}
	}

	public final void show(Displayable parent)
	{
		returnTo = parent;
		int end = text.indexOf('\n');
		// With no newline the whole text becomes the title.
		String title = text.substring(0, end < 0 ? text.length() : end);
		chapterList = new List(title, Choice.IMPLICIT);
		for (int i = 0; i < chapterCount; i++)
		{
			chapterList.append(chapters[i].title, null);
		}
		if (chapterCount > 0)
		{
			readCommand = new Command("阅读", Command.ITEM, 1);
			chapterList.addCommand(readCommand);
		}
		backCommand = new Command("返回", Command.BACK, 0);
		chapterList.addCommand(backCommand);
		chapterList.setCommandListener(this);
		Storage.loadAutoSave();
		if (chapterCount > 0)
		{
			Chapter c = null;
			if (chapterCount == 1)
			{
				c = chapters[0];
				ReaderCanvas.chapterIndex = 0;
			}
			else
			{
				if (Storage.chapterPath != null)
				{
					// Stops at the chapter whose path matches the autosave; with no match, the
					// last chapter and index are left selected.
					for (int i = 0; i < chapterCount; i++)
					{
						c = chapters[i];
						ReaderCanvas.chapterIndex = i;
						if (c.path.equals(Storage.chapterPath))
						{
							break;
						}
					}
				}
				else
				{
					c = chapters[0];
					ReaderCanvas.chapterIndex = 0;
				}
			}
			if (!openChapter(c, Storage.lastPage))
			{
				MBook.display.setCurrent(chapterList);
			}
		}
	}

	public final boolean openChapter(Chapter chapter, int position)
	{
		System.gc();
		BookReader r = new BookReader(chapter);
		if (r.open())
		{
			reader = new ReaderCanvas();
			reader.openChapter(r);
			reader.showPage(chapterList, position);
			return true;
		}
		return false;
	}

	public final void commandAction(Command cmd, Displayable s)
	{
		if (cmd == backCommand)
		{
			MBook.display.setCurrent(returnTo);
		}
		else if (cmd == readCommand || cmd == List.SELECT_COMMAND)
		{
			int index = chapterList.getSelectedIndex();
			if (index >= 0)
			{
				Chapter chapter = chapters[index];
				ReaderCanvas.chapterIndex = index;
				int pos = 0;
				// Resume the saved page only for the autosaved chapter; others start at 0.
				if (chapter.path.equals(Storage.chapterPath))
				{
					pos = Storage.lastPage;
				}
				if (!openChapter(chapter, pos))
				{
					chapterList.setTitle("该章内容无法阅读");
				}
			}
		}
	}
}
