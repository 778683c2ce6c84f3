/**
 * Holds one page: start byte offset, bytes consumed and decoded text; copy duplicates the three
 * fields.
 */
public final class Position
{
	public int offset = 0;
	public int length = 0;
	public String text = null;

	public final Position copy()
	{
		Position p = new Position();
		p.offset = offset;
		p.text = text;
		p.length = length;
		return p;
	}
}
