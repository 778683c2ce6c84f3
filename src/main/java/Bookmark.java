/**
 * Holds a saved reading spot of title, byte position and chapter index; setTitle strips CR and LF,
 * and percentFor gives the position as 0 to 100 percent of a length, e.g. 300 of 1200 is 25, or 0
 * when the length isn't positive.
 */
public final class Bookmark
{
	public String title;
	public int position;
	public int chapterIndex;

	public final void setTitle(String s)
	{
		if (s == null)
		{
			title = null;
		}
		else
		{
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (c != '\r' && c != '\n')
				{
					sb.append(c);
				}
			}
			title = sb.toString();
		}
	}

	public final int percentFor(int chapterLength)
	{
		int percent = 0;
		if (chapterLength > 0)
		{
			percent = (position * 100) / chapterLength;
			if (percent < 0)
				percent = 0;
			if (percent > 100)
				percent = 100;
		}
		return percent;
	}
}
