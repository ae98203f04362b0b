package c2;

/**
 * Build-time feature switches.
 */
public class FeatureFlags {
	public static boolean hasActionBar() {
		return true;
	}
}
