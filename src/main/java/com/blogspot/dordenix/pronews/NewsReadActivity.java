/*
 * Shows one news item in a WebView and offers three ways to show it: the stored RSS snippet inside
 * an asset template, a cached or freshly downloaded text-only page, or the live page. Intent
 * extras feed reinitActivity, which calls loadCachedNews to choose the mode. configureBehindView
 * then fills left and right sliding panels with the previous and next feed of the same tab, and
 * tapping a panel relaunches this activity with that feed's extras. A center tap shows the bottom
 * controls, and a polling thread hides them after five idle seconds; isShowed and stateChanging
 * keep the two animations from overlapping. onCreate and onNewIntent must call firstInit,
 * reinitActivity and configureBehindView in that order, because each reads fields the previous one
 * sets; newsUrl is static and shared by all instances.
 */
package com.blogspot.dordenix.pronews;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.adapters.CommentsAdapter;
import com.blogspot.dordenix.pronews.async.AsyncCallback;
import com.blogspot.dordenix.pronews.commons.CustomWaitWindow;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.Comment;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.enums.DefaultLoadType;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.UIStyle;
import com.blogspot.dordenix.pronews.parser.CommentsParser;
import com.blogspot.dordenix.pronews.task.OfflineLoader;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public final class NewsReadActivity extends SlidingActivity {
	
	/**
	 * Matches single and double quote characters; downloaded offline text has every quote replaced
	 * by a space before it is kept in offlinePageTxt and scanned for YouTube links.
	 */
	private static final Pattern QUOTES_PAT = Pattern.compile("[\"']");
	
	/**
	 * Marker that hasOtherSources looks for in offlineTxt2; each occurrence is part of a redirect
	 * link to another outlet's copy of the story.
	 */
	private static final String OTHER_SOURCES_URL_START = "://news.google.com/news/url?";
	
	/**
	 * Tells a single tap from a two-finger pinch on the WebView. A tap toggles the bottom
	 * controls; a pinch moves the zoom seek bar, whose listener applies the text zoom.
	 */
	final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {
			if (web!=null) {
				// Handle touch events here...
				int act=motionEvent.getAction() & MotionEvent.ACTION_MASK;
				if (act==MotionEvent.ACTION_DOWN) {
					// Screen-relative raw coordinates are stored because isLastCoordInCenter
					// measures them against the display size, not the view size.
					lastX=motionEvent.getRawX();
					lastY=motionEvent.getRawY();
					panningMode=false;
				} else if ( (act==MotionEvent.ACTION_UP)||
							(act==MotionEvent.ACTION_CANCEL)||
							(act==MotionEvent.ACTION_POINTER_UP)||
							(act==MotionEvent.ACTION_POINTER_2_UP)||
							(act==MotionEvent.ACTION_POINTER_3_UP)||
							(act==MotionEvent.ACTION_OUTSIDE)
						) {
					panningMode=false;
				} else
					if (act==MotionEvent.ACTION_POINTER_DOWN) {
						// Pinch mode starts only if the two fingers are more than 25 px apart,
						// which keeps oldDist, the divisor used on MOVE, well above zero; oldZoom
						// is the seek position at the start of the gesture, or 50 when the seek
						// bar is absent.
						oldDist=spacing(motionEvent);
						if (oldDist>25.f) {
							panningMode=true;
							oldZoom=(zoomLvl==null) ? 50 : zoomLvl.getProgress();
						}
					} else 
						if (act == MotionEvent.ACTION_MOVE) {
							// Pinches are ignored on the live page (FULL_VERSION), where the
							// WebView's built-in zoom is enabled instead of the seek-bar text
							// zoom.
							if ((panningMode)&&(loadType!=DefaultLoadType.FULL_VERSION)) {
								float newDist=spacing(motionEvent);
								if (newDist>25f) {
									float scale;
									int diff;
									// Worked example: fingers moving from 100 px to 200 px apart
									// give scale 2, then 1, so diff is +10; moving from 200 px to
									// 100 px gives scale 0.5, then 1/0.5-1 = 1, so diff is -10.
									// The cap of 10 limits diff to ±100 before newZoom is clamped
									// to 0..100.
									scale=newDist/oldDist;
									if (scale >= 1) {
										scale=scale-1.f;
										if (scale > 10.)
											scale=10.f;
										diff=Float.valueOf(scale*10).intValue();
									} else {
										scale=(1.f/scale)-1.f;
										if (scale > 10.)
											scale=10.f;
										diff=-Float.valueOf(scale*10).intValue();
									}
									int newZoom=oldZoom+diff;
									if (zoomLvl!=null)
										zoomLvl.setProgress( newZoom<0 ? 0 : (newZoom>100 ? 100 : newZoom) );
									// Counts the pinch as activity, so controlsTimer does not hide
									// the controls during the gesture.
									lastTouchTime=System.currentTimeMillis();
								}							
							}
						}
				
				// A tap is a release within 35 px of the press on both axes that began in the
				// central region; it toggles the controls, and touches near the edges never do.
				if ((act==MotionEvent.ACTION_UP)&&(Math.abs(lastX-motionEvent.getRawX())<35f)&&(Math.abs(lastY-motionEvent.getRawY())<35f)&&(isLastCoordInCenter())) {
					lastTouchTime=System.currentTimeMillis();
					if (isShowed)
						animHideControlsIfNot();
					else
						animShowControlsIfNot();
					panningMode=false;
				}
			}
			// Always returns false so the WebView still gets the event for scrolling and following
			// links.
			return false;
		}
	};
	
	@Override
	protected void onResume() {
		// The hide timer thread is created anew on every resume because onPause interrupts the
		// previous one; isActive is set to true before start because the thread's loop exits as
		// soon as isActive is false.
		super.onResume();
		panningMode=false;
		oldDist=0;
		isActive=true;
		lastTouchTime=System.currentTimeMillis();
		controlsThread=new Thread(controlsTimer);
		controlsThread.start();
		if (web!=null)
			web.resumeTimers();
		// When QuickAction.isMayRouteBuild returns false for the application context, the activity
		// closes itself 12.5 seconds after resuming.
		if (!QuickAction.isMayRouteBuild(getApplicationContext())) {
			web.postDelayed(new Runnable() {
				@Override
				public void run() {
					NewsReadActivity.this.finish();
				}
			}, 12500l);
		}
	}
	
	@Override
	protected void onPause() {
		// Interrupting the thread makes its wait() throw InterruptedException, which ends
		// controlsTimer; the WebView's JavaScript timers are paused until onResume resumes them.
		super.onPause();
		if(controlsThread!=null && !controlsThread.isInterrupted() )
				controlsThread.interrupt();
		if (web!=null)
			web.pauseTimers();
	}
	
	@Override 
	protected void onStop() { 
		{
			// Stops any text-to-speech reading of the article started from the header text.
			App app=(App) getApplication();
        	if (app.isSpeaking())
        		app.stopSpeaking();
		}
		super.onStop();
		if ((dlg!=null)&&(dlg.isOnScreen())) {
			dlg.dismiss();
		}
		// Clearing isActive makes pending delayed runnables (panel closing, neighbor relaunch,
		// showing controls) skip their work, and ends the controlsTimer loop.
		isActive=false;
		myGc();
	} 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A news language containing "ru" turns on the site-specific handling: the comment parsers
        // and the isRT, isAS and isD2 flags. It is read first because reinitActivity consults it
        // through commentsSupported.
        isRu=Prefs.readString(Pref.NEWS_LANG, getApplicationContext()).contains("ru");
        dlg=null;
        overridePendingTransition(R.anim.fade_in, R.anim.disappear);
        // unInit sets web to null, so firstInit below binds views and listeners from the freshly
        // set content view instead of keeping stale references.
        unInit();
        isActive=false;
        UICommons.initUILanguage(this);
        uiTheme=UIStyle.fromValue(Prefs.readString(Pref.UI_THEME, getApplicationContext()));
		isDark= (uiTheme==UIStyle.ANDROID_ICS) || (uiTheme==UIStyle.CLASSIC_BLACK);
        // The theme must be applied before setContentView for the chosen layout to pick it up.
        setTheme( isDark ? R.style.myNoTtlThemeBl : R.style.myNoTtlTheme);
        setContentView(isDark ? R.layout.news_read_black : R.layout.news_read);
        firstInit();
        reinitActivity(getIntent());
        configureBehindView();
        // Items opened from search results are not marked as read.
        if (!isBackToSearch)
        	markAsRead();
    }
    
    /**
     * Builds the sliding side panels. Feeds come from MainScreen's static list when it is
     * non-empty, otherwise from the database; the current tab is looked up from catName, and the
     * feeds kept in sideFeeds decide which items are previous and next.
     */
    void configureBehindView() {
		List<OfflineFeed> offlineFeeds;
    
		Long curCatId;

        {
			App app=(App) getApplication();
			
        	// Every database access in this class is synchronized on NewsDatabase.class and closes
        	// the database before the lock is released.
        	synchronized(NewsDatabase.class) {
        		NewsDatabase db = app.getNewsDatabase();
        		
				if ((MainScreen.offlineFeeds!=null) && !MainScreen.offlineFeeds.isEmpty() ) {
					offlineFeeds=MainScreen.offlineFeeds;
				} else {
					offlineFeeds=db.getOfflineFeedsList(true);
				}
				curCatId=db.getCatIdBySourceName(catName);
				
				db.close();
			}
        }
        
		setBehindContentView(R.layout.bhmenu);
		
        // The list is reused and cleared so that a repeated configure through onNewIntent does not
        // pile up entries.
        if (sideFeeds==null)
        	sideFeeds= new ArrayList<OfflineFeed>();
        else
        	sideFeeds.clear();
        
        if ((curCatId!=null) && (offlineFeeds!=null)) {
        	
        	// Selection rules: an ordinary tab keeps feeds whose catId matches; the tab with id
        	// 346772L and the ALL tab keep every feed; the FAV tab keeps only favorites. Because
        	// && binds tighter than ||, the favorite test pairs only with isFavTab.
        	final boolean isFavTab = curCatId.longValue()==MainScreen.FAV_TAB_ID;
        	final boolean isUsrTab = curCatId.longValue()==346772L;
        	final boolean isRecentTab = curCatId.longValue()==MainScreen.ALL_TAB_ID;
        	
        	for(OfflineFeed of : offlineFeeds) {
        		if ( (of.getCatId().equals(curCatId)) ||
        			 (isUsrTab) ||
        			 (isRecentTab) ||
        			 (isFavTab) && (of.isFavorite()) 
        		) {
        			sideFeeds.add(of);
        		}
        	}
        	
        	if (isUsrTab) {
        		// The 346772L tab is ordered by plus-one counter, highest first (f2 is compared
        		// with f1); all other tabs are ordered newest first, since negating compareTo
        		// reverses ascending time order.
        		Collections.sort(sideFeeds, new Comparator<OfflineFeed>() {
					@Override
					public int compare(OfflineFeed f1, OfflineFeed f2) {
						return f2.getPlusOneCounerForComparator().compareTo(f1.getPlusOneCounerForComparator());
					}
        	    });
        	} else {
        		Collections.sort(sideFeeds, new Comparator<OfflineFeed>() {
					@Override
					public int compare(OfflineFeed f1, OfflineFeed f2) {
						return -f1.getOriginalFeedTime().compareTo(f2.getOriginalFeedTime());
					}
        	    });
        	}
        }
        
        final SlidingMenu smenu=getSlidingMenu();
		
		View bg=smenu.findViewById(R.id.sideNavMenu);
		View bg2=smenu.findViewById(R.id.sideNavBg);
		bg.setBackgroundColor(getBgColorForCurTheme());
		bg.setDrawingCacheBackgroundColor(getBgColorForCurTheme());
		bg2.setBackgroundColor(getBgColorForCurTheme());
		
		smenu.setMode(SlidingMenu.LEFT_RIGHT);
		// Swiping to open a panel is disabled when the tab is unknown; sideFeeds is empty in that
		// case anyway.
		smenu.setTouchModeAbove(curCatId==null ? SlidingMenu.TOUCHMODE_NONE : SlidingMenu.TOUCHMODE_MARGIN);
		smenu.setBehindScrollScale(0.9f);
		smenu.setFadeEnabled(true);
		smenu.setSlidingEnabled(true);
		// Panels are 90% of the screen width, for example 972 px on a 1080 px wide display.
		smenu.setBehindWidth(Math.round (0.9f * getResources().getDisplayMetrics().widthPixels));
		smenu.setFadeDegree(1.0f);
				
		// prev and nxt are computed once per configure; both panels and their listeners read these
		// fields later, not the values passed to generateRightMenu.
		nxt=getNextFeed();
		prev=getPrevFeed();
	
		// The left (primary) panel previews the previous feed and the right (secondary) panel the
		// next feed.
		smenu.setMenu(generateRightMenu(prev));
        smenu.setSecondaryMenu(generateRightMenu(nxt));
        
        smenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				// Which neighbor applies depends on which side is open. With no neighbor on that
				// side the panel snaps shut at once; otherwise it closes after 500 ms only if that
				// neighbor's URL equals the current newsUrl.
				OfflineFeed fd=smenu.isSecondaryMenuShowing() ? nxt : prev;
 
				if (fd==null) {
					smenu.toggle(true);
				} else 
					if (fd!=null){
						final OfflineFeed feed=fd;
						web.postDelayed(new Runnable() {
							@Override
							public void run() {
								if ((isActive)&&(feed.getFeedSourceUrl().toString().equals(newsUrl)))
									smenu.toggle(true);
							}
						}, 500l);
						// Reapplies the 90% width from the current display metrics each time a
						// panel opens.
						smenu.setBehindWidth(Math.round (0.9f * getResources().getDisplayMetrics().widthPixels));
				}
			}
		});
	}
    
    /**
     * Returns the feed just before the first entry whose URL contains newsUrl. pos starts at -1
     * and counts the entries that do not match, so a match at index 3 leaves pos at 2 and returns
     * element 2; a match at index 0 leaves pos at -1 and returns null, as does no match at all.
     */
    OfflineFeed getPrevFeed() {
        int pos=-1;
    	OfflineFeed rv=null;
        
    	for(OfflineFeed of : sideFeeds) {
    		String url=of.getFeedSourceUrl().toString();
    		if (!url.contains(newsUrl)) {
    			pos=pos+1;
    		} else {
    			if (pos>=0)
    				rv=sideFeeds.get(pos);
    			break;
    		}
    	}
    	
    	return rv;
    }
    
	/**
	 * Returns the feed just after the first entry whose URL contains newsUrl. pos starts at 1, so
	 * a match at index k gives pos k+1; with 5 entries a match at index 3 returns element 4, while
	 * a match at index 4 gives pos 5, which is not below size, so the result is null.
	 */
	OfflineFeed getNextFeed() {
		int pos=1;
    	OfflineFeed rv=null;
        
    	for(OfflineFeed of : sideFeeds) {
    		String url=of.getFeedSourceUrl().toString();
    		if (!url.contains(newsUrl)) {
    			pos=pos+1;
    		} else {
    			if (sideFeeds.size()>pos)
    				rv=sideFeeds.get(pos);
    			break;
    		}
    	}
    	
    	return rv;
	}
    
    /**
     * Builds one panel: a 23 dip header, a 2 px divider line and the 19 dip full offline text of
     * the given feed, or blank text for null. Tapping it closes the panel and, 550 ms later, opens
     * the neighbor through an intent whose extras are the ones reinitActivity reads.
     */
    LinearLayout generateRightMenu(OfflineFeed feed) {
    
    	LinearLayout rv=new LinearLayout(this);
    	ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	rv.setLayoutParams(lp);
    	rv.setBackgroundColor(getBgColorForCurTheme());
    	rv.setDrawingCacheBackgroundColor(getBgColorForCurTheme());
    	rv.setPadding(20, 20, 20, 20);
    	rv.setOrientation(LinearLayout.VERTICAL);
    	rv.setGravity(Gravity.LEFT | Gravity.TOP);
    	
    	String text=" ";
    	String text2=" ";
    	if (feed!=null) {
    		text=feed.getFeedHeader();
    		text2=feed.getFullOfflineTxt();
    	}
    	
        TextView tv=new TextView(this);
        tv.setText(text);
        {
        	ViewGroup.LayoutParams lp2=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        	tv.setLayoutParams(lp2);
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
        tv.setTextColor( getTxtColorForCurTheme() );
        tv.setPadding(0, 0, 0, 0);
        rv.addView(tv);
        
        TextView tv3=new TextView(this);
        LinearLayout.LayoutParams lp4= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2 );
    	lp4.setMargins(15, 7, 15, 15);
        tv3.setLayoutParams(lp4);
        tv3.setBackgroundColor(getResources().getColor(R.color.headerTextShadowColor2));
        rv.addView(tv3);
        
        
        TextView tv2=new TextView(this);
        tv2.setText(text2);
        {
        	ViewGroup.LayoutParams lp3=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        	tv2.setLayoutParams(lp3);
        }
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
        tv2.setTextColor( getTxtColorForCurTheme() );
        tv2.setPadding(0, 0, 0, 0);
        rv.addView(tv2);
    	
        rv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SlidingMenu smenu=getSlidingMenu();
				// The neighbor is chosen again from nxt or prev at click time, by which side is
				// showing, not from the feed this view was built for.
				OfflineFeed fd=smenu.isSecondaryMenuShowing() ? nxt : prev;
 
				if (fd==null) {
					getSlidingMenu().toggle(true);
				} else 
					if (fd!=null) {
						// The placeholder page replaces the old article at once while the panel
						// slides shut.
						clearPage();
						if (isActive) {
							if (fd.getFeedSourceUrl().toString().equals(newsUrl))
								getSlidingMenu().toggle(true);
							else {
								getSlidingMenu().toggle(true);
								final OfflineFeed feed=fd;
								web.postDelayed(
									new Runnable() {
										public void run() {
											if (isActive) {
												Intent insideViewIntent = new Intent(NewsReadActivity.this, NewsReadActivity.class);
												insideViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												
												// Feeds whose URL does not start with the
												// news.google.com https address count as custom: for
												// them offileTxt carries getFeedText. For the others
												// offileTxt carries the full offline text and
												// offileTxt2 the feed text, which hasOtherSources
												// later scans for alternative outlets. The extra
												// keys must match the spelling reinitActivity reads.
												boolean isCustom=(feed!=null)&&(feed.getFeedSourceUrl()!=null)&&(!feed.getFeedSourceUrl().toString().startsWith("https://news.google.com"));
											
												insideViewIntent.putExtra("customFeed", isCustom);
												insideViewIntent.putExtra("url", feed.getFeedSourceUrl().toString() );
												insideViewIntent.putExtra("offileTxt", (isCustom) ? (feed.getFeedText()) : (feed.getFullOfflineTxt()) );
												if (!isCustom) {
													insideViewIntent.putExtra("offileTxt2", feed.getFeedText());
												}
												insideViewIntent.putExtra("title", feed.getParsedTitle() );
												insideViewIntent.putExtra("catName", catName );
												insideViewIntent.putExtra("imgUrl", feed.getFeedPicPath() );
											    UICommons.startActivity(NewsReadActivity.this, insideViewIntent);
											}
										}
									},
									550l
								);
							}
						}
					}
			}
		});
        
        return rv;
    }
    
    /**
     * Panel colors follow the same dark-theme test as isDark: a dark grey background in the
     * ANDROID_ICS and CLASSIC_BLACK themes, light grey otherwise.
     */
    int getBgColorForCurTheme() {
    	boolean isDark= (uiTheme==UIStyle.ANDROID_ICS) || (uiTheme==UIStyle.CLASSIC_BLACK);
    	return isDark ? 0xff222222 : 0xffdadada;
    }
    
    int getTxtColorForCurTheme() {
    	boolean isDark= (uiTheme==UIStyle.ANDROID_ICS) || (uiTheme==UIStyle.CLASSIC_BLACK);
    	return isDark ? 0xffcccccc : 0xff222222;
    }

    @Override  
    public void onBackPressed() {  
    	// Uses the same fade transition as the one applied on entry in onCreate.
    	super.onBackPressed();  
    	overridePendingTransition(R.anim.fade_in, R.anim.disappear); 
    }
    
    /**
     * Resets per-article state and, only while web is null (first use or after unInit), binds the
     * views and installs their listeners; the per-article parts at the end run on every call.
     */
    void firstInit() {
    	stateChanging=false;
		isShowed=false;
		loadInProgress=false;
		txtInProgress=false;
		offlinePageTxt=null;
		comments.clear();
		offlineInProgress=false;
		youtubeIds.clear();
		// A favorite change still pending from the previous article is recorded in the
		// NEW_UPDATED_NEWS_AVAILABLE preference before it is forgotten.
		if ((lastFavId!=null)&&(lastFavState!=null)) {
			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			sp.edit().putBoolean("NEW_UPDATED_NEWS_AVAILABLE", true).commit();
			lastFavId=null;
			lastFavState=null;
		}
		lastFavState=null;
		
		final App app = (App) getApplication();
		// zoomKoef is the display density times 0.625; at density 2.0 it is 1.25, so the text-mode
		// initial scale 175*zoomKoef becomes 218 (218.75 truncated).
		zoomKoef=getResources().getDisplayMetrics().density*.625f;
        // first init
        if (web==null) {
        	upReadHint=(LinearLayout) findViewById(R.id.scroll_up_hint);
        	downReadHint=(LinearLayout) findViewById(R.id.scroll_down_hint);
        	web=(WebView) findViewById(R.id.read_news_web);
        	web.setBackgroundColor( isDark ? Color.argb(255, 34, 34, 34) : Color.argb(255, 255, 255, 255));
    		videoBtn=(ImageButton) findViewById(R.id.play_video_btn);
    		otherSrcsBtn=(ImageButton) findViewById(R.id.other_srcs_btn);
    		commentsLay=(LinearLayout) findViewById(R.id.comments_area);
    		commentsBtn=(Button) findViewById(R.id.comments_btn);
    		pb=(ProgressBar) findViewById(R.id.pb_webload);
    		pb.setProgress(0);
    		pbShowHide(0);
    		zoomOverlay=findViewById(R.id.zoomLayout);
    		favBtn=(ImageButton) findViewById(R.id.mark_fav_btn);
    		// Flips the favorite flag of the first stored row for newsUrl and saves it in a
    		// transaction. isFav holds the old state, so a row that was a favorite gets the
    		// unpressed icon. The id and new state are remembered so onKeyDown can pass them to
    		// MainScreen.
    		favBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					{
						boolean isFav=false;
						synchronized(NewsDatabase.class) {
							NewsDatabase db = app.getNewsDatabase();
			        		List<OfflineFeed> feeds = db.getOfflineFeedsListByUrl(newsUrl);
			        		if ((feeds!=null)&&(feeds.size()>0)) {
			        			OfflineFeed of=feeds.get(0);
			        			isFav=of.isFavorite();
			        			of.setFavorite(!isFav);
			        			favBtn.setImageResource( (isFav) ? ( (isDark) ? R.drawable.fav_button_bl : R.drawable.fav_button) : ( (isDark) ? R.drawable.fav_button_pressed_bl : R.drawable.fav_button_pressed) );
			        			SQLiteDatabase rawDb = db.getDatabase();
			        			rawDb.beginTransaction();
		                        try {
		                            db.putOfflineFeed(of);
		                            rawDb.setTransactionSuccessful();
			        				lastFavId=of.getFeedId();
			        				lastFavState= (isFav) ? Boolean.FALSE : Boolean.TRUE;
		                        } finally {
		                            rawDb.endTransaction();
		                            db.close();
		                        }
			        		}
			        		db.close();
						}
					}
				}
			});
    		
    		headerTxt=(TextView) findViewById(R.id.id_header_text);
    		// Tapping the header toggles reading the article aloud. A cached page longer than 10
    		// characters is spoken at once; otherwise, unless a text load is already running, the
    		// page is fetched through loadPageText first. Both paths speak on a worker thread and
    		// show the silent-mode toast on the UI thread.
    		headerTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					{
						final App app = (App) getApplication();
			        	if (app.isSpeaking())
			        		app.stopSpeaking();
			        	else {
			        		if (app.isSpeakingEngineOk()) {
			        			URL sourceUrl=null;
			        			try {
			        				sourceUrl=new URL(newsUrl);
			        			} catch (MalformedURLException e) {
								}
			        			
			        			if (sourceUrl!=null) {
			        				String filePath = OfflineLoader.getCachedPagePath(sourceUrl);
			        				if (filePath!=null) {
			        					final String data=OfflineLoader.loadFileAsString(filePath);
			        					if ((data!=null)&&(data.length()>10)) {
			        						new Thread(new Runnable() {
			        							@Override
												public void run() {
			        								if (app.sayByVoice(Html.fromHtml(data).toString())==App.VOICE_SILENT_MODE) {
			        									NewsReadActivity.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
			        										UICommons.showErrToast(NewsReadActivity.this, getString(R.string.silent_mode), Gravity.CENTER, 0, 0);
														}
													});
			        								}
												}
			        						}).start();
			        						return;
			        					}
			        				}
			        				if (!txtInProgress) {
										UICommons.showInfoToast(NewsReadActivity.this, getString(R.string.one_moment), Gravity.CENTER, 0, 0);
										new Thread(new Runnable() {
		        							@Override
											public void run() {
		        								String pageHtml=loadPageText();
		        								if (pageHtml!=null) {
		        									if (app.sayByVoice(Html.fromHtml(pageHtml).toString())==App.VOICE_SILENT_MODE) {
		        										NewsReadActivity.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
			        										UICommons.showErrToast(NewsReadActivity.this, getString(R.string.silent_mode), Gravity.CENTER, 0, 0);
														}
													});
			        								}
		        								}
											}
		        						}).start();
									}
			        			}
			        		}
			        	}
					}
				}
			});
    		
    		fullButton=findViewById(R.id.read_news_full_btn);
    		// loadFullBtn decides what the next press does: true loads the live page, false loads
    		// the text version on a worker thread (skipped while a load is running). The icon is
    		// set to the new state and the flag is flipped afterwards.
    		fullButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (loadFullBtn) {
						loadPage();
						fullButton.setBackgroundResource((isDark)? R.drawable.btn_panel_fulltext_pressed_bl : R.drawable.fav_button_state);
					} else {
						if (!loadInProgress)
							new Thread(new Runnable() {
							    public void run() {
							    	NewsReadActivity.this.loadTextVersion();
							    }
							}).start();
						fullButton.setBackgroundResource((isDark) ? R.drawable.btn_panel_fulltext_bl : R.drawable.full_txt_button);
					}
					loadFullBtn=!loadFullBtn;
				}
			});
    		
    		View shareButton=findViewById(R.id.read_news_share);
    		shareButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Shares the article title as the subject and its URL as the text through the
					// system chooser.
					final Intent shareIntent = new Intent(Intent.ACTION_SEND);    	    	
		    	    shareIntent.setType("text/plain");
		    	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		    	    shareIntent.putExtra(Intent.EXTRA_TEXT, newsUrl);
		    	    UICommons.startActivity(NewsReadActivity.this, Intent.createChooser(shareIntent, getString(R.string.share_with)));
				}
			});
    		
    		View browserButton=findViewById(R.id.read_news_open_in_browser);
    		browserButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					openInBrowser(newsUrl);
				}
			});
        	
        	// JavaScript and zoom are enabled, but the built-in zoom controls stay off in text
        	// mode, where pinches go through touchListener to the seek bar. The calls that exist
        	// only from API 11 and API 8 are guarded by version checks.
        	WebSettings settings=web.getSettings();
        	settings.setSupportMultipleWindows(false);
        	settings.setGeolocationEnabled(true);
        	settings.setJavaScriptCanOpenWindowsAutomatically(false);
        	settings.setSaveFormData(true);
        	settings.setSavePassword(true);
        	settings.setJavaScriptEnabled(true);
        	settings.setBuiltInZoomControls(false);
        	settings.setSupportZoom(true);
            if (Build.VERSION.SDK_INT >= 11)
            	settings.setDisplayZoomControls(false);
        	web.setOnTouchListener(touchListener);
        	settings.setLightTouchEnabled(true);
        	if (Build.VERSION.SDK_INT >= 8) 
        		settings.setPluginState(WebSettings.PluginState.ON);
        	
        	web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			web.setScrollbarFadingEnabled(true);
        	
	        web.setWebViewClient(new InsideWebViewClient());
			
			web.setWebChromeClient(
					new WebChromeClient() {
						public void onProgressChanged(WebView view, int newProgress) {
							super.onProgressChanged(view, newProgress);
							// The progress bar follows the WebView only while loadFullBtn is
							// false, that is, after a live-page load.
							if (!loadFullBtn) {
								pb.setProgress(newProgress);
								pbShowHide(newProgress);
							}
						}
					}
			);

			navBar=(LinearLayout) findViewById(R.id.nav_bar);
			
			zoomLvl=(SeekBar) findViewById(R.id.txt_zoom_lvl);
			
			// On displays narrower than 720 px the zoom overlay is shrunk to 80% of its layout
			// width.
			if (getResources().getDisplayMetrics().widthPixels < 720f) {
                android.view.ViewGroup.LayoutParams lp=zoomOverlay.getLayoutParams();
                lp.width = Math.round(lp.width * .8f);
                zoomOverlay.setLayoutParams(lp);
			}
			
            // The default seek position 36 gives a text zoom of 50+36+18 = 104% on API 14 and
            // later; 50 maps to NORMAL text size below API 14. restoreZoom later replaces it with
            // the saved value.
            zoomLvl.setProgress(Build.VERSION.SDK_INT >= 14 ? 36 : 50);
			
            zoomLvl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar,int currentStation, boolean fromTouch)
				{
					// Each seek-bar change is applied as text zoom and saved, and counts as
					// activity for the hide timer.
					int zoomLevel=seekBar.getProgress();
					setTextZoom(zoomLevel);
					lastTouchTime=System.currentTimeMillis();
				}
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					lastTouchTime=System.currentTimeMillis();
					animShowControlsIfNot();
				}
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
        }
        
		// The video button stays hidden and inert until onPageFinished finds YouTube ids in the
		// offline text.
		videoBtn.setVisibility(View.INVISIBLE);
    	videoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			}
		});
    	
    	commentsLay.clearAnimation();
    	commentsLay.setVisibility(View.INVISIBLE);
        navBar.clearAnimation();
		navBar.setVisibility( View.INVISIBLE );
		// Shows a wait window and parses comments on a background task, choosing the parser by a
		// substring of newsUrl. Parsing runs only when offline text exists and comments is still
		// empty, so a second open reuses the earlier result; onPostExecute then dismisses the
		// window and shows the list or a no-comments toast.
		commentsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDlg(R.string.comments_loading);
				(new AsyncTask<String, String, String>() {
					@Override
					protected String doInBackground(String... params) {
						if ((offlinePageTxt!=null) && (comments.isEmpty())) {
							if (newsUrl.contains("aftershock")) {
								CommentsParser.parseCommentsAfs(offlinePageTxt, 1, newsUrl, comments);
							} else 
								if (newsUrl.contains("astronews.ru")) {
									CommentsParser.parseCommentsAstro(offlinePageTxt, newsUrl, comments);
								} else 
									if (newsUrl.contains("topwar.ru")) {
										CommentsParser.parseCommentsTopWar(offlinePageTxt, newsUrl, comments);
									} else 
										if (newsUrl.contains("4pda.ru")) {
											CommentsParser.parseComments4pda(offlinePageTxt, newsUrl, comments);
										} else 
											if (newsUrl.contains("drive.ru")) {
												CommentsParser.parseCommentsDrive(newsUrl, comments);
											}
						}
						return "2";
					}

					@Override
					protected void onPostExecute(String string) {
						super.onPostExecute(string);
						if ((dlg!=null)&&(dlg.isOnScreen()))
							NewsReadActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dlg.dismiss();
								}
							});
						NewsReadActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								openComments();
							}
						});
					}
				}).execute("1");
			}
		});
		otherSrcsBtn.clearAnimation();
		otherSrcsBtn.setVisibility( View.INVISIBLE );
		otherSrcsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
    }

	/**
	 * Euclidean distance in pixels between pointers 0 and 1; the event must carry at least two
	 * pointers.
	 */
	float spacing(MotionEvent event) {
	      float x = event.getX(0) - event.getX(1);
	      float y = event.getY(0) - event.getY(1);
	      return (float) Math.sqrt(x * x + y * y);
	   }
	
	/**
	 * The central region spans the middle 80% of the width and 50% of the height; on a 1080x1920
	 * display x must lie in (108, 972) and y in (480, 1440).
	 */
	private boolean isLastCoordInCenter() {
		float w=getResources().getDisplayMetrics().widthPixels;
		float h=getResources().getDisplayMetrics().heightPixels;
		float minX=(w-0.8f*w)/2.0f;
		float maxX=w-minX;
		float minY=(h-0.5f*h)/2.0f;
		float maxY=h-minY;
		return (lastX>minX)&&(lastX<maxX)&&(lastY>minY)&&(lastY<maxY);
	}
	
	/**
	 * Switches to the live page: wide viewport, overview mode and built-in zoom, with initial
	 * scale 0 leaving the scale to the WebView. Setting FULL_VERSION turns off pinch text zoom and
	 * zoom restoring.
	 */
	void loadPage() {
		getSlidingMenu().setBehindWidth(Math.round (0.9f * getResources().getDisplayMetrics().widthPixels));
		web.stopLoading();
		clearPage();
		web.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= 8) 
    		web.getSettings().setPluginState(WebSettings.PluginState.ON);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setBuiltInZoomControls(true);
    	web.getSettings().setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= 11)
        	web.getSettings().setDisplayZoomControls(false);
        web.setInitialScale(0);
        loadType=DefaultLoadType.FULL_VERSION;
        web.loadUrl(newsUrl);
	}
	
	/**
	 * Must run off the UI thread: it blocks in loadPageText while the WebView work is posted to
	 * the UI thread. On success it shows the text in text-mode settings; on failure it falls back
	 * to the live page. It returns whether text was found, and loadInProgress is cleared once the
	 * final UI runnable is posted, without waiting for it to run.
	 */
	boolean loadTextVersion() {
		loadInProgress=true;
		NewsReadActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				if ((web!=null)&&(loadInProgress)) {
					web.stopLoading();
					clearPage();
					pb.setProgress(40);
					pbShowHide(40);
				}
			}
		});
		final String mainPageTxt=loadPageText();
		NewsReadActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				if (web!=null) {
					if (mainPageTxt!=null) {
						pb.setProgress(100);
						pbShowHide(100);
						web.stopLoading();
						WebSettings settings=web.getSettings();
						settings.setUseWideViewPort(false);
						settings.setLoadWithOverviewMode(false);
						loadType=DefaultLoadType.TEXT_VERSION;
						settings.setBuiltInZoomControls(false);
				    	settings.setSupportZoom(true);
				        if (Build.VERSION.SDK_INT >= 11)
				        	settings.setDisplayZoomControls(false);
				        web.getSettings().setJavaScriptEnabled(true);
				        if (Build.VERSION.SDK_INT >= 8) 
				        	web.getSettings().setPluginState(WebSettings.PluginState.ON);
				        String baseUrl=newsUrl;
						int lastHttp=baseUrl.lastIndexOf("=http");
						if ( (lastHttp!=-1) && (lastHttp+10)<baseUrl.length() )
							baseUrl=Strings.decodeUrl(baseUrl.substring(lastHttp+1));
						int lastSlash=baseUrl.lastIndexOf("/");
						if ( (lastSlash!=-1)&& (lastSlash+3<baseUrl.length()) )
							baseUrl=baseUrl.substring(0, lastSlash);
				        web.setInitialScale(Float.valueOf(zoomKoef*175.f).intValue());
				        web.loadDataWithBaseURL(baseUrl, mainPageTxt,"text/html", "utf-8", baseUrl);
				        web.setBackgroundColor( isDark ? Color.argb(255, 34, 34, 34) : Color.argb(255, 255, 255, 255));
					} else {
						loadPage();
						fullButton.setBackgroundResource((isDark)? R.drawable.btn_panel_fulltext_pressed_bl : R.drawable.fav_button_state);
						loadFullBtn=false;
					}
				}
			}
		});
		loadInProgress=false;
		return mainPageTxt!=null;
	}
	
	/**
	 * Reads the article from the intent extras; a missing bundle, url, offileTxt, title or catName
	 * finishes the activity. activeClassHash records this instance as the one that last set the
	 * static newsUrl.
	 */
	void reinitActivity(Intent intent) {
		stateChanging=false;
		isShowed=false;
		web.clearHistory();
		web.resumeTimers();
		restoreZoomCount=0;
		loadFullBtn=false;
		
		final Bundle bun=intent.getExtras();
        if (bun==null)
        	NewsReadActivity.this.finish();
        else {
	        newsUrl=bun.getString("url");
	        activeClassHash=hashCode();
	        
	        if (newsUrl==null) {
	        	isRT=false;
	        	isAS=false;
	        	isD2=false;
	        	NewsReadActivity.this.finish();
	        }
	        else {
		        offlineTxt=bun.getString("offileTxt");
		        if (offlineTxt==null)
		        	NewsReadActivity.this.finish();
		        else {
		        	otherSources=null;
		        	offlineTxt2=bun.getString("offileTxt2");
			        title=bun.getString("title");
			        if (title==null)
			        	NewsReadActivity.this.finish();
			        else {
						catName=bun.getString("catName");
						if (catName==null)
							NewsReadActivity.this.finish();
						else {
		        			imgUrl=bun.getString("imgUrl");
		            		customFeed=bun.getBoolean("customFeed");
		            		// Comments are offered only for custom feeds on the sites listed in
		            		// commentsSupported, and only in Russian mode.
		            		commentsSupported=customFeed && commentsSupported();
		            		// At most one of isRT, isAS and isD2 is true, and only for Russian
		            		// custom feeds; loadCachedNews uses them to decide whether to leave
		            		// the RSS snippet in place.
		            		if ( (isRu) && (customFeed) ) {
		            			if (newsUrl.contains("russian.rt.com"))
		            				isRT=true;
		            			else 
		            				if (newsUrl.contains("aftershock"))
		            					isAS=true;
		            				else
		            					if (newsUrl.contains("drive.ru"))
		            						isD2 = true;
		            		} else {
		            			isRT=false;
		            			isAS=false;
		            			isD2=false;
		            		}
		            		// catName equal to this marker string means the item was opened from
		            		// search: the favorite button is hidden, the item is not marked read,
		            		// and Back returns to NewsSearchActivity.
		            		isBackToSearch="<<;;+newzserch+;;>>".equals(catName);
		            		favBtn.setVisibility((isBackToSearch) ? View.GONE : View.VISIBLE);
		            		headerTxt.setText(title);
		            		if (loadFullBtn)
		            			fullButton.setBackgroundResource((isDark) ? R.drawable.btn_panel_fulltext_bl : R.drawable.full_txt_button);
		            		else
		            			fullButton.setBackgroundResource((isDark)? R.drawable.btn_panel_fulltext_pressed_bl : R.drawable.fav_button_state);
		            		loadCachedNews();
		            		// The controls are shown 1.5 s after loading if the activity is still
		            		// active.
		            		web.postDelayed(new Runnable() {
				                public void run() {
				                	if (isActive)
				                		animShowControlsIfNot();
				                }
				            }, 1500l);
						}
			        }
		        }
	        }
        }
	}
	
	void openInBrowser(String what) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(what));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // An ActivityNotFoundException that reaches this block is turned into a short error toast.
        try {
			UICommons.startActivity(NewsReadActivity.this, browserIntent);
		} catch (android.content.ActivityNotFoundException anfe) {
			UICommons.showErrToastLowDuration(NewsReadActivity.this, "Sorry! Bad URL :((", Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Chooses how to show the article, starting from the DEFAULT_LOAD_TYPE preference.
	 * TEXT_VERSION loads on a worker thread and falls back to the RSS template if no text is
	 * found; RSS_TEXT shows the template directly; FULL_VERSION shows the cached page when there
	 * is one and otherwise the live page. The other-sources button is prepared in every case.
	 */
	void loadCachedNews() {
		URL sourceUrl=null;
		try {
			sourceUrl=new URL(newsUrl);
		} catch (MalformedURLException e) {
		}
		loadType=DefaultLoadType.fromValue( Prefs.readInt(Pref.DEFAULT_LOAD_TYPE, getApplicationContext()) );
		
		web.stopLoading();
		{
			WebSettings settings=web.getSettings();
			settings.setUseWideViewPort(false);
			settings.setLoadWithOverviewMode(false);
			settings.setBuiltInZoomControls(false);
	    	settings.setSupportZoom(true);
	        if (Build.VERSION.SDK_INT >= 11)
	        	settings.setDisplayZoomControls(false);
	    	// RSS and text pages start 30 points above the text-mode scale; at density 2.0 that is
	    	// 218+30 = 248.
	    	web.setInitialScale(Float.valueOf(zoomKoef*175.f).intValue()+30);
		}
		
		// shortRss is always true for non-custom feeds, and true for custom feeds whose visible
		// text is under 512 characters. Unless the site is RT or aftershock, such RSS items, and
		// drive.ru items, are upgraded to the text version when the device is online or a cached
		// page exists.
		final boolean shortRss= (loadType==DefaultLoadType.RSS_TEXT) && (!customFeed || (offlineTxt==null) || (Html.fromHtml(offlineTxt).toString().trim().length()<512) );
	    if ( (loadType==DefaultLoadType.RSS_TEXT) && (!isRT) && (!isAS) && ( (shortRss) || (isD2) ) && App.isOnline(NewsReadActivity.this)) {
	    	loadType=DefaultLoadType.TEXT_VERSION;
	    }
	    if ( (loadType==DefaultLoadType.RSS_TEXT) && (!isRT) && (!isAS) && ( (shortRss) || (isD2) ) && (sourceUrl!=null) && (OfflineLoader.getCachedPagePath(sourceUrl)!=null) ) {
	    	loadType=DefaultLoadType.TEXT_VERSION;
	    }
		
	    if (loadType==DefaultLoadType.TEXT_VERSION) {
	    	if (!loadInProgress)
				new Thread(new Runnable() {
				    public void run() {
				    	if (!loadTextVersion()) {
				    		loadType=DefaultLoadType.RSS_TEXT;
				    		NewsReadActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									if (web!=null) {
										web.stopLoading();
										WebSettings settings=web.getSettings();
										settings.setUseWideViewPort(false);
										settings.setLoadWithOverviewMode(false);
										settings.setBuiltInZoomControls(false);
								    	settings.setSupportZoom(true);
								        if (Build.VERSION.SDK_INT >= 11)
								        	settings.setDisplayZoomControls(false);
								    	web.setInitialScale(Float.valueOf(zoomKoef*175.f).intValue()+30);
										loadRss();
									}
								}
							});
				    	}
				    }
				}).start();
	    	// The button now shows text mode; loadFullBtn true means the next press loads the live
	    	// page.
	    	fullButton.setBackgroundResource((isDark) ? R.drawable.btn_panel_fulltext_bl : R.drawable.full_txt_button);
	    	loadFullBtn=true;
	    }
	    else
	    	if (loadType==DefaultLoadType.RSS_TEXT) {
	    		loadRss();
	    	}
	    	else 
	    		if (loadType==DefaultLoadType.FULL_VERSION) {
					// In full mode a cached page is preferred, so an article stored earlier can be
					// read without a connection.
					if ((sourceUrl!=null) && (OfflineLoader.getCachedPagePath(sourceUrl)!=null)) {
						loadType=DefaultLoadType.TEXT_VERSION;
				    	fullButton.setBackgroundResource((isDark) ? R.drawable.btn_panel_fulltext_bl : R.drawable.full_txt_button);
				    	loadFullBtn=true;
				    	String data=OfflineLoader.loadFileAsString(OfflineLoader.getCachedPagePath(sourceUrl));
						web.stopLoading();
						WebSettings settings=web.getSettings();
						settings.setUseWideViewPort(false);
						settings.setLoadWithOverviewMode(false);
						settings.setBuiltInZoomControls(false);
				    	settings.setSupportZoom(true);
				        if (Build.VERSION.SDK_INT >= 11)
				        	settings.setDisplayZoomControls(false);
				        web.getSettings().setJavaScriptEnabled(true);
				        if (Build.VERSION.SDK_INT >= 8) 
				        	web.getSettings().setPluginState(WebSettings.PluginState.ON);
						String baseUrl=newsUrl;
						int lastHttp=baseUrl.lastIndexOf("=http");
						if ( (lastHttp!=-1) && (lastHttp+10)<baseUrl.length() )
							baseUrl=Strings.decodeUrl(baseUrl.substring(lastHttp+1));
						int lastSlash=baseUrl.lastIndexOf("/");
						if ( (lastSlash!=-1)&& (lastSlash+3<baseUrl.length()) )
							baseUrl=baseUrl.substring(0, lastSlash);
					    web.setInitialScale(Float.valueOf(zoomKoef*175.f).intValue());	
					    web.loadDataWithBaseURL(baseUrl, data,"text/html", "utf-8", baseUrl);
					    web.setBackgroundColor( isDark ? Color.argb(255, 34, 34, 34) : Color.argb(255, 255, 255, 255));
					} else {
						loadPage();
						fullButton.setBackgroundResource((isDark)? R.drawable.btn_panel_fulltext_pressed_bl : R.drawable.fav_button_state);
						loadFullBtn=false;
					}
				}
	    addSourcesButtonIfNeeded();
	}
	
	/**
	 * Wraps the article body in an HTML header: the title, a 1 px grey rule, a line with the date
	 * and the source host taken from the stored row, and an optional picture. Returns null for
	 * null input. The feed's own picture is used only for non-custom feeds whose cached image file
	 * can be read.
	 */
	String reformatRawTxt(String rawTxt) {
		if (rawTxt==null)
			return null;
		
		URL imgPureUrl=null;
		if ( (!customFeed) && (imgUrl!=null) ) {
			try {
				imgPureUrl=new URL(imgUrl);
			} catch (MalformedURLException e) {
			}
		}
		if ((!customFeed) && (imgPureUrl!=null)) {
			byte[] imgData = OfflineLoader.loadFileAsBytes(OfflineLoader.getCachedImagePath(imgPureUrl));
			if (imgData==null)
				imgPureUrl=null;
		}
		
		App app=(App) getApplication();
		List<OfflineFeed> feeds;
		
		synchronized(NewsDatabase.class) {
    		NewsDatabase db = app.getNewsDatabase();
    		feeds = db.getOfflineFeedsListByUrl(newsUrl);
			db.close();
		}
		
		String dateSrcInclude="";
		if ( (feeds!=null)&&(feeds.size()>0) ) {
			OfflineFeed of=feeds.get(0);
			if( of!=null ){
				String feedSrc=of.getFeedSourceUrl().toString();
				// The host shown is that of the decoded redirect target when one is present and
				// parses, otherwise that of the feed URL; it is HTML-encoded because it goes into
				// both an href and the link text.
				int lastHttp=feedSrc.lastIndexOf("=http");
				
				if ( (lastHttp!=-1) && (lastHttp+10)<feedSrc.length() ) {
					feedSrc=Strings.decodeUrl(feedSrc.substring(lastHttp+1));
					try {
						feedSrc=new URL(feedSrc).getHost();
					} catch (MalformedURLException e) {
						feedSrc=of.getFeedSourceUrl().getHost();
					}
				} else {
					feedSrc=of.getFeedSourceUrl().getHost();
				}
				String feedTime=Strings.formatDateMmDdHhMm(of.getOriginalFeedTime());
				feedSrc=TextUtils.htmlEncode(feedSrc);
				dateSrcInclude="<div style='font-size:9pt;width:100%;margin-top:0px;margin-bottom:10px;'>"
						 +"<b style='float: left'>"+feedTime+"</b> <a href='http://"+feedSrc+"' style='float: right; color: #33aaff;'>"+feedSrc+"</a><br/>"
						 +"</div>";
			}
		}
		
		boolean noOwnImg=customFeed || (imgPureUrl==null);
		// gstatic.com pictures count as small thumbnails: height 110 and no zoom, instead of auto
		// height with zoom:2. When opened from search with such a picture, the src is the local
		// file path formed by imgUrl plus "2".
		final boolean smallPic=(imgUrl!=null)&&imgUrl.contains("gstatic.com");
		
		final String picSize=smallPic ? "110" : "auto";
		final boolean hasImgSearch=isBackToSearch && smallPic;
		final String zoom=smallPic?"":"zoom:2;";
		
		final String fgColor=isDark ? "#ffffff" : "#000000";
		final String titleStyle="font-weight:normal;color:"+fgColor+";font-size:16pt;font-family:Roboto;text-align:justify;";
		final String titleHtml="<b style='"+titleStyle+"'>"+TextUtils.htmlEncode(title)+"</b>"
							+"<br/><div style='width:100%;height:1px;background-color:#aaaaaa;margin-top:3px;margin-bottom:2px;'><img style='width:1px;height:1px;background-color:#aaaaaa;'></div>"
							+dateSrcInclude
							+((!hasImgSearch && noOwnImg) ? "" : 
								"<img style='margin:0px 5px 0px 0px;max-height:75%;max-width:100%;"+zoom+"' height='"+picSize+"' align='left' src='file://"+
                                (hasImgSearch ? (imgUrl+"2") : OfflineLoader.getBigImgPath(imgPureUrl))+"'>" 
							);
		// Every img tag in the body gets the same size limits as the header picture: at most 100%
		// of the width and 75% of the height.
		rawTxt=rawTxt.replaceAll("<img ", "<img style='max-width:100%;max-height:75%;' height='auto' ");
		return titleHtml+rawTxt;
	}

	void loadRss() {
			
		// Reads the asset template news_read.html as UTF-8 in 1 KB chunks; on a read error the
		// template stays empty, so the placeholders are not found and an empty page is shown.
		AssetManager assets = getAssets();
		InputStream inputStream = null;
		String rawTemplate = "";
		try {
		    inputStream = assets.open("news_read.html");
		    Writer writer = new StringWriter();
		    char[] buffer = new char[1024];
		    Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		    int n;
		    while ((n = reader.read(buffer)) != -1) { writer.write(buffer, 0, n); }
		    rawTemplate = writer.toString();
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		} finally { try { if (inputStream != null) inputStream.close(); } catch (IOException e) {} }
		
		final String bgColor = isDark ? "#202020" : "#ffffff";
		final String txtColor = isDark ? "#cccccc" : "#333333";
		final String textStyle="font-weight:normal;color:"+txtColor+";font-size:12pt;font-family:Roboto;background-color:"+bgColor+";text-align:justify;";
		
		rawTemplate=rawTemplate.replace("*#*#TITLE#*#*", TextUtils.htmlEncode(title)).replace("*#*#STYLE#*#*", textStyle);
		
		rawTemplate=rawTemplate.replace("*#*#BODY#*#*", reformatRawTxt(offlineTxt) );
		
		String baseUrl=newsUrl;
		int lastHttp=baseUrl.lastIndexOf("=http");
		if ( (lastHttp!=-1) && (lastHttp+10)<baseUrl.length() )
			baseUrl=Strings.decodeUrl(baseUrl.substring(lastHttp+1));
		int lastSlash=baseUrl.lastIndexOf("/");
		if ( (lastSlash!=-1)&& (lastSlash+3<baseUrl.length()) )
			baseUrl=baseUrl.substring(0, lastSlash);
		
		this.web.loadDataWithBaseURL(baseUrl, rawTemplate,"text/html", "utf-8", baseUrl);
		this.web.setBackgroundColor( isDark ? Color.argb(255, 34, 34, 34) : Color.argb(255, 255, 255, 255));
	}
	
	/**
	 * One scroll step is two thirds of the view height, clamped to the page. Example: view 900 px,
	 * scaled content 3000 px, scrollY 1800, scrolling down: 1200 px remain, which is more than
	 * 900, and 1200-600 = 600 is at most 900, so the step is 300 and reaches the end exactly.
	 * Scrolling up from scrollY 400 gives 400; content that fits the view gives 0.
	 */
	int getScrollSize(boolean down) {
		int webHPx=web.getHeight();
		int htmlHeight = Math.round(web.getContentHeight() * web.getScale()); 
		int stdScrollSize=0;
		if (htmlHeight<=webHPx)
			stdScrollSize=0;
		else {
			stdScrollSize=webHPx * 2 / 3;
			int scrollY=web.getScrollY();
			if (down) {
				int bottomSize=htmlHeight-scrollY;
				if (bottomSize<=webHPx)
					stdScrollSize=0;
				else 
					if ((bottomSize-stdScrollSize)<=webHPx)
						stdScrollSize=bottomSize-webHPx;
			} else {
				if (scrollY<stdScrollSize)
					stdScrollSize=scrollY;
			}
		}
		return stdScrollSize;
	}
	
	/**
	 * True while a scroll hint is fading; volume-key presses are ignored meanwhile, so quick
	 * presses do not stack scrolls.
	 */
	boolean scrollLock=false;
	
	/**
	 * Shows the lower hint strip as tall as the distance just scrolled, or a 25 dp strip in the
	 * stop color when nothing could scroll, then fades it out after a one-second delay. The upper
	 * strip is hidden first so only one hint shows.
	 */
	void blinkDownHint(int newSize) {
		boolean stop = (newSize<=0);
		
		upReadHint.clearAnimation();
		upReadHint.setVisibility(View.GONE);
		
		downReadHint.clearAnimation();
		downReadHint.setVisibility(View.VISIBLE);
		
		Animation hideAnimation = AnimationUtils.loadAnimation(this, R.anim.disappear);
		hideAnimation.setFillEnabled(true);
		hideAnimation.setFillAfter(true);
		hideAnimation.setFillBefore(true);
		hideAnimation.setStartOffset(1000);
		hideAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation arg0) {
				scrollLock=true;
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				downReadHint.clearAnimation();
				downReadHint.setVisibility(View.GONE);
				scrollLock=false;
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
		});
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) downReadHint.getLayoutParams();
		lp.height=stop ? Math.round( 25f * getResources().getDisplayMetrics().density ) : newSize;
		downReadHint.setLayoutParams(lp);
		
		if (stop) 
			downReadHint.setBackgroundResource((isDark)? R.color.cur_read_indicator_dark_stop : R.color.cur_read_indicator_light_stop);
		else
			downReadHint.setBackgroundResource((isDark)? R.color.cur_read_indicator_dark_down : R.color.cur_read_indicator_light_down);
		
		downReadHint.startAnimation(hideAnimation);
	}
	
	/**
	 * Counterpart of blinkDownHint for upward scrolling, using the upper strip and the up colors.
	 */
	void blinkUpHint(int newSize) {
		boolean stop = (newSize<=0);
		
		downReadHint.clearAnimation();
		downReadHint.setVisibility(View.GONE);
		
		upReadHint.clearAnimation();
		upReadHint.setVisibility(View.VISIBLE);
		
		Animation hideAnimation = AnimationUtils.loadAnimation(this, R.anim.disappear);
		hideAnimation.setFillEnabled(true);
		hideAnimation.setFillAfter(true);
		hideAnimation.setFillBefore(true);
		hideAnimation.setStartOffset(1000);
		hideAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation arg0) {
				scrollLock=true;
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				upReadHint.clearAnimation();
				upReadHint.setVisibility(View.GONE);
				scrollLock=false;
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
		});
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) upReadHint.getLayoutParams();
		lp.height=stop ? Math.round( 25f * getResources().getDisplayMetrics().density ) : newSize;
		upReadHint.setLayoutParams(lp);
		if (stop) 
			upReadHint.setBackgroundResource((isDark)? R.color.cur_read_indicator_dark_stop : R.color.cur_read_indicator_light_stop);
		else
			upReadHint.setBackgroundResource((isDark)? R.color.cur_read_indicator_dark_up : R.color.cur_read_indicator_light_up);
		upReadHint.startAnimation(hideAnimation);
	}
	
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Restores the saved zoom at most twice per page, one second after the window gains focus;
		// onPageFinished resets the count. restoredZoom is cleared only when the post succeeded,
		// so each posted runnable applies it at most once.
		if ( (hasFocus) && (restoreZoomCount<2) && (isActive) && (web!=null) && (loadType!=DefaultLoadType.FULL_VERSION) ) {
			restoreZoomCount++;
			boolean tmp=web.postDelayed(new Runnable() {
				public void run() {
					if ( (web!=null)&&(!restoredZoom)) {
						restoredZoom=true;
						restoreZoom();
					}
				}
			}, 1000l);
			if (tmp) {
				restoredZoom=false;
			}
		}
	}
	
	/**
	 * Loaded from the SCROLL_BY_VOL_KEYS preference in onStart; when true, volume keys page
	 * through the article instead of changing the volume.
	 */
	boolean scrollByVol=false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed (true is returned) even when the step is zero, so the volume
		// does not change while scrolling is enabled.
		if ( (scrollByVol)&&(keyCode == KeyEvent.KEYCODE_VOLUME_UP) ) {
			if (!scrollLock) {
				int scrollSize=getScrollSize(false);
				if (scrollSize>0)
					web.scrollTo(web.getScrollX(), web.getScrollY()-scrollSize);
				blinkUpHint(scrollSize);
			}
		} else 
			if ( (scrollByVol)&&(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ) {
				if (!scrollLock) {
					int scrollSize=getScrollSize(true);
					if (scrollSize>0)
						web.scrollTo(web.getScrollX(), web.getScrollY()+scrollSize);
					blinkDownHint(scrollSize);
				}
			} else {
				// Back first closes the wait window and any open side panel. Otherwise it clears
				// the article state and opens the search screen or MainScreen, passing catName and
				// any pending favorite change, before moving the task to the back and letting
				// super handle the key.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if ((dlg!=null)&&(dlg.isOnScreen())) {
						dlg.dismiss();
					}
					SlidingMenu smenu=getSlidingMenu();
					if (smenu.isMenuShowing()||smenu.isSecondaryMenuShowing()) {
						smenu.toggle(true);
						return true;
					}
					if (web!=null)
						web.stopLoading();
					clearPage();
					newsUrl="";
					isRT=false;
					isAS=false;
					isD2=false;
					commentsSupported=false;
					offlineTxt2=null;
					otherSources=null;
					if (isBackToSearch) {
						Intent searchAct = new Intent(this, NewsSearchActivity.class);
						if ((lastFavId!=null)&&(lastFavState!=null)) {
							lastFavId=null;
							lastFavState=null;
						}
					    UICommons.startActivity(this, searchAct);
					    moveTaskToBack(true);
					}
					else {
					    Intent mainAct = new Intent(this, MainScreen.class);
					    mainAct.putExtra("catName", catName);
						if ((lastFavId!=null)&&(lastFavState!=null)) {
							mainAct.putExtra("theFavId", lastFavId);
							mainAct.putExtra("theFavState", lastFavState);
							lastFavId=null;
							lastFavState=null;
						}
					    UICommons.startActivity(this, mainAct);
					    moveTaskToBack(true);
					}
				}
				return super.onKeyDown(keyCode, event);
			}
		return true;
	}
	
	/**
	 * Flags of the delayed zoom restore scheduled in onWindowFocusChanged; restoreZoomCount caps
	 * the restores per page.
	 */
	volatile boolean restoredZoom=true;
	volatile int restoreZoomCount=0;
	
	/**
	 * On API 14 and later the text zoom percentage is 50 + 1.5*zoom: 0 gives 50%, 36 gives 104%,
	 * 100 gives 200%. If that equals the current value it is raised by one, so the value set
	 * always differs from the current one. Below API 14 the range is cut into five bands of 20.
	 * Every change is saved as a seek position.
	 */
	void setTextZoom(int zoom) {
		if (web!=null) {
	        if (Build.VERSION.SDK_INT >= 14) {
	        	int newZoom=50+zoom+zoom/2;
	        	WebSettings settings=web.getSettings();
	        	if (newZoom==web.getSettings().getTextZoom())
	        		newZoom++;
	        	settings.setTextZoom(newZoom);
	       		saveZoom();
	       } else {
	            if (zoom>80) 
	            	web.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
	            else 
	            	if (zoom>60)
	            		web.getSettings().setTextSize(WebSettings.TextSize.LARGER);
	            	else
		            	if (zoom>40) 
		            		web.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		            	else
		    	            if (zoom>20)    	
		    	            	web.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
		    	            else
		    	            	web.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
	            saveZoom();
	        }
		}
	}
	
	/**
	 * Drops every view and article reference and detaches the WebView's listeners and clients so
	 * that callbacks no longer reach this instance; it also stops the voice engine. firstInit
	 * rebinds the views because web ends up null.
	 */
	void unInit() {
		sideFeeds=null;
		offlineTxt=null;
		offlineTxt2=null;
		title=null;
		catName=null;
		imgUrl=null;
		customFeed=false;
		pb=null;
		headerTxt=null;
		zoomKoef=1.f;
		loadFullBtn=true;
		loadInProgress=false;
		txtInProgress=false;
		fullButton=null;
		zoomLvl=null;
		navBar=null;
		favBtn=null;
		lastFavId=null;
		lastFavState=null;
		uiTheme=UIStyle.CLASSIC_WHITE;
		isDark=false;
		zoomOverlay=null;
		lastTouchTime=System.currentTimeMillis();
		controlsThread=null;
		isShowed=false;
		stateChanging=false;
		isBackToSearch=false;
		isActive=false;
		restoreZoomCount=0;
		lastX=0;
		lastY=0;
		if (web!=null) {
			web.stopLoading();
			web.setOnTouchListener(null);
			web.setWebChromeClient(null);
			web.setWebViewClient(null);
			web.destroyDrawingCache();
			web.freeMemory();
			web=null;
		}
		((App) getApplication()).stopVoiceEngine();
		myGc();
	}
	
	public static void myGc() {
	}
	
	@Override
	protected void onDestroy() {
		// newsUrl is static, so it is blanked only when this instance is the last one that set it;
		// an older instance being destroyed leaves a newer instance's URL alone.
		dlg=null;
		unInit();
		if (activeClassHash==hashCode()) {
			newsUrl="";
		}
		super.onDestroy();
	}
	
	/**
	 * A new intent for the URL already shown is ignored, although offlineTxt2 and otherSources are
	 * cleared first. With an unchanged theme the views are reused; a theme change tears everything
	 * down with unInit and rebuilds the layout in the new theme.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        if (intent==null)
        	return;
        {
	        final Bundle bun=intent.getExtras();
	        if (bun==null)
	        	return;
	        offlineTxt2=null;
	    	otherSources=null;
	        String testNewsUrl=bun.getString("url");
	        if (testNewsUrl==null)
	        	return;
	        if (!testNewsUrl.equals(newsUrl)) {
	            final UIStyle newUiTheme=UIStyle.fromValue(Prefs.readString(Pref.UI_THEME, getApplicationContext()));
	    		final boolean newIsDark= (newUiTheme==UIStyle.ANDROID_ICS) || (newUiTheme==UIStyle.CLASSIC_BLACK);
	    		if ((uiTheme==newUiTheme)&&(isDark==newIsDark)) {
	    			setIntent(intent);
	    	        firstInit();
	    	        reinitActivity(intent);
	    	        configureBehindView();
	    	        if (!isBackToSearch)
	    	        	markAsRead();
	    	        // The touch listener is attached again on the reuse path, where firstInit does
	    	        // not rebind the WebView.
	    	        web.setOnTouchListener(touchListener);
	    		}
	    		else {
	    	        unInit();
	    	        uiTheme=newUiTheme;
	    			isDark=newIsDark;
	    	        setTheme( isDark ? R.style.myNoTtlThemeBl : R.style.myNoTtlTheme);
	    	        setContentView(isDark ? R.layout.news_read_black : R.layout.news_read);
	    	        setIntent(intent);
	    	        firstInit();
	    	        reinitActivity(intent);
	    	        configureBehindView();
	    	        if (!isBackToSearch)
	    	        	markAsRead();
	    	    }
	        }
        }
	}
	
	/**
	 * In a background task, marks every stored row for newsUrl as read and plus-one (only if still
	 * unread), copies those flags to matching sideFeeds entries by id, and saves all rows in one
	 * transaction. The favorite icon then shows the favorite flag of the last row processed.
	 */
	void markAsRead() {
		(new AsyncTask<AsyncCallback, Void, Void>() {
			@Override
			protected Void doInBackground(AsyncCallback... pars) {
				pars[0].executeBackgroundTask();
				pars[0].onBackgroundTaskComlete();
				return null;
			}
		}).execute( 
				new AsyncCallback() {
					@Override
					public void executeBackgroundTask() {
						App app=(App) getApplication();
						final boolean isFav;
						{
							boolean tmpFav=false;
							synchronized(NewsDatabase.class) {
								NewsDatabase db = app.getNewsDatabase();
				        		List<OfflineFeed> feeds = db.getOfflineFeedsListByUrl(newsUrl);
				        		if ((feeds!=null)&&(!feeds.isEmpty())) {
				        			SQLiteDatabase rawDb = db.getDatabase();
				        			rawDb.beginTransaction();
			                        try {
			                        	for(OfflineFeed of : feeds) {
				        					if (!of.isReaded()) {
				        						of.setReaded(true);
				        						of.setUserPlusOne(true);
				        					}
				        					if ((sideFeeds!=null)&&(!sideFeeds.isEmpty()))
				        						for(OfflineFeed off : sideFeeds) {
				        							if (off.getFeedId().equals(of.getFeedId())) {
				        								off.setReaded(true);
				        								off.setUserPlusOne(true);
				        								break;
				        							}
				        						}
				        					tmpFav=of.isFavorite();
				        					db.putOfflineFeed(of);
				        				}
			                            rawDb.setTransactionSuccessful();
			                        } finally {
			                            rawDb.endTransaction();
			                            db.close();
			                        }
				        		}
				        		db.close();
							}
							isFav=tmpFav;
						}
						NewsReadActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (favBtn!=null)
									favBtn.setImageResource(
										(isFav)?
							        ( (isDark) ? R.drawable.fav_button_pressed_bl : R.drawable.fav_button_pressed ) :
							        ((isDark) ? R.drawable.fav_button_bl : R.drawable.fav_button)
									);
							}
						});
					}
					@Override
					public void onBackgroundTaskComlete() {
					}
				}
		);
	}
	
	/**
	 * Blocking; call it off the UI thread. Returns the cached page if its trimmed length is over
	 * 383 characters; otherwise downloads the page into the cache, passing the first stored row or
	 * null, and reads it back under the same length rule. Returns null for a malformed URL, a
	 * failed download or text that is too short. txtInProgress stays true throughout so the header
	 * tap does not start a second fetch.
	 */
	String loadPageText() {
		txtInProgress=true;
		final URL sourceUrl;
		URL tmpSurl=null;
		try {
			tmpSurl=new URL(newsUrl);
		} catch (MalformedURLException e) {
		}
		sourceUrl=tmpSurl;
		if (sourceUrl==null) {
			txtInProgress=false;
			return null;
		}
		String filePath = OfflineLoader.getCachedPagePath(sourceUrl);
		if (filePath!=null) {
			String tmp=OfflineLoader.loadFileAsString(filePath);
			if ((tmp!=null)&&(tmp.trim().length()>383)) {
				txtInProgress=false;
				return tmp;
			}
		}
		
		App app=(App) getApplication();
		
		List<OfflineFeed> feeds;
		
		synchronized(NewsDatabase.class) {
    		NewsDatabase db = app.getNewsDatabase();
    		feeds = db.getOfflineFeedsListByUrl(newsUrl);
    		db.close();
		}
		OfflineFeed of = (feeds != null) && (feeds.size() > 0) ? feeds.get(0) : null;
			
		boolean needTxt=OfflineLoader.isDownloadedPageToCache(sourceUrl, imgUrl, getApplicationContext(), title, of, true);
		if (!needTxt) {
			txtInProgress=false;
			return null;
		}
		
		filePath = OfflineLoader.getCachedPagePath(sourceUrl);
		if (filePath==null) {
			txtInProgress=false;
			return null;
		}
		
		String tmp=OfflineLoader.loadFileAsString(filePath);
		if ((tmp!=null)&&(tmp.trim().length()>383)) {
			txtInProgress=false;
			return tmp;
		}
		txtInProgress=false;
		return null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		App app=(App) getApplication();
		// The voice engine started here is stopped in unInit.
		app.startVoiceEngine();
		scrollByVol=Prefs.readBoolean(Pref.SCROLL_BY_VOL_KEYS, this);
		// The volume control stream is set to the music stream while volume keys scroll, and reset
		// to the default otherwise.
		if (scrollByVol)
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		else
			setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
	}
	
	/**
	 * Inverse of setTextZoom, returning a seek position (50 when there is no WebView). On API 14
	 * and later, (webZoom-50)*2/3 maps 104 back to 36 and 105 to 36 as well, so the round trip can
	 * lose one step. Below API 14 each size maps to the middle of its band (LARGER gives 70), and
	 * setTextZoom maps that back to the same size.
	 */
	int convertZoomToControl() {
		int lvl=50;
		if (web==null)
			;
		else
			if (Build.VERSION.SDK_INT >= 14) {
				int webZoom=web.getSettings().getTextZoom();
				lvl=(webZoom - 50) * 2 / 3;
			} else {
				WebSettings.TextSize webZoom=web.getSettings().getTextSize();
				switch (webZoom) {
					case SMALLEST :
						lvl=10;
						break;
					case SMALLER :
						lvl=30;
						break;
					case NORMAL :
						lvl=50;
						break;
					case LARGER :
						lvl=70;
						break;
					case LARGEST :
						lvl=90;
						break;
				}
			}
		return lvl;
	}
	
	void saveZoom() {
		int zoomLevelInt = convertZoomToControl();
		// Stored in the default shared preferences under the ZOOM_SEEK_POS key, which restoreZoom
		// reads back.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putInt(Pref.ZOOM_SEEK_POS.getValue(), zoomLevelInt).commit();
	}
	
	/**
	 * Applies the saved seek position to the WebView and moves the seek bar to it; moving the bar
	 * calls setTextZoom again through the listener. With no saved value it saves the current one
	 * first and recurses once, at which point the preference exists.
	 */
	void restoreZoom() {
		if ( (web!=null) && (zoomLvl!=null) ) {
			if (Prefs.isPrefExist(Pref.ZOOM_SEEK_POS, getApplicationContext())) {
				int lvlInt = Prefs.readInt(Pref.ZOOM_SEEK_POS, getApplicationContext());
				setTextZoom(lvlInt);
				zoomLvl.setProgress(lvlInt);
			} else {
				saveZoom();
				restoreZoom();
			}
		}
	}
	
	/**
	 * volatile because controlsTimer reads it on its own thread, while the UI thread changes it.
	 */
	volatile boolean isShowed=false;
	
	/**
	 * The outer check avoids posting needless work; the repeated check on the UI thread is the one
	 * that counts. stateChanging stays true until the grow animation ends, and every animation
	 * starts after 500 ms; the comments row animates only when it is usable.
	 */
	void animShowControlsIfNot() {
		if ((!stateChanging)&&(!isShowed)) {
			runOnUiThread(new Runnable() {
				public void run() {
					if ((!stateChanging)&&(!isShowed)) {
						stateChanging=true;
						if (!isActive) {
							isShowed=false;
							stateChanging=false;
							return;
						}
						setBottomControlsClickable(true);
						final Animation showAnimation = AnimationUtils.loadAnimation(NewsReadActivity.this, R.anim.grow_from_bottom);
						Animation popUpAnim = AnimationUtils.loadAnimation(NewsReadActivity.this, R.anim.grow_from_bottom);
						popUpAnim.setFillEnabled(true);
						popUpAnim.setFillAfter(true);
						popUpAnim.setFillBefore(true);
						int sOff=500;
						popUpAnim.setStartOffset(sOff);
						showAnimation.setFillEnabled(true);
						showAnimation.setFillAfter(true);
						showAnimation.setFillBefore(true);
						showAnimation.setStartOffset(sOff);
						showAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								stateChanging=true;
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								isShowed=true;
								stateChanging=false;
							}
						});
						zoomOverlay.setVisibility(View.VISIBLE);
						boolean otherSrcs=hasOthersSrcs();
						zoomOverlay.startAnimation(showAnimation);
						if (otherSrcs)
							otherSrcsBtn.startAnimation(popUpAnim);
						if ((offlinePageTxt!=null)&&commentsSupported)
							commentsLay.startAnimation(popUpAnim);
						navBar.startAnimation(popUpAnim);
					}
				}
			});
		}
	}
	
	volatile boolean stateChanging=false;
	
	/**
	 * Mirrors animShowControlsIfNot; when the shrink animation ends, hideControlsAtAll clears the
	 * flags and hides the overlay.
	 */
	void animHideControlsIfNot() {
		if (!stateChanging&&isShowed) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (!stateChanging&&isShowed) {
						stateChanging=true;
						if (!isActive) {
							isShowed=false;
							stateChanging=false;
							return;
						}
						setBottomControlsClickable(false);
						final Animation hideAnimation = AnimationUtils.loadAnimation(NewsReadActivity.this, R.anim.shrink_from_bottom);
						Animation popDownAnim = AnimationUtils.loadAnimation(NewsReadActivity.this, R.anim.shrink_from_bottom);
						popDownAnim.setFillEnabled(true);
						popDownAnim.setFillAfter(true);
						popDownAnim.setFillBefore(true);
						int sOff=500;
						popDownAnim.setStartOffset(sOff);
						hideAnimation.setFillEnabled(true);
						hideAnimation.setFillAfter(true);
						hideAnimation.setFillBefore(true);
						hideAnimation.setStartOffset(sOff);
						hideAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								stateChanging=true;
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								hideControlsAtAll();
							}
						});
						zoomOverlay.startAnimation(hideAnimation);
						boolean otherSrcs=hasOthersSrcs();
						if (otherSrcs)
							otherSrcsBtn.startAnimation(popDownAnim);
						if ((offlinePageTxt!=null)&&commentsSupported)
							commentsLay.startAnimation(popDownAnim);
						navBar.startAnimation(popDownAnim);
					}
				}
			});
		}
	}
	
	volatile long lastTouchTime=System.currentTimeMillis();
	
	// Hides the bottom controls after 5 seconds without touches
	final Runnable controlsTimer = new Runnable() {
		@Override
		public void run() {
			// Polls once a second until isActive is false (onStop) or the thread is interrupted
			// (onPause), so the controls hide between 5 and 6 seconds after the last activity.
			while(isActive) {
				long curTime=System.currentTimeMillis();
				if ( (curTime-lastTouchTime)>5000l )
					animHideControlsIfNot();
				// wait() on the runnable's own monitor acts as an interruptible one-second sleep;
				// nothing calls notify on it.
				synchronized (this) {
					try {
						wait(1000L);
					} catch (InterruptedException ex) {
						return;
					}
				}
			}
		}
	};
	
	Thread controlsThread=null;
	
	/**
	 * Keeps every followed link inside this WebView and switches to FULL_VERSION, which turns off
	 * pinch text zoom and zoom restoring.
	 */
	final class InsideWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading( final WebView webv, final String url ) {
			webv.loadUrl(url);
			loadType=DefaultLoadType.FULL_VERSION;
			return true;
		}
		
		public void onPageFinished(WebView view, String url)
		{
			// Each finished page allows two more zoom restores.
			restoreZoomCount=0;
			// The first time a page finishes for an article, the offline text is fetched in the
			// background and scanned for YouTube ids; a non-empty id set shows and enables the
			// video button.
			if (offlinePageTxt==null) {
				doOnUIThreadWhenTextReady(new Runnable() {
					@Override
					public void run() {
						if (offlinePageTxt!=null) {
							youtubeIds.clear();
							Matcher m1=YOUTUBE_EXTRACTOR.matcher(offlinePageTxt);
							while (m1.find()) {
								Matcher m1inside=YOUTUBE_EXTRACTOR2.matcher( m1.group() );
								if (m1inside.find()) {
									String youTubeId=m1inside.group(1);
									youtubeIds.add(youTubeId);
								}
							}
							if  (youtubeIds.size()>0) {
								videoBtn.setVisibility(View.VISIBLE);
								videoBtn.setOnClickListener(new View.OnClickListener() {
									public void onClick(View view) {
										showVideoPopup();
									}
								});
							}
						}
					}
				});
			}
			super.onPageFinished(view, url);
		}
	}
	
	/**
	 * Runs runnable on the UI thread once offlinePageTxt exists, downloading it on a low-priority
	 * thread if needed. The call is dropped, not queued, while a download is running or the
	 * activity is inactive, and the runnable never runs if the download fails. synchronized on the
	 * activity, so two calls cannot both start a download.
	 */
	synchronized void doOnUIThreadWhenTextReady(final Runnable runnable) {
		if ( (offlineInProgress) || (!isActive) )
			return;
		if ( offlinePageTxt!=null )
			runOnUiThread(runnable);
		else {
			offlineInProgress=true;
			new Thread(
				new Runnable() {
					@Override
					public void run() {
						Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
						URL sourceUrl=null;
						try {
							sourceUrl=new URL(newsUrl);
						} catch (MalformedURLException e) {
						}
						// Old comments are cleared so the next comments request parses the newly
						// downloaded text.
						comments.clear();
						if (sourceUrl==null) {
							offlinePageTxt=null;
							youtubeIds.clear();
							offlineInProgress=false;
							return;
						}
						
						offlinePageTxt=OfflineLoader.downloadOfflineText(sourceUrl);
						if (offlinePageTxt!=null) {
							offlinePageTxt=QUOTES_PAT.matcher(offlinePageTxt).replaceAll(" ");
							runOnUiThread(runnable);
						} else {
							youtubeIds.clear();
						}
						offlineInProgress=false;
					}
				}
			).start();
		}
	}
	
	/**
	 * volatile because the download thread clears it while UI-thread callers check it.
	 */
	volatile boolean offlineInProgress=false;
	
	/**
	 * The first pattern finds http, https or protocol-relative youtu.be and youtube.com links that
	 * end in an 11-character id; the second takes the id out of each match. youtubeIds is a set,
	 * so repeated links count once.
	 */
	static final Pattern YOUTUBE_EXTRACTOR = Pattern.compile("(http://|https://|//)(?:[0-9A-Z-]+\\.)?(?:youtu\\.be/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|</a>))[?=&+%\\w-]*", Pattern.CASE_INSENSITIVE);
	static final Pattern YOUTUBE_EXTRACTOR2 = Pattern.compile(".*(?:youtu.be/|v/|u/\\w/|embed/|watch\\?.*&?v=)([\\w\\-]{11})", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Lists each YouTube id as "Video n" under a disabled title item with id 2000; the items get
	 * ids 2001 upward in the set's iteration order. A tap maps the id back to that position by
	 * iterating the same set and opens the video 500 ms later.
	 */
	void showVideoPopup() {
		doOnUIThreadWhenTextReady(
			new Runnable() {
				@Override
				public void run() {
					if (offlinePageTxt!=null) {
						{
							final boolean hasYoutube;
							hasYoutube=(youtubeIds.size()>0);
							if (hasYoutube) {
								final QuickAction playVideoMenu=new QuickAction(NewsReadActivity.this, QuickAction.VERTICAL, isDark);
								
								if (hasYoutube) {
									ActionItem youtubeTitle = new ActionItem(2000, "YouTube", null);
									youtubeTitle.setDisabled(true);
									youtubeTitle.setSticky(true);
									playVideoMenu.addActionItem(youtubeTitle);
									int i=1;
									for(String s : youtubeIds) {
										ActionItem ytItem  = new ActionItem(2000+i, "Video "+i, getResources().getDrawable(R.drawable.play_video));
										ytItem.setDisabled(false);
										ytItem.setSticky(false);
										playVideoMenu.addActionItem(ytItem);
										i++;
									}
								}
								
								playVideoMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

									@Override
									public void onItemClick(QuickAction source, int pos, int actionId) {
										if ( (actionId<=2000)||(actionId>=3000)) {
											return;
										}
										final int videoPos=actionId-2000;
										
										int i=1;
										for(final String id : youtubeIds) {
											if (i==videoPos) {
												if (web!=null)
													web.postDelayed(new Runnable() {
														public void run() {
															openYouTubeVideo(id);
														}
													}, 500l);
												
												break;
											}
											i++;
										}
									}
									
								});
								
								playVideoMenu.show(videoBtn);
							}
						}
					}
				}
			}
		);
	}
	
	/**
	 * Tries the vnd.youtube scheme first, then the web watch URL, and shows a toast if neither
	 * intent is handled.
	 */
	void openYouTubeVideo(String videoId) {
		Intent youTubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
		youTubeIntent.putExtra("VIDEO_ID", videoId);
		try {
			UICommons.startActivity(NewsReadActivity.this, setIntentFlags(youTubeIntent));  
		} catch (ActivityNotFoundException ex) {
			try {
				UICommons.startActivity(NewsReadActivity.this, setIntentFlags( new Intent("android.intent.action.VIEW", Uri.parse("http://www.youtube.com/watch?v="+videoId) ) ) );
			} catch (ActivityNotFoundException ex2) {
				UICommons.showErrToast(NewsReadActivity.this, getResources().getString(R.string.no_youtube), Gravity.CENTER, 0, 0);
			}
		}
	}
	
	/**
	 * Launches the target in a new, cleared task.
	 */
	public static Intent setIntentFlags(Intent intent) {  
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
	}
	
	/**
	 * Shows a themed "Loading..." placeholder so the previous article disappears at once while the
	 * next one loads.
	 */
	void clearPage() {
		if (isDark) {
			web.loadData("<html><body style='background-color: #202020; color: #ffffff; margin: 10; padding: 10; overflow-x: hidden; overflow-y: hidden;'>&nbsp;Loading...</body></html>","text/html", "utf-8");
			web.setBackgroundColor( isDark ? Color.argb(255, 34, 34, 34) : Color.argb(255, 255, 255, 255));
		} else {
			web.loadData("<html><body style='background-color: #ffffff; color: #202020; margin: 10; padding: 10; overflow-x: hidden; overflow-y: hidden;'>&nbsp;Loading...</body></html>","text/html", "utf-8");
			web.setBackgroundColor( isDark ? Color.argb(255, 34, 34, 34) : Color.argb(255, 255, 255, 255));
		}
	}
	
	/**
	 * Uses the set filled by hasOtherSources; the button needs at least two distinct source URLs,
	 * a non-custom feed and a connection.
	 */
	boolean hasOthersSrcs() {
		return (offlineTxt2!=null) && (!customFeed) && (otherSources!=null) && (otherSources.size()>1) && (App.isOnline(NewsReadActivity.this));
	}
	
	private boolean hasOtherSources() {
		if (otherSources==null)
			otherSources=new HashSet<String>();
		otherSources.clear();
		final boolean processFeed = (offlineTxt2!=null) && (!customFeed) && (App.isOnline(NewsReadActivity.this)) ;
		if (processFeed) {
			int startIdx=offlineTxt2.indexOf(OTHER_SOURCES_URL_START);
			if (startIdx!=-1)
				startIdx=offlineTxt2.indexOf("http", startIdx-6);
			int patternLen=OTHER_SOURCES_URL_START.length();
			while(startIdx!=-1) {
				int endIdx=offlineTxt2.indexOf("\"", startIdx+patternLen);
				if (endIdx==-1)
					break;
				String foundUrl=offlineTxt2.substring(startIdx, endIdx); 
				otherSources.add(foundUrl);
				startIdx=offlineTxt2.indexOf(OTHER_SOURCES_URL_START, startIdx+patternLen);
				if (startIdx!=-1)
					startIdx=offlineTxt2.indexOf("http", startIdx-6);
			}
		}
		return processFeed && (otherSources.size() > 1);
	}
	
	/**
	 * Turns each collected link into its decoded redirect target and host name, dropping links
	 * that do not parse. The button stays invisible here and gets a handler only when two or more
	 * valid sources remain; animShowControlsIfNot makes it appear.
	 */
	private void addSourcesButtonIfNeeded() {
		final boolean add = hasOtherSources();
		
		if (add) {
			final List<String> sourcesNames=new ArrayList<String>(otherSources.size());
			final List<String> sourcesUrls=new ArrayList<String>(otherSources.size());
			for(String srcUrl: otherSources){
				try {
					int lastHttp=srcUrl.lastIndexOf("=http");
					if ( (lastHttp!=-1) && (lastHttp+10)<srcUrl.length() )
						srcUrl=Strings.decodeUrl(srcUrl.substring(lastHttp+1));
					URL url = new URL(srcUrl);
					sourcesUrls.add(srcUrl);
					sourcesNames.add(url.getHost());
				} catch (MalformedURLException e) {
				}
			}
			if (sourcesNames.size()>1) {
				otherSrcsBtn.clearAnimation();
				otherSrcsBtn.setVisibility( View.INVISIBLE );
				otherSrcsBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						lastTouchTime=System.currentTimeMillis();
						animShowControlsIfNot();
						showMoreSrcsPopup(sourcesNames, sourcesUrls);
					}
				});
			} else {
				otherSrcsBtn.clearAnimation();
				otherSrcsBtn.setVisibility( View.INVISIBLE );
				otherSrcsBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
					}
				});
			}
		}
	}
	
	/**
	 * Lists the sources under a disabled title item with id 5000, one item per source with id
	 * 5001+i, and checks the item whose URL contains the decoded current URL. Choosing one makes
	 * newsUrl point to it, clears the site flags, and forces loadFullBtn to false so performClick
	 * loads the text version of the chosen source.
	 */
	void showMoreSrcsPopup(final List<String> names, final List<String> urls) {
		final QuickAction moreSourcesMenu=new QuickAction(this, QuickAction.VERTICAL, isDark);
			
		ActionItem moreSourcesTitle = new ActionItem(5000, getString(R.string.more_srcs), null);
		moreSourcesTitle.setDisabled(true);
		moreSourcesTitle.setSticky(true);
		moreSourcesMenu.addActionItem(moreSourcesTitle);
		{
			int i=0;
			String curUrl=newsUrl;
			int lastHttp=curUrl.lastIndexOf("=http");
			if (lastHttp!=-1)
				curUrl=Strings.decodeUrl(curUrl.substring(lastHttp+1));
			for(String name:names){
				boolean isCurrent=urls.get(i).contains(curUrl);
				ActionItem sItem  = new ActionItem(5001+i, String.valueOf(i+1) + ". " + name, isCurrent ? getResources().getDrawable(R.drawable.chk_on) : getResources().getDrawable(R.drawable.chk_dis));
				sItem.setDisabled(false);
				sItem.setSticky(false);
				moreSourcesMenu.addActionItem(sItem);
				i++;
			}
		}
		
		moreSourcesMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if ( (actionId<=5000)||(actionId>=6000)) {
					return;
				}
				final int srcPos=actionId-5001;
				newsUrl=urls.get(srcPos);
				isRT=false;
            	isAS=false;
            	isD2=false;
            	commentsSupported = false;
            	loadFullBtn=false;
				fullButton.performClick();
			}
		});
		
		moreSourcesMenu.show(otherSrcsBtn);
	}
	
	/**
	 * The comments button is enabled only while the controls are shown, offline text exists and
	 * the site supports comments.
	 */
	void setBottomControlsClickable(boolean isClickable) {
		otherSrcsBtn.setEnabled(isClickable);
		otherSrcsBtn.setClickable(isClickable);
		commentsBtn.setEnabled(isClickable && (offlinePageTxt!=null) && commentsSupported);
		commentsBtn.setClickable(isClickable && (offlinePageTxt!=null) && commentsSupported);
		zoomLvl.setEnabled(isClickable);
		zoomLvl.setClickable(isClickable);
		zoomOverlay.setEnabled(isClickable);
		zoomOverlay.setClickable(isClickable);
	}
	
	/**
	 * Final state after hiding: controls disabled, flags cleared and the overlay invisible, which
	 * lets the next tap show them again.
	 */
	void hideControlsAtAll() {
		setBottomControlsClickable(false);
		isShowed=false;
		stateChanging=false;
		otherSrcsBtn.clearAnimation();
		commentsLay.clearAnimation();
		navBar.clearAnimation();
		zoomOverlay.clearAnimation();
		zoomOverlay.setVisibility(View.INVISIBLE);
	}
	
	void pbShowHide(int curProgress) {
		// Progress of 100 or more hides the bar; anything lower shows it.
		if (curProgress>=100) {
			if (pb.getVisibility()!=View.GONE)
				pb.setVisibility(View.GONE);
		} else {
			if (pb.getVisibility()!=View.VISIBLE)
				pb.setVisibility(View.VISIBLE);
		}
	}
	
	void openComments() {
		if (comments.isEmpty())
			UICommons.showErrToast(NewsReadActivity.this, getString(R.string.no_comments), Gravity.CENTER, 0, 0);
		else
			showCommentsDialog();
	}
	
	/**
	 * The wait window is anchored to the WebView. Its layout follows the theme: CLASSIC_BLACK,
	 * CLASSIC_WHITE and NEWSPAPER have their own layouts, and any other theme uses the ICS one.
	 */
	public void showProgressDlg(int msgResId) {
    	dlg=new CustomWaitWindow(web);
    	dlg.setText(getResources().getString(msgResId));
    	dlg.setContentView( (uiTheme==UIStyle.CLASSIC_BLACK) ? R.layout.custom_progress_bar_black : 
    		( (uiTheme==UIStyle.CLASSIC_WHITE) ? R.layout.custom_progress_bar : 
    			      ( (uiTheme==UIStyle.NEWSPAPER) ? R.layout.custom_progress_bar_np :  R.layout.custom_progress_bar_ics )
    		)
    	, false);
    	dlg.setBackgroundDrawable(getResources().getDrawable(R.drawable.dim_triangle));
    	dlg.disableProgress();
    	dlg.show();
    }
	
	/**
	 * The last wait window shown; onStop and the Back key dismiss it while it is on screen.
	 */
	CustomWaitWindow dlg=null;
	
	/**
	 * Shows comments in a dialog list whose rows open their link in the browser. The adapter is
	 * notified again 4 s and 6 s after opening, so the list redraws from the comments list twice.
	 */
	public void showCommentsDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
   	    View layout = inflater.inflate(R.layout.comments_dlg, (ViewGroup) findViewById(R.id.my_comments));
   	    
   	    ListView lv2=(ListView)layout.findViewById(R.id.id_small_station_list);
   	    final CommentsAdapter ca;
   	    
   	    if (lv2!=null) {
	    	ca = new CommentsAdapter(this, R.layout.small_custom_list_row, comments, isDark);
			lv2.setAdapter(ca);
			lv2.postDelayed(
				new Runnable() {
					public void run() {
						ca.notifyDataSetChanged();
					}
				}, 4000l);
			lv2.postDelayed(
				new Runnable() {
					public void run() {
						ca.notifyDataSetChanged();
					}
				}, 6000l);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.gravity=Gravity.CENTER_HORIZONTAL;
			lp.setMargins(0, 0, 0, 0); 
			lv2.setLayoutParams(lp);
			lv2.setCacheColorHint(0x00000000);
			lv2.setVerticalScrollBarEnabled(true);
			lv2.setScrollbarFadingEnabled(true);
			lv2.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			lv2.setDivider(getResources().getDrawable(R.drawable.transparent));
			lv2.setDividerHeight(Math.round (4.f * getResources().getDisplayMetrics().density) );
			lv2.setSelector(R.drawable.transparent);
			lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> av,	final View arg1, int position, long arg3) {
					openInBrowser( comments.get(position).getLink() );
				}
			});
   	    }
        
   	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        
        final String title=getString(R.string.commentz);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
			}
		});
        
        builder.setPositiveButton(R.string.commentz_cloze, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
            
        builder.create().show();
    }
	
	/**
	 * Feeds of the current tab in panel order; markAsRead updates its entries from a background
	 * task.
	 */
	List<OfflineFeed> sideFeeds = null;
	OfflineFeed nxt=null;
	OfflineFeed prev=null;
	/**
	 * The article body from the offileTxt extra; loadRss wraps it in the template.
	 */
	String offlineTxt=null;
	/**
	 * For non-custom feeds, the feed text from offileTxt2; only hasOtherSources reads it, to find
	 * alternative outlets.
	 */
	String offlineTxt2=null;
	String title=null;
	String catName=null;
	boolean customFeed=false;
	volatile boolean isBackToSearch=false;
	boolean isDark=false;
	WebView web=null;
	float oldDist=0.f;
	int oldZoom = 50;
	boolean panningMode=false;
	/**
	 * Downloaded page text with quotes removed; it is the input for comment parsing and YouTube
	 * scanning, and null means it is not loaded yet.
	 */
	volatile String offlinePageTxt=null;
	final Set<String> youtubeIds = new HashSet<String>();
	DefaultLoadType loadType=DefaultLoadType.RSS_TEXT;
	ProgressBar pb=null;
	TextView headerTxt=null;
	float zoomKoef=1.f;
	/**
	 * true means the next full-button press loads the live page; false means it loads the text
	 * version.
	 */
	boolean loadFullBtn=true;
	volatile boolean loadInProgress=false;
	volatile boolean txtInProgress=false;
	View fullButton=null;
	ImageButton videoBtn=null;
	ImageButton otherSrcsBtn=null;
	LinearLayout commentsLay=null;
	Button commentsBtn = null;
	private Set<String> otherSources = null;
	final List<Comment> comments = new ArrayList<Comment>();
	String imgUrl = null;
	boolean isRT=false;
	boolean isAS=false;
	boolean isD2=false;
	LinearLayout upReadHint=null;
	LinearLayout downReadHint=null;
	LinearLayout navBar=null;
	SeekBar zoomLvl=null;
	View zoomOverlay=null;
	/**
	 * Static, so it survives across instances; onDestroy compares it with hashCode to decide
	 * whether to blank newsUrl.
	 */
	static int activeClassHash=-1;
	ImageButton favBtn=null;
	/**
	 * Favorite change waiting to be reported: Back passes it to MainScreen, or firstInit turns it
	 * into the update preference flag.
	 */
	Long lastFavId=null;
	Boolean lastFavState = null; 
	UIStyle uiTheme=UIStyle.CLASSIC_WHITE;
	volatile boolean isActive=false;
	float lastX=0;
	float lastY=0;
	/**
	 * Static and shared by all instances of this activity; the background threads and delayed
	 * runnables read it when they run, not when they were scheduled.
	 */
	static String newsUrl = null;
    
    /**
     * The site list must match the parser selection in the comments button handler; a site listed
     * here without a parser there would show an empty comments result.
     */
    boolean commentsSupported() {
    	boolean rv=false;
    	if ( (isRu) && (newsUrl!=null) ) {
	    	if (newsUrl.contains("aftershock")) {
	    		rv=true;
	    	} else 
	    		if (newsUrl.contains("astronews.ru")) {
	    			rv=true;
	    		} else
	    			if (newsUrl.contains("topwar.ru")) {
	    				rv=true;
	    			} else
	    				if (newsUrl.contains("4pda.ru")) {
	    					rv=true;
	    				} else
	    					if (newsUrl.contains("drive.ru")) {
	    						rv=true;
	    					}
    	}
    	return rv;
    }
	
    boolean commentsSupported = false;
    boolean isRu = false;
}
