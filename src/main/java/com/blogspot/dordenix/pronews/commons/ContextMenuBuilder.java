/*
 * Builds and shows the app's icon context menus and the dialogs they open. Each public static
 * method fills a list of IconContextMenuItem entries, each pairing a label and an icon with a
 * click listener. It passes the list to IconContextMenu.createMenu and shows the resulting dialog
 * if one comes back. The listeners do the real work: they call back into the calling activity,
 * rewrite news sources or forecasts in NewsDatabase inside a transaction held under the
 * NewsDatabase class lock, or edit the ban list, which is stored as one separator-joined string in
 * the default SharedPreferences. Both weather menus share showAddForecastDialog, and the class
 * keeps no state of its own.
 */
package com.blogspot.dordenix.pronews.commons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.blogspot.dordenix.pronews.App;
import com.blogspot.dordenix.pronews.BanActivity;
import com.blogspot.dordenix.pronews.MainScreen;
import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.StartupActivity;
import com.blogspot.dordenix.pronews.StartupWizard;
import com.blogspot.dordenix.pronews.adapters.NewsSourceAdapter;
import com.blogspot.dordenix.pronews.ctxmenu.IconContextMenu;
import com.blogspot.dordenix.pronews.ctxmenu.IconContextMenuItem;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.dto.WeatherItem;
import com.blogspot.dordenix.pronews.enums.Pref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ContextMenuBuilder {
	/**
	 * Private so the class is used only through its static methods.
	 */
	private ContextMenuBuilder(){ /* empty! */ }
	/**
	 * Edit/delete menu for one custom news source in the startup wizard; curMaxIdx and nsa are not
	 * used here except to be passed through to the wizard's new-theme dialog when Edit is chosen.
	 */
	public static void showSourcesCtxMenu(final StartupWizard ctx, final NewsSource source,
			View view, final int curMaxIdx,final NewsSourceAdapter nsa) {
		final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
		final Resources res = ctx.getResources();
        final Drawable editIcon = res.getDrawable(android.R.drawable.ic_menu_edit);
        final Drawable delIcon = res.getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        
        final DialogInterface.OnClickListener editLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item)
            {
            	ctx.showNewThemeDialog(source, curMaxIdx, nsa);
        	}
        };            
        final DialogInterface.OnClickListener delLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item)
            {
            	// Deleting first writes back every custom source the wizard currently lists,
            	// skipping any whose catId is -1, and then deletes the chosen one by its catId;
            	// the writes and the delete share one transaction, so a failure in either rolls
            	// back both.
            	final App app = (App) ctx.getApplication();
            	final List<NewsSource> newsSources = ctx.getAllCustomNewsSources(app);
    			// Class-level lock taken around every database write in this class, so two of
    			// these transactions never interleave on the shared database.
    			synchronized (NewsDatabase.class) {
    				NewsDatabase db = app.getNewsDatabase();
    				SQLiteDatabase database = db.getDatabase();
    				database.beginTransaction();
    				try {
        				for (NewsSource ns : newsSources) {
    						if (ns.getCatId() == -1) continue;
    						db.putNewsSource(ns, false, false);
        				}
    					db.deleteNewsSource(source.getCatId(), false);
    					database.setTransactionSuccessful();
    				} finally {
							// endTransaction commits only if setTransactionSuccessful was reached;
							// if an exception left the try early, everything since
							// beginTransaction is rolled back.
							database.endTransaction();
					}
    				db.close();
    			}				    
	        	// Runs after the lock is released, so the reloaded page sees the committed change.
	        	ctx.reloadCurPage();
    			UICommons.showErrToastLowDuration(ctx, ctx.getResources().getString(R.string.wizard_long_click_deleted),
	    					android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL, 0, 95);            	
        	}        
        };

        // Items are identified by these ids, while the order they are added to the list below sets
        // the order passed to createMenu.
        final IconContextMenuItem editItem = new IconContextMenuItem(1L,
                res.getString(R.string.edit), editIcon, editLis, null);
        final IconContextMenuItem delItem = new IconContextMenuItem(2L,
                res.getString(R.string.del), delIcon, delLis, null);
		
		iconicItems.add(editItem);
		iconicItems.add(delItem);
		
		// Titled with the source's name; the header icon depends on isGoogleNews. createMenu may
		// return null, in which case nothing is shown.
		final Dialog popup = IconContextMenu.createMenu(ctx, source.getTxtCatName(), iconicItems, 
				res.getDrawable(source.isGoogleNews() ? R.drawable.goo : R.drawable.ic_list_news_source), view, null, null, true);
		if(null != popup)
			popup.show();		
	}

	/**
	 * Menu for a displayed forecast with add, delete, share and refresh actions; they are added to
	 * the list in that order, not in id order.
	 */
	public static void showWeatherCtxMenu(final MainScreen ctx,
			final WeatherItem weatherItem, View view) {
		final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
		final Resources res = ctx.getResources();
        final Drawable refreshIcon = res.getDrawable(android.R.drawable.ic_menu_rotate);
        final Drawable sendForecastIcon = res.getDrawable(android.R.drawable.ic_menu_share);
        final Drawable addForecastIcon = res.getDrawable(android.R.drawable.ic_menu_search);
        final Drawable delForecastIcon = res.getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        
        final DialogInterface.OnClickListener refreshLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item)
            {
            	ctx.updateWeatherForce();
        	}
        };            
        final DialogInterface.OnClickListener sendForecastLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item)
            {
            	// Sharing requires a current temperature; with none the click does nothing and no
            	// chooser opens.
            	if(null != weatherItem.getNowTemp()){
            		final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            		sharingIntent.setType("text/plain");
            		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.weather) + ": "
    				+ weatherItem.getPlaceFullName());
            		// Non-negative values get a leading "+" and negative ones keep their "-", e.g.
            		// now "5", low "-2", high "7" gives "+5 (-2...+7) - " before the condition;
            		// the today part appears only if all three values are present, and the
            		// tomorrow range only if both its values are, otherwise those parts are empty
            		// strings.
            		sharingIntent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.weather) + ": "
        				+ weatherItem.getPlaceCity()
        				+ ", " + weatherItem.getPlaceRegion()
        				+ ", " + weatherItem.getPlaceCountry() + "\n"
        				+ (null != weatherItem.getNowTemp() &&
        					(null != weatherItem.getTodayLow()) &&
        					(null != weatherItem.getTodayHigh())
        					?
        					(res.getString(R.string.now_temp)
        	    	    			+ ": "
        	    	    			+ (weatherItem.getNowTemp().startsWith("-")
        	    	    					? weatherItem.getNowTemp() : ("+" + weatherItem.getNowTemp()))
        	    	    			+ " ("
        	    	    			+ (weatherItem.getTodayLow().startsWith("-")
        	    	    				? weatherItem.getTodayLow() : ("+" + weatherItem.getTodayLow()))
        	    	    			+ "..."
        	    	    			+ (weatherItem.getTodayHigh().startsWith("-")
        	    	    					? weatherItem.getTodayHigh() : ("+" + weatherItem.getTodayHigh()))
        	    	    			+ ") - ")
        	    	    			: "")
        	    	    			+ weatherItem.getNowCondition() + "\n"
        	    	    			+ (null != weatherItem.getTomorowLow()
        	    	    			&& null != weatherItem.getTomorowHigh()
        	    	    			? (res.getString(R.string.tomorrow)
        	    	    			+ ": "
        	    	    			+ (weatherItem.getTomorowLow().startsWith("-")
        	    	    					? weatherItem.getTomorowLow() : ("+" + weatherItem.getTomorowLow()))
        	    	    			+ "..."
        	    	    			+ (weatherItem.getTomorowHigh().startsWith("-")
        	    	    					? weatherItem.getTomorowHigh() : ("+" + weatherItem.getTomorowHigh())))
        	    	    			: "")
        	    	    			+ " - "
        	    	    			+ weatherItem.getTomorowCondition() + "\n\n"
        	    	    			+ ctx.getString(R.string.sent_with)
            			);
        	    // Wraps the share intent in a system chooser titled with the send-forecast label,
        	    // so the user picks the target app.
        	    final Intent chooser = Intent.createChooser(sharingIntent,
        	    		res.getString(R.string.wp_send_foreca));
        		UICommons.startActivity(ctx, chooser);
            	}
        	}
        };            
        final DialogInterface.OnClickListener addForecastLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item)
            {
                showAddForecastDialog(ctx);
        	}
        };            
        final DialogInterface.OnClickListener delForecastLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item)
            {
            	// Non-cancelable, so only the yes or no button closes the confirmation.
            	final AlertDialog ad = new AlertDialog.Builder(ctx).create();
            	ad.setCancelable(false);
        		ad.setTitle(weatherItem.getPlaceFullName());
        		ad.setMessage(ctx.getString(R.string.del_foreca_confirmation));
        		ad.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
                ad.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(R.string.yes),
                	  new DialogInterface.OnClickListener() {
                	      public void onClick(DialogInterface dialog, int which) {
                	    	  // Edits the activity's own list in place; remove finds the entry
                	    	  // with WeatherItem.equals, which is identity unless that class
                	    	  // overrides it.
                	    	  final List<WeatherItem> weatherItems = ctx.getWeather();
                      	    weatherItems.remove(weatherItem);
                              //write back the remaining forecasts:
                              synchronized (NewsDatabase.class) {
                    				final App app = (App) ctx.getApplication();
                    				final NewsDatabase database = app.getNewsDatabase();
                    				final SQLiteDatabase dblite = database.getDatabase();
                            	      dblite.beginTransaction();
                    	    	      try {
                    	    	    	  // Every stored forecast is deleted and the remaining
                    	    	    	  // list written back, so the table ends up matching the
                    	    	    	  // in-memory list; inside the transaction this is
                    	    	    	  // all-or-nothing.
                    	    	    	  database.deleteWeather();
                    	    	    	  for (WeatherItem wi : weatherItems) {
                    		    	    	  database.putWeather(wi);                    	    	    		  
                    	    	    	  }
                    	    	    	  dblite.setTransactionSuccessful();
                    	    	      } finally {
                    	    	    	  dblite.endTransaction();
                    	    	    	  // Closed in finally, so the database is closed even when
                    	    	    	  // a write throws.
                    	    	    	  database.close();
                    	    	      }                            		  
                              }
                    		UICommons.showWarnToast(ctx,
        	    	    			ctx.getResources().getString(R.string.completed),
        	    	    			Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 95);
                    		// Rebuilds the main screen from the updated list after the database
                    		// write is done.
                    		ctx.initNews2();
                      	    ad.dismiss();                      	    
                	      }
                });
                ad.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.no),
            	  new DialogInterface.OnClickListener() {
            	      public void onClick(DialogInterface dialog, int which) {
                	    	  ad.dismiss();
            	      }
                });
        		ad.show();
        	}
        };            

        final IconContextMenuItem refreshItem = new IconContextMenuItem(1L,
                res.getString(R.string.refresh_weather), refreshIcon, refreshLis, null);
        final IconContextMenuItem sendForecastItem = new IconContextMenuItem(2L,
                res.getString(R.string.wp_send_foreca), sendForecastIcon, sendForecastLis, null);
        final IconContextMenuItem addForecastItem = new IconContextMenuItem(3L,
                res.getString(R.string.wp_add_foreca), addForecastIcon, addForecastLis, null);
        final IconContextMenuItem delForecastItem = new IconContextMenuItem(4L,
                res.getString(R.string.wp_del_foreca), delForecastIcon, delForecastLis, null);
		
		iconicItems.add(addForecastItem);
		iconicItems.add(delForecastItem);
		iconicItems.add(sendForecastItem);
		iconicItems.add(refreshItem);
		
		final Dialog popup = IconContextMenu.createMenu(ctx, ctx.getResources().getString(R.string.wp_title), iconicItems, 
				res.getDrawable(R.drawable.ic_list_weather), view, null, null, false);
		if(null != popup)
			popup.show();
	}    

	/**
	 * Ban/share menu for the feed at position index in curFeeds; index must be valid for that list
	 * when the ban dialog opens.
	 */
	public static void showNewsListCtxMenu(final List<OfflineFeed> curFeeds, final int index,
			final MainScreen ctx, View view) {
		final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
		final Resources res = ctx.getResources();
        final Drawable banIcon = res.getDrawable(android.R.drawable.ic_menu_report_image);
        final Drawable shareIcon = res.getDrawable(android.R.drawable.ic_menu_share);
        
        final DialogInterface.OnClickListener shareLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item)
            {
                ctx.shareNews(curFeeds, index);
        	}
        };            

        final DialogInterface.OnClickListener banLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item)
            {
            	final AlertDialog ad = new AlertDialog.Builder(ctx).create();
            	ad.setCancelable(false);
            	// The ban target is the root returned by Strings.parseRoot for the feed's source
            	// URL, computed once when the dialog opens and reused by the yes handler and the
            	// toast.
            	final String banSrc = Strings.parseRoot(curFeeds.get(index).getFeedSourceUrl().toString());
            	ad.setTitle(banSrc);
        		ad.setMessage(ctx.getString(R.string.add_ban_msg));
        		ad.setIcon(android.R.drawable.ic_dialog_alert);
                ad.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(R.string.yes),
                	  new DialogInterface.OnClickListener() {
                	      public void onClick(DialogInterface dialog, int which) {
                              //procces & save ban:
                              String banListStr = Prefs.readString(Pref.BAN_LIST, ctx);
                              // A stored value of "0" is treated as an empty ban list.
                              banListStr = ("0".equals(banListStr)) ? "" : banListStr;
                              // The list is one string joined by this separator; for example
                              // "a.com" + separator + "b.org" splits into the two entries "a.com"
                              // and "b.org".
                              final String[] banArrOld = banListStr.split("xJOPPAx");
                              // Putting the entries in a HashSet drops duplicates, so banning a
                              // root that is already listed adds nothing; the rewritten string
                              // follows HashSet iteration order, which can differ from the stored
                              // order.
                              final Set<String> banSetOld = new HashSet<String>(Arrays.asList(banArrOld));
                              banSetOld.add(banSrc);
                              final StringBuilder sb = new StringBuilder("");
                              for(String bnItem : banSetOld){
                            	  // A separator goes before an entry only once the builder already
                            	  // holds more than one character.
                            	  if(sb.length() > 1) sb.append("xJOPPAx");
                            	  sb.append(bnItem);
                              }
                      		final SharedPreferences prefs = PreferenceManager.
                      					getDefaultSharedPreferences(ctx.getApplicationContext());
                      		// apply writes the preference asynchronously; the in-memory preference
                      		// value changes immediately.
                      		prefs.edit().putString(Pref.BAN_LIST.getValue(), sb.toString()).apply();
                      		UICommons.showInfoToast(ctx, ctx.getResources().getString(R.string.banned_ok) + banSrc,
                      				Gravity.CENTER, 0, 0);
                      		ad.dismiss();
                	      }
                });
                ad.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.no),
                  	  new DialogInterface.OnClickListener() {
                  	      public void onClick(DialogInterface dialog, int which) {
                      	    ad.dismiss();
                  	      }
                  });
        		ad.show();
        	}
        };            

        final IconContextMenuItem banItem = new IconContextMenuItem(1L,
                res.getString(R.string.add_ban), banIcon, banLis, null);
        final IconContextMenuItem shareItem = new IconContextMenuItem(2L,
                res.getString(R.string.share_with), shareIcon, shareLis, null);
		
		iconicItems.add(banItem);
		iconicItems.add(shareItem);
		
		final Dialog popup = IconContextMenu.createMenu(ctx, res.getString(R.string.news), iconicItems, 
				null, view, null, null, false);
		if(null != popup)
			popup.show();
	}

	/**
	 * One-item menu that removes unbanSrc from the stored ban list and refreshes the ban screen.
	 */
	public static void showUnbanMenu(final String unbanSrc,
			final BanActivity ctx, View view) {
		final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
		final Resources res = ctx.getResources();
        final Drawable unbanIcon = res.getDrawable(android.R.drawable.ic_menu_revert);

        final DialogInterface.OnClickListener unBanLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item)
            {
                //procces & del ban:
                String banListStr = Prefs.readString(Pref.BAN_LIST, ctx);
                banListStr = ("0".equals(banListStr)) ? "" : banListStr;
                final String[] banArrOld = banListStr.split("xJOPPAx");
                final Set<String> banSetOld = new HashSet<String>(Arrays.asList(banArrOld));
                // Removes only an exact string match; if unbanSrc is absent, the same entries are
                // written back unchanged.
                banSetOld.remove(unbanSrc);
                final StringBuilder sb = new StringBuilder("");
                for(String bnItem : banSetOld){
              	  if(sb.length() > 1) sb.append("xJOPPAx");
              	  sb.append(bnItem);
                }
        		final SharedPreferences prefs = PreferenceManager.
        					getDefaultSharedPreferences(ctx.getApplicationContext());
        		// commit writes synchronously, so the preference is saved before initUiList runs.
        		prefs.edit().putString(Pref.BAN_LIST.getValue(), sb.toString()).commit();
        		UICommons.showWarnToast(ctx, ctx.getResources().getString(R.string.unbanned_ok) + unbanSrc,
        				Gravity.CENTER, 0, 0);
        		ctx.initUiList();
        	}
        };            

        final IconContextMenuItem unbanItem = new IconContextMenuItem(1L,
                res.getString(R.string.del_ban), unbanIcon, unBanLis, null);
		
		iconicItems.add(unbanItem);
		
		final Dialog popup = IconContextMenu.createMenu(ctx, res.getString(R.string.mmenu_banlist), iconicItems, 
				null, view, null, null, false);
		if(null != popup)
			popup.show();
	}    

	/**
	 * Dialog asking for a place name and adding it as a new forecast; used by both weather menus.
	 */
	public static void showAddForecastDialog(final MainScreen ctx) {
		final LayoutInflater inflater = (LayoutInflater)
    			ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.new_forecast,
                        (ViewGroup) ctx.findViewById(R.id.id_new_theme));
        final EditText newThemeTxt = (EditText) layout.findViewById(R.id.new_theme_txt);	
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setView(layout);
        builder.setInverseBackgroundForced(true); 
        builder.setTitle(R.string.wp_add_foreca);
        builder.setIcon(R.drawable.ic_list_weather);
        builder.setCancelable(true);
        newThemeTxt.setFocusable(true);
        newThemeTxt.setFocusableInTouchMode(true);
        newThemeTxt.setEnabled(true);
        newThemeTxt.setHint("Moscow, Russia");

		builder
		.setOnCancelListener(
				new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog) { /* nothing */ }
					}
				)
		.setPositiveButton(R.string.add_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final App app = (App) ctx.getApplication();
				// Input shorter than three characters after trimming is replaced by the default
				// place, which is then what gets checked and saved; for example "NY" becomes
				// "Moscow, Russia".
				if(newThemeTxt.getText().toString().trim().length() < 3){
					newThemeTxt.setText("Moscow, Russia");
				}
                final List<WeatherItem> weatherItems = ctx.getWeather();
                for(WeatherItem wi : weatherItems) {
                	// Names are compared trimmed and case-insensitively, so "moscow, russia "
                	// matches "Moscow, Russia"; a null name becomes null, and equalsIgnoreCase is
                	// false for null.
                	final String s = null == wi.getPlaceFullName() ? null : wi.getPlaceFullName().trim();
                	if (newThemeTxt.getText().toString().trim().equalsIgnoreCase(s)) {
    					UICommons.showInfoToast(ctx, ctx.getResources().getString(R.string.exists_new_theme_name),
    							android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL, 0, 95);
    					// A duplicate name only shows a toast; nothing is added or saved.
    					return;
                		}
                	}
    			// The new entry has place autodetection off and no forecast id; only its full name
    			// is set here.
    			final WeatherItem weatherItem = new WeatherItem();
    			weatherItem.setForecastAutodetectCurrentPlace(false);
    			weatherItem.setPlaceFullName(newThemeTxt.getText().toString().trim());
    			weatherItem.setForecastId(null);
			
    			// Unlike deletion, only the new item is written; the rows already stored are left
    			// as they are.
    			weatherItems.add(weatherItem);
    			synchronized (NewsDatabase.class) {
    				final NewsDatabase database = app.getNewsDatabase();
    				final SQLiteDatabase dblite = database.getDatabase();
    				dblite.beginTransaction();
    				try {
    					database.putWeather(weatherItem);
    					dblite.setTransactionSuccessful();
    				} finally {
						dblite.endTransaction();
						database.close();
    				}
    			}				    
    			UICommons.showWarnToast(ctx,
    					ctx.getResources().getString(R.string.completed),
    					android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL, 0, 95);
    			// Rebuilds the main screen after the new forecast is saved.
    			ctx.initNews2();
                  }
		})
		.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* do nothing! */
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();		
	}

	/**
	 * Menu shown when no forecast is present: add one, or turn the weather feature off.
	 */
	public static void showNoWeatherCtxMenu(final MainScreen ctx, View view) {
		final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
		final Resources res = ctx.getResources();
        final Drawable addIcon = res.getDrawable(android.R.drawable.ic_menu_search);
        final Drawable delIcon = res.getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        
        final DialogInterface.OnClickListener addLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item)
            {
            	ContextMenuBuilder.showAddForecastDialog(ctx);
        	}
        };            
        final DialogInterface.OnClickListener delLis = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item)
            {
        		final SharedPreferences prefs = PreferenceManager.
        					getDefaultSharedPreferences(ctx.getApplicationContext());
                // commit writes synchronously, so the disable flag is saved before the app
                // restarts at StartupActivity.
                prefs.edit().putBoolean(Pref.DISABLE_WEATHER.getValue(), true).commit();
                // restart activity:
			  	UICommons.startActivity(ctx, new Intent(ctx,
			  			StartupActivity.class));
			  	// Finishes the current screen so only the newly started StartupActivity remains.
			  	ctx.finish();
        	}
        };            

        final IconContextMenuItem addItem = new IconContextMenuItem(1L,
                res.getString(R.string.weather_add_ctx), addIcon, addLis, null);
        final IconContextMenuItem delItem = new IconContextMenuItem(2L,
                res.getString(R.string.weather_del_ctx), delIcon, delLis, null);
		
		iconicItems.add(addItem);
		iconicItems.add(delItem);
		
		final Dialog popup = IconContextMenu.createMenu(ctx, res.getString(R.string.weather_ctx_title), iconicItems, 
				res.getDrawable(R.drawable.ic_list_weather), view, null, null, false);
		if(null != popup)
			popup.show();
		
	}
}
