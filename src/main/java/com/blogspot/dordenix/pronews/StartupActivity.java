/*
 * Acts as the launch screen, deciding what happens before the news screens open. It first stores
 * default update hours if none are saved yet, and applies the UI language. If the app is installed
 * on external storage and the user has not opted out, a dialog warns about it, and both of its
 * buttons lead to goNext. Otherwise, if the launching intent says an update is running, a dialog
 * offers to stop it, and every choice just closes this activity. In all other cases goNext runs at
 * once.
 */
package com.blogspot.dordenix.pronews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.service.NewsUpdaterService;

import java.util.BitSet;

public final class StartupActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The Holo wallpaper theme exists only from API 11 on, so older devices keep the default
		// theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Wallpaper_NoTitleBar);
		}
		
		// default update hours: 7:00 and 17:00
		if (!Prefs.isPrefExist(Pref.UPD_HOURS, getApplicationContext())) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Each bit 0 to 23 stands for an hour of the day, so bits 7 and 17 pick the two
			// default hours. The int that Prefs.convert returns is what gets stored under
			// UPD_HOURS.
			BitSet bs = new BitSet(24);
			bs.clear();
			bs.set(7);
			bs.set(17);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(Pref.UPD_HOURS.getValue(), Prefs.convert(bs));
			// commit writes synchronously, so the default is saved before anything later in
			// start-up reads it.
			editor.commit();
		}
		
		UICommons.initUILanguage(this);
		
		boolean isNeverRemind = Prefs.readBoolean("app_is_on_sd_never_remind", getApplicationContext());
		// The bitwise AND is nonzero only when the package sits on external storage. The dialog
		// appears only if the never-remind flag is also false.
		if ( !isNeverRemind && (getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
			final AlertDialog ad = new AlertDialog.Builder(this).create();
			// The dialog cannot be cancelled, so only its two buttons close it. Both call goNext,
			// which keeps the user from being left on an empty activity.
			ad.setCancelable(false);
			ad.setTitle(getString(R.string.app_is_on_sd_title));
			ad.setMessage(getString(R.string.app_is_on_sd_text));
			ad.setIcon(android.R.drawable.ic_dialog_info);
			ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.app_is_on_sd_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// Saving the opt-out makes the check above skip this dialog on every later
					// start.
					prefs.edit().putBoolean("app_is_on_sd_never_remind", true).commit();
					ad.dismiss();
					goNext();
				}
			});
			ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.app_is_on_sd_ignore), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					ad.dismiss();
					goNext();
				}
			});
			ad.show();
		}else if (getIntent().getExtras()!= null && getIntent().getExtras().getBoolean("EXTRA_SERVICE_ACTIVE")) {
			final AlertDialog ad = new AlertDialog.Builder(this).create();
			// Unlike the storage dialog, this one can be dismissed with back. The cancel listener
			// then finishes the activity, so the screen does not stay blank.
			ad.setCancelable(true);
			ad.setTitle(getString(R.string.upade_running_title));
			ad.setMessage(getString(R.string.upade_running_text));
			ad.setIcon(android.R.drawable.ic_dialog_info);
			ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.upade_running_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// Records the current time as the last update time and sets stop_loading_now,
					// both committed before the service is stopped.
					prefs.edit()
					     .putLong(Pref.NEWS_LAST_UPDATE_TIME.getValue(), System.currentTimeMillis())
					     .putBoolean("stop_loading_now", true)
					     .commit();
					
					StartupActivity.this.stopService(new Intent(getApplicationContext(), NewsUpdaterService.class));
					ad.dismiss();
					// No path in this branch calls goNext, so the activity closes without opening
					// the main screen or the wizard.
					finish();
				}
			});
			ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.upade_running_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					ad.dismiss();
					finish();
				}
			});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					finish();
				}
			});
			ad.show();
		}else{
			goNext();
		}
	}
		
	 /**
	  * Opens MainScreen when SECOND_START reads true, and StartupWizard otherwise. It finishes in
	  * both cases so that back does not return to this screen.
	  */
	 void goNext() {
		if (Prefs.readBoolean(Pref.SECOND_START, getApplicationContext())) {
			UICommons.startActivity(this, new Intent(this, MainScreen.class));
			finish();
		}else{
			UICommons.startActivity(this, new Intent(this, StartupWizard.class));
			finish();
		}
	}	
}
