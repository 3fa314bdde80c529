/*
 * Returns an uppercase UUID string stored in system settings under the key CYID. The first time
 * get finds none, it creates a random one and stores it.
 */
package jp.co.obraria.app.android.lib.cybirdid;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class ObrariaCommonUserId {
	private static final String TAG = "CCUI";
	private static final String CYID = "CxFPAg5PAhgDCBMFTxIJABMETyI4KCUAXp";

	public static String get(Context ctx) {
		String uuid = read(ctx);
		// Empty or missing values both come back from read as null.
		if (uuid == null || "".equals(uuid)) {
			uuid = generateID();
			write(ctx, uuid);
		}
		return uuid;
	}

	private static String read(Context ctx) {
		String uuid = Settings.System.getString(ctx.getContentResolver(), CYID);
		if (uuid != null && !"".equals(uuid)) {
			// Uppercasing makes a stored value match the form generateID produces.
			uuid = uuid.toUpperCase();
		} else {
			uuid = null;
		}
		return uuid;
	}

	private static void write(Context ctx, String uuid) {
		Settings.System.putString(ctx.getContentResolver(), CYID, uuid);
	}

	private static String generateID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString().toUpperCase();
	}
}
