/*
 * Screen listing the banned entries kept in the BAN_LIST preference. It reads the preference
 * string, splits it into entries and wraps each one as an OfflineFeed so that NewsAdapter can show
 * it. Tapping a row opens the unban menu for that entry. The list is rebuilt in onStart and on
 * configuration change, so it follows the current preference. The static foundFeeds list is shared
 * by the adapter and the click handler and is cleared in onDestroy.
 */
package com.blogspot.dordenix.pronews;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.adapters.NewsAdapter;
import com.blogspot.dordenix.pronews.commons.ContextMenuBuilder;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.UIStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class BanActivity extends Activity {

    /**
     * The same list instance backs the adapter and is read by position in the click handler;
     * decodeBanList refills it in place.
     */
    static volatile List<OfflineFeed> foundFeeds = null;

    private ListView uiList = null;

    private UIStyle uiTheme = UIStyle.CLASSIC_WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	overridePendingTransition(R.anim.fade_in, R.anim.disappear);

	UICommons.initUILanguage(this);

	boolean isDark = true;
	uiTheme = UIStyle.fromValue(Prefs.readString(Pref.UI_THEME, getApplicationContext()));
	// The two dark styles pick the dark title bar and layout; any other theme gets the light ones.
	isDark = uiTheme == UIStyle.ANDROID_ICS || uiTheme == UIStyle.CLASSIC_BLACK;

	setTheme(isDark ? R.style.CustomTitleBarDark : R.style.CustomTitleBar);
	setContentView(isDark ? R.layout.search_screen_dark : R.layout.search_screen);

	/* show list with banned items */
	uiList = (ListView) findViewById(R.id.search_list);
	uiList.setSelector(R.drawable.transparent);
	findViewById(R.id.id_news_search).setBackgroundColor(getBgColorForCurTheme());
	findViewById(R.id.bottom_search).setVisibility(View.GONE);
	preConfigureUiList();
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
	overridePendingTransition(R.anim.fade_in, R.anim.disappear);
    }

    @Override
    protected void onStart() {
	super.onStart();
	initUiList();
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	uiList = null;
	if (foundFeeds != null) {
	    foundFeeds.clear();
	}
	foundFeeds = null;
	NewsReadActivity.myGc();
    }

    private void preConfigureUiList() {
	uiList.setWillNotDraw(true);
	View emptyView = findViewById(R.id.emptyView);
	uiList.setEmptyView(emptyView);
	TextView emptyText = (TextView) emptyView;
	emptyText.setText(R.string.ban_empty);
	emptyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
	emptyText.setPadding(25, 25, 25, 25);
	uiList.setVerticalScrollBarEnabled(true);
	uiList.setScrollbarFadingEnabled(true);
	uiList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

	// transparent divider used as spacing between items
	uiList.setDivider(getResources().getDrawable(R.drawable.transparent));
	// A 5 dp spacing in pixels: at density 2 it is 10 px, and the bottom margin is (10 / 3) * 2 =
	// 6 px by integer division.
	int pageMarginPx = Math.round(5 * getResources().getDisplayMetrics().density);
	uiList.setDividerHeight(pageMarginPx);

	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) uiList.getLayoutParams();
	params.gravity = Gravity.CENTER_HORIZONTAL;
	params.leftMargin = pageMarginPx;
	params.topMargin = pageMarginPx;
	params.bottomMargin = (pageMarginPx / 3) * 2;
	params.rightMargin = pageMarginPx;
	uiList.setLayoutParams(params);

	uiList.setBackgroundColor(getBgColorForCurTheme());
	// The cache hint matches the background so the list does not show another color while
	// scrolling.
	uiList.setCacheColorHint(getBgColorForCurTheme());
	uiList.setDrawingCacheBackgroundColor(getBgColorForCurTheme());
    }

    int getBgColorForCurTheme() {
	boolean isDark = uiTheme == UIStyle.ANDROID_ICS || uiTheme == UIStyle.CLASSIC_BLACK;
	return isDark ? 0xFF222222 : 0xFFDADADA;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	// Back opens MainScreen and finishes this screen; the event is then still passed on to the
	// superclass.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    Intent mainAct = new Intent(BanActivity.this, MainScreen.class);
	    UICommons.startActivity(BanActivity.this, mainAct);
	    finish();
	}
	return super.onKeyDown(keyCode, event);
    }

    public void initUiList() {
	if (foundFeeds == null) {
	    foundFeeds = new ArrayList<OfflineFeed>();
	}
	decodeBanList();
	// A new adapter is set on every call, so a rebuild after onStart or a rotation shows the
	// freshly decoded list.
	NewsAdapter adapter = new NewsAdapter(this, 482311, foundFeeds);
	uiList.setAdapter(adapter);
	uiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(final AdapterView<?> adapterView,
		    final View view, final int position, final long id) {
		OfflineFeed feed = foundFeeds.get(position);
		ContextMenuBuilder.showUnbanMenu(feed.getFeedHeader(),
			BanActivity.this, view);
	    }
	});
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	initUiList();
    }

    void decodeBanList() {
	String banListStr = Prefs.readString(Pref.BAN_LIST, getApplicationContext());
	// A stored "0" means no bans and is treated like an empty string.
	if ("0".equals(banListStr)) {
	    banListStr = "";
	}
	String[] banArrOld = banListStr.split("xJOPPAx");
	List<String> lst = null;
	// Splitting an empty string gives one empty element, which would become a blank row; this
	// turns that case into an empty list.
	if (banArrOld.length == 1 && "".equals(banArrOld[0])) {
	    lst = new ArrayList<String>();
	} else {
	    lst = Arrays.asList(banArrOld);
	}

	List<OfflineFeed> feeds = new ArrayList<OfflineFeed>();
	long counter = 0;
	// Each entry becomes a feed with ids 1, 2, … in stored order, and its text fills the header,
	// text and offline text; two entries give feeds 1 and 2. setInited is called after all fields
	// are set.
	for (String entry : lst) {
	    OfflineFeed feed = new OfflineFeed();
	    feed.setFeedId(++counter);
	    feed.setCatId(null);
	    feed.setFavorite(false);
	    feed.setFeedPic(null);
	    feed.setPlusOneCouner(0L);
	    feed.setUserPlusOne(false);
	    feed.setReaded(false);
	    feed.setFeedHeader(entry);
	    feed.setFeedSourceUrl(null);
	    feed.setOriginalFeedTime(new Date());
	    feed.setFeedText(entry);
	    feed.setFullOfflineTxt(entry);
	    feed.setLastUpdateTime(new Date());
	    feeds.add(feed);
	    feed.setInited();
	}
	// The feeds are built in a separate list and then copied into foundFeeds, which keeps the list
	// instance the adapter and listener already hold.
	foundFeeds.clear();
	foundFeeds.addAll(feeds);
    }
}
