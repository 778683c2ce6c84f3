/*
 * Full-screen reading view that draws one page of the current chapter and turns pages on key
 * presses, taps or a repeating timer. The layout derived from stored options (font, colours, flip
 * interval) feeds both BookReader.configure and paint, so layout runs before any chapter is
 * opened. Static chapter, page and chapterIndex hold the reading position. Each chapter switch
 * re-runs openChapter, which rebuilds the menus, bookmark list and bookmark editor for that
 * chapter. Bookmarks travel from addBookmark through BookmarkEditor back to saveBookmark, and
 * every soft-key command first saves the position to Storage.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public final class ReaderCanvas extends Canvas implements CommandListener {
	/**
	 * Index into the chapter menu's chapters array of the chapter on screen; keys 4 and 6 keep it
	 * within 0 to chapterCount - 1.
	 */
	public static int chapterIndex = 0;

	public static BookReader chapter;

	public static Position page;

	private boolean autoTurning = false;

	public static MainMenu operationMenu = null;

	private BookmarkEditor bookmarkEditor;

	private Bookmarks bookmarks = null;

	private SettingsMenu settingsMenu = null;

	private Font font;

	private int width;

	private int height;

	private int linesPerPage;

	private int charsPerLine;

	private int lineHeight;

	private int topOffset;

	private int leftOffset;

	private int maxChars;

	/**
	 * Pixels subtracted from the screen width before counting line columns.
	 */
	private int margin = 4;

	public int flipDelay = 1000;

	public int textColor = 0x000000;

	public int backgroundColor = 0xffffff;

	public Timer flipTimer = null;

	private Command directoryCommand = null;

	private Command operationCommand = null;

	private boolean flipIncreasing = false;

	public ReaderCanvas() {
		chapter = null;
		page = null;
		width = getWidth();
		height = getHeight();
		layout();

		directoryCommand = new Command("目录", Command.ITEM, 1);
		operationCommand = new Command("操作", Command.BACK, 0);
		addCommand(directoryCommand);
		addCommand(operationCommand);
		setCommandListener(this);

	}

	/**
	 * 设置阅读界面
	 */

	public final void layout() {
		// Reloads the persisted options first, so values stored since the last call take effect
		// here.
		Storage.loadOptions();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Storage.fontSize);
		flipDelay = Storage.flipInterval;
		// Indices 0 to 8 pick from a fixed palette, where 7 is black and 8 is white (the defaults
		// Storage starts with). Any other index keeps the previous colour.
		switch (Storage.backgroundColorIndex) {
		case 0:
			backgroundColor = 0xfc0505;
			break;
		case 1:
			backgroundColor = 0xfc8505;
			break;
		case 2:
			backgroundColor = 0xfced05;
			break;
		case 3:
			backgroundColor = 0x8bfc05;
			break;
		case 4:
			backgroundColor = 0x05f3fc;
			break;
		case 5:
			backgroundColor = 0x0505fc;
			break;
		case 6:
			backgroundColor = 0xd005fc;
			break;
		case 7:
			backgroundColor = 0x000000;
			break;
		case 8:
			backgroundColor = 0xFFFFFF;
			break;
		}
		switch (Storage.textColorIndex) {
		case 0:
			textColor = 0xfc0505;
			break;
		case 1:
			textColor = 0xfc8505;
			break;
		case 2:
			textColor = 0xfced05;
			break;
		case 3:
			textColor = 0x8bfc05;
			break;
		case 4:
			textColor = 0x05f3fc;
			break;
		case 5:
			textColor = 0x0505fc;
			break;
		case 6:
			textColor = 0xd005fc;
			break;
		case 7:
			textColor = 0x000000;
			break;
		case 8:
			textColor = 0xFFFFFF;
			break;
		}
		// Width of one full-width character, averaged over a five-character sample; for example, a
		// 60-pixel sample gives 12.
		int halfWidth = font.stringWidth("示例阅读站") / 5;
		// Line capacity counted in half-width units, matching paint, where ASCII costs 1 and other
		// characters cost 2. Example: width 176, margin 4 and 12-pixel characters give 172 / 12 =
		// 14, times 2 = 28.
		charsPerLine = (width - margin) / halfWidth * 2;
		// Centres the leftover pixels: 176 % 12 = 8, so text starts 4 pixels in.
		leftOffset = width % halfWidth / 2;

		lineHeight = font.getHeight();
		linesPerPage = height / lineHeight;
		// Splits the unused height evenly above and below the rows; 208 pixels with 16-pixel lines
		// gives 13 rows and offset 0.
		topOffset = (height - linesPerPage * lineHeight) / 2;
		if (topOffset < 0) {
			topOffset = 0;
		}
		// Character budget handed to BookReader.configure; with 13 rows and 28 units per line it
		// is 13 * 30 * 2 = 780.
		maxChars = (linesPerPage * (charsPerLine + 2)) * 2;
	}

	/**
	 * 打开所要阅读的章节
	 */
	public final void openChapter(BookReader chapter) {
		// Replaces the shared chapter and rebuilds every per-chapter helper, since Bookmarks and
		// BookmarkEditor take the chapter's url and length when constructed.
		ReaderCanvas.chapter = chapter;
		ReaderCanvas.chapter.configure(linesPerPage, charsPerLine, maxChars);
		operationMenu = new MainMenu(this);
		bookmarks = new Bookmarks(ReaderCanvas.chapter.url,
				ReaderCanvas.chapter.length, this);
		settingsMenu = new SettingsMenu(this);
		bookmarkEditor = new BookmarkEditor(ReaderCanvas.chapter.length);

	}

	/**
	 * 显示指定文件位置所在的页
	 */

	public final void showPage(Displayable caption, int offset) {

		setPage(offset);
		MBook.display.setCurrent(this);

	}

	public final void setPage(int offset) {
		ReaderCanvas.page = chapter.seek(offset);
		repaint();
	}

	protected final void paint(Graphics g) {

		System.gc();

		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);
		g.setColor(0xff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		// Before a chapter and page exist, or for an empty chapter, only a placeholder message is
		// drawn. This also keeps the division by chapter.length below from seeing zero.
		if (chapter == null || chapter.length == 0 || page == null
				|| page.text == null) {
			g.setColor(0);
			g.drawString("本页无法阅读", 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}

		g.setColor(0xcccccc);
		g.drawRect(width - 2, 0, 2, height);
		g.setColor(0xff);
		// Progress bar on the right edge, filled to the fraction of the chapter up to the end of
		// this page. Example: height 200, offset 500, page length 500 and chapter 2000 give 50
		// pixels.
		g.fillRect(width - 2, 0, 2, (height * (page.offset + page.length))
				/ chapter.length);

		g.setFont(font);
		g.setColor(textColor);
		int index = 0;
		String chunk = page.text;
		int charIndex = 0;
		int length = chunk.length();

		// 空行不占用行位
		while (charIndex < length && index < linesPerPage) {

			int substringLength = 0;

			StringBuffer buffer = new StringBuffer("");

			char ch;

			// The width check runs before charAt, so a character that would overflow is not
			// consumed and starts the next row, while a newline is consumed and ends the row.
			// Stopping at charsPerLine - 1 still lets a final 2-unit character fit within
			// charsPerLine.
			while (charIndex < length && substringLength < charsPerLine - 1
					&& (ch = chunk.charAt(charIndex++)) != '\n') {

				// Carriage returns (13) are dropped, so CR-LF text breaks only once.
				if (ch == 13) {
					continue;
				}

				if (ch == '\n') {
					break;
				}
				buffer.append(ch);

				// ASCII counts as one half-width unit and everything else as two, the same measure
				// charsPerLine uses.
				if (ch > 0 && ch < 128) {
					substringLength += 1;
				} else {
					substringLength += 2;
				}

			}

			if (buffer.length() > 0) {
				g.drawString(buffer.toString(), leftOffset, index
						* font.getHeight() + topOffset, Graphics.TOP
						| Graphics.LEFT);
				++index;
			}
		}

	}

	private void previousPage() {
		page = chapter.previous();
		repaint();
	}

	private void nextPage() {
		page = chapter.next();
		repaint();

	}

	/**
	 * 跳转到指定进度的处
	 */
	public final void jumpToPage(int offset) {
		page = chapter.seek(offset);
		repaint();
	}

	/**
	 * 增加一本书签
	 */
	public final void addBookmark() {
		Bookmark bookmark = new Bookmark();
		bookmark.chapterIndex = chapterIndex;
		// The bookmark records the page start offset and chapter index. Its suggested title is the
		// first 10 characters of the page, or fewer on a short page.
		bookmark.position = page.offset;
		bookmark.setTitle(page.text.substring(0,
				Math.min(10, page.text.length())));

		bookmarkEditor.show(bookmark, this);

	}

	private void showMenu() {

		MBook.instance.chapterMenu.returnTo = this;
		MBook.display.setCurrent(MBook.instance.chapterMenu.chapterList);

	}

	public final void showOperationMenu() {
		operationMenu.show(this);
	}

	public final void showSettingsMenu() {
		settingsMenu.show(this);
	}

	public final void showBookmarks() {
		bookmarks.show(this);
	}

	public final void commandAction(Command command,
			Displayable displayable) {

		// Every soft-key press first persists the chapter url and page offset, so it needs an open
		// chapter and page.
		Storage.chapterPath = chapter.url;
		Storage.lastPage = page.offset;
		Storage.saveAutoSave();

		if (command == directoryCommand) {
		
			showMenu();
		} else {
			if (command == operationCommand) {
				showOperationMenu();
			}
		}

	}

	/**
	 * 方向键及‘2’、‘8’键翻页，‘1’键自动翻页并调整间隔，‘3’键停止自动翻页，‘4’、‘6’键切换章节，
	 * ‘5’键增加书签，‘7’键查看时间，‘9’键打开书签列表，按井号退出
	 */
	protected final void keyPressed(int keyCode) {
		switch (keyCode) {
		// -1 至 -4 为设备的方向键码
		case -4:
		case -2:
		case KEY_NUM8:
			nextPage();
			break;
		case -3:
		case -1:
		case KEY_NUM2:
			previousPage();
			break;
		case KEY_POUND:
			MBook.instance.quit();
			break;
		case KEY_NUM1:
			// Pressing 1 while already flipping restarts the timer with a new delay. The delay
			// steps by 1000 ms between 1000 and 5000 and reverses at each end: rising from 1000 it
			// goes 2000, 3000, 4000, 5000, then back down to 1000.
			if (autoTurning) {
				autoTurning = false;
				stopAutoFlip();

				if (flipIncreasing) {
					flipDelay += 1000;
					flipDelay = Math.min(flipDelay, 5000);
					if (flipDelay == 5000) {
						flipIncreasing = false;
					}
				} else {
					flipDelay -= 1000;
					flipDelay = Math.max(flipDelay, 1000);
					if (flipDelay == 1000) {
						flipIncreasing = true;
					}
				}

				startAutoFlip();
				autoTurning = true;
			} else {
				autoTurning = true;
				startAutoFlip();
			}

			break;
		case KEY_NUM3:
			if (autoTurning) {
				autoTurning = false;
				stopAutoFlip();
			}
			break;
		case KEY_NUM4:
			// Moving to the previous chapter reopens it from offset 0, not from where it was last
			// left.
			if (chapterIndex > 0) {
				--chapterIndex;
				chapter = new BookReader(MBook.instance.chapterMenu.chapters[chapterIndex]);

				openChapter(chapter);
				jumpToPage(0);
				repaint();
			}
			break;
		case KEY_NUM5:
			addBookmark();
			break;
		case KEY_NUM6:
			// Bounded by the menu's chapterCount, so the index never passes the last chapter.
			if (chapterIndex < MBook.instance.chapterMenu.chapterCount - 1) {
				++chapterIndex;
				chapter = new BookReader(MBook.instance.chapterMenu.chapters[chapterIndex]);

				openChapter(chapter);
				jumpToPage(0);
				repaint();
			}
			break;
		case KEY_NUM7:
			// Key 7 builds a throwaway form showing the current hour, minute and second in the
			// GMT+8 zone; its back command returns to this canvas.
			new CommandListener() {
				public Form form = null;

				public Command backCommand = new Command("返回", Command.BACK, 0);

				public final void show() {
					form = new Form("查看时间");

					Calendar calendar = Calendar
							.getInstance(TimeZone.getTimeZone("GMT+8"));
					calendar.setTime(new Date());
					form.append("当前时间为:" + calendar.get(Calendar.HOUR_OF_DAY)
							+ "点" + calendar.get(Calendar.MINUTE) + "分"
							+ calendar.get(Calendar.SECOND) + "秒");

					form.addCommand(backCommand);
					form.setCommandListener(this);
					MBook.display.setCurrent(form);
				}

				public final void commandAction(Command command,
						Displayable displayable) {
					if (command == backCommand) {
						MBook.display.setCurrent(ReaderCanvas.this);
					}
				}
			}.show();
			break;
		case KEY_NUM9:
			showBookmarks();
			break;
		default:
			break;

		}

		// Repaints after every key, including unhandled ones.
		repaint();

	}

	/**
	 * Holding a key repeats its action, so holding 8 keeps turning pages.
	 */
	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public final void startAutoFlip() {

		flipTimer = new Timer();

		// Each start creates a fresh Timer. The first flip comes after flipDelay and then repeats
		// every flipDelay milliseconds, so a restart picks up a changed delay.
		flipTimer.schedule(new TimerTask() {
			public final void run() {
				nextPage();
				repaint();
			}

		}, flipDelay, flipDelay);

	}

	public final void stopAutoFlip() {

		// Expects a running timer; keyPressed only calls this while autoTurning is set.
		flipTimer.cancel();
		flipTimer = null;

	}

	public final void saveBookmark(Bookmark bookmark) {
		bookmarks.add(bookmark);
	}

	public final void gotoBookmark(Bookmark bookmark) {

		// openChapter runs before chapterIndex is updated; jumpToPage then seeks to the saved
		// offset in that chapter.
		chapter = new BookReader(MBook.instance.chapterMenu.chapters[bookmark.chapterIndex]);
		openChapter(chapter);
		chapterIndex = bookmark.chapterIndex;
		jumpToPage(bookmark.position);

	}

	/**
	 * 处理按下触屏
	 */
	protected final void pointerPressed(int x, int y) {

		// Any tap turns forward, wherever it lands.
		if (hasPointerEvents()) {
			nextPage();
		}

	}
}
