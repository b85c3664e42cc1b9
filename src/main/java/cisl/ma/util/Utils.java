/*
 * Reads one string meta-data value of the application from the package manager. It returns null
 * when there is no meta-data bundle, the key is absent or not a string, or the package lookup
 * fails.
 */
package cisl.ma.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Utils {

	// 读取AndroidManifest.xml中<application>下的meta-data值
	public static String getMetaValue(Context context, String metaKey) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return metaData == null ? null : metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
