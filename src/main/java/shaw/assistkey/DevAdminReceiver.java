/*
 * Empty device-admin receiver; LockScreen grants and drops admin rights through its component.
 */
package shaw.assistkey;

import android.app.admin.DeviceAdminReceiver;

public class DevAdminReceiver extends DeviceAdminReceiver {
}
