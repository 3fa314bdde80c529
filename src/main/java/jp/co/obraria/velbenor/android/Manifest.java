/*
 * Holds one permission name as a constant that other code can reference without retyping the
 * string.
 */
package jp.co.obraria.velbenor.android;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "jp.co.obraria.velbenor.android.permission.C2D_MESSAGE";
	}
}
