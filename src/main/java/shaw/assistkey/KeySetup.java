/*
 * Builds a settings screen entirely in code, with three rows (trigger action, 6 or 9 app slots, 4
 * or 8 hotkey slots) above an app grid and a hotkey grid. Every choice goes through one
 * SharedPreferences editor and is committed at once. The app grid reads per-slot keys built from
 * keyPrefix, and the hotkey grid reads keys built from hotkeyPrefix with "home" as the default.
 * Tapping a grid cell opens a Dialog listing either launcher activities or hotkey names, and a
 * pick updates the button, the backing list and the stored key. onCreate must create every row,
 * both lists and both adapters before calling showItems, which hides or shows them by trigger
 * action and API level.
 */
package shaw.assistkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class KeySetup extends Activity {

	SharedPreferences sharedPrefs;
	/**
	 * One editor is shared by all listeners, and each put is followed straight away by commit, so
	 * every choice is on disk before the dialog closes.
	 */
	SharedPreferences.Editor editor;
	TextView actionText, appNumText, hotkeyNumText;
	Button appNumBtn, hotkeyNumBtn;
	GridView hotkeyList, appList;
	/**
	 * One eighth of the screen width in pixels, set in onCreate and used as the bounds of app
	 * icons; for example, a 1080 px wide screen gives 135.
	 */
	int iconSize;
	/**
	 * Holds the picker opened last, and the item listeners dismiss it through this field, so it
	 * always refers to the most recent picker.
	 */
	Dialog dialog;

	DisplayMetrics localDisplayMetrics = new DisplayMetrics();
	/**
	 * Backing list of appAdapter; the count handler clears and refills this same object so the
	 * adapter, which keeps the reference, sees the change.
	 */
	ArrayList<pkgInfo> appInfos = new ArrayList<pkgInfo>();
	/**
	 * Backing list of hotkeyAdapter, refilled in place for the same reason as appInfos.
	 */
	ArrayList<String> hotkeyInfos = new ArrayList<String>();
	/**
	 * Slot 0 of the app grid is stored as "icon_pkg0" (label), "icon_pkg0_intent" (package name)
	 * and "icon_pkg0_name" (activity class name).
	 */
	String keyPrefix = "icon_pkg";
	/**
	 * Hotkey slot 3 is stored under "icon_hotkey3" as a hotkey name such as "lock".
	 */
	String hotkeyPrefix = "icon_hotkey";

	HotkeyGridAdapter hotkeyAdapter;
	AppGridAdapter appAdapter;
	Context mContext;
	/**
	 * Launcher activities queried once in onCreate; it is used both to resolve stored slots and as
	 * the picker list, so apps installed later appear only after the activity is recreated.
	 */
	List<ResolveInfo> PackageInfoList;
	PackageManager pm;

	/**
	 * Gathers launcher activities and screen metrics first, because the sizes, grids and adapters
	 * below depend on them. The row listeners use appAdapter and hotkeyAdapter, which are assigned
	 * later; this works because those listeners run only on click, after onCreate has finished.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getApplicationContext();
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = sharedPrefs.edit();
		// ACTION_MAIN with CATEGORY_LAUNCHER matches every activity that shows up in a launcher.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		pm = getPackageManager();
		PackageInfoList = pm.queryIntentActivities(mainIntent, 0);
		WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display localDisplay = mWindowManager.getDefaultDisplay();

		// Get Display properties
		localDisplay.getMetrics(localDisplayMetrics);
		// Example: a width of 1080 px gives an icon size of 135 px.
		iconSize = localDisplayMetrics.widthPixels / 8;

		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		layout.setLayoutParams(rootParams);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout actionLayout = new LinearLayout(this);
		LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		actionLayout.setLayoutParams(actionParams);
		actionLayout.setOrientation(LinearLayout.HORIZONTAL);

		// triggerAction holds the labels and triggerValue the stored values, kept as parallel
		// arrays. Because the stored value is later parsed and used as an index into
		// triggerAction, each value must be the index string of its own label.
		final String[] triggerAction = getResources().getStringArray(
				R.array.icon_trigger_action);
		final String[] triggerValue = getResources().getStringArray(
				R.array.icon_trigger_action_value);

		Button changeActionBtn = new Button(this);
		changeActionBtn.setText(getResources().getString(R.string.btn_change));
		changeActionBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				AlertDialog.Builder MyListAlertDialog = new AlertDialog.Builder(
						KeySetup.this);
				DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putString("icon_trigger_action",
								triggerValue[which]).commit();
						if (actionText != null)
							actionText.setText(triggerAction[which]);
						// Uses the dialog position, which matches the stored value only while
						// values are index strings.
						showItems(which);
					}
				};

				MyListAlertDialog.setItems(triggerAction, ListClick);
				MyListAlertDialog.show();
			}
		});
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Left margin is 5% of the width, for example 54 px on a 1080 px screen.
		btnParams.setMargins(localDisplayMetrics.widthPixels * 5 / 100, 0, 0, 0);
		actionLayout.addView(changeActionBtn, btnParams);
		// A zero-width view with weight 1 takes all the leftover width, which pushes the text to
		// the right edge of the row.
		View emptyView = new View(this);
		emptyView.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		actionLayout.addView(emptyView);
		actionText = new TextView(this);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Right margin is 7% of the width, for example 75 px on a 1080 px screen.
		textParams.setMargins(0, 0, localDisplayMetrics.widthPixels * 7 / 100,
				0);
		actionText.setGravity(Gravity.RIGHT);
		// With nothing stored, the default "0" selects the first label; a stored value that is not
		// a number would throw NumberFormatException here.
		actionText
				.setText(triggerAction[Integer.valueOf(sharedPrefs.getString(
						"icon_trigger_action", "0"))]);
		actionLayout.addView(actionText, textParams);
		layout.addView(actionLayout);

		LinearLayout appNumLayout = new LinearLayout(this);
		appNumLayout.setLayoutParams(actionParams);
		appNumLayout.setOrientation(LinearLayout.HORIZONTAL);

		// The labels double as slot counts: the stored value "0" or "1" indexes back into them,
		// and that label is parsed as the number of slots.
		final String[] appNumAction = new String[] { "6", "9" };
		final String[] appNumValue = new String[] { "0", "1" };

		appNumBtn = new Button(this);
		appNumBtn.setText(getResources().getString(R.string.btn_appNum));
		appNumBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				AlertDialog.Builder MyListAlertDialog = new AlertDialog.Builder(
						KeySetup.this);
				DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putString("appNum", appNumValue[which]).commit();

						if (appNumText != null)
							appNumText.setText(appNumAction[which]);
						// Example: which=1 stores "1", appNumValue[1]="1" selects
						// appNumAction[1]="9", so nine slots are rebuilt. Stored slot keys are
						// never deleted, so switching 9→6→9 brings slots 6–8 back as they were.
						appInfos.clear();
						for (int i = 0; i < Integer
								.valueOf(appNumAction[Integer
										.valueOf(appNumValue[which])]); i++) {
							pkgInfo pkg = new pkgInfo();
							pkg.setPosition(i);
							pkg.setLabel(sharedPrefs.getString(keyPrefix + i,
									""));
							pkg.setPkgClass(sharedPrefs.getString(keyPrefix
									+ i + "_intent", ""));
							pkg.setPkgClassName(sharedPrefs.getString(
									keyPrefix + i + "_name", ""));
							appInfos.add(pkg);
						}

						// Redraws the grid from the refilled list that the adapter already holds.
						appAdapter.notifyDataSetChanged();
					}
				};
				MyListAlertDialog.setItems(appNumAction, ListClick);
				MyListAlertDialog.show();
			}
		});

		appNumLayout.addView(appNumBtn, btnParams);

		View appNumEmptyView = new View(this);
		appNumEmptyView.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		appNumLayout.addView(appNumEmptyView);

		appNumText = new TextView(this);
		appNumText.setGravity(Gravity.RIGHT);
		appNumText
				.setText(appNumAction[Integer.valueOf(sharedPrefs.getString(
						"appNum", "0"))]);
		appNumLayout.addView(appNumText, textParams);
		layout.addView(appNumLayout);

		LinearLayout hotkeyNumLayout = new LinearLayout(this);
		hotkeyNumLayout.setLayoutParams(actionParams);
		hotkeyNumLayout.setOrientation(LinearLayout.HORIZONTAL);

		// Same scheme as the app count: the stored "0" or "1" picks 4 or 8 hotkey slots.
		final String[] hotkeyNumAction = new String[] { "4", "8" };
		final String[] hotkeyNumValue = new String[] { "0", "1" };

		hotkeyNumBtn = new Button(this);
		hotkeyNumBtn.setText(getResources().getString(R.string.btn_hotkeyNum));
		hotkeyNumBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				AlertDialog.Builder MyListAlertDialog = new AlertDialog.Builder(
						KeySetup.this);
				DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putString("hotkeyNum", hotkeyNumValue[which])
								.commit();

						if (hotkeyNumText != null)
							hotkeyNumText.setText(hotkeyNumAction[which]);
						hotkeyInfos.clear();
						if (which != 2) {
							for (int i = 0; i < Integer
									.valueOf(hotkeyNumAction[Integer
											.valueOf(hotkeyNumValue[which])]); i++) {
								// An unset hotkey slot defaults to "home".
								hotkeyInfos.add(sharedPrefs.getString(
										hotkeyPrefix + i, "home"));
							}
						} else {
							hotkeyInfos.clear();
						}

						hotkeyAdapter.notifyDataSetChanged();
					}
				};
				MyListAlertDialog.setItems(hotkeyNumAction, ListClick);
				MyListAlertDialog.show();
			}
		});

		hotkeyNumLayout.addView(hotkeyNumBtn, btnParams);

		View hotkeyNumEmptyView = new View(this);
		hotkeyNumEmptyView.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		hotkeyNumLayout.addView(hotkeyNumEmptyView);

		hotkeyNumText = new TextView(this);
		hotkeyNumText.setGravity(Gravity.RIGHT);
		hotkeyNumText.setText(hotkeyNumAction[Integer.valueOf(sharedPrefs
				.getString("hotkeyNum", "0"))]);
		hotkeyNumLayout.addView(hotkeyNumText, textParams);
		layout.addView(hotkeyNumLayout);

		appList = new GridView(this);
		// The app grid is 85% of the screen width with 3 stretched columns, for example 918 px on
		// a 1080 px screen.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				localDisplayMetrics.widthPixels * 85 / 100,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		appList.setLayoutParams(params);
		appList.setNumColumns(3);
		appList.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		appList.setGravity(Gravity.CENTER);
		appList.setAlwaysDrawnWithCacheEnabled(true);
		appList.setVerticalSpacing(0);
		appList.setHorizontalSpacing(0);
		appList.setClipChildren(true);
		appList.setPadding(0, 0, 0, 0);

		// Fills appInfos with the same formula as the count handler, using the stored count or the
		// default "0", which means 6 slots.
		for (int i = 0; i < Integer.valueOf(appNumAction[Integer
				.valueOf(sharedPrefs.getString("appNum", "0"))]); i++) {
			pkgInfo pkg = new pkgInfo();
			pkg.setPosition(i);
			pkg.setLabel(sharedPrefs.getString(keyPrefix + i, ""));
			pkg.setPkgClass(sharedPrefs.getString(keyPrefix + i + "_intent", ""));
			pkg.setPkgClassName(sharedPrefs.getString(keyPrefix + i + "_name",
					""));
			appInfos.add(pkg);
		}

		// The adapter keeps this list object itself, so later clear and add calls reach it.
		appAdapter = new AppGridAdapter(appInfos);
		appList.setAdapter(appAdapter);
		layout.addView(appList);

		hotkeyList = new GridView(this);
		// The hotkey grid is 75% of the screen width with 4 stretched columns.
		LinearLayout.LayoutParams hotkeyParams = new LinearLayout.LayoutParams(
				localDisplayMetrics.widthPixels * 75 / 100,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		hotkeyParams.gravity = Gravity.CENTER;
		hotkeyList.setLayoutParams(hotkeyParams);
		hotkeyList.setNumColumns(4);
		hotkeyList.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		hotkeyList.setGravity(Gravity.CENTER);
		// Negative spacing makes the cells overlap; on a 1080 px screen this is -12 px vertically
		// and -24 px horizontally.
		hotkeyList.setVerticalSpacing(-localDisplayMetrics.widthPixels / 90);
		hotkeyList.setHorizontalSpacing(-localDisplayMetrics.widthPixels / 45);
		hotkeyList.setClipChildren(true);
		hotkeyList.setPadding(0, 0, 0, 0);

		for (int i = 0; i < Integer.valueOf(hotkeyNumAction[Integer
				.valueOf(sharedPrefs.getString("hotkeyNum", "0"))]); i++) {

			hotkeyInfos.add(sharedPrefs.getString(hotkeyPrefix + i, "home"));
		}

		hotkeyAdapter = new HotkeyGridAdapter(hotkeyInfos);
		hotkeyList.setAdapter(hotkeyAdapter);

		// Must run after both grids and all row views exist, because showItems changes the
		// visibility of each one.
		showItems(Integer.valueOf(sharedPrefs
				.getString("icon_trigger_action", "0")));

		layout.addView(hotkeyList);

		setContentView(layout);
	}

	/**
	 * Hides both count rows and both grids when which is 2, or when which is 0 on API 21 or later.
	 * Otherwise it shows the rows and the hotkey grid, and shows the app grid unless which is 0.
	 * Example: which=0 on API 19 shows the hotkey grid only; which=1 shows everything.
	 */
	void showItems(int which) {

		if ((which == 0 && android.os.Build.VERSION.SDK_INT >= 21) || which == 2) {
			appNumBtn.setVisibility(GridView.GONE);
			appNumText.setVisibility(GridView.GONE);

			hotkeyNumBtn.setVisibility(GridView.GONE);
			hotkeyNumText.setVisibility(GridView.GONE);
			appList.setVisibility(GridView.GONE);
			hotkeyList.setVisibility(GridView.GONE);
		} else {
			appNumBtn.setVisibility(GridView.VISIBLE);
			appNumText.setVisibility(GridView.VISIBLE);

			hotkeyNumBtn.setVisibility(GridView.VISIBLE);
			hotkeyNumText.setVisibility(GridView.VISIBLE);
			if (which == 0)
				appList.setVisibility(GridView.GONE);
			else
				appList.setVisibility(GridView.VISIBLE);

			hotkeyList.setVisibility(GridView.VISIBLE);
		}
	}

	/**
	 * A null icon or name leaves whatever the button showed before, so the grid empties a recycled
	 * cell first.
	 */
	private void setAppItem(Button btn, Context context, Drawable appIcon,
			CharSequence appName) {
		if (appIcon != null)
			btn.setCompoundDrawables(null, appIcon, null, null);

		if (appName != null)
			btn.setText(appName);

		btn.setGravity(Gravity.CENTER);
		// The button is 30% × 25% of the screen width, for example 324 × 270 px on a 1080 px
		// screen.
		btn.setWidth(localDisplayMetrics.widthPixels * 30 / 100);
		btn.setHeight(localDisplayMetrics.widthPixels * 25 / 100);
		btn.setTextSize(14);
		btn.setPressed(false);
		btn.clearFocus();
	}

	/**
	 * Maps a hotkey name to its "off" image. "home" and any unknown name get the home image, and
	 * "recentapp" reuses the menu image. The cast requires every listed drawable to be a
	 * BitmapDrawable. The result is scaled to size × size without filtering.
	 */
	private Bitmap getHotkeyIcon(String hotkey, int size) {
		Drawable img;

		if ("3g".equals(hotkey))
			img = getResources().getDrawable(R.drawable.btn_3g_off);
		else if ("back".equals(hotkey))
			img = getResources().getDrawable(R.drawable.btn_back_off);
		else if ("bt".equals(hotkey))
			img = getResources().getDrawable(R.drawable.btn_bt_off);
		else if ("gps".equals(hotkey))
			img = getResources().getDrawable(R.drawable.btn_gps_off);
		else if ("home".equals(hotkey))
			img = getResources().getDrawable(R.drawable.btn_home_off);
		else if ("light".equals(hotkey))
			img = getResources().getDrawable(R.drawable.btn_light_off);
		else if ("lock".equals(hotkey))
			img = getResources().getDrawable(R.drawable.btn_lock_off);
		else if ("menu".equals(hotkey))
			img = getResources().getDrawable(R.drawable.btn_menu_off);
		else if ("volumeUp".equals(hotkey))
			img = getResources().getDrawable(R.drawable.btn_volume_up_off);
		else if ("volumeDown".equals(hotkey))
			img = getResources().getDrawable(R.drawable.btn_volume_down_off);
		else if ("wireless".equals(hotkey))
			img = getResources().getDrawable(R.drawable.btn_wireless_off);
		else if ("recentapp".equals(hotkey))
			img = getResources().getDrawable(R.drawable.btn_menu_off);
		else
			img = getResources().getDrawable(R.drawable.btn_home_off);

		Bitmap icon = Bitmap.createScaledBitmap(
				((BitmapDrawable) img).getBitmap(), size, size, false);

		return icon;
	}

	/**
	 * Lists the choices offered in the hotkey picker, in display order; "recentapp" is added only
	 * on API 14 or later.
	 */
	private ArrayList<String> getHotkeyList() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("wireless");
		list.add("3g");
		list.add("bt");
		list.add("home");
		list.add("light");
		list.add("lock");
		list.add("volumeUp");
		list.add("volumeDown");
		if (android.os.Build.VERSION.SDK_INT >= 14)
			list.add("recentapp");
		return list;
	}

	/**
	 * Grid adapter over hotkeyInfos: each cell shows the icon for its name, and a tap opens a
	 * picker that rewrites that slot.
	 */
	class HotkeyGridAdapter extends BaseAdapter {
		int size;
		/**
		 * Holds the button of the cell bound last; the click listener uses its own argument v,
		 * because this field changes on every getView.
		 */
		ImageButton itemview;
		List<String> mList;

		public HotkeyGridAdapter(List<String> hotkeyList) {
			mList = hotkeyList;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled cell through the button stored in its tag, or inflates a new one, then
		 * sets the icon and click listener for this position.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Captured for the listener, so the pick is written to the slot this cell had when it
			// was bound.
			final int itemPosition = position;

			LayoutInflater mInflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView != null) {
				itemview = (ImageButton) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.gridselectitem, null);
				itemview = (ImageButton) convertView
						.findViewById(R.id.pkgImageButton);
				convertView.setTag(itemview);
			}

			itemview.setScaleType(ImageView.ScaleType.FIT_XY);

			if (mList != null) {
				final String hotkey = mList.get(position);
				// Icons are one eighth of the screen width, the same as iconSize.
				Bitmap icon = getHotkeyIcon(hotkey,
						localDisplayMetrics.widthPixels / 8);

				if (icon != null)
					itemview.setImageBitmap(icon);

				itemview.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final ImageButton parentBtn = (ImageButton) v;
						// A new Dialog is built on each tap, holding a ListView of
						// getHotkeyList().
						dialog = new Dialog(KeySetup.this);
						dialog.setTitle("Hotkey");
						HotKeySelectAdapter selectAdapter = new HotKeySelectAdapter(
								getHotkeyList());
						final ListView lv = new ListView(getApplicationContext());
						lv.setAdapter(selectAdapter);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								String res = (String) lv
										.getItemAtPosition(position);

								parentBtn.setImageBitmap(getHotkeyIcon(res,
										localDisplayMetrics.widthPixels / 8));
								// mList changes too, so a redraw of this cell shows the pick.
								mList.set(itemPosition, res);
								// Persists the pick under this slot's key, so it is reloaded on
								// the next onCreate.
								editor.putString(
										hotkeyPrefix + itemPosition, res)
										.commit();

								dialog.dismiss();
							}
						});
						dialog.setContentView(lv);
						dialog.show();
						return;
					}
				});
			}
			return convertView;
		}

	}

	/**
	 * Grid adapter over appInfos: each cell resolves its stored package and class against
	 * PackageInfoList, and a tap opens an app picker that rewrites the slot.
	 */
	class AppGridAdapter extends BaseAdapter {
		int size;
		Button itemview;
		List<pkgInfo> mList;

		public AppGridAdapter(List<pkgInfo> pkgInfoList) {
			mList = pkgInfoList;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles cells through the Button kept in the tag, clears the old content, then fills it
		 * from the matching launcher activity, if there is one.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView != null) {
				itemview = (Button) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.griditem, null);
				itemview = (Button) convertView.findViewById(R.id.pkgButton);
				convertView.setTag(itemview);
			}

			// Copies the layout width into the height, so a cell whose layout gives a fixed width
			// becomes square.
			itemview.getLayoutParams().height = itemview.getLayoutParams().width;

			if (mList != null) {
				final pkgInfo pkg = mList.get(position);
				Log.d("KeySetup", pkg.getPkgClass() + " " + pkg.getPkgClassName()
						+ " " + position);
				// A recycled cell is emptied first, so it shows no other slot's app.
				itemview.setCompoundDrawables(null, null, null, null);
				itemview.setText("");
				// An empty package name means the slot was never set, so no lookup is done.
				if (!pkg.getPkgClass().equals("")) {
					// A stored app that is no longer installed leaves the slot empty
					for (ResolveInfo res : PackageInfoList) {
						// Matches both the package and the activity class, because one package can
						// have several launcher activities.
						if (res.activityInfo.packageName.equals(pkg
								.getPkgClass())
								&& res.activityInfo.name.equals(pkg
										.getPkgClassName())) {

							Drawable appImg = res.loadIcon(pm);
							// setCompoundDrawables draws with the drawable's own bounds, so
							// without this call the icon would not be shown at iconSize.
							appImg.setBounds(0, 0, iconSize, iconSize);
							String appLabel = res.loadLabel(pm).toString();

							setAppItem(itemview, mContext, appImg, appLabel);

							break;
						}
					}
				} else {
					// Applies only size and layout; the content was already cleared above.
					setAppItem(itemview, mContext, null, null);

				}

				itemview.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final Button parentBtn = (Button) v;
						dialog = new Dialog(KeySetup.this);
						dialog.setTitle("APP");
						Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
						mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						AppSelectAdapter selectAdapter = new AppSelectAdapter(
								PackageInfoList);
						final ListView lv = new ListView(getApplicationContext());
						lv.setAdapter(selectAdapter);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// The item is a ResolveInfo, because the list's adapter is an
								// AppSelectAdapter over PackageInfoList.
								ResolveInfo res = (ResolveInfo) lv
										.getItemAtPosition(position);

								Drawable appImg = res.loadIcon(pm);
								appImg.setBounds(0, 0, iconSize, iconSize);
								String appLabel = res.loadLabel(pm).toString();

								setAppItem(parentBtn, mContext, appImg,
										appLabel);

								// pkg is the same object held in appInfos, so a later redraw of
								// this cell shows the pick. The three keys use the slot's stored
								// position, which equals its index in appInfos.
								pkg.setLabel(appLabel);
								pkg.setPkgClass(res.activityInfo.packageName);
								pkg.setPkgClassName(res.activityInfo.name);
								editor.putString(keyPrefix + pkg.getPosition(),
										pkg.getLabel()).commit();
								editor.putString(
										keyPrefix + pkg.getPosition()
												+ "_intent", pkg.getPkgClass())
										.commit();
								editor.putString(
										keyPrefix + pkg.getPosition() + "_name",
										pkg.getPkgClassName()).commit();
								dialog.dismiss();
							}
						});
						dialog.setContentView(lv);
						dialog.show();
						return;
					}
				});
			}
			return convertView;
		}

	}

	/**
	 * Picker list of hotkey names, with each row showing the icon and the raw name.
	 */
	class HotKeySelectAdapter extends BaseAdapter {
		int size;
		ItemView itemview;
		List<String> mList;

		public HotKeySelectAdapter(List<String> selectList) {
			mList = selectList;

			// The icon size is one eighth of the smaller screen side; for example, 1080 × 1920
			// gives 135.
			if (localDisplayMetrics.widthPixels < localDisplayMetrics.heightPixels)
				size = localDisplayMetrics.widthPixels / 8;
			else
				size = localDisplayMetrics.heightPixels / 8;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The tag holds an ItemView holder, so a recycled row skips the findViewById calls.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView != null) {
				itemview = (ItemView) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.pkgitem, null);
				itemview = new ItemView();
				itemview.itemIcon = (ImageView) convertView
						.findViewById(R.id.pkgimageView);
				itemview.itemName = (TextView) convertView
						.findViewById(R.id.pkgtextView);

				convertView.setTag(itemview);
			}

			if (mList != null) {
				String hotkey = mList.get(position);

				Bitmap icon = getHotkeyIcon(hotkey, size);

				if (icon != null)
					itemview.itemIcon.setImageBitmap(icon);

				itemview.itemName.setText(hotkey);
			}
			return convertView;
		}

		private class ItemView {
			ImageView itemIcon;
			TextView itemName;
		}

	}

	/**
	 * Picker list of launcher activities, with each row showing the app icon and label.
	 */
	class AppSelectAdapter extends BaseAdapter {
		int size;
		ItemView itemview;
		List<ResolveInfo> mList;

		public AppSelectAdapter(List<ResolveInfo> pkgInfoList) {
			mList = pkgInfoList;

			// The icon size is one sixth of the smaller screen side; for example, 1080 × 1920
			// gives 180.
			if (localDisplayMetrics.widthPixels < localDisplayMetrics.heightPixels)
				size = localDisplayMetrics.widthPixels / 6;
			else
				size = localDisplayMetrics.heightPixels / 6;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Loads the icon and label from the PackageManager on each bind; recycling saves only the
		 * view lookups.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView != null) {
				itemview = (ItemView) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.pkgitem, null);
				itemview = new ItemView();
				itemview.itemIcon = (ImageView) convertView
						.findViewById(R.id.pkgimageView);
				itemview.itemName = (TextView) convertView
						.findViewById(R.id.pkgtextView);

				convertView.setTag(itemview);
			}

			if (mList != null) {
				ResolveInfo pkgInfo = mList.get(position);

				Drawable img = pkgInfo.loadIcon(getPackageManager());
				itemview.itemIcon.setImageDrawable(img);
				// Changing the layout params takes effect on the next layout pass of the row.
				itemview.itemIcon.getLayoutParams().width = size;
				itemview.itemIcon.getLayoutParams().height = size;

				itemview.itemName.setText(pkgInfo.loadLabel(getPackageManager())
						.toString());
			}
			return convertView;
		}

		private class ItemView {
			ImageView itemIcon;
			TextView itemName;
		}

	}

	/**
	 * One app slot: position is the slot index used in its preference keys, label is the app
	 * label, pkgClass is the package name and pkgClassName is the activity class name. Empty
	 * strings mark an unset slot.
	 */
	class pkgInfo {
		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getPkgClass() {
			return pkgClass;
		}

		public void setPkgClass(String pkgClass) {
			this.pkgClass = pkgClass;
		}

		public String getPkgClassName() {
			return pkgClassName;
		}

		public void setPkgClassName(String pkgClassName) {
			this.pkgClassName = pkgClassName;
		}

		int position;
		String label;
		String pkgClass;
		String pkgClassName;
	}
}
