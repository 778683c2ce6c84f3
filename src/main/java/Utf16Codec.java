/**
 * Converts between Strings and little-endian two-byte units: decode reads the low then the high
 * byte, e.g. 0x41, 0x00 gives 'A', and needs an even len; encode writes each char's low byte then
 * its high byte.
 */
public final class Utf16Codec
{

	public static final String decode(byte b[], int len)
	{
		StringBuffer sb = new StringBuffer("");
		int lowByte, highByte;
		for (int i = 0; i < len; )
		{
			lowByte = b[i++];
			if (lowByte < 0)
				lowByte += 256;
			highByte = b[i++];
			if (highByte < 0)
				highByte += 256;
			sb.append((char)(lowByte + (highByte << 8)));
		}
		return sb.toString();
	}

	public static final String decode(byte b[])
	{
		return decode(b, b.length);
	}

	public static final byte[] encode(String s)
	{
		byte b[] = new byte[s.length() << 1];
		int count = s.length();
		for (int i = 0, j = 0; i < count; i++)
		{
			char c = s.charAt(i);
			b[j++] = (byte)(c & 255);
			b[j++] = (byte)(c >> 8);
		}
		return b;
	}
}
