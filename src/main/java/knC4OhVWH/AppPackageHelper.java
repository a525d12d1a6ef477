package knC4OhVWH;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Package facts that the launcher reads; its flags tell whether the app is installed on external
 * storage.
 */
public final class AppPackageHelper {

	private AppPackageHelper() {
	}

	public static ApplicationInfo getAppInfo(final Context ctx) {
		return ctx.getApplicationInfo();
	}
}
