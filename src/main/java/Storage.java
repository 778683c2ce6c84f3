/*
 * Persists reader state in MIDP record stores. Bookmarks take three records each, the last chapter
 * path and page offset share one comma-separated record, and the display options take another. The
 * public static fields double as the in-memory copy: load methods overwrite them from a store and
 * save methods write them out, so callers set a field and then save, or load and then read. Stores
 * are opened with create set, and store errors are caught and ignored, leaving the fields as they
 * were.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Storage {

	public static String chapterPath = null;

	public static int lastPage = 0;

	public static int fontSize = 0;

	public static int textColorIndex = 7;

	public static int backgroundColorIndex = 8;

	public static int flipInterval = 1000;

	/**
	 * 每个书签占三条记录：标题、位置、章节序号
	 */
	public static final void saveBookmarks(Vector bookmarks) {
		try {
			try {
				// The store is deleted and recreated, so record IDs restart at 1 and bookmark i
				// occupies IDs 3i+1 to 3i+3, the layout loadBookmarks reads back.
				RecordStore.deleteRecordStore("BOOKMARKS");
			} catch (RecordStoreNotFoundException exception) {
			}
			RecordStore recordStore = RecordStore.openRecordStore("BOOKMARKS", true);

			for (int i = 0; i < bookmarks.size(); ++i) {
				Bookmark bookmark = (Bookmark) bookmarks.elementAt(i);
				byte[] data = Utf16Codec.encode(bookmark.title);
				recordStore.addRecord(data, 0, data.length);
				data = Utf16Codec.encode((new Integer(bookmark.position))
						.toString());
				recordStore.addRecord(data, 0, data.length);
				data = Utf16Codec.encode((new Integer(bookmark.chapterIndex)).toString());
				recordStore.addRecord(data, 0, data.length);
			}

			recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	public static final Vector loadBookmarks() {

		Vector bookmarks = new Vector();
		try {

			RecordStore recordStore = RecordStore.openRecordStore("BOOKMARKS",
					true);

			// The bookmark count is the record count divided by 3; for example, 7 records yield 2
			// bookmarks and the seventh is ignored.
			for (int i = 0; i < recordStore.getNumRecords() / 3; ++i) {
				Bookmark bookmark = new Bookmark();
				bookmark.title = Utf16Codec.decode(recordStore
						.getRecord(i * 3 + 1));
				try {
					bookmark.position = Integer.parseInt(Utf16Codec
							.decode(recordStore.getRecord(i * 3 + 2)));
					bookmark.chapterIndex = Integer.parseInt(Utf16Codec
							.decode(recordStore.getRecord(i * 3 + 3)));
				} catch (Exception exception) {
					// A bookmark whose numbers fail to parse keeps its title but gets position 0
					// and chapter index 1.
					bookmark.position = 0;
					bookmark.chapterIndex = 1;
				}

				bookmarks.addElement(bookmark);
			}

			recordStore.closeRecordStore();

		} catch (Exception exception) {

		}

		return bookmarks;

	}

	public static final void saveAutoSave() {

		try {
			// Stored as text such as "a.txt,1024" in record 1, which is overwritten in place once
			// it exists.
			byte[] buf = (new StringBuffer()).append(chapterPath).append(",")
					.append(lastPage).toString().getBytes();
			RecordStore recordStore = RecordStore.openRecordStore("AUTOSAVE",
					true);
			if (recordStore.getNumRecords() >= 1) {
				recordStore.setRecord(1, buf, 0, buf.length);
			} else {
				recordStore.addRecord(buf, 0, buf.length);
			}
			recordStore.closeRecordStore();

		} catch (RecordStoreException exception) {

		}
	}

	public static final void loadAutoSave() {

		try {
			RecordStore recordStore = RecordStore.openRecordStore("AUTOSAVE",
					true);

			if (recordStore.getNumRecords() >= 1) {
				byte bytes[] = recordStore.getRecord(1);
				recordStore.closeRecordStore();
				// Splits at the first comma, with the path before it and the offset after it. A
				// record without a comma leaves both fields unchanged.
				int comma = (new String(bytes)).indexOf(',');
				if (comma != -1) {
					String value = new String(bytes);
					chapterPath = value.substring(0, comma);
					lastPage = Integer
							.parseInt(value.substring(comma + 1));
				}
			}

			recordStore.closeRecordStore();

		} catch (RecordStoreException exception) {

		}
	}

	public static final void saveOptions() {
		try {
			// Field order is font size, text colour, flip interval and background colour, for
			// example "0,7,1000,8".
			byte buffer[] = (new StringBuffer()).append(fontSize).append(",").append(
					textColorIndex).append(",")
					.append(flipInterval).append(",").append(
							backgroundColorIndex).toString().getBytes();
			RecordStore recordstore = RecordStore.openRecordStore("OPTION",
					true);
			if (recordstore.getNumRecords() >= 1) {

				recordstore.setRecord(1, buffer, 0, buffer.length);
			} else {

				recordstore.addRecord(buffer, 0, buffer.length);
			}
			recordstore.closeRecordStore();
		} catch (RecordStoreException exception) {
		}
	}

	public static final void loadOptions() {
		try {
			RecordStore recordstore = RecordStore.openRecordStore("OPTION",
					true);
			if (recordstore.getNumRecords() >= 1) {
				byte record[] = recordstore.getRecord(1);
				recordstore.closeRecordStore();
				// Parses by first and last comma. For "0,7,1000,8" this gives fontSize 0 before
				// index 1 and background 8 after index 8, and the middle "7,1000" is split again
				// into text colour 7 and interval 1000.
				int firstComma = (new String(record)).indexOf(',');
				if (firstComma != -1) {
					int lastComma = (new String(record)).lastIndexOf(',');
					if (lastComma > 0) {
						String str = new String(record);
						fontSize = Integer.parseInt(str.substring(0, firstComma));
						backgroundColorIndex = Integer.parseInt(str.substring(
								lastComma + 1, record.length));
						str = str.substring(firstComma + 1, lastComma);
						textColorIndex = Integer.parseInt(str.substring(0, str
								.indexOf(',')));
						flipInterval = Integer.parseInt(str.substring(str
								.indexOf(',') + 1));
					}
				}
			}
			recordstore.closeRecordStore();

		} catch (RecordStoreException exception) {
		}
	}

	public static final void loadVerification() {

		try {
			RecordStore recordstore = RecordStore.openRecordStore("VERTIFY",
					true);
			if (recordstore.getNumRecords() >= 1) {
				// Record 1 of the store, if present, becomes MBook.data; an empty store leaves
				// MBook.data as it was.
				MBook.data = recordstore.getRecord(1);
				recordstore.closeRecordStore();
			}
			recordstore.closeRecordStore();
			return;

		} catch (RecordStoreException exception) {
			return;
		}
	}

}
