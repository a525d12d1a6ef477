/*
 * Lets the user type a query, fetches matching feeds from a web feed-search service on a
 * background task, and shows them as a tappable list that opens the chosen feed in
 * NewsSearchActivity. asyncSearch stores the query in the static searchText, shows a wait window
 * and hands this activity to BackgroundTaskExecutor. executeBackgroundTask builds the request and
 * parses the JSON answer into OfflineFeed items in the static foundFeeds. onBackgroundTaskComlete
 * then dismisses the window and rebuilds the adapter on the UI thread. The two static volatile
 * fields pass data between the worker and the UI, and onDestroy resets them.
 */
package com.blogspot.dordenix.pronews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.adapters.NewsAdapter;
import com.blogspot.dordenix.pronews.async.AsyncCallback;
import com.blogspot.dordenix.pronews.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.pronews.commons.CustomWaitWindow;
import com.blogspot.dordenix.pronews.commons.HttpWrapper;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.UIStyle;
import com.blogspot.dordenix.pronews.exception.AppException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search Google Feeds
 */
public final class RssSearchActivity extends Activity implements AsyncCallback {
    /**
     * Request template whose {LANG}, {USER_IP} and {SEARCH_QUE} placeholders are replaced with
     * replaceAll in executeBackgroundTask, the last one with an already URI-encoded query.
     */
    public static final String RSS_SEARCH_URL = "https://ajax.googleapis.com/ajax/services/feed/find?v=1.0&hl={LANG}&userip={USER_IP}&q={SEARCH_QUE}";

    /**
     * One-character class of punctuation (period, hyphen, pipe, colon, comma, exclamation mark,
     * semicolon, em dash and en dash) that marks where cutBeautyTitle cuts a title short.
     */
    private static final Pattern FINAL_CHARS_PAT = Pattern.compile("[\\.\\-\\|\\:\\,\\!\\;\u2014\\\u2013]");

    /**
     * What we search
     */
    static volatile String searchText = null;

    /**
     * What we found
     */
    @SuppressWarnings("PMD.UseConcurrentHashMap")
    static volatile List<OfflineFeed> foundFeeds = null;

    /**
     * Visual control to show data
     */
    private ListView uiList = null;

    /**
     * Query input; its editor action and the search button both start asyncSearch with its current
     * text.
     */
    private EditText searchField = null;

    /**
     * Search in process dialog
     */
    CustomWaitWindow dlg = null;

    private UIStyle uiTheme = UIStyle.CLASSIC_WHITE;

    /**
     * Time in milliseconds of the last accepted editor action, used to drop editor actions that
     * come within 3000 ms of it; the search button does not check or update it.
     */
    long lastActionTs = 0L;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fade_in, R.anim.disappear);

        UICommons.initUILanguage(this);
        uiTheme = UIStyle.fromValue(Prefs.readString(Pref.UI_THEME, getApplicationContext()));
        // Dark means ANDROID_ICS or CLASSIC_BLACK, the same rule getBgColorForCurTheme uses for
        // the background colour.
        final boolean isDark = uiTheme == UIStyle.ANDROID_ICS || uiTheme == UIStyle.CLASSIC_BLACK;
        // setTheme has to run before setContentView so the inflated layout gets the chosen title
        // bar style.
        setTheme(isDark ? R.style.CustomTitleBarDark : R.style.CustomTitleBar);
        setContentView(isDark ? R.layout.search_screen_dark : R.layout.search_screen);

        dlg = null;
        uiList = (ListView) findViewById(R.id.search_list);
        uiList.setSelector(R.drawable.transparent);
        findViewById(R.id.id_news_search).setBackgroundColor(getBgColorForCurTheme());

        findViewById(R.id.save_btn).setVisibility(View.GONE);

        searchField = (EditText) findViewById(R.id.search_text);
        searchField.setHint(getString(R.string.rss_hint));
        final Button searchBtn = (Button) findViewById(R.id.search_btn);

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {//NOPMD

                    public boolean onEditorAction(final TextView textView, final int actionId,
                            final KeyEvent event) {
                        // An action is accepted only if at least 3000 ms have passed since the
                        // last accepted one; true is returned either way, so an ignored action is
                        // still consumed.
                        if (lastActionTs <= (System.currentTimeMillis() - 3000L)) {
                            lastActionTs = System.currentTimeMillis();
                            hideSoftKeyboard(searchField);
                            asyncSearch(searchField.getText().toString());
                        }

                        return true;
                    }
                });

        searchBtn.setOnClickListener(new View.OnClickListener() {//NOPMD

                    public void onClick(final View view) {
                        hideSoftKeyboard(searchField);
                        asyncSearch(searchField.getText().toString());
                    }
                });

        // The list is styled once and then bound to foundFeeds, which initUiList replaces with an
        // empty list when it is null.
        preConfigureUiList();
        initUiList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.fade_in, R.anim.disappear);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiList = null;
        searchField = null;
        dlg = null;
        // The statics belong to the class, not the instance, so clearing them here makes a later
        // instance start with no query and an empty list; clear() also empties the list the
        // current adapter was given.
        searchText = null;
        if (foundFeeds != null) {
            foundFeeds.clear();
        }
        foundFeeds = null;

        // run GC
        NewsReadActivity.myGc();
    }

    private void preConfigureUiList() {
        uiList.setWillNotDraw(true);
        uiList.setEmptyView(findViewById(R.id.emptyView));

        uiList.setVerticalScrollBarEnabled(true);
        uiList.setScrollbarFadingEnabled(true);
        uiList.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);

        uiList.setDivider(getResources().getDrawable(R.drawable.transparent));

        final float density = getResources().getDisplayMetrics().density;
        // A 5 dp margin in pixels: density 2.0 gives 10 px and density 1.5 gives round(7.5) = 8
        // px. The bottom margin uses integer division, so 10 becomes (10 / 3) * 2 = 6 and 8
        // becomes 4.
        final int pageMarginPx = Math.round(5.0F * density);
        uiList.setDividerHeight(pageMarginPx);

        // The cast holds only while the list's parent in the inflated layout is a LinearLayout.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) uiList
                .getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.leftMargin = pageMarginPx;
        params.topMargin = pageMarginPx;
        params.bottomMargin = (pageMarginPx / 3) * 2;
        params.rightMargin = pageMarginPx;
        uiList.setLayoutParams(params);

        uiList.setBackgroundColor(getBgColorForCurTheme());
        // The cache colour hint and drawing cache background match the list background, so
        // scrolling rows are drawn on the same fill.
        uiList.setCacheColorHint(getBgColorForCurTheme());
        uiList.setDrawingCacheBackgroundColor(getBgColorForCurTheme());
    }

    int getBgColorForCurTheme() {
        final boolean isDark = uiTheme == UIStyle.ANDROID_ICS || uiTheme
                == UIStyle.CLASSIC_BLACK;
        // Opaque ARGB greys: 0xFF222222 for the dark themes, 0xFFDADADA for all others.
        return isDark ? 0xFF222222 : 0xFFDADADA;
    }

    /**
     * Reached through BackgroundTaskExecutor after asyncSearch has set searchText. On success
     * foundFeeds holds a new list, which may be empty. On any failure foundFeeds is set to null
     * and an error toast is posted to the UI thread.
     */
    public void executeBackgroundTask() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        try {
            final String lang = UICommons.getUserLocale(this).getLanguage();
            final String searchPrefix = getString(R.string.read_news_activity_title);
            final String userIp = App.getDeviceIPAddress(true);
            // The localized activity title is added to the query unless it is "News". For example,
            // "mars" with the title "Noticias" becomes "mars, Noticias", which Uri.encode turns
            // into "mars%2C%20Noticias".
            final boolean usePrefix = !"News".equals(searchPrefix);
            final String searchQue =
                    Uri.encode(searchText + (usePrefix ? (", " + searchPrefix) : ""));
            // Uri.encode escapes '$' and '\', so the encoded query cannot be read as a group
            // reference by replaceAll.
            final String reqUrl = RSS_SEARCH_URL.replaceAll("\\{LANG\\}", lang)
                    .replaceAll("\\{USER_IP\\}", userIp).replaceAll("\\{SEARCH_QUE\\}", searchQue);
            final URL url = new URL(reqUrl);

            // A null body, a responseStatus other than 200 or missing entries each throw
            // AppException, which ends in the catch below just like network and JSON errors.
            final String jsonTxt = HttpWrapper.getInstance().downloadText(url, false);
            if (jsonTxt == null) {
                throw new AppException("No data");
            }
            final JSONObject json = new JSONObject(jsonTxt);
            if (json == null) {
                throw new AppException("No data");
            }
            final int statusCode = json.getInt("responseStatus");
            if (statusCode != 200) {
                throw new AppException("Bad response");
            }
            final JSONObject data = json.getJSONObject("responseData");
            final JSONArray entries = data.getJSONArray("entries");
            if (entries == null) {
                throw new AppException("No data in response");
            }
            final int len = entries.length();

            if (len > 0) {
                foundFeeds = new ArrayList<OfflineFeed>();
                // Feed ids are made up locally. The counter is pre-incremented, so the first entry
                // to reach setFeedId gets 140909. An entry then dropped for a malformed URL has
                // still used up its number.
                long counter = 140908L;

                for (int i = 0; i < len; i++) {
                    final JSONObject iobj = entries.getJSONObject(i);

                    if (iobj == null) {
                        continue;
                    }

                    String eUrl = iobj.getString("url");
                    String eTtl = iobj.getString("title");
                    if (eUrl == null || eTtl == null || eUrl.trim().length() < 5
                            || eTtl.trim().length() < 5) {
                        continue;
                    }

                    String eDesc = iobj.optString("contentSnippet");
                    // Html.fromHtml turns markup and entities in the title and snippet into plain
                    // text before they are stored.
                    eTtl = Html.fromHtml(eTtl).toString();
                    if (eDesc != null) {
                        eDesc = Html.fromHtml(eDesc).toString();
                    }

                    final OfflineFeed offlineFeed = new OfflineFeed();
                    offlineFeed.setFeedId(++counter);
                    offlineFeed.setCatId(null);
                    offlineFeed.setFavorite(false);
                    offlineFeed.setFeedPic(null);
                    offlineFeed.setPlusOneCouner(0L);
                    offlineFeed.setUserPlusOne(false);
                    offlineFeed.setReaded(false);
                    offlineFeed.setFeedHeader(eTtl);
                    try {
                        offlineFeed.setFeedSourceUrl(new URL(eUrl));//NOPMD
                    } catch (MalformedURLException ex) {//NOPMD
                        continue;
                    }
                    offlineFeed.setOriginalFeedTime(new Date());
                    offlineFeed.setFeedText(eDesc);
                    offlineFeed.setFullOfflineTxt(eDesc);
                    offlineFeed.setLastUpdateTime(new Date());
                    foundFeeds.add(offlineFeed);
                    // Each item is prepared for display on the worker thread and only then marked
                    // inited.
                    NewsAdapter.prepareItem(offlineFeed, false, this, false);
                    offlineFeed.setInited();
                }

            } else {
                // No matches give an empty list rather than null, so only the catch below leaves
                // foundFeeds null.
                foundFeeds = new ArrayList<OfflineFeed>();
            }
        } catch (Exception ex) {//NOPMD
            // Null marks a failure. initUiList later turns it into an empty list, so the empty
            // view shows after the error toast.
            foundFeeds = null;
            runOnUiThread(new Runnable() {//NOPMD

                        public void run() {
                            UICommons.showErrToast(RssSearchActivity.this, getResources()
                                    .getString(R.string.net_err), Gravity.CENTER, 0, 0);
                        }
                    });
        }
    }

    /**
     * Both UI changes are posted with runOnUiThread. The uiList check skips the rebuild once
     * onDestroy has cleared the list.
     */
    public void onBackgroundTaskComlete() {
        if (dlg != null && dlg.isOnScreen()) {
            runOnUiThread(new Runnable() {//NOPMD

                        public void run() {
                            dlg.dismiss();
                        }
                    });
        }

        runOnUiThread(new Runnable() {//NOPMD

                    public void run() {
                        if (uiList != null) {
                            initUiList();
                        }
                    }
                });
    }

    void asyncSearch(final String searchTxt) {
        // An empty query only shows a toast and starts no task, so searchText keeps its previous
        // value.
        if (Strings.isEmpty(searchTxt)) {
            UICommons.showErrToast(this, getResources().getString(R.string.empty_query),
                    Gravity.CENTER, 0, 0);
            return;
        }

        showProgressDlg(R.string.searching_txt);

        // searchText must be set before execute, since executeBackgroundTask reads the query only
        // from this static field.
        searchText = searchTxt;
        new BackgroundTaskExecutor().execute(this);
    }

    public void showProgressDlg(final int msgResId) {
        // The wait window is anchored on the list. Its layout follows the theme, and ANDROID_ICS
        // or any style not named here gets the ICS layout.
        dlg = new CustomWaitWindow(uiList);
        dlg.setText(getResources().getString(msgResId));

        dlg.setContentView(uiTheme == UIStyle.CLASSIC_BLACK ? R.layout.custom_progress_bar_black
                : uiTheme == UIStyle.CLASSIC_WHITE ? R.layout.custom_progress_bar
                : uiTheme == UIStyle.NEWSPAPER ? R.layout.custom_progress_bar_np
                        : R.layout.custom_progress_bar_ics, false);

        dlg.setBackgroundDrawable(getResources().getDrawable(R.drawable.dim_triangle));
        dlg.disableProgress();
        dlg.show();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Dismissing here stops the window from staying up after the activity leaves the screen;
        // onBackgroundTaskComlete then sees it is not on screen and skips its own dismiss.
        if (dlg != null && dlg.isOnScreen()) {
            dlg.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back dismisses the wait window, opens MainScreen and finishes this activity. There is no
        // return here, so the key also reaches super.onKeyDown at the end.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (dlg != null && dlg.isOnScreen()) {
                dlg.dismiss();
            }

            final Intent mainAct = new Intent(this, MainScreen.class);
            UICommons.startActivity(this, mainAct);
            finish();
        }

        // handle search key
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // showSoftKeyboard toggles the keyboard, so a second press of the search key hides it
            // again.
            showSoftKeyboard(searchField);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("unchecked")
    void initUiList() {
        // A null left by a failed search or by onDestroy becomes an empty list, so the adapter
        // always gets a list.
        if (foundFeeds == null) {
            foundFeeds = new ArrayList<OfflineFeed>();
        }
        // The adapter keeps the list object it is given, so a list that a later search assigns to
        // foundFeeds shows only after initUiList runs again.
        final NewsAdapter nad = new NewsAdapter(this, 482311, foundFeeds);
        uiList.setAdapter(nad);

        uiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {//NOPMD

                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                        // The click reads the list handed to the adapter, not the static foundFeeds
                        // that a running search may replace.
                        final OfflineFeed feed = nad.getItem(position);
                        final Intent insideViewIntent =
                                new Intent(RssSearchActivity.this, NewsSearchActivity.class);
                        // The source URL and the header shortened by cutBeautyTitle go to
                        // NewsSearchActivity as the "url" and "title" extras.
                        insideViewIntent.putExtra("url", feed.getFeedSourceUrl().toString());
                        insideViewIntent.putExtra("title", cutBeautyTitle(feed.getFeedHeader()));
                        UICommons.startActivity(RssSearchActivity.this, insideViewIntent);
                    }
                });
    }

    void hideSoftKeyboard(final EditText editText) {
        final InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    void showSoftKeyboard(final EditText editText) {
        final InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED with toggleSoftInputFromWindow shows the keyboard when it is hidden and
        // hides it when it is shown.
        imm.toggleSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // This callback means the activity was kept through the configuration change, so the
        // adapter is rebuilt to lay out the rows again.
        initUiList();
    }

    /**
     * Titles shorter than 30 characters come back unchanged. Longer ones are rebuilt word by word
     * from the trimmed title, split on single whitespace characters. For example, "Scientists
     * discover water on Mars: new study" gives "Scientists discover " (20), "water " (26) and "on
     * " (29). "Mars:" would reach 34 and every later word passes 30, so the result is "Scientists
     * discover water on".
     */
    String cutBeautyTitle(final String longTitle) {
        if (longTitle == null || longTitle.length() < 30) {
            return longTitle;
        }

        final String[] words = longTitle.trim().split("\\s");
        final StringBuilder sb = new StringBuilder("");

        int totalLen = 0;
        int wordNum = 0;
        final int wordsCnt = words.length;

        while (totalLen <= 30 && wordNum < wordsCnt) {
            // While the text is at most 20 characters, words are added with no length check, so
            // one long word can push the result past 30.
            if (totalLen <= 20) {
                // A word containing a mark from FINAL_CHARS_PAT ends the title: only its part
                // before the mark is added, and the loop stops.
                final String lastWord = containsFinalChars(words[wordNum]);
                if (lastWord != null) {
                    sb.append(lastWord);
                    break;
                }
                sb.append(words[wordNum]).append(" ");
                totalLen = sb.length();
                wordNum++;
                continue;
            }

            final int wlen = words[wordNum].length();
            if (wlen + totalLen <= 30) {
                final String lastWord = containsFinalChars(words[wordNum]);
                if (lastWord != null) {
                    sb.append(lastWord);
                    break;
                }
                sb.append(words[wordNum]).append(" ");
                totalLen = sb.length();
                wordNum++;
                continue;
            } else {
                // A word that would pass 30 is skipped but the loop goes on, so a later, shorter
                // word can still be added.
                totalLen = sb.length();
                wordNum++;
                continue;
            }
        }

        return sb.toString().trim();
    }

    /**
     * Returns the part of inp before its first mark from FINAL_CHARS_PAT, or null when inp is
     * null, empty or has no such mark. For example, "Mars:" gives "Mars", "U.S." gives "U" and
     * ",x" gives "". The match is one character, so end() - 1 is its start.
     */
    String containsFinalChars(final String inp) {
        String res = null;

        if (inp != null && inp.length() >= 1) {
            final Matcher matcher = FINAL_CHARS_PAT.matcher(inp);

            if (matcher.find()) {
                int endC = matcher.end() - 1;
                if (endC < 0) {
                    endC = 0;
                }

                res = inp.substring(0, endC);
            }
        }

        return res;
    }

}
