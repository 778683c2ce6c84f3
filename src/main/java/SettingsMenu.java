/*
 * Shows a form of font size, text color, background color and auto-scroll interval choices, preset
 * from Storage. OK writes the choices back to Storage and saves them, then re-lays out the reader
 * and rebuilds its BookReader for the current chapter before jumping back to the saved offset.
 * Back returns to the reader's operation menu list.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

public final class SettingsMenu implements CommandListener
{
	/**
	 * Index 0, 1, 2 maps to Font.SIZE_LARGE, SIZE_MEDIUM, SIZE_SMALL in both show and
	 * commandAction.
	 */
	public String sizeLabels[] = { "大", "中", "小"};
	/**
	 * Shared by the text and background groups; the selected index is stored as is.
	 */
	public String colorLabels[] = { "红", "橙", "黄", "绿", "青", "蓝", "紫", "黑", "白"};
	/**
	 * Index 0, 1, 2 maps to flipInterval 2000, 3000, 5000, matching the labels in seconds.
	 */
	public String speedLabels[] = { "2S", "3S", "5S"};
	public ChoiceGroup fontSizeGroup = null;
	public ChoiceGroup fontColorGroup = null;
	public ChoiceGroup bgColorGroup = null;
	public ChoiceGroup speedGroup = null;
	public Command backCommand;
	public Command okCommand;
	public ReaderCanvas reader;
	public Form form = null;

	public SettingsMenu(ReaderCanvas reader)
	{
		this.reader = reader;
	}

	public final void show(Displayable parent)
	{
		form = new Form("阅读设置");
		fontSizeGroup = new ChoiceGroup("设置字体", Choice.EXCLUSIVE, sizeLabels, null);
		fontColorGroup = new ChoiceGroup("字体颜色", Choice.EXCLUSIVE, colorLabels, null);
		bgColorGroup = new ChoiceGroup("背景颜色", Choice.EXCLUSIVE, colorLabels, null);
		speedGroup = new ChoiceGroup("滚屏速度", Choice.EXCLUSIVE, speedLabels, null);
		form.append(fontSizeGroup);
		form.append(fontColorGroup);
		form.append(bgColorGroup);
		form.append(speedGroup);
		// Reloads from storage before presetting, so the groups reflect the last saved options.
		Storage.loadOptions();
		fontColorGroup.setSelectedIndex(Storage.textColorIndex, true);
		bgColorGroup.setSelectedIndex(Storage.backgroundColorIndex, true);
		if (Storage.fontSize == Font.SIZE_LARGE)
		{
			fontSizeGroup.setSelectedIndex(0, true);
		}
		else if (Storage.fontSize == Font.SIZE_MEDIUM)
		{
			fontSizeGroup.setSelectedIndex(1, true);
		}
		else if (Storage.fontSize == Font.SIZE_SMALL)
		{
			fontSizeGroup.setSelectedIndex(2, true);
		}
		// A stored value outside these three leaves the group with no explicit selection.
		if (Storage.flipInterval == 2000)
		{
			speedGroup.setSelectedIndex(0, true);
		}
		else if (Storage.flipInterval == 3000)
		{
			speedGroup.setSelectedIndex(1, true);
		}
		else if (Storage.flipInterval == 5000)
		{
			speedGroup.setSelectedIndex(2, true);
		}
		backCommand = new Command("返回", Command.BACK, 0);
		okCommand = new Command("确定", Command.OK, 1);
		form.addCommand(backCommand);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		MBook.display.setCurrent(form);
	}

	public final void commandAction(Command cmd, Displayable s)
	{
		if (cmd == backCommand)
		{
			MBook.display.setCurrent(ReaderCanvas.operationMenu.menuList);
		}
		else if (cmd == okCommand)
		{
			switch (fontSizeGroup.getSelectedIndex())
			{
				case 0:
					Storage.fontSize = Font.SIZE_LARGE;
					break;
				case 1:
					Storage.fontSize = Font.SIZE_MEDIUM;
					break;
				case 2:
					Storage.fontSize = Font.SIZE_SMALL;
					break;
			}
			Storage.textColorIndex = fontColorGroup.getSelectedIndex();
			Storage.backgroundColorIndex = bgColorGroup.getSelectedIndex();
			switch (speedGroup.getSelectedIndex())
			{
				case 0:
					Storage.flipInterval = 2000;
					break;
				case 1:
					Storage.flipInterval = 3000;
					break;
				case 2:
					Storage.flipInterval = 5000;
					break;
			}
			Storage.saveOptions();
			// Take the offset before layout, so the reader can return to the same text.
			int curPos = ReaderCanvas.page.offset;
			reader.layout();
			// A new BookReader starts with an empty page cache, so no page cut under the old
			// layout is reused.
			ReaderCanvas.chapter = new BookReader(MBook.instance.chapterMenu.chapters[ReaderCanvas.chapterIndex]);
			reader.openChapter(ReaderCanvas.chapter);
			reader.jumpToPage(curPos);
			MBook.display.setCurrent(reader);
		}
	}
}
