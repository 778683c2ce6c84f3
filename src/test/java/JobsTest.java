/*
 * Drives MBook end to end inside MicroEmulator's headless host, reaching screens the way a user
 * does: by pressing soft-key commands by their label and by picking list rows. start launches the
 * MIDlet only when no instance is running, so state carries over between tests in static fields on
 * MBook, ReaderCanvas and Storage and in the record stores. For that reason several tests clear or
 * seed autosave and bookmarks before they act. press and choose each return the screen that
 * follows, read through shown after a short wait. reader goes back to the main form before it
 * enters, so reading always starts from the same screen.
 */
import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** One test a job of shared/NOTES.md: MBook runs in MicroEmulator's headless host and is driven as a user drives it. */
public class JobsTest {

	static void start() throws Exception {
		// Relaunches when there is no instance yet or when a quit has left some other MIDlet
		// current; otherwise the running instance is reused.
		if (MBook.instance == null || MIDletBridge.getCurrentMIDlet() != MBook.instance) {
			Headless.main(new String[] { "--usesystemclassloader", "MBook" });
		}
	}

	/** Screen changes are queued by the host: wait for them before reading the screen. */
	static Displayable shown() throws Exception {
		// The 150 ms pause gives the host time to apply a queued setCurrent, so the screen
		// returned is the one after the last command.
		Thread.sleep(150);
		return MBook.display.getCurrent();
	}

	static Displayable press(String label) throws Exception {
		Displayable screen = shown();
		// Commands.of lives in the lcdui package so it can reach the package-private command list.
		Vector commands = Commands.of(screen);
		for (int i = 0; i < commands.size(); i++) {
			Command command = (Command) commands.elementAt(i);
			// The first command whose label matches exactly is used.
			if (command.getLabel().equals(label)) {
				// The command goes through the host's display access, so the screen's listener
				// receives it the way it receives a soft-key press.
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, screen);
				return shown();
			}
		}
		// The message names the screen's title, so a failure shows which screen the test had
		// reached.
		throw new AssertionError(label + " is not on " + screen.getTitle());
	}

	/**
	 * The row is selected before the command is pressed, so a command that acts on the selected
	 * row gets the intended one.
	 */
	static Displayable choose(int index, String label) throws Exception {
		((List) shown()).setSelectedIndex(index, true);
		return press(label);
	}

	static ReaderCanvas reader() throws Exception {
		start();
		// Going back to the main form lets entering work whatever screen an earlier test left
		// showing.
		MBook.display.setCurrent(MBook.instance.mainForm);
		return (ReaderCanvas) press("进入");
	}

	/**
	 * Builds a bookmark directly, without the input form, so tests can put bookmarks into storage.
	 */
	static Bookmark mark(String title, int position, int chapter) {
		Bookmark bookmark = new Bookmark();
		bookmark.title = title;
		bookmark.position = position;
		bookmark.chapterIndex = chapter;
		return bookmark;
	}

	@Test
	public void startShowsCoverIntroEnterAndExit() throws Exception {
		start();
		MBook.display.setCurrent(MBook.instance.mainForm);
		Form main = (Form) shown();
		assertEquals("QingFeng出品", main.getTitle());
		// Expects the cover image to be 80 pixels wide and the intro text to open with the title
		// and author lines.
		assertEquals(80, ((ImageItem) main.get(0)).getImage().getWidth());
		assertTrue(((StringItem) main.get(1)).getText().startsWith("海边的灯塔\n作者：QingFeng\n"));
		// Exactly two commands; other tests press both the enter and quit commands on this form.
		assertEquals(2, Commands.of(main).size());
	}

	@Test
	public void enterOpensTheFirstChapterOrTheSavedPlace() throws Exception {
		start();
		// as on a first start: no AUTOSAVE store, nothing remembered
		try {
			// Deleting a store that does not exist throws, and that exception is ignored so the
			// test also runs on a clean start.
			RecordStore.deleteRecordStore("AUTOSAVE");
		} catch (RecordStoreException e) {
		}
		// The in-memory fields are cleared as well, because an earlier test in the same JVM may
		// have left a place in them.
		Storage.chapterPath = null;
		Storage.lastPage = 0;
		reader();
		assertEquals("/1", ReaderCanvas.chapter.url);
		assertEquals(0, ReaderCanvas.page.offset);
		Storage.chapterPath = "/2";
		Storage.lastPage = 1000;
		Storage.saveAutoSave();
		// With chapterPath nulled, the next enter has to read the place back from the AUTOSAVE
		// store.
		Storage.chapterPath = null;
		reader();
		assertEquals("/2", ReaderCanvas.chapter.url);
		// Chapter /2 has index 1, so chapter indexes count from zero.
		assertEquals(1, ReaderCanvas.chapterIndex);
		assertEquals(1000, ReaderCanvas.page.offset);
		// a /0 without intro lines leaves the text empty: the chapter list has no title
		ChapterMenu menu = new ChapterMenu();
		menu.text = "";
		menu.show(MBook.instance.mainForm);
		assertEquals("", menu.chapterList.getTitle());
		assertTrue(shown() instanceof ReaderCanvas);
	}

	@Test
	public void chapterListOpensThePickedChapterOrSaysItCannot() throws Exception {
		ReaderCanvas reader = reader();
		List list = (List) press("目录");
		assertEquals("海边的灯塔", list.getTitle());
		assertEquals("第二章 守塔日志", list.getString(1));
		assertEquals(3, list.size());
		// Going back returns the same reader instance, not a new one.
		assertSame(reader, press("返回"));
		press("目录");
		assertTrue(choose(1, "阅读") instanceof ReaderCanvas);
		assertEquals("/2", ReaderCanvas.chapter.url);
		Chapter third = MBook.instance.chapterMenu.chapters[2];
		String path = third.path;
		// Pointing the third chapter at a path that does not exist makes it fail to open. The
		// finally restores the path because later tests share chapterMenu on the same MBook
		// instance.
		third.path = "/missing";
		try {
			press("目录");
			// When a chapter fails to open, the screen shown carries an error title instead of the
			// reader.
			assertEquals("该章内容无法阅读", choose(2, "阅读").getTitle());
		} finally {
			third.path = path;
		}
	}

	@Test
	public void pagingGoesOnBackAndToTheChapterEnd() throws Exception {
		ReaderCanvas reader = reader();
		reader.setPage(0);
		Position first = ReaderCanvas.page;
		// On the first page, the bottom-right pixel of the progress bar must not be 0xff; check
		// 155 expects 0xff at the chapter end.
		assertTrue(progressBarBottom(reader) != 0xff);
		reader.keyPressed(Canvas.KEY_NUM8);
		// Key 8 pages forward, and the next page starts right after the first one, at offset +
		// length.
		assertEquals(first.offset + first.length, ReaderCanvas.page.offset);
		int second = ReaderCanvas.page.offset;
		// The six inputs from here down to key -3 are expected to cancel each other out and leave
		// the reader on the second page. The loop below relies on -2 paging forward.
		reader.keyPressed(-2);
		reader.keyPressed(-4);
		reader.pointerPressed(10, 10);
		reader.keyPressed(Canvas.KEY_NUM2);
		reader.keyPressed(-1);
		reader.keyPressed(-3);
		assertEquals(second, ReaderCanvas.page.offset);
		// At most 40 forward presses to reach the last page, whose text ends with the
		// end-of-chapter marker.
		for (int i = 0; i < 40 && !ReaderCanvas.page.text.endsWith("本章结束"); i++) {
			reader.keyPressed(-2);
		}
		assertTrue(ReaderCanvas.page.text.endsWith("本章结束"));
		assertEquals(0xff, progressBarBottom(reader));
	}

	/** The colour the reader paints at the bottom of its progress bar, on the right edge. */
	static int progressBarBottom(ReaderCanvas reader) {
		// The canvas is painted into an off-screen image of its own size, and only the
		// bottom-right pixel is read back.
		Image screen = Image.createImage(reader.getWidth(), reader.getHeight());
		reader.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, reader.getWidth() - 1, reader.getHeight() - 1, 1, 1);
		// Masking with 0xffffff drops the alpha byte, so the result compares as plain RGB.
		return pixel[0] & 0xffffff;
	}

	@Test
	public void encodedChapterReadsAsPlainText() throws Exception {
		reader();
		press("目录");
		((ReaderCanvas) choose(2, "阅读")).setPage(0);
		// The third chapter's page text must come out as readable text, starting with its chapter
		// heading.
		assertTrue(ReaderCanvas.page.text.startsWith("第三章 灯不灭\n\n秋天来的时候，镇上开始传一个消息"));
	}

	@Test
	public void keysFourAndSixSwitchChapters() throws Exception {
		ReaderCanvas reader = reader();
		// Three presses of key 4 still leave the reader on /1, so stepping back stops at the first
		// chapter.
		for (int i = 0; i < 3; i++) {
			reader.keyPressed(Canvas.KEY_NUM4);
		}
		assertEquals("/1", ReaderCanvas.chapter.url);
		reader.keyPressed(Canvas.KEY_NUM6);
		assertEquals("/2", ReaderCanvas.chapter.url);
		assertTrue(ReaderCanvas.page.text.startsWith("第二章"));
		// Two more presses of 6 from /2 stay on index 2, so stepping forward stops at the last
		// chapter.
		reader.keyPressed(Canvas.KEY_NUM6);
		reader.keyPressed(Canvas.KEY_NUM6);
		assertEquals(2, ReaderCanvas.chapterIndex);
		reader.keyPressed(Canvas.KEY_NUM4);
		assertEquals("/2", ReaderCanvas.chapter.url);
	}

	@Test
	public void keyOneScrollsAndChangesTheDelayKeyThreeStops() throws Exception {
		ReaderCanvas reader = reader();
		reader.setPage(0);
		// Key 1 starts automatic flipping; waiting one delay plus 500 ms leaves room for at least
		// one flip.
		reader.keyPressed(Canvas.KEY_NUM1);
		Thread.sleep(reader.flipDelay + 500);
		assertTrue(ReaderCanvas.page.offset > 0);
		// Key 3 stops flipping and nulls flipTimer, so the offset must then hold still through the
		// same wait.
		reader.keyPressed(Canvas.KEY_NUM3);
		assertNull(reader.flipTimer);
		int offset = ReaderCanvas.page.offset;
		Thread.sleep(reader.flipDelay + 500);
		assertEquals(offset, ReaderCanvas.page.offset);
		reader.keyPressed(Canvas.KEY_NUM1);
		// Presses made while flipping change flipDelay. The loop stops once the delay reaches 5000
		// (at most six presses), and the press after that must give 4000.
		for (int i = 0; i < 6 && reader.flipDelay < 5000; i++) {
			reader.keyPressed(Canvas.KEY_NUM1);
		}
		assertEquals(5000, reader.flipDelay);
		reader.keyPressed(Canvas.KEY_NUM1);
		assertEquals(4000, reader.flipDelay);
		// Stops the timer so that it does not go on flipping pages during later tests.
		reader.keyPressed(Canvas.KEY_NUM3);
	}

	@Test
	public void keySevenShowsTheTime() throws Exception {
		ReaderCanvas reader = reader();
		reader.keyPressed(Canvas.KEY_NUM7);
		Form clock = (Form) shown();
		// The hour is taken in GMT+8, the zone the clock screen is expected to use.
		int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT+8")).get(Calendar.HOUR_OF_DAY);
		assertTrue(((StringItem) clock.get(0)).getText().startsWith("当前时间为:" + hour + "点"));
		assertSame(reader, press("返回"));
	}

	@Test
	public void newBookmarkIsSavedOnOkOnly() throws Exception {
		ReaderCanvas reader = reader();
		// Two presses of 4 reach chapter index 0, even if the reader opened on /2 from a saved
		// place.
		reader.keyPressed(Canvas.KEY_NUM4);
		reader.keyPressed(Canvas.KEY_NUM4);
		reader.setPage(1000);
		int before = Storage.loadBookmarks().size();
		// Key 5 opens the new-bookmark screen, and cancelling returns to the reader without
		// writing anything.
		reader.keyPressed(Canvas.KEY_NUM5);
		assertSame(reader, press("取消"));
		assertEquals(before, Storage.loadBookmarks().size());
		press("操作");
		((TextField) ((Form) choose(1, "选择")).get(0)).setString("雾港");
		press("确定");
		Bookmark saved = (Bookmark) Storage.loadBookmarks().lastElement();
		// The saved title carries a progress prefix before the typed name, while position and
		// chapterIndex come from the reader's place.
		assertEquals("[保存进度37%]雾港", saved.title);
		assertEquals(1000, saved.position);
		assertEquals(0, saved.chapterIndex);
	}

	@Test
	public void bookmarkListJumpsDeletesAndClears() throws Exception {
		start();
		Vector marks = new Vector();
		marks.addElement(mark("one", 400, 0));
		marks.addElement(mark("two", 800, 1));
		Storage.saveBookmarks(marks);
		ReaderCanvas reader = reader();
		// Key 9 opens the bookmark list. Picking row 1 returns to the same reader, now at that
		// bookmark's chapter /2 and offset 800.
		reader.keyPressed(Canvas.KEY_NUM9);
		assertEquals(2, ((List) shown()).size());
		assertSame(reader, choose(1, "选择"));
		assertEquals("/2", ReaderCanvas.chapter.url);
		assertEquals(800, ReaderCanvas.page.offset);
		reader.keyPressed(Canvas.KEY_NUM9);
		// Deleting row 0 removes "one" both from the list and from the store.
		assertEquals("two", ((List) choose(0, "删除")).getString(0));
		assertEquals(1, Storage.loadBookmarks().size());
		assertEquals(0, ((List) press("清空")).size());
		assertEquals(0, Storage.loadBookmarks().size());
		assertSame(reader, press("返回"));
	}

	@Test
	public void operationsMenuLeadsToItsScreensAndBack() throws Exception {
		ReaderCanvas reader = reader();
		List menu = (List) press("操作");
		// Five rows: row 0 opens the bookmarks and row 3 opens help. Each back returns first to
		// the menu and then to the reader.
		assertEquals(5, menu.size());
		assertEquals("我的书签:", choose(0, "选择").getTitle());
		assertSame(menu, press("返回"));
		assertEquals("帮助", choose(3, "选择").getTitle());
		assertSame(menu, press("返回"));
		assertSame(reader, press("返回"));
	}

	@Test
	public void settingsAreSavedAndTheSamePlaceIsLaidOutAgain() throws Exception {
		ReaderCanvas reader = reader();
		reader.setPage(1000);
		List menu = (List) press("操作");
		// Opening settings and backing out checks that back returns to the menu.
		choose(2, "选择");
		assertSame(menu, press("返回"));
		Form form = (Form) choose(2, "选择");
		((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
		((ChoiceGroup) form.get(1)).setSelectedIndex(5, true);
		((ChoiceGroup) form.get(2)).setSelectedIndex(2, true);
		((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
		// OK returns to the same reader, laid out again at offset 1000 with the new colours.
		assertSame(reader, press("确定"));
		assertEquals(1000, ReaderCanvas.page.offset);
		assertEquals(0x0505fc, reader.textColor);
		assertEquals(0xfced05, reader.backgroundColor);
		// Setting every field to -1 means loadOptions has to overwrite each one from the store.
		Storage.fontSize = Storage.textColorIndex = Storage.backgroundColorIndex = Storage.flipInterval = -1;
		Storage.loadOptions();
		// The colour indexes equal the rows picked in the second and third groups. Row 2 of the
		// first group is stored as font size 8, and row 0 of the fourth as a 2000 ms interval.
		assertEquals(8, Storage.fontSize);
		assertEquals(5, Storage.textColorIndex);
		assertEquals(2, Storage.backgroundColorIndex);
		assertEquals(2000, Storage.flipInterval);
	}

	@Test
	public void readerCommandsSaveChapterAndPosition() throws Exception {
		start();
		// a chapter path whose characters take more than a byte each
		Storage.chapterPath = "/第一章";
		Storage.lastPage = 600;
		Storage.saveAutoSave();
		Storage.lastPage = 0;
		// A round trip through the store with a path of multi-byte characters must give back the
		// page.
		Storage.loadAutoSave();
		assertEquals(600, Storage.lastPage);
		ReaderCanvas reader = reader();
		reader.setPage(600);
		// Pressing this command saves the chapter and offset, which is why the fields are cleared
		// below and then reloaded.
		press("操作");
		Storage.chapterPath = null;
		Storage.lastPage = 0;
		Storage.loadAutoSave();
		assertEquals(ReaderCanvas.chapter.url, Storage.chapterPath);
		assertEquals(600, Storage.lastPage);
		press("返回");
		reader.setPage(1200);
		// The chapter list command saves the current place too.
		press("目录");
		Storage.lastPage = 0;
		Storage.loadAutoSave();
		assertEquals(1200, Storage.lastPage);
	}

	@Test
	public void quitByPoundMainFormOrMenu() throws Exception {
		// Key # quits, so MBook.instance is no longer the current MIDlet.
		reader().keyPressed(Canvas.KEY_POUND);
		assertNotSame(MBook.instance, MIDletBridge.getCurrentMIDlet());
		start();
		press("退出");
		assertNotSame(MBook.instance, MIDletBridge.getCurrentMIDlet());
		reader();
		press("操作");
		// Row 4 of the operations menu quits as well.
		choose(4, "选择");
		assertNotSame(MBook.instance, MIDletBridge.getCurrentMIDlet());
		// Leaves MBook running again for any test that follows.
		start();
	}
}
