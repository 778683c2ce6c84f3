/**
 * Parses one comma-separated chapter entry of path, length, title and encrypted flag, where
 * trailing fields may be missing and unparsable numbers become 0.
 */
public final class Chapter
{
	public int length = 0;
	public String title = "";
	public String path = "";
	public int encrypted = 0;

	public final boolean parse(String s, int index)
	{
		int comma1 = s.indexOf(',');
		if (comma1 == -1)
		{
			path = s;
		}
		else
		{
			path = s.substring(0, comma1);
			int comma2 = s.indexOf(',', comma1 + 1);
			if (comma2 == -1)
			{
				try
				{
					length = Integer.parseInt(s.substring(comma1 + 1));
				}
				catch (NumberFormatException e)
				{
					length = 0;
				}
			}
			else
			{
				try
				{
					length = Integer.parseInt(s.substring(comma1 + 1, comma2));
				}
				catch (NumberFormatException e)
				{
					length = 0;
				}
				int comma3 = s.indexOf(',', comma2 + 1);
				if (comma3 == -1)
				{
					title = s.substring(comma2 + 1);
				}
				else
				{
					title = s.substring(comma2 + 1, comma3);
					try
					{
						encrypted = Integer.parseInt(s.substring(comma3 + 1));
					}
					catch (NumberFormatException e)
					{
						encrypted = 0;
					}
				}
			}
		}
		// Valid only with a nonempty path and a positive length; the path gains a leading slash
		// for resource lookup and an empty title becomes the 1-based index, e.g. "a,1200" at index
		// 2 gives "/a", 1200 and "[3]".
		if (path.length() > 0 && length > 0)
		{
			path = "/" + path;
			if (title == null || title.length() == 0)
			{
				Integer n = new Integer(index + 1);
				title = "[" + n.toString() + "]";
			}
			return true;
		}
		return false;
	}
}
