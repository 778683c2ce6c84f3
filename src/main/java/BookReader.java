/*
 * Pages through a chapter resource stored as two-byte little-endian units, optionally XOR-masked,
 * and cuts pages by a byte budget, a line count and a line width. next, previous and seek all go
 * through readPageAt, which serves a copy from a five-entry cache or moves the single stream to
 * the offset, skipping forward or reopening to go back. streamPos must match the stream's real
 * byte offset after every read and skip. open resets cache, history and current, and must run
 * before any paging call.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

public final class BookReader
{
	public int length = 0;
	public String url = null;
	public int encrypted = 0;
	/**
	 * When encrypted is positive, each of these bytes is XORed in turn into both bytes of every
	 * unit.
	 */
	public byte[] key = "XOR_KEY_PLACEHOLDER".getBytes();
	private Vector cache = null;
	/**
	 * Offsets of pages left by next, newest on top, capped at seven.
	 */
	private Stack history = null;
	public DataInputStream stream = null;
	private int streamPos = 0;
	private Position current = null;
	private boolean eof = false;
	public int pageSize = 20;
	private int maxLines = 20;
	private int charsPerLine = 1;

	public BookReader(Chapter chapter)
	{
		length = chapter.length;
		url = chapter.path;
		encrypted = chapter.encrypted;
		cache = new Vector();
		cache.ensureCapacity(6);
		history = new Stack();
		history.ensureCapacity(8);
	}

	public final boolean open()
	{
		try
		{
			reopen();
			cache.removeAllElements();
			history.removeAllElements();
			// An empty page at offset 0 makes the first next() read from the start of the chapter.
			current = new Position();
			current.length = 0;
			current.text = "";
			current.offset = 0;
			if (stream != null)
				return true;
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private void reopen() throws IOException
	{
		if (stream != null)
		{
			stream.close();
		}
		InputStream is = getClass().getResourceAsStream(url);
		if (is == null)
		{
			stream = null;
		}
		else
		{
			stream = new DataInputStream(is);
		}
		eof = false;
		streamPos = 0;
	}

	public final void configure(int maxLines, int charsPerLine, int pageSize)
	{
		this.pageSize = pageSize;
		this.maxLines = maxLines;
		this.charsPerLine = charsPerLine;
	}

	public final Position next()
	{
		try
		{
			// The next page starts after the bytes current consumed: offset 400 with length 120
			// reads from 520.
			Position page = readPageAt(current.offset + current.length);
			// Pages no longer than the end marker, such as the empty page set by open, are not
			// recorded.
			if (current != null && current.text.length() > "本章结束".length())
			{
				history.push(new Integer(current.offset));
				while (history.size() > 7)
				{
					history.removeElementAt(0);
				}
			}
			current = page;
			return page;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public final Position seek(int offset)
	{
		if (offset < 0)
			offset = 0;
		else if (offset >= length)
			offset = length - 2;
		// Aligns the offset to a two-byte unit, so 101 becomes 100.
		offset = (offset >> 1) << 1;
		history.removeAllElements();
		try
		{
			current = readPageAt(offset);
			return current;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public final Position previous()
	{
		if (!history.empty())
		{
			Integer ofs = (Integer)history.pop();
			int oldPos = ofs.intValue();
			try
			{
				current = readPageAt(oldPos);
				return current;
			}
			catch (IOException e)
			{
				return null;
			}
		}
		else
		{
			// Without history, step back maxLines * charsPerLine bytes, kept even: 5 lines of 3
			// give 15 / 2 * 2 = 14.
			int newPos = current.offset - ((maxLines * charsPerLine / 2) * 2);
			if (newPos < 0)
			{
				newPos = 0;
			}
			try
			{
				current = readPageAt(newPos);
				return current;
			}
			catch (IOException e)
			{
				return null;
			}
		}
	}

	public final Position readPageAt(int newPos) throws IOException
	{
		Position cached = findCached(newPos);
		if (cached != null)
			return cached;
		if (stream == null)
		{
			reopen();
			skipBytes(newPos);
		}
		else if (newPos != streamPos)
		{
			if (newPos > streamPos)
			{
				skipBytes(newPos - streamPos);
			}
			else
			{
				// The stream only moves forward, so going back reopens it and skips from 0.
				reopen();
				skipBytes(newPos);
			}
		}
		Position page = readPage();
		addToCache(page);
		return page;
	}

	private Position findCached(int offset)
	{
		boolean found = false;
		Position cached = null;
		for (int i = 0; i < cache.size(); i++)
		{
			cached = (Position)cache.elementAt(i);
			if (cached.offset == offset)
			{
				found = true;
				break;
			}
		}
		if (found)
			return cached.copy();
		return null;
	}

	private void addToCache(Position page)
	{
		// At five entries, evict the page starting nearest after streamPos, which now marks the
		// end of the new page, else the lowest offset; the cache never exceeds five.
		if (cache.size() >= 5)
		{
			int index = findNextAfter(streamPos);
			if (index < 0)
			{
				index = findOldest();
				if (index >= 0)
				{
					cache.removeElementAt(index);
				}
			}
			else
			{
				cache.removeElementAt(index);
			}
		}
		cache.addElement(page.copy());
	}

	private int findOldest()
	{
		int oldest = Integer.MAX_VALUE;
		int index = -1;
		for (int i = 0; i < cache.size(); i++)
		{
			Position cached = (Position)cache.elementAt(i);
			if (cached.offset < oldest)
			{
				oldest = cached.offset;
				index = i;
			}
		}
		return index;
	}

	private int findNextAfter(int offset)
	{
		int next = Integer.MAX_VALUE;
		int index = -1;
		for (int i = 0; i < cache.size(); i++)
		{
			Position cached = (Position)cache.elementAt(i);
			if (cached.offset > offset)
			{
				if (cached.offset < next)
				{
					next = cached.offset;
					index = i;
				}
			}
		}
		return index;
	}

	private void skipBytes(int count) throws IOException
	{
		int left = count;
		while (left > 0)
		{
			int n;
			if (left > 2000)
				n = 2000;
			else
				n = left;
			// skip may move fewer bytes than asked, so chunks of at most 2000 repeat until count
			// is used up.
			n = (int)stream.skip(n);
			left -= n;
		}
		streamPos += count;
	}

	private Position readPage() throws IOException
	{
		Position page = new Position();
		page.offset = streamPos;
		byte[] b = new byte[pageSize];
		int index = 0;
		int lines = 0;
		while (index < pageSize)
		{
			if (lines >= maxLines)
				break;
			boolean emptyLine = false;
			int lineContentSize = 0;
			// A line closes at LF, at end of stream, when the buffer fills, or once its width
			// reaches charsPerLine - 1.
			while (index < pageSize && lineContentSize < charsPerLine - 1)
			{
				try
				{
					byte low = stream.readByte();
					byte high = stream.readByte();
					if (encrypted > 0)
					{
						for (int i = 0; i < key.length; i++)
						{
							low ^= key[i];
							high ^= key[i];
						}
					}
					// Counts every pair read, CRs included, so the next page begins exactly after
					// this one.
					page.length += 2;
					if (low == (byte)0x0D && high == 0)
					{
						continue;
					}
					b[index++] = low;
					b[index++] = high;
					lineContentSize++;
					// A nonzero high byte counts two columns: with charsPerLine 5 a line holds
					// four zero-high units or two of these.
					if (high != 0)
					{
						lineContentSize++;
					}
					if (low == (byte)0x0a && high == 0)
					{
						// A line holding only LF does not count toward maxLines.
						if (lineContentSize == 1)
						{
							emptyLine = true;
						}
						break;
					}
				}
				catch (EOFException e)
				{
					eof = true;
					break;
				}
			}
			if (!emptyLine)
			{
				lines++;
			}
			if (eof)
			{
				break;
			}
		}
		streamPos += page.length;
		page.text = Utf16Codec.decode(b, index);
		if (eof)
		{
			page.text = page.text + "本章结束";
		}
		return page;
	}
}
