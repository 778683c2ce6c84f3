package javax.microedition.lcdui;

import java.util.Vector;

/** Test helper: the commands a screen shows on its soft keys (Displayable.getCommands is package-private). */
public final class Commands
{
	/**
	 * press() takes the first command in this vector whose label matches.
	 */
	public static Vector of(Displayable d)
	{
		return d.getCommands();
	}
}
