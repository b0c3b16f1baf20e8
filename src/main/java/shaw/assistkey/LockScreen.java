package shaw.assistkey;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

/**
 * Has no layout. It does one action and finishes: remove admin and show app details, request admin
 * rights, or lock the screen.
 */
public class LockScreen extends Activity {
    ComponentName adminComponent;
    DevicePolicyManager devicePolicyManager;
    private String SCHEME = "package";
    private String PACKAGE_NAME = "shaw.assistkey";
    private String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
    private String APP_PKG_NAME_22 = "pkg";
    private String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
    private String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		//Create a new ComponentName object that evaluates to our device admin
		adminComponent = new ComponentName(this, DevAdminReceiver.class);
		//Grab DevicePolicyManager from the context
		devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		//If attempting to remove device administration, drop the admin rights and open the app details
		if(getIntent().getBooleanExtra("remove", false)) {
			RemoveLockSetting();
			showInstalledAppDetails();
		}
		//Check to see if we're not already an admin
		else if (!devicePolicyManager.isAdminActive(adminComponent)) {
			//Create an intent that requests admin activation
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			//Populate the component attribute of the intent
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
			// Granting admin here does not lock. Locking happens on a later launch.
			startActivityForResult(intent, 0);
		}
		else {
			//Lock the device
			devicePolicyManager.lockNow();
			// lockNow is repeated 500 ms and 900 ms after the first call. These posts still run
			// after finish().
			Handler handlerUI = new Handler();
	        int delayMills = 500;
	        handlerUI.postDelayed(new Runnable() {
				@Override
				public void run() {
					devicePolicyManager.lockNow();
				}
			}, delayMills);
	        Handler handlerUI2 = new Handler();
			int delayMills2 = 900;
			handlerUI2.postDelayed(new Runnable() {
				@Override
				public void run() {
					devicePolicyManager.lockNow();
				}
			}, delayMills2);
		}
		//Close the activity
		finish();
    }

    /**
     * removeActiveAdmin is called only while the component is an active admin.
     */
    private void RemoveLockSetting()
    {
    	if (devicePolicyManager.isAdminActive(adminComponent))
    	{
    		devicePolicyManager.removeActiveAdmin(adminComponent);
    	}
    }
    
    /**
     * From API 9 the public details action with a package: URI is used. Older releases open the
     * settings activity directly, with an extra name that differs between API 8 and earlier.
     */
    public void showInstalledAppDetails(){
    	Intent intent = new Intent();
    	final int apiLevel = Build.VERSION.SDK_INT;
    	if(apiLevel >= 9){ //2.3（ApiLevel 9）以上，使用SDK提供的接口
    		intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");  
    		Uri uri = Uri.fromParts(SCHEME, PACKAGE_NAME, null);
	        intent.setData(uri); 
    	}
    	else { //2.3以下，使用非公开的接口（查看InstalledAppDetails源码）
    		//2.2和2.1中，InstalledAppDetails使用的APP_PKG_NAME不同。
    		final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22
    				: APP_PKG_NAME_21);
    		intent.setAction(Intent.ACTION_VIEW);
    		intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
    		intent.putExtra(appPkgName, PACKAGE_NAME);
    	}

    	startActivity(intent);

    }
}
