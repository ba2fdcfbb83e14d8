// Stand-in for EasyPermissions 1.x/2.x (pub.devrel:easypermissions): runtime permission checks and requests through the support library.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EasyPermissions {

	public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
		void onPermissionsGranted(int requestCode, List<String> perms);

		void onPermissionsDenied(int requestCode, List<String> perms);
	}

	public static boolean hasPermissions(Context context, String... perms) {
		for (String perm : perms)
			if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
				return false;
		return true;
	}

	// Shows the rationale first when the system says so; declining it reports the permissions denied.
	public static void requestPermissions(final Activity host, String rationale, int positiveButton, int negativeButton, final int requestCode, final String... perms) {
		// The library reports permissions already held as granted without asking; this always
		// shows the rationale or makes the system request.
		boolean showRationale = false;
		for (String perm : perms)
			showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(host, perm);
		if (!showRationale) {
			ActivityCompat.requestPermissions(host, perms, requestCode);
			return;
		}
		new AlertDialog.Builder(host).setMessage(rationale).setCancelable(false)
				.setPositiveButton(positiveButton, (dialog, which) -> ActivityCompat.requestPermissions(host, perms, requestCode))
				.setNegativeButton(negativeButton, (dialog, which) -> {
					if (host instanceof PermissionCallbacks)
						((PermissionCallbacks) host).onPermissionsDenied(requestCode, Arrays.asList(perms));
				})
				.show();
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
		List<String> granted = new ArrayList<String>();
		List<String> denied = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++)
			(grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
		// The library also runs methods marked @AfterPermissionGranted for this code once all are
		// granted; this only calls the two callbacks.
		for (Object receiver : receivers) {
			if (!(receiver instanceof PermissionCallbacks))
				continue;
			if (!granted.isEmpty())
				((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
			if (!denied.isEmpty())
				((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
		}
	}
}
