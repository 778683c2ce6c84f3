import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class MainMenu implements CommandListener
{
	public List menuList = null;
	public Displayable returnTo = null;
	private Command selectCommand = null;
	private Command backCommand = null;
	private Command helpBackCommand = null;
	private ReaderCanvas reader = null;

	public MainMenu(ReaderCanvas reader)
	{
		this.reader = reader;
	}

	public final void show(Displayable parent)
	{
		returnTo = parent;
		menuList = new List("功能设置", Choice.IMPLICIT);
		menuList.append("书签列表", null);
		menuList.append("新建书签", null);
		menuList.append("阅读设置", null);
		menuList.append("帮助", null);
		menuList.append("退出", null);
		backCommand = new Command("返回", Command.BACK, 0);
		selectCommand = new Command("选择", Command.ITEM, 1);
		menuList.addCommand(backCommand);
		menuList.addCommand(selectCommand);
		menuList.setCommandListener(this);
		MBook.display.setCurrent(menuList);
	}

	public final void commandAction(Command cmd, Displayable s)
	{
		if (cmd == backCommand)
		{
			MBook.display.setCurrent(returnTo);
		}
		else if (cmd == helpBackCommand)
		{
			MBook.display.setCurrent(menuList);
		}
		else if (cmd == selectCommand || cmd == List.SELECT_COMMAND)
		{
			int index = menuList.getSelectedIndex();
			switch (index)
			{
				case 0:
					reader.showBookmarks();
					break;
				case 1:
					reader.addBookmark();
					break;
				case 2:
					reader.showSettingsMenu();
					break;
				case 3:
					Form f = new Form("帮助");
					f.append("进入目录 直接查看各章节，可点击进入");
					f.append("方向键上下为翻页，左右为翻章");
					f.append("1 为启动滚屏 3 为取消滚屏");
					f.append("1为加速滚屏，2为减速滚屏");
					f.append("4键查询当前时间");
					f.append("5键保存当前位置为书签");
					f.append("6键查看书签列表\n");
					f.append("#退出阅读");
					f.append("\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002");
					f.append("\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002");
					f.append("\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002");
					helpBackCommand = new Command("返回", Command.BACK, 0);
					f.addCommand(helpBackCommand);
					f.setCommandListener(this);
					MBook.display.setCurrent(f);
					break;
				case 4:
					MBook.instance.quit();
					break;
			}
		}
	}
}
