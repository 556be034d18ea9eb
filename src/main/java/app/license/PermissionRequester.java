/*
 * Asks for a set of runtime permissions only when at least one is not yet granted.
 */
package app.license;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionRequester {
	private Activity activity=null;
	
	public PermissionRequester(Activity app){
		activity=app;
	}
	
	public void requestPermissions(String[] permissions, int requestCode){
		String permission=null;
		
		for(int i=0;i<permissions.length;++i){
			permission=permissions[i];
			// At the first missing permission the whole array goes out in one request and the scan
			// stops.
			if(androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) !=PackageManager.PERMISSION_GRANTED){
				//one request covers all the permissions
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
				break;
			}
		}
	}

}
