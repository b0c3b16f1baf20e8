/*
 * A draggable floating button for quick phone actions. On a tap it goes home, opens the system
 * recent-apps panel, or builds its own overlay panel of app shortcuts and hotkeys. onTouchEvent
 * tells a tap from a drag, moves the window through the layout params taken from the application
 * object, and saves where the drag ends. showRecentDialog adds two windows, a transparent
 * full-screen backdrop and the panel above it. closeRecentDialog removes both, and the fields
 * showTask, taskbtn, funcbtn and btnImage carry state between the two. Hotkey listeners switch
 * Wi-Fi, Bluetooth and mobile data, set brightness and volume, or start other activities.
 */
package shaw.assistkey;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class TriggerButton extends RelativeLayout {

	/**
	 * Used both to move this button window and to add or remove the panel windows.
	 */
	private WindowManager wm;
	/**
	 * The layout params object returned by the application's getMywmParams; updateViewPosition
	 * writes x and y into it and hands the same object back to updateViewLayout.
	 */
	private WindowManager.LayoutParams wmParams;
	Context mContext;
	ImageView mainIcon;
	SeekBar brightBar;
	
	/** Drag control **/
	private float mTouchStartX;
	private float mTouchStartY;
	float deltaY;
	/**
	 * Raw screen x of the current event.
	 */
	private float x;
	/**
	 * Raw screen y of the current event minus deltaY, so it is in the same space as last.y.
	 */
	private float y;
	/**
	 * Finger position at ACTION_DOWN, in the same space as x and y; ACTION_UP compares against it
	 * to choose between tap and drag.
	 */
	PointF last = new PointF();
	PointF curr = new PointF();
	PointF deltaP = new PointF();
	/**
	 * Bounds given to every app and hotkey icon drawn in the panel.
	 */
	int mBtnWidth;
	int mBtnHeight;
	
	/**
	 * Pixel threshold for a tap: both axes must move less than this between down and up. Down at
	 * (100,200) and up at (105,209) gives diffs 5 and 9, a tap; up at (110,200) gives xDiff 10, a
	 * drag.
	 */
	static final int CLICK = 10;
	
	/**
	 * Nine app slots fill a 3x3 grid and eight hotkey slots fill two rows of four; btnImage[i]
	 * holds the icon for funcbtn[i].
	 */
	TextView[] taskbtn = new TextView[9];
	TextView[] funcbtn = new TextView[8];
	BitmapDrawable[] btnImage = new BitmapDrawable[8];
	LinearLayout btnLayout;
	LinearLayout btnLayout2;
	LinearLayout bottomView;
	LinearLayout taskLayout;
	int taskwidth;
	int taskheight;
	/**
	 * True while the panel windows are added, so the next tap on the button closes the panel
	 * instead of building a second one.
	 */
	boolean showTask = false;
	SharedPreferences sharedPrefs;
	SharedPreferences.Editor editor;
	
	/**
	 * Last window position; written to preferences as icon_x and icon_y when a drag ends.
	 */
	int pref_x = 0;
	int pref_y = 0;

	int[] randomIcon = new int[3];
	/**
	 * Set to false when the constructor is given a custom icon path.
	 */
	boolean randomIconFlag = true;

	/**
	 * Leaves wm, wmParams, sharedPrefs and vibrator null, so this button needs the five-argument
	 * constructor before it can handle touches.
	 */
	public TriggerButton(Context context) {
		super(context);
	}
	
	/**
	 * Set by longPressRunnable once the finger has been held; with long press enabled, moves drag
	 * the button only after this is true.
	 */
	private boolean mLongPress = false;
	/**
	 * Set true on ACTION_UP so a hold timer that fires after release does not arm a drag.
	 */
	private boolean mButtonMove = false;
	private boolean mLongPressEnable = false;
	/**
	 * True when icon_trigger_action is 2, making a tap go straight home.
	 */
	private boolean mSimpleHome = false;
	
	Vibrator vibrator;
	
	/* 500ms間沒收到UP event，視為長按事件 */
	final Runnable longPressRunnable = new Runnable() {
		public void run() {
			if (!mButtonMove) {
				mLongPress = true;
				vibrator.vibrate(100);
			}
		}
	};
	/**
	 * Created during construction, so it posts to the constructing thread's looper.
	 */
	Handler handler = new Handler();
	
	/**
	 * transparent is passed to ImageView.setAlpha(int), which expects 0 to 255. A path of "none"
	 * keeps the icon from the layout. The application context must be a WindowParam, or the cast
	 * below throws.
	 */
	public TriggerButton(Context context, int btnWidth, int btnHeight, int transparent, String path) {
		super(context);
		mContext = context;
		View.inflate(mContext, R.layout.mainbutton, this);
		mainIcon = (ImageView) this.findViewById(R.id.btn_trigger);
		
		/* custom icon */
		if(!"none".equals(path)) {
			// readBitMap returns null when the file cannot be opened or decoded, which leaves the
			// icon empty.
			mainIcon.setImageBitmap(readBitMap(path));
			randomIconFlag = false;
		} 
		mainIcon.setAlpha(transparent);

		wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

		wmParams = ((WindowParam) mContext.getApplicationContext())
				.getMywmParams();
		// A drag that does not move the window stores the position KeyService placed it at.
		pref_x = wmParams.x;
		pref_y = wmParams.y;

		mBtnWidth = btnWidth;
		mBtnHeight = btnHeight;

		// random icon
		randomIcon[0] = R.drawable.android_left_hand;
		randomIcon[1] = R.drawable.android_right_hand;
		randomIcon[2] = R.drawable.android_two_hand;
		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// One editor is kept for the life of the button; each putInt is committed on its own.
		editor = sharedPrefs.edit();
		vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Decodes a drawable resource in RGB_565, two bytes per pixel and no alpha, which halves
	 * memory against ARGB_8888. A failure to close the stream is only printed.
	 */
	public Bitmap readBitMap(Context context, int resId) {
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bm = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	/* load icon from file path, rotated by its EXIF orientation */
	public Bitmap readBitMap(String path) {
		// inSampleSize 2 halves each side, so a 400x300 file decodes to 200x150, a quarter of the
		// pixels.
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inSampleSize = 2;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		
		InputStream is = null;
		Bitmap bm = null;
		
		Log.d("shaw", path);
		// If the file cannot be opened, is stays null and the method returns null.
		try {
			 is = new BufferedInputStream(new FileInputStream(path));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(is != null) {
		// Reads the orientation through its own ExifInterface on the same path, separately from
		// the decode stream.
		int orientation = getEXIFOreintation(path);
		Bitmap temp = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// rotation matrix
		Matrix matrix = new Matrix();
		// Orientations other than the four tested here, including -1 for a missing tag, leave the
		// matrix as identity, so the bitmap is copied without rotating.
		if (orientation == ExifInterface.ORIENTATION_NORMAL) {
			return temp;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			matrix.postRotate(90);
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			matrix.postRotate(180);
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			matrix.postRotate(270);
		}

		// 產生旋轉後的資料
		// A file that does not decode gives no bitmap, as a missing one does.
		if (temp != null)
			bm = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(),
					temp.getHeight(), matrix, true);
		}

		return bm;
	}

	//get orientation of photo
    public int getEXIFOreintation(String filepath)
    {
        // Stays ORIENTATION_NORMAL only when the file cannot be read; a readable file with no
        // orientation tag yields -1.
        int degree = ExifInterface.ORIENTATION_NORMAL;
        try
        {
            ExifInterface exif = new ExifInterface(filepath);
            degree = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        }
        catch (IOException e)
        {
            e.printStackTrace(); 
        }
        return degree;
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		/* get Long Press enable value  */
		mLongPressEnable = sharedPrefs.getBoolean("longPressEnable", false);
		
		/* single home enable */
		if (Integer.valueOf(sharedPrefs.getString("icon_trigger_action", "0")).intValue() == 2) {
			mSimpleHome = true;
		} else {
			mSimpleHome = false;
		}
		
		View rootView = this.getRootView();
		Rect r = new Rect();
		// r.top is the top inset of the visible display frame. Subtracting it from raw y puts
		// touch positions in the same space as wmParams.y.
		rootView.getWindowVisibleDisplayFrame(r);
		deltaY = r.top;
		
		Log.d("shaw ontouch", "deltaY = " + deltaY);

		// 獲取相對螢幕的坐標，即以螢幕左上角為原點
		x = event.getRawX();
		y = event.getRawY() - deltaY;

		// get relative coordinate in the triggerbutton
		curr.x = event.getX();
		curr.y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			/* execute long press thread */
			if (mLongPressEnable) {
				mButtonMove = false;
				mLongPress = false;
				// A hold timer still pending from the previous tap must not arm this press early.
				handler.removeCallbacks(longPressRunnable);
				handler.postDelayed(longPressRunnable, 500);
			}
			
			// Shows the pressed background until a tap or drag restores it.
			setMainBtn();

			// 獲取相對View的坐標，即以此View左上角為原點
			mTouchStartX = event.getX();
			mTouchStartY = event.getY();

			// get raw coordinate
			last.x = event.getRawX();
			last.y = event.getRawY() - deltaY;

			break;

		case MotionEvent.ACTION_MOVE:
			// With long press enabled, moves are ignored until the hold timer has fired; without
			// it, every move drags.
			if (mLongPressEnable) {
				if (mLongPress) {
					updateViewPosition();
				}
			}else {
				updateViewPosition();
			}
			
			break;

		case MotionEvent.ACTION_UP:

			// Disarms longPressRunnable in case it is still pending.
			mButtonMove = true;
			
			// Compares the release point with the press point in the same coordinate space. The
			// drag moves the window but not the finger's raw position, so these are true finger
			// distances.
			int xDiff = (int) Math.abs(x - last.x);
			int yDiff = (int) Math.abs(y - last.y);

			// if click happen
			if (xDiff < CLICK && yDiff < CLICK) {
				Log.d("shaw", "click icon!");
				if(mSimpleHome) {  /* simple home */
					goHome();
					restoreMainBtn();
				} else {  
					// The same tap opens the panel or closes it, depending on showTask.
					if (!showTask) {
						showRecentDialog();
					} else {
						closeRecentDialog();
					}
				}
			} else {
				// drag happen
				restoreMainBtn();

				// Saves the window's position (the last one written by updateViewPosition, else
				// the one it started at), so the button can be restored at the dragged place.
				editor.putInt("icon_x", pref_x).commit();
				editor.putInt("icon_y", pref_y).commit();
			}

			mTouchStartY = mTouchStartX = 0;

			break;
		}
		return true;
	}

	/** set trigger button */
	private void restoreMainBtn() {
		// Released background, restored after a tap action or a drag ends.
		this.setBackgroundResource(R.drawable.btn_trigger_up);
	}

	private void setMainBtn() {
		this.setBackgroundResource(R.drawable.btn_trigger_down);
	}

	/** update button view */
	private void updateViewPosition() {
		// 更新浮動窗口位置參數
		wmParams.x = (int) (x - mTouchStartX);
		wmParams.y = (int) (y - mTouchStartY);

		// save current x, y for the shared preference
		pref_x = wmParams.x;
		pref_y = wmParams.y;

		// Applies the new x and y to this button's window at once; the rest of the params are
		// unchanged.
		wm.updateViewLayout(this, wmParams);
	}
	
	/** release referance */
	public void clear() {
		taskLayout = null;
		bottomView = null;
		
		for(int i=0; i < 8; i++) {
			btnImage[i] = null;
		}
		
		for(int i=0; i < 6; i++) {
			taskbtn[i] = null;
		}
		
		for(int i=0; i < 4; i++) {
			funcbtn[i] = null;
		} 

		if(mainIcon != null) {
			mainIcon = null;
		}
	}

	/** close recentapp */
	private void closeRecentDialog() {
		// Cleared first so the next tap on the button opens a fresh panel.
		showTask = false;
		// Null checks let this run when no panel is shown, without touching the window manager.
		if (bottomView != null) {
			bottomView.removeAllViews();
			wm.removeView(bottomView);
		}
		if (taskLayout != null) {
			taskLayout.removeAllViews();
			wm.removeView(taskLayout);
		}
		
		taskLayout = null;
		bottomView = null;
		for(int i=0; i < 8; i++) {
			btnImage[i] = null;
		}
		
		for(int i=0; i < 6; i++) {
			taskbtn[i] = null;
		}
		
		for(int i=0; i < 4; i++) {
			funcbtn[i] = null;
		}
		
		restoreMainBtn();
	}

	/**
	 * Builds the custom panel when the action is 1 or the API level is below 21; otherwise it asks
	 * the status bar to toggle the system recent-apps panel.
	 */
	private void showRecentDialog() {
		//for Android 5.0
		
		if (Integer.valueOf(sharedPrefs.getString("icon_trigger_action", "0"))
				.intValue() == 1 || Build.VERSION.SDK_INT < 21) {
			// A preference value of "1" raises the counts to 9 apps and 8 hotkeys; any other
			// number keeps 6 and 4.
			int appNum = 6;
			int hotkeyNum = 4;

			if (Integer.valueOf(sharedPrefs.getString("appNum", "0"))
					.intValue() == 1) {
				appNum = 9;
			}

			if (Integer.valueOf(sharedPrefs.getString("hotkeyNum", "0"))
					.intValue() == 1) {
				hotkeyNum = 8;
			}

			showTask = true;

			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			// 透明的背景

			bottomView = new LinearLayout(mContext);

			bottomView.setLayoutParams(new LinearLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels));
			
			bottomView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeRecentDialog(); 
				} 
			});
			
			bottomView.setBackgroundColor(Color.TRANSPARENT);
			WindowManager.LayoutParams bottomViewLP = new WindowManager.LayoutParams();
			bottomViewLP.width = WindowManager.LayoutParams.MATCH_PARENT;
			bottomViewLP.height = WindowManager.LayoutParams.MATCH_PARENT;
			bottomViewLP.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
			// Not focusable, so these windows do not take key input from the app beneath.
			bottomViewLP.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			bottomViewLP.format = PixelFormat.RGBA_8888;
			wm.addView(bottomView, bottomViewLP);

			// layout width
			float density = metrics.density;
			// Size comes from the shorter screen side. On 1080x1920 the width is 918, and the
			// height is 918 with eight hotkeys or 702 with four.
			if (metrics.widthPixels < metrics.heightPixels) {
				taskwidth = (int) (metrics.widthPixels * 0.85);
				if (hotkeyNum == 8) {
					taskheight = (int) (metrics.widthPixels * 0.85);
				} else {
					taskheight = (int) (metrics.widthPixels * 0.65);
				}
			} else {
				taskwidth = (int) (metrics.heightPixels * 0.85);
				if (hotkeyNum == 8) {
					taskheight = (int) (metrics.heightPixels * 0.85);
				} else {
					taskheight = (int) (metrics.heightPixels * 0.65);
				}
			}

			// load main view window
			taskLayout = (LinearLayout) View.inflate(mContext,
					R.layout.tasklist, null);

			btnLayout = (LinearLayout) taskLayout.findViewById(R.id.btnLayout);
			
			// With four hotkeys the one hotkey row gets a quarter of the height and the grid gets
			// three quarters: 702 gives 175 and 526. With eight, each hotkey row gets a fifth and
			// the grid three fifths: 918 gives 183 and 550.
			if (hotkeyNum == 4) {
				btnLayout.setMinimumHeight(taskheight * 1 / 4);
			} else {
				btnLayout.setMinimumHeight(taskheight * 1 / 5);
			}

			btnLayout2 = (LinearLayout) taskLayout
					.findViewById(R.id.btnLayout2);
			btnLayout2.setMinimumHeight(taskheight * 1 / 5);
			// hide row 2
			if (hotkeyNum == 4) {
				btnLayout2.setVisibility(View.GONE);
			}

			TableLayout tableLayout = (TableLayout) taskLayout
					.findViewById(R.id.taskLayout);
			if (hotkeyNum == 4) {
				tableLayout.setMinimumHeight(taskheight * 3 / 4);
			} else {
				tableLayout.setMinimumHeight(taskheight * 3 / 5);
			}
			// change layout dynamically

			taskbtn[0] = (TextView) taskLayout.findViewById(R.id.appIcon1);
			taskbtn[1] = (TextView) taskLayout.findViewById(R.id.appIcon2);
			taskbtn[2] = (TextView) taskLayout.findViewById(R.id.appIcon3);
			taskbtn[3] = (TextView) taskLayout.findViewById(R.id.appIcon4);
			taskbtn[4] = (TextView) taskLayout.findViewById(R.id.appIcon5);
			taskbtn[5] = (TextView) taskLayout.findViewById(R.id.appIcon6);
			taskbtn[6] = (TextView) taskLayout.findViewById(R.id.appIcon7);
			taskbtn[7] = (TextView) taskLayout.findViewById(R.id.appIcon8);
			taskbtn[8] = (TextView) taskLayout.findViewById(R.id.appIcon9);

			TableRow tableRow3 = (TableRow) taskLayout
					.findViewById(R.id.tableRow3);

			// The third grid row holds slots 7 to 9, so it is hidden when only six apps are shown.
			if (appNum == 6) {
				tableRow3.setVisibility(View.GONE);
			}

			ActivityManager activityManager = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			PackageManager pm = mContext.getPackageManager();
			int i = 0;
			// Each app cell takes a third of the panel width, e.g. 918/3 = 306.
			int btnWidth = taskwidth / 3;

			// app from preference
			if (Integer.valueOf(
					sharedPrefs.getString("icon_trigger_action", "0"))
					.intValue() == 1) {
				// All launcher activities are queried once; each slot i then looks for the entry
				// whose package and class match the stored icon_pkg{i} values. Slots with no
				// stored value or no match stay empty, so gaps stay where they are in the grid.
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> packageInfoList = mContext
						.getPackageManager().queryIntentActivities(mainIntent,
								0);
				for (i = 0; i < appNum; i++) {
					String pkgClass = sharedPrefs.getString("icon_pkg" + i
							+ "_intent", "");
					String pkgClassName = sharedPrefs.getString("icon_pkg" + i
							+ "_name", "");
					if (!pkgClass.equals("")) {
						for (Iterator<ResolveInfo> iter = packageInfoList
								.iterator(); iter.hasNext();) {
							ResolveInfo res = iter.next();

							if (res.activityInfo.packageName.equals(pkgClass)
									&& res.activityInfo.name
											.equals(pkgClassName)) {
								Drawable img = res.loadIcon(pm);
								img.setBounds(0, 0, mBtnWidth, mBtnHeight);
								taskbtn[i].setCompoundDrawables(null, img,
										null, null);
								String label = res.loadLabel(pm).toString();
								if (appNum == 9) {
									// If the label's byte count in the default charset equals its
									// char count, up to 10 chars are kept; otherwise only 6. With
									// nine apps, "Calculator App" becomes "Calculator".
									int maxLabelLength = 6;
									if (label.getBytes().length == label
											.length()) {
										maxLabelLength = 10;
									}
									if (label.length() > maxLabelLength) {
										label = label.substring(0,
												maxLabelLength);
									}
								}
								taskbtn[i].setText(label);
								taskbtn[i].setIncludeFontPadding(false);

								// The stored activity replaces the launch intent's component, and
								// the intent rides on the view's tag for the click listener to
								// read back.
								Intent intent = pm
										.getLaunchIntentForPackage(pkgClass);
								intent.setComponent(new ComponentName(
										pkgClass, pkgClassName));
								intent.setAction(Intent.ACTION_MAIN);

								intent.addCategory(Intent.CATEGORY_HOME);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								taskbtn[i].setTag(intent);
								taskbtn[i]
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												closeRecentDialog();
												Intent intent = (Intent) v
														.getTag();
												if (v != null) {
													intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
												}
												try {
													mContext.startActivity(intent);
												} catch (Exception e) {
													Log.d("shaw",
															"task switch error:"
																	+ e.toString());
													e.printStackTrace();
												}
												showTask = false;
											}
										});

								taskbtn[i].setPressed(false);
								taskbtn[i].clearFocus();
								taskbtn[i].setWidth(btnWidth);
								// Stops at the first match for this slot.
								break;
							}
						}
					}
				}
			} else {
				// auto from recent apps

				List<ActivityManager.RecentTaskInfo> taskInfo = activityManager
						.getRecentTasks(18, 0);
				ResolveInfo homeResolveInfo = pm.resolveActivity(new Intent(
						Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
						0);
				for (int j = 0; j < taskInfo.size(); j++) {
					ActivityManager.RecentTaskInfo task = taskInfo.get(j);

					Intent intent = pm
							.getLaunchIntentForPackage(task.baseIntent
									.getComponent().getPackageName());
					ResolveInfo resolveInfo;
					if (intent != null) {
						if (task.origActivity != null) {
							intent.setComponent(task.origActivity);
						}

						resolveInfo = pm.resolveActivity(intent, 0);
						if (resolveInfo != null) {
							// skip the home launcher
							if (!homeResolveInfo.activityInfo.packageName
									.equals(intent.getComponent()
											.getPackageName())
									&& !homeResolveInfo.activityInfo.name
											.equals(intent.getComponent()
													.getClassName())) {

								Drawable img = resolveInfo
										.loadIcon(pm);
								img.setBounds(0, 0, mBtnWidth,
										mBtnHeight);
								taskbtn[i].setCompoundDrawables(null,
										img, null, null);

								String label = resolveInfo.loadLabel(pm)
										.toString();
								if (appNum == 9) {
									int maxLabelLength = 6;
									if (label.getBytes().length == label
											.length()) {
										maxLabelLength = 10;
									}

									if (label.length() > maxLabelLength) {
										label = label.substring(0,
												maxLabelLength);
									}
								}
								taskbtn[i].setText(label);

								// & binds before |, so this clears RESET_TASK_IF_NEEDED from the
								// existing flags and then adds NEW_TASK.
								intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
								taskbtn[i].setTag(intent);
								taskbtn[i]
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												closeRecentDialog();
												Intent intent = (Intent) v
														.getTag();
												if (v != null) {
													intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
												}
												try {
													mContext.startActivity(intent);
												} catch (Exception e) {
													Log.d("shaw",
															"task switch error:"
																	+ e.toString());
													e.printStackTrace();
												}

												showTask = false;
											}
										});

								taskbtn[i].setPressed(false);
								taskbtn[i].clearFocus();
								taskbtn[i].setWidth(btnWidth);
								i++;
								// Stops once every visible slot is filled: i reaching 6 or 9.
								if (i > appNum - 1) {
									break;
								}
							}
						}
					}
				}
			}

			funcbtn[0] = (TextView) taskLayout.findViewById(R.id.hotkeyIcon1);
			funcbtn[1] = (TextView) taskLayout.findViewById(R.id.hotkeyIcon2);
			funcbtn[2] = (TextView) taskLayout.findViewById(R.id.hotkeyIcon3);
			funcbtn[3] = (TextView) taskLayout.findViewById(R.id.hotkeyIcon4);
			funcbtn[4] = (TextView) taskLayout.findViewById(R.id.hotkeyIcon5);
			funcbtn[5] = (TextView) taskLayout.findViewById(R.id.hotkeyIcon6);
			funcbtn[6] = (TextView) taskLayout.findViewById(R.id.hotkeyIcon7);
			funcbtn[7] = (TextView) taskLayout.findViewById(R.id.hotkeyIcon8);

			// Each slot reads icon_hotkey{i}, defaulting to "home", and gets an icon plus, for
			// most keys, a click listener.
			for (i = 0; i < hotkeyNum; i++) {
				String hotkey = sharedPrefs.getString("icon_hotkey" + i,
						"home");

				// The icon shows the state at the moment the panel opened; the listener reads the
				// state again on click and flips it.
				if ("3g".equals(hotkey)) {
					if (get3GStatus() == false) {
						btnImage[i] = new BitmapDrawable(readBitMap(mContext,
								R.drawable.btn_3g_off));
					} else {
						btnImage[i] = new BitmapDrawable(readBitMap(mContext,
								R.drawable.btn_3g_on));
					}
					funcbtn[i]
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									closeRecentDialog();
									if (get3GStatus() == false) {
										set3GStatus(true);
									} else {
										set3GStatus(false);
									}
								}
							});
				} else if ("bt".equals(hotkey)) {
					if (getBTStatus() == false) {
						btnImage[i] = new BitmapDrawable(readBitMap(mContext,
								R.drawable.btn_bt_off));
					} else {
						btnImage[i] = new BitmapDrawable(readBitMap(mContext,
								R.drawable.btn_bt_on));
					}
					funcbtn[i]
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									closeRecentDialog();

									if (getBTStatus() == false) {
										setBTStatus(true);
									} else {
										setBTStatus(false);
									}
								}
							});
				} else if ("gps".equals(hotkey)) {
					btnImage[i] = new BitmapDrawable(readBitMap(mContext,
							R.drawable.btn_gps_off));
				} else if ("home".equals(hotkey)) {
					btnImage[i] = new BitmapDrawable(readBitMap(mContext,
							R.drawable.btn_home_off));
					funcbtn[i]
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									closeRecentDialog();

									goHome();
								}
							});
				} else if ("light".equals(hotkey)) {
					btnImage[i] = new BitmapDrawable(readBitMap(mContext,
							R.drawable.btn_light_off));
					funcbtn[i]
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The panel closes before the brightness dialog opens.
									closeRecentDialog();
									int brightness = 0;
									AlertDialog.Builder builder = new AlertDialog.Builder(
											mContext);
									builder.setTitle(mContext.getResources()
											.getString(R.string.btn_brightness_title));
									LinearLayout dialogLayout = new LinearLayout(
											mContext);
									dialogLayout
											.setLayoutParams(new LinearLayout.LayoutParams(
													LayoutParams.MATCH_PARENT,
													LayoutParams.MATCH_PARENT));
									dialogLayout.setOrientation(LinearLayout.VERTICAL);

									final CheckBox autoBright = new CheckBox(
											mContext);
									autoBright
											.setText(mContext
													.getResources()
													.getString(
															R.string.btn_brightness_auto));
									autoBright
											.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
												@Override
												public void onCheckedChanged(
														CompoundButton buttonView,
														boolean isChecked) {
													// Checking hands brightness to automatic mode and
													// locks the bar; unchecking sets manual mode and
													// applies the bar's current value.
													if (isChecked) {
														brightBar
																.setEnabled(false);
														setAutoBrightness();
													} else {
														brightBar
																.setEnabled(true);
														Settings.System
																.putInt(mContext
																		.getContentResolver(),
																		Settings.System.SCREEN_BRIGHTNESS_MODE,
																		Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
														setBrightness(brightBar
																.getProgress() + 30);
													}
												}
											});

									// Stored in a field so the checkbox listener can enable or
									// disable it.
									brightBar = new SeekBar(mContext);
									try {
										brightness = Settings.System
												.getInt(mContext
														.getContentResolver(),
														Settings.System.SCREEN_BRIGHTNESS);
										Log.d("shaw",
												"brightness="
														+ Settings.System
																.getInt(mContext
																		.getContentResolver(),
																		Settings.System.SCREEN_BRIGHTNESS));
									} catch (Settings.SettingNotFoundException e) {
										e.printStackTrace();
									}
									// set to 30-255
									brightBar.setMax(225);
									brightBar.setProgress(brightness - 30);
									brightBar
											.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
												@Override
												public void onStopTrackingTouch(
														SeekBar seekBar) {
												}

												@Override
												public void onStartTrackingTouch(
														SeekBar seekBar) {
												}

												@Override
												public void onProgressChanged(
														SeekBar seekBar,
														int progress,
														boolean fromUser) {
													// Each step of the bar writes the brightness at
													// once, so Close only dismisses the dialog.
													setBrightness(progress + 30);
												}
											});

									// The listener is already attached, so setChecked(true) fires
									// it and calls setAutoBrightness once as the dialog opens;
									// setChecked(false) on the unchecked box fires nothing.
									if (isAutoBrightness()) {
										autoBright.setChecked(true);
										brightBar.setEnabled(false);
									} else {
										autoBright.setChecked(false);
										brightBar.setEnabled(true);
									}
									dialogLayout.addView(autoBright);
									dialogLayout.addView(brightBar);
									builder.setView(dialogLayout);

									DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									};

									builder.setNeutralButton(mContext
											.getResources().getString(
													R.string.btn_close),
											okClick);
									AlertDialog dialog = builder.create();
									// Shown as a system-alert window so it appears above other
									// apps.
									dialog.getWindow().setType(
											WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
									dialog.show();
								}
							});
				} else if ("lock".equals(hotkey)) {
					btnImage[i] = new BitmapDrawable(readBitMap(mContext,
							R.drawable.btn_lock_off));
					funcbtn[i]
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									closeRecentDialog();

									lockScreen();
								}
							});
				} else if ("volumeUp".equals(hotkey)) {
					btnImage[i] = new BitmapDrawable(readBitMap(mContext,
							R.drawable.btn_volume_up_off));
					funcbtn[i]
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Volume hotkeys leave the panel open, so they can be pressed
									// repeatedly.
									audioRaise();
								}
							});
				} else if ("volumeDown".equals(hotkey)) {
					btnImage[i] = new BitmapDrawable(readBitMap(mContext,
							R.drawable.btn_volume_down_off));
					funcbtn[i]
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									audioLower();
								}
							});
				} else if ("wireless".equals(hotkey)) {
					if (getWifiStatus() == false) {
						btnImage[i] = new BitmapDrawable(readBitMap(mContext,
								R.drawable.btn_wireless_off));
					} else {
						btnImage[i] = new BitmapDrawable(readBitMap(mContext,
								R.drawable.btn_wireless_on));
					}
					funcbtn[i]
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									closeRecentDialog();

									if (getWifiStatus() == false) {
										manageWifi(true);
									} else {
										manageWifi(false);
									}
								}
							});
				} else if ("recentapp".equals(hotkey)) {
					btnImage[i] = new BitmapDrawable(readBitMap(mContext,
							R.drawable.btn_menu_off));
					funcbtn[i]
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									closeRecentDialog();

									toggleRecentApps();
								}
							});
				} else if ("menu".equals(hotkey)) {
					btnImage[i] = new BitmapDrawable(readBitMap(mContext,
							R.drawable.btn_menu_off));
				} else if ("back".equals(hotkey)) {
					btnImage[i] = new BitmapDrawable(readBitMap(mContext,
							R.drawable.btn_back_off));
				}

				// Every hotkey icon is sized like the app icons.
				btnImage[i].setBounds(0, 0, mBtnWidth, mBtnHeight);
				funcbtn[i].setCompoundDrawables(null, btnImage[i], null, null);

				funcbtn[i].setPressed(false);
				funcbtn[i].setIncludeFontPadding(false);
				funcbtn[i].clearFocus();
			}

			// Panel window of taskwidth by taskheight, not focusable, like the backdrop.
			WindowManager.LayoutParams taskLayoutLP = new WindowManager.LayoutParams();
			taskLayoutLP.width = taskwidth;
			taskLayoutLP.height = taskheight;
			taskLayoutLP.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;

			taskLayoutLP.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			taskLayoutLP.format = PixelFormat.RGBA_8888;

			wm.addView(taskLayout, taskLayoutLP);
		} else {
			// From API 21 on, unless action 1 is chosen, the tap only toggles the system recents
			// and restores the button background.
			toggleRecentApps();
			restoreMainBtn();
		}
	}

	/**
	 * Captures the drawing cache of this view's root, i.e. only this window's own view hierarchy,
	 * as a JPEG at quality 90, overwriting the same file each time.
	 */
	private void takeScreenShot() {

		String mPath = Environment.getExternalStorageDirectory().toString()
				+ "/shaw.jpg";
		// create bitmap screen capture
		View v1 = getRootView();
		v1.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
		v1.setDrawingCacheEnabled(false);
		OutputStream fout = null;
		File imageFile = new File(mPath);

		try {
			fout = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			fout.flush();
			fout.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/** start the lock screen activity */
	private void lockScreen() {
		// Starts LockScreen with a "remove" extra of false.
		Intent pass_intent = new Intent(mContext, LockScreen.class);
		
		Bundle extras = new Bundle();
		extras.putBoolean("remove", false);
		
		pass_intent.putExtras(extras);
		// NEW_TASK is required when the starting context is not an activity.
		pass_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(pass_intent);
	}

	private void goHome() {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Starting the home category brings up whichever launcher the system resolves.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
	
	private void audioRaise() {
		AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// adjustVolume changes the stream the system picks as active, showing the volume UI and
		// playing a feedback sound.
		audio.adjustVolume(AudioManager.ADJUST_RAISE,
				AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
	}
	
	private void audioLower() {
		AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		audio.adjustVolume(AudioManager.ADJUST_LOWER,
				AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
	}
	
	/**
	 * Switches silent to normal and every other ringer mode, including vibrate, to silent.
	 */
	private void ringSilent() {
		int ringer;
		AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		ringer = audio.getRingerMode();
		if(ringer == AudioManager.RINGER_MODE_SILENT) {
			audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		} else {
			audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
	}

	private void sendMenu() {
		try {
			// Starts a root shell and writes the command to its standard input; the trailing
			// newline makes the shell run it.
			Process process = Runtime.getRuntime().exec("su");
			OutputStream out = process.getOutputStream();
			String command = "input keyevent 82";
			out.write((command + "\n").getBytes("ASCII"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void sendBack() {
		try {
			Process process = Runtime.getRuntime().exec("su");
			OutputStream out = process.getOutputStream();
			String command = "input keyevent 4";
			out.write((command + "\n").getBytes("ASCII"));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reports whether Wi-Fi is enabled, as the Wi-Fi hotkey icon and toggle expect.
	 */
	private boolean getWifiStatus() {
		WifiManager manager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		if (manager.isWifiEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Enables Wi-Fi for true and disables it for false.
	 */
	private void manageWifi(boolean b) {

		WifiManager manager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);

		if (b == false) {
			manager.setWifiEnabled(false);
		} else {
			manager.setWifiEnabled(true);
			return;
		}
	}

	/**
	 * Calls ConnectivityManager's getMobileDataEnabled by reflection; any failure, such as the
	 * method being absent, yields false, so the hotkey shows "off" and a click tries to enable.
	 */
	private boolean get3GStatus() {
		boolean result = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			Class<?> cmClass = cm.getClass();
			Class<?>[] argClasses = null;
			Object[] argObject = null;

			Method method = cmClass
					.getMethod("getMobileDataEnabled", argClasses);

			result = (Boolean) method.invoke(cm, argObject);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Calls setMobileDataEnabled by reflection; every failure is only printed, and the data state
	 * is then left as it was.
	 */
	private void set3GStatus(boolean enable) {
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			Method method = cm.getClass().getMethod("setMobileDataEnabled",
					boolean.class);
			method.invoke(cm, enable);

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean getBTStatus() {
		// getDefaultAdapter returns null on a device without Bluetooth, and isEnabled would then
		// throw.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter.isEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	private void setBTStatus(boolean enabled) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (enabled) {
			// enable and disable only start the change; the adapter's state updates later.
			mBluetoothAdapter.enable();
		} else {
			mBluetoothAdapter.disable();
		}
	}

	// set brightness 30-255
	private void setBrightness(int value) {
		ContentResolver resolver;

		try {
			resolver = mContext.getContentResolver();
			// Throws SettingNotFoundException when the brightness setting is missing, which skips
			// all the writes; every exception here is swallowed.
			Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);

			Settings.System.putInt(resolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS,
					value);

			Intent intent = new Intent(mContext, RefreshScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);

		} catch (Exception e) {
		}
	}

	/**
	 * A missing setting counts as manual.
	 */
	public boolean isAutoBrightness() {
		boolean automicBrightness = false;
		try {
			automicBrightness = Settings.System.getInt(mContext
					.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)
					== Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return automicBrightness;
	}

	/** Switch to automatic brightness */
	public void setAutoBrightness() {
		// Changes only the mode; the stored manual brightness is kept for when manual mode
		// returns.
		ContentResolver resolver;

		resolver = mContext.getContentResolver();
		Settings.System.putInt(resolver,
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d("shaw", "key=" + event.getKeyCode());
		return false;
	}

	/**
	 * Reaches the status bar service by reflection. ServiceManager.getService("statusbar") gives a
	 * binder, and its interface descriptor names the interface class. The asInterface method of
	 * that class's first member class wraps the binder, and toggleRecentApps is invoked on the
	 * result. Any failure along the way is silently ignored.
	 */
	public void toggleRecentApps() {
		try {
			Class<?> serviceManagerClass = Class
					.forName("android.os.ServiceManager");
			Method getService = serviceManagerClass.getMethod(
					"getService", String.class);
			IBinder retbinder = (IBinder) getService.invoke(
					serviceManagerClass, "statusbar");
			Class<?> statusBarClass = Class.forName(retbinder
					.getInterfaceDescriptor());
			Object statusBarObject = statusBarClass.getClasses()[0].getMethod(
					"asInterface", IBinder.class).invoke(null,
					new Object[] { retbinder });
			Method method = statusBarClass.getMethod("toggleRecentApps");
			method.setAccessible(true);
			method.invoke(statusBarObject);
		} catch (Exception e) {
		}
	}
}
