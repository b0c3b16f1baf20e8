/*
 * Settings screen for the floating key. Its preferences start and stop KeyService, pick a custom
 * icon image, open the KeySetup and store pages, and hand removal over to LockScreen. KeyService
 * reads the icon settings only when it is created. So when size, transparency, the customization
 * flag or the image path changes here while service_enable is set, the service is stopped and
 * started again. A banner ad sits at the bottom of the screen in a static view that outlives a
 * single instance. The change listener is registered from onCreate or onResume until onPause.
 */
package shaw.assistkey;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class AssistKeyActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	Preference mPreference;
	/**
	 * Request code for every image pick; onActivityResult handles only this code.
	 */
	private static final int PICK_IMAGE = 90001;
	private static final int PICK_IMAGE_KITKAT = 90002;
	List<ResolveInfo> PackageInfoList;
	Dialog dialog;
	Preference serviceEnable;
	Preference serviceBoot;
	Preference serviceRemove;
	Preference Rating;
	Preference donatePreference;
	Preference iconCustomize;
	Preference iconPath;
	ListPreference iconSize;
	ListPreference iconTransparent;
	Preference iconPkgCategory;

   /**
    * Static, and released in onDestroy, so a recreated screen builds a fresh banner. setAD
    * detaches one still held by another screen from its wrapper before adding it to a new one.
    */
   private static AdView adView=null;
   SharedPreferences sharedPrefs;
   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAD();

		addPreferencesFromResource(R.xml.mainpref);

		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		serviceEnable = findPreference("service_enable");
		serviceBoot = findPreference("service_boot");
		serviceRemove = findPreference("service_remove");
		Rating = findPreference("rating");
		iconCustomize = findPreference("icon_cutsomize");
		iconSize = (ListPreference) findPreference("icon_size");
		iconTransparent = (ListPreference) findPreference("icon_transparent");
		iconPath = findPreference("icon_cutsomize_path");

		// Shows the stored image path, or an empty summary when none has been picked yet.
		iconPath.setSummary(sharedPrefs.getString("icon_cutsomize_path", ""));

		iconPkgCategory = findPreference("icon_pkg_category");
		iconPkgCategory.setEnabled(true);

		serviceEnable.setOnPreferenceClickListener(this);
		serviceBoot.setOnPreferenceClickListener(this);
		serviceRemove.setOnPreferenceClickListener(this);
		Rating.setOnPreferenceClickListener(this);

		iconPath.setOnPreferenceClickListener(this);
		iconPkgCategory.setOnPreferenceClickListener(this);
		
		// Each list summary shows the label of the chosen entry; onSharedPreferenceChanged
		// refreshes both when either list changes.
		iconSize.setSummary(iconSize.getEntry());
		iconTransparent.setSummary(iconTransparent.getEntry());

		// set service if service is enabled
		if (sharedPrefs.getBoolean("service_enable", false)) {
			// An already running service is left alone; the key window is built only in
			// KeyService.onCreate, so starting it again would not rebuild it anyway.
			if (isMyServiceRunning() == false) {
				startKeyService();
			}
		}
	}

	/**
	 * With no banner this builds one. A banner that another screen still holds has that screen's
	 * wrapper layout as its parent, and emptying it frees the view to join a new wrapper.
	 */
	private void setAD() {
		if(adView==null)
		{
			adView = new AdView(getApplicationContext());
			  adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdSize(AdSize.BANNER);
			adView.setVisibility(View.VISIBLE);
			
			LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			adView.setLayoutParams(adLayoutParams);
		}
		else
		{
			 ((LinearLayout)adView.getParent()).removeAllViews(); 
		}
		// A new ad request is made on every call, whether the banner is new or reused.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
	    LinearLayout linearlayout = new LinearLayout(this);
		linearlayout.addView(adView);
		linearlayout.setGravity(Gravity.BOTTOM);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The wrapper fills the screen and is added on top of the activity's content, and its
		// bottom gravity keeps the banner at the lower edge.
		addContentView(linearlayout, layoutParams);
		

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the three icon keys matter; a change to service_boot, for example, leaves
		// updateService false and the running key untouched.
		boolean updateService = false;
		if ("icon_size".equals(key) || "icon_transparent".equals(key)
				|| "icon_cutsomize".equals(key)) {

			iconSize.setSummary(iconSize.getEntry());
			iconTransparent.setSummary(iconTransparent.getEntry());
			if (sharedPreferences.getBoolean("service_enable", false)) {
				updateService = true;
			}
		}
		// Stopping and then starting makes KeyService run onCreate again, which is where it reads
		// the new size, transparency and image settings.
		if (updateService) {
			stopKeyService();
			startKeyService();
		}
	}

	/**
	 * Matches by fully qualified class name against the running services the system reports;
	 * Integer.MAX_VALUE asks for the whole list.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("shaw.assistkey.KeyService".equals(service.service
					.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void startKeyService() {
		Intent i = new Intent(this, KeyService.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(i);
	}

	private void stopKeyService() {
		stopService(new Intent(getApplicationContext(), KeyService.class));
	}

	/**
	 * Dispatches on the preference key and keeps the last clicked preference in mPreference. It
	 * always returns true, so the click counts as handled.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		mPreference = preference;
		// A checkbox preference has already stored its toggled value when this listener runs, so
		// the stored flag is the new state.
		if (preference.getKey().equals("service_enable")) {
			if (sharedPrefs.getBoolean("service_enable", false)) {
				startKeyService();
			} else {
				stopKeyService();
			}
		} else if (preference.getKey().equals("service_boot")) {
			;
		} else if (preference.getKey().equals("rating")) {
			// Opens the app's store page; if no app handles market: links, the failure is only
			// logged.
			Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
					.parse("market://details?id=shaw.assistkey"));

			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				Log.w("AssistKey", "Android Market is not installed");
			}
		} else if (preference.getKey().equals("icon_cutsomize_path")) {

			// Before KitKat a generic content chooser is used; from KitKat on it is the gallery
			// picker. Both use PICK_IMAGE, so onActivityResult treats them alike.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				try {

					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					intent.putExtra("return-data", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

					startActivityForResult(intent, PICK_IMAGE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, PICK_IMAGE);
			}

		} else if (preference.getKey().equals("icon_pkg_category")) {
			Intent intent = new Intent();
			intent.setClass(this, KeySetup.class);
			startActivity(intent);
		} else if (preference.getKey().equals("longPressEnable")) {
			;
		} else if (preference.getKey().equals("service_remove")) {
			// Clears the enable flag both in storage and on the checkbox before stopping, so the
			// screen and the stored state agree. Because of the remove extra, LockScreen then
			// drops the admin rights and opens this app's details page.
			sharedPrefs.edit().putBoolean("service_enable", false).commit();
			CheckBoxPreference cpf = ((CheckBoxPreference) serviceEnable);
			cpf.setChecked(false);
			stopKeyService();
			Intent i = new Intent(this, LockScreen.class);
			Bundle b = new Bundle();
			b.putBoolean("remove", true);
			i.putExtras(b);
			startActivity(i);

		}

		return true;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("dev", "requestCode = " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed pick changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PICK_IMAGE) {
				Uri uri = data.getData();
				if (uri != null) {
					// When a cursor comes back, the first row's second column is taken as the
					// image path, both for the summary and for the stored setting.
					Cursor cursor = getContentResolver().query(uri,
							null, null, null, null);
					if (cursor != null) {
						cursor.moveToFirst();
						iconPath.setSummary(cursor.getString(1));

						SharedPreferences.Editor edit = sharedPrefs.edit();
						edit.putString("icon_cutsomize_path",
								cursor.getString(1)).commit();
						// Logs every column of the row by index, name and value.
						for (int i = 0; i < cursor.getColumnCount(); i++)
							Log.d("dev", i + "-" + cursor.getColumnName(i)
									+ "-" + cursor.getString(i));
						cursor.close();
					}
					else
					{
						String path = uri.toString().replace("file://", "");
						iconPath.setSummary(path);
						sharedPrefs.edit().putString("icon_cutsomize_path",
								path).commit();
					}

					// KeyService reads the path only when it is created, so a running key is
					// restarted to show the new image.
					if (sharedPrefs.getBoolean("service_enable", false)) {
						stopKeyService();
						startKeyService();
					}
				}

				else {
					// With no URI the stored path is kept, and only the summary reports the
					// failure.
					iconPath.setSummary("error");
				}

			}

		}
	}

	@Override
	protected void onDestroy() {
	    adView.destroy();
	    adView = null;
		super.onDestroy();
		if (sharedPrefs != null)
			sharedPrefs = null;
	}

	@Override
	protected void onPause() {
		// While the screen is hidden, preference changes made elsewhere do not trigger restarts
		// from here; onResume registers the listener again.
		adView.pause();
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		adView.resume();
	}

	/**
	 * Adapter that shows each resolved app as an icon and a label; the icons are square, with a
	 * side one sixth of the screen's shorter side.
	 */
	public class pkgAdapter extends BaseAdapter {
		List<ResolveInfo> mList;
		ItemView itemview;
		int size;

		public pkgAdapter(List<ResolveInfo> pkgInfoList) {
			mList = pkgInfoList;
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics displayModel = new DisplayMetrics();
			display.getMetrics(displayModel);
			// For example, a 720×1280 portrait screen gives 720 / 6 = 120 px icons; in landscape
			// the height is the shorter side.
			if (displayModel.widthPixels < displayModel.heightPixels) {
				size = displayModel.widthPixels / 6;
			} else {
				size = displayModel.heightPixels / 6;
			}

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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A recycled row reuses the ItemView holder kept in its tag, so findViewById runs only
			// when a row is first inflated.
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
				Drawable img = pkgInfo
						.loadIcon(AssistKeyActivity.this.getPackageManager());
				itemview.itemIcon.setImageDrawable(img);

				// Replaces the layout's icon size with the computed square size on every bind.
				itemview.itemIcon.getLayoutParams().width = size;
				itemview.itemIcon.getLayoutParams().height = size;

				itemview.itemName.setText(pkgInfo.loadLabel(
						AssistKeyActivity.this.getPackageManager()).toString());
			}
			return convertView;
		}

		private class ItemView {
			ImageView itemIcon;
			TextView itemName;
		}

	}

}
