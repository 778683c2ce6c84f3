/*
 * Checks the rules under the jobs without going through screens. It covers BookReader's paging and
 * how seeks are clamped on the first chapter, and how Chapter.parse accepts or rejects index
 * entries. It also checks that ChapterMenu builds its chapters from a /0 index the test writes
 * itself, loaded through a separate class loader, and that Bookmarks keeps only the newest ten.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the jobs rest on: BookReader's paging, the /0 entries and the bookmark cap (Storage's round trips are in JobsTest). */
public class RulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void bookReaderPagesOnBackAndClampsSeeks() throws Exception {
		BookReader book = new BookReader(new ChapterMenu().chapters[0]);
		assertTrue(book.open());
		// The last page's previous page starts 5 * 20 before the end position, which matches the
		// first two arguments here.
		book.configure(5, 20, 5 * 22 * 2);
		Position first = book.seek(0);
		assertTrue(first.text.startsWith("第一章 雾港\n"));
		// No carriage returns reach the text, and a page's length is more than twice its character
		// count.
		assertTrue(first.text.indexOf('\r') < 0 && first.length > 2 * first.text.length());
		Position second = book.next();
		assertEquals(first.offset + first.length, second.offset);
		assertEquals(second.offset + second.length, book.next().offset);
		// previous walks back through the same page starts that next produced.
		assertEquals(second.offset, book.previous().offset);
		assertEquals(first.offset, book.previous().offset);
		// Negative seeks clamp to 0, and seeks past the end clamp to length - 2.
		assertEquals(0, book.seek(-7).offset);
		Position end = book.seek(book.length + 9);
		assertEquals(book.length - 2, end.offset);
		assertTrue(end.text.endsWith("本章结束"));
		assertEquals(book.length - 2 - 5 * 20, book.previous().offset);
	}

	@Test
	public void chapterEntryNeedsAPathAndALength() {
		Chapter chapter = new Chapter();
		// The fields are path, length, title and encoded flag, and the path gets a leading slash.
		// An entry fails without a length, with a length that is not a number, or with an empty
		// path.
		assertTrue(chapter.parse("2,2546,守塔日志,1", 1));
		assertEquals("/2", chapter.path);
		assertEquals(2546, chapter.length);
		assertEquals("守塔日志", chapter.title);
		assertEquals(1, chapter.encrypted);
		assertFalse(new Chapter().parse("2", 1));
		assertFalse(new Chapter().parse("2,many,守塔日志,0", 1));
		assertFalse(new Chapter().parse(",2546,守塔日志,0", 1));
		chapter = new Chapter();
		assertTrue(chapter.parse("2,2546", 1));
		// When the title is missing, it becomes the path number in brackets.
		assertEquals("[2]", chapter.title);
	}

	@Test
	public void chapterMenuListsTheValidEntriesInOrder() throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder.getRoot(), "0")));
		// These strings are written with writeUTF into a file named 0. Only the two well-formed
		// entries must become chapters, and they keep their order.
		String[] index = { "1", "", "3", "1,10,甲,0", "broken-entry", "2,10,乙,0", "书名" };
		for (int i = 0; i < index.length; i++) {
			out.writeUTF(index[i]);
		}
		out.close();
		URL[] path = { folder.getRoot().toURI().toURL(),
				ChapterMenu.class.getProtectionDomain().getCodeSource().getLocation(),
				List.class.getProtectionDomain().getCodeSource().getLocation() };
		// A null parent makes this loader read the temporary folder's 0 and a fresh ChapterMenu.
		// Fields are read by reflection because this class is not the test's own ChapterMenu.
		Class menuClass = new URLClassLoader(path, null).loadClass("ChapterMenu");
		Object menu = menuClass.newInstance();
		assertEquals(2, menuClass.getField("chapterCount").getInt(menu));
		Object[] chapters = (Object[]) menuClass.getField("chapters").get(menu);
		assertEquals("甲", chapters[0].getClass().getField("title").get(chapters[0]));
		assertEquals("乙", chapters[1].getClass().getField("title").get(chapters[1]));
	}

	@Test
	public void bookmarksKeepTheNewestTen() throws Exception {
		JobsTest.start();
		// The store starts empty and 11 bookmarks are added; the oldest, m0, is dropped, which
		// leaves m1 to m10.
		Storage.saveBookmarks(new Vector());
		Bookmarks bookmarks = new Bookmarks("/1", 2648, null);
		for (int i = 0; i < 11; i++) {
			bookmarks.add(JobsTest.mark("m" + i, i * 2, 0));
		}
		Vector saved = Storage.loadBookmarks();
		assertEquals(10, saved.size());
		assertEquals("m1", ((Bookmark) saved.firstElement()).title);
		assertEquals("m10", ((Bookmark) saved.lastElement()).title);
	}
}
