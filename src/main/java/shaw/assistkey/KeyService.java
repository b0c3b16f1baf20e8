/*
 * Shows a floating key as an overlay window above other apps while the service runs. onCreate
 * reads all settings once: icon size, transparency, custom image path and the last position set
 * the window's size and place. The layout params object comes from the WindowParam application.
 * Other components restart the service to apply new settings, and onDestroy removes the window
 * only if onCreate managed to add it.
 */
package shaw.assistkey;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class KeyService extends Service {
	TriggerButton btn;
	WindowManager wm;
	Context mContext;
	WindowManager.LayoutParams wmParams;
	Method foreground;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		Log.d("AssistKey", "Service onCreate()");
		super.onCreate();

		String iconPath = "none";
		Log.d("AssistKey", "Service onStartCommand()");
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// icon_size divides the shorter screen side and icon_transparent is multiplied by 30. With
		// the defaults 8 and 3, a 1080-wide portrait screen gets a 1080 / 8 = 135 px window and a
		// value of 90.
		int iconSize = Integer.valueOf(sharedPrefs.getString("icon_size", "8"));
		int iconTransparent = Integer.valueOf(sharedPrefs.getString(
				"icon_transparent", "3")) * 30;

		// The custom path is used only while customization is on; otherwise TriggerButton receives
		// "none".
		if (sharedPrefs.getBoolean("icon_cutsomize", false))
			iconPath = sharedPrefs.getString("icon_cutsomize_path", "none");

		mContext = this.getApplicationContext();
		WindowManager wmCheck = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wmCheck.getDefaultDisplay();
		DisplayMetrics displayModel = new DisplayMetrics();
		display.getMetrics(displayModel);
		int myIconSizePixel, realIconSize;
		if (displayModel.widthPixels < displayModel.heightPixels) {
			realIconSize = displayModel.widthPixels / iconSize;
			myIconSizePixel = displayModel.widthPixels / 8;
		} else {
			realIconSize = displayModel.heightPixels / iconSize;
			myIconSizePixel = displayModel.heightPixels / 8;
		}

		// Windows manager, which is used to create our View
		try {
			float scale = displayModel.density;

			wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			wmParams = ((WindowParam) this.getApplicationContext())
					.getMywmParams();
			wmParams.width = realIconSize;
			wmParams.height = realIconSize;
			wmParams.x = sharedPrefs.getInt("icon_x", 0);
			// Defaults to the left edge at three quarters of the screen height, for example y =
			// 1440 on a screen 1920 px tall.
			wmParams.y = sharedPrefs.getInt("icon_y",
					displayModel.heightPixels * 3 / 4);
			wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			// The key never takes focus, and touches outside it go to the windows below.
			wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			wmParams.format = PixelFormat.RGBA_8888;
			// x and y are measured from the top-left corner.
			wmParams.gravity = Gravity.LEFT | Gravity.TOP;

			btn = new TriggerButton(mContext, myIconSizePixel,
					myIconSizePixel, iconTransparent, iconPath);
			wm.addView(btn, wmParams);
		} catch (Exception e) {
			Log.d("dev error", e.toString());
			e.printStackTrace();
			// No key on screen: nothing to remove on destroy, and no reason to keep running.
			btn = null;
			stopSelf();
		}

		try {
			Notification notification = new Notification();
			notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
			// A failure here is only logged, and the key keeps running as a normal service.
			startForeground(8888, notification);
			Log.d("AssistKey", "start foreground service");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		Log.d("AssistKey", "Service onDestroy()");
		super.onDestroy();
		if (btn != null) {
			btn.removeAllViews();
			wm.removeView(btn);
			btn.clear();
			btn = null;
		}
	}

}
