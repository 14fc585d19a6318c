package unnamed;

/**
 * Application facts read at start-up.
 */
public final class AppInfo
{
	/**
	 * The MIDlet-Version attribute, set by the MIDlet; null when the attribute is absent.
	 */
	public static String version;
}
