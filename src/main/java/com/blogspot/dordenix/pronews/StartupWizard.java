/*
 * Runs a four-page setup wizard and writes the choices to the default shared preferences and the
 * news database. The pages are the news language, built-in sources, user-added feeds, and app and
 * widget settings. Two stacks hold the page layouts: nextScreen moves the top pending page onto
 * the visited stack and rebuilds it, and prevScreen moves it back. The size of the visited stack
 * is the 1-based page number that indexes the button and title arrays. List reorders and toggles
 * stay in memory until a page change saves them. Adding a feed starts a background probe that
 * detects RSS or Atom, stores the source and reloads the page on the UI thread.
 */
package com.blogspot.dordenix.pronews;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.adapters.NewsSourceAdapter;
import com.blogspot.dordenix.pronews.async.AsyncCallback;
import com.blogspot.dordenix.pronews.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.pronews.commons.ContextMenuBuilder;
import com.blogspot.dordenix.pronews.commons.CustomWaitWindow;
import com.blogspot.dordenix.pronews.commons.Painter;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Scheduler;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.compatability.DraggableListView;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.WeatherItem;
import com.blogspot.dordenix.pronews.enums.DefaultLoadType;
import com.blogspot.dordenix.pronews.enums.FeedType;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.UIStyle;
import com.blogspot.dordenix.pronews.enums.WdgtStyle;
import com.blogspot.dordenix.pronews.exception.OutOfDateException;
import com.blogspot.dordenix.pronews.rss.RSSFeed;
import com.blogspot.dordenix.pronews.rss.RSSReader;
import com.blogspot.dordenix.pronews.service.NewsUpdaterService;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

/**
 * Acts as its own AsyncCallback: asyncFeedTest passes this activity to the executor, and
 * executeBackgroundTask and onBackgroundTaskComlete do the probe work. The fields testSource and
 * dlg carry state between the code that starts the probe and the code that finishes it; UI work
 * from the probe goes through runOnUiThread.
 */
public final class StartupWizard extends Activity implements AsyncCallback {

    /**
     * Pages not yet shown, with the next one on top. onCreate fills it so the welcome layout is on
     * top and the finish layout at the bottom, giving exactly four pages in order.
     */
    private final Stack<Integer> wizardNextScreens = new Stack<Integer>();
    /**
     * Pages shown so far, with the current page on top. Its size is the current page number, 1 to
     * 4, and every lookup in nextButtons, prevButtons and screenTitles subtracts one from that
     * size.
     */
    final Stack<Integer> wizardPrevScreens = new Stack<Integer>();

    /**
     * Next-button ids in page order. Each layout has its own button, so entry i must belong to the
     * layout of page i + 1; otherwise findViewById finds nothing in the inflated page.
     */
    private final int[] nextButtons = new int[] {R.id.setup_button_next_01, R.id.setup_button_next_02,
            R.id.setup_button_next_03, R.id.setup_button_next_04};

    /**
     * Prev-button ids in page order, indexed the same way as nextButtons.
     */
    private final int[] prevButtons = new int[] {R.id.setup_button_prev_01, R.id.setup_button_prev_02,
            R.id.setup_button_prev_03, R.id.setup_button_prev_04};

    /**
     * Activity titles in page order; setTitle picks the entry for the page just shown.
     */
    private final int[] screenTitles = new int[] {R.string.wizard_1st_screen_welcome_01,
            R.string.wizard_1st_screen_welcome_02, R.string.wizard_1st_screen_welcome_03,
            R.string.wizard_1st_screen_welcome_04};

    /**
     * Slides a view in from one full width to its right; onCreate sets the duration to 400 ms. It
     * is started on the Next button each time a page is shown with Next visible.
     */
    final TranslateAnimation rightSlide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f);
    /**
     * Slides a view in from one full width to its left over the same 400 ms; used on a visible
     * Prev button.
     */
    private final TranslateAnimation leftSlide = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
            -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f);

    /**
     * Next button of the page on screen, reassigned on every page change. It also serves as the
     * view that postNext and postPrev post through, and as the anchor of the wait window.
     */
    Button nextBtn = null;
    /**
     * Language codes and their display names. The two arrays are kept index-aligned, so a spinner
     * position in langsNames maps straight to the code in langs.
     */
    String[] langs = null;
    String[] langsNames = null;

    /**
     * Widget opacity choices, stored as text. updateCustomWdgtSettings later parses them by
     * dropping the last character, so each entry must end with exactly one percent sign.
     */
    final String[] opacities = {"100%", "80%", "60%", "40%", "20%", "0%"};
    final String[] uiStyles = UIStyle.strValues();
    final String[] wdgtStyles = WdgtStyle.strValues();
    /**
     * Default load type labels, built in onCreate because getString needs the activity. Spinner
     * position p is stored as p + 1.
     */
    String[] loadTypes = null;

    /**
     * Page requested through the screen_num extra; it stays 0 when there are no extras.
     */
    int pushedPage = 0;
    SharedPreferences prefs = null;
    /**
     * Creation time in milliseconds. A language selection within 3000 ms of it never restarts the
     * activity, so the spinner callbacks fired by setting the adapter and selection do not cause a
     * restart loop.
     */
    long createdTime = 0;
    /**
     * Set by prevScreen so the first language-spinner callback after coming back to page 1 skips
     * the restart; that callback clears it again.
     */
    boolean wasPrew = false;
    /**
     * Wait window shown during the feed probe. It is kept so that the back key, onStop and probe
     * completion can dismiss it.
     */
    CustomWaitWindow dlg = null;
    /**
     * Source being probed. asyncFeedTest writes it, while executeBackgroundTask and getFeedType
     * read it during the probe; volatile makes the write visible to the probe's thread.
     */
    volatile NewsSource testSource = null;
    /**
     * Limits the reorder hint toast to the first item tap on page 2 in this activity instance.
     */
    boolean hintShowed = false;

    /**
     * Resets the per-instance state, builds the language arrays, loads the page stack and shows
     * the first or the requested page. The stacks must be filled and loadTypes set before the
     * final nextScreen call, because that call pops the stack and page 4 reads loadTypes.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the default window transition of this start with a fade.
        overridePendingTransition(R.anim.fade_in, R.anim.disappear);

        hintShowed = false;
        dlg = null;
        testSource = null;
        wasPrew = false;
        // Starts the 3000 ms window during which language selections do not restart the wizard.
        createdTime = System.currentTimeMillis();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        UICommons.initUILanguage(this);

        String[] tmpLangs = getResources().getStringArray(R.array.news_langs);
        String[] tmpLangsNames = getResources().getStringArray(R.array.news_langs_names);

        // Both arrays get one extra slot for the entry appended below. They must end up the same
        // length, or a spinner position could index past the end of langs.
        langs = new String[tmpLangs.length + 1];
        langsNames = new String[tmpLangsNames.length + 1];
        System.arraycopy(tmpLangs, 0, langs, 0, tmpLangs.length);
        System.arraycopy(tmpLangsNames, 0, langsNames, 0, tmpLangsNames.length);
        // This entry does not come from the string resources. It is appended last, so it takes
        // index tmpLangs.length in both arrays.
        langs[tmpLangs.length] = "in";
        langsNames[tmpLangsNames.length] = "India (English)";

        rightSlide.setDuration(400);
        leftSlide.setDuration(400);

        // Clearing before pushing guarantees the stacks hold exactly the four pages, whatever they
        // held before.
        wizardNextScreens.clear();
        wizardPrevScreens.clear();

        // Pushed in reverse order so the welcome layout ends on top and is popped first.
        wizardNextScreens.push(R.layout.wizard04_finish);
        wizardNextScreens.push(R.layout.wizard03_select_custom);
        wizardNextScreens.push(R.layout.wizard02_select_main);
        wizardNextScreens.push(R.layout.wizard01_welcome);

        // Skips ahead to page screen_num by moving pushedPage - 1 pages onto the visited stack;
        // nextScreen then pops the requested page. Example: screen_num 3 moves welcome and
        // select_main, then nextScreen shows select_custom as page 3. When the key is missing,
        // getInt gives 0 and the loop does not run.
        if (getIntent().getExtras() != null) {
            pushedPage = getIntent().getExtras().getInt("screen_num");
            for (int i = 1; i < pushedPage; ++i) {
                wizardPrevScreens.push(wizardNextScreens.pop());
            }
        }

        loadTypes = new String[] {getString(R.string.load_type_txt1),
                getString(R.string.load_type_txt2), getString(R.string.load_type_txt3)};

        // Shows page 1, or the page chosen by the skip loop above.
        nextScreen();
    }

    /**
     * Keeps the fade transition when the activity is left through the default back handling.
     */
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.fade_in, R.anim.disappear);
    }

    /**
     * Advances one page and rebuilds every view on it: page 1 binds the language spinner, page 2
     * the built-in source list, page 3 the user source list and page 4 the settings form. The page
     * branches save what the page being left edited and then reload from the database, so the
     * lists show fresh data. reloadCurPage reuses this method by first pushing the current page
     * back onto the pending stack.
     */
    public void nextScreen() {
        App app = (App) getApplication();

        // Moves the top pending page onto the visited stack and inflates it. When nothing is
        // pending, the empty-stack exception ends the method and the current page stays as it is.
        try {
            setContentView((int) wizardPrevScreens.push(wizardNextScreens.pop()));
        } catch (EmptyStackException e) {
            return;
        }

        // Gives the page's background view an opaque white colour.
        findViewById(R.id.wiz_bg_white).setBackgroundColor(0xffffffff);

        // The new stack size is the page number. For example, after the first call the size is 1,
        // and index 0 picks setup_button_next_01.
        nextBtn = (Button) findViewById(nextButtons[wizardPrevScreens.size() - 1]);
        Button prevBtn = (Button) findViewById(prevButtons[wizardPrevScreens.size() - 1]);

        // Page 1 binds the language spinner. Both setting the adapter and calling setSelection
        // trigger onItemSelected, which is why the listener checks createdTime and wasPrew before
        // it restarts.
        if (wizardPrevScreens.size() == 1) {
            Spinner langSpin = (Spinner) findViewById(R.id.id_lang_spinner);
            langSpin.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_my_item, langsNames));
            langSpin.setOnItemSelectedListener(new OnItemSelectedListener() {
                // Commits the chosen code at once. A change made more than 3000 ms after creation,
                // when not just back from page 2, restarts the activity so the whole wizard is
                // rebuilt under the new language.
                public void onItemSelected(AdapterView<?> arg0, View arg1, int idx, long arg3) {
                    String selLang = langs[idx];
                    StartupWizard.this.prefs.edit().putString(Pref.NEWS_LANG.getValue(), selLang)
                            .commit();
                    if (!StartupWizard.this.wasPrew
                            && StartupWizard.this.createdTime + 3000 < System.currentTimeMillis()) {
                        StartupWizard.this.restartActivity();
                    }
                    StartupWizard.this.wasPrew = false;
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // Selects the saved language. When none is saved, the first code is stored as the
            // default, which matches the spinner's starting position 0.
            if (Prefs.isPrefExist(Pref.NEWS_LANG, getApplicationContext())) {
                String selLang = Prefs.readString(Pref.NEWS_LANG, getApplicationContext());
                int i = 0;
                // The loop has no break, so if a code appeared twice the last match would be the
                // one selected.
                for (String curLang : langs) {
                    if (selLang.equals(curLang)) {
                        langSpin.setSelection(i);
                    }
                    ++i;
                }
            } else {
                prefs.edit().putString(Pref.NEWS_LANG.getValue(), langs[0]).commit();
            }
        }

        // Only a Prev button that the layout shows as visible is animated.
        if (prevBtn.getVisibility() == View.VISIBLE) {
            prevBtn.startAnimation(leftSlide);
        }

        // Only the page 3 branch can turn this off, which hides Next until some source is enabled.
        boolean showNext = true;

        // Page 2 is recognised by this list being present in the inflated layout, not by the page
        // number.
        final DraggableListView lv = (DraggableListView) findViewById(R.id.wiz_std_news_list);
        if (lv != null) {
            // A missing is_first_start flag counts as a first start; only a stored false skips the
            // seeding below.
            boolean firstStart = true;
            if (Prefs.isPrefExist("is_first_start", getApplicationContext())) {
                if (!Prefs.readBoolean("is_first_start", getApplicationContext())) {
                    firstStart = false;
                }
            }

            // A first start seeds defaults. Three weather places replace any stored ones, five
            // news sources are added for every language plus four more when the language code
            // contains ru, and a view type is chosen from the screen size. The flag is then stored
            // as false, so a later visit to this page seeds nothing.
            if (firstStart) {
                // Fixed places, each with no forecast id and with autodetection turned off.
                WeatherItem weatherItem = new WeatherItem();
                weatherItem.setForecastAutodetectCurrentPlace(false);
                weatherItem.setPlaceFullName("London, UK");
                weatherItem.setForecastId(null);
                WeatherItem weatherItem2 = new WeatherItem();
                weatherItem2.setForecastAutodetectCurrentPlace(false);
                weatherItem2.setPlaceFullName(getString(R.string.moscow));
                weatherItem2.setForecastId(null);
                WeatherItem weatherItem3 = new WeatherItem();
                weatherItem3.setForecastAutodetectCurrentPlace(false);
                weatherItem3.setPlaceFullName("New York, NY");
                weatherItem3.setForecastId(null);

                // Database work holds the NewsDatabase class lock. The delete and the three
                // inserts share one transaction, so if one of them throws, none stay applied. The
                // finally block ends the transaction and closes the handle in every case.
                synchronized (NewsDatabase.class) {
                    NewsDatabase database2 = app.getNewsDatabase();
                    SQLiteDatabase rawDb1 = database2.getDatabase();
                    rawDb1.beginTransaction();
                    try {
                        database2.deleteWeather();
                        database2.putWeather(weatherItem);
                        database2.putWeather(weatherItem2);
                        database2.putWeather(weatherItem3);
                        rawDb1.setTransactionSuccessful();
                    } finally {
                        rawDb1.endTransaction();
                        database2.close();
                    }
                }

                // Theme names and feed URLs come from string resources. Theme 1 has no URL, so
                // buildFeed gives it a search feed URL made from its name.
                final String theme01 = getString(R.string.default_custom_news1);
                final String theme02 = getString(R.string.default_custom_news2);
                final String url02 = getString(R.string.default_custom_news2_rss);
                final String theme03 = getString(R.string.default_custom_news3);
                final String url03 = getString(R.string.default_custom_news3_rss);
                final String theme04 = getString(R.string.default_custom_news4);
                final String url04 = getString(R.string.default_custom_news4_rss);
                final String theme05 = getString(R.string.default_custom_news5);
                final String url05 = getString(R.string.default_custom_news5_rss);

                // Sort indexes 101 to 105, and 106, 108, 109 and 110 for the extra set, fix the
                // relative order of these seeded sources.
                NewsSource ns = buildFeed(theme01, null, 101);
                NewsSource ns2 = buildFeed(theme02, url02, 102);
                NewsSource ns3 = buildFeed(theme03, url03, 103);
                NewsSource ns4 = buildFeed(theme04, url04, 104);
                NewsSource ns5 = buildFeed(theme05, url05, 105);
                NewsSource ns6 = null;
                NewsSource ns8 = null;
                NewsSource ns9 = null;
                NewsSource ns0 = null;

                // Read after page 1 has committed NEWS_LANG. The test is contains, so any stored
                // code that has ru inside it also matches.
                final String selLang = Prefs.readString(Pref.NEWS_LANG, getApplicationContext());
                final boolean ru = selLang.contains("ru");
                if (ru) {
                    final String theme06 = getString(R.string.default_custom_news6);
                    final String url06 = getString(R.string.default_custom_news6_rss);
                    ns6 = buildFeed(theme06, url06, 106);
                    final String theme08 = getString(R.string.default_custom_news8);
                    final String url08 = getString(R.string.default_custom_news8_rss);
                    ns8 = buildFeed(theme08, url08, 108);
                    final String theme09 = getString(R.string.default_custom_news9);
                    final String url09 = getString(R.string.default_custom_news9_rss);
                    ns9 = buildFeed(theme09, url09, 109);
                    final String theme00 = getString(R.string.default_custom_news0);
                    final String url00 = getString(R.string.default_custom_news0_rss);
                    ns0 = buildFeed(theme00, url00, 110);
                }

                synchronized (NewsDatabase.class) {
                    NewsDatabase db = app.getNewsDatabase();
                    db.putNewsSource(ns, true, true);
                    db.putNewsSource(ns2, true, true);
                    db.putNewsSource(ns3, true, true);
                    db.putNewsSource(ns4, true, true);
                    db.putNewsSource(ns5, true, true);
                    // The extra sources are written only when all four were built, which happens
                    // exactly when ru is true.
                    if (ru && ns6 != null && ns8 != null && ns9 != null && ns0 != null) {
                        db.putNewsSource(ns6, true, true);
                        db.putNewsSource(ns8, true, true);
                        db.putNewsSource(ns9, true, true);
                        db.putNewsSource(ns0, true, true);
                    }
                    db.close();
                }

                // The view type comes from the approximate screen diagonal: under 4.0 gives 1,
                // over 6.8 gives 2, and anything else gives 0. For example, 3.5 gives 1, 5.0 gives
                // 0 and 7.0 gives 2.
                double inches = App.getVeryApproximateScreenInches(getResources());
                prefs.edit().putBoolean("is_first_start", false)
                        .putInt(Pref.VIEW_TYPE.getValue(), inches < 4.0 ? 1 : inches > 6.8 ? 2 : 0)
                        .commit();
            }

            // Holds only the system sources and serves as the adapter's data. The drop and click
            // handlers edit these objects in place, and the edits reach the database only when a
            // page change saves this kind of source.
            final List<NewsSource> allStdSources = getAllStdNewsSources(app);

            final NewsSourceAdapter nsa = new NewsSourceAdapter(this, R.layout.custom_list_row,
                    allStdSources, true, false, false,false);

            // Moves a dropped row one step at a time. The handler adds one to the reported target
            // before using it. Example with six rows: drop(2, 4) becomes from 2 to 5, and swaps at
            // 2-3, 3-4 and 4-5 carry the third row to the last slot while the rows in between move
            // up by one. Indices outside the list are ignored.
            lv.setDropListener(new DraggableListView.DropListener() {
                public void drop(int from, int to) {
                    ++to;

                    if (from < 0 || from >= allStdSources.size()) {
                        return;
                    }
                    if (to < 0 || to >= allStdSources.size()) {
                        return;
                    }

                    // Moving down bubbles the row forward with swaps starting at min; moving up
                    // bubbles it back starting at max. Either way the sort indexes are then
                    // renumbered 1..n in list order, which overwrites the values the swaps
                    // exchanged.
                    int min = Math.min(from, to);
                    int max = Math.max(from, to);
                    if (min == from) {
                        for (int i = min; i < max; ++i) {
                            exchangeNewsSources(allStdSources.get(i), allStdSources.get(i + 1));
                        }
                        for (int i = 0, ml = allStdSources.size(); i < ml; ++i) {
                            allStdSources.get(i).setSortIdx(i + 1);
                        }
                    } else {
                        for (int i = max; i > min; --i) {
                            exchangeNewsSources(allStdSources.get(i), allStdSources.get(i - 1));
                        }
                        for (int i = 0, ml = allStdSources.size(); i < ml; ++i) {
                            allStdSources.get(i).setSortIdx(i + 1);
                        }
                    }

                    nsa.notifyDataSetChanged();
                }
            });
            lv.setAdapter(nsa);
            // A tap flips the source's enabled flag. The change stays in memory until a page
            // change saves the list.
            lv.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    allStdSources.get(position).setEnabled(!allStdSources.get(position).getEnabled());
                    nsa.notifyDataSetChanged();

                    // The reorder hint appears at most once per activity instance.
                    if (!StartupWizard.this.hintShowed) {
                        StartupWizard.this.hintShowed = true;
                        UICommons.showInfoToastLowDuration(StartupWizard.this, getString(
                                R.string.news_reorder_hint), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 120);
                    }
                }
            });
        } else {
            // Page 3 first saves the built-in list edited on page 2, in one transaction, and then
            // reads every source again.
            final DraggableListView lv2 = (DraggableListView) findViewById(R.id.wiz_custom_news_list);
            if (lv2 != null) {
                List<NewsSource> newsSources = getAllStdNewsSources(app);

                synchronized (NewsDatabase.class) {
                    NewsDatabase db = app.getNewsDatabase();

                    SQLiteDatabase rawDb = db.getDatabase();
                    rawDb.beginTransaction();
                    try {
                        for (NewsSource ns : newsSources) {
                            db.putNewsSource(ns, false, false);
                        }
                        rawDb.setTransactionSuccessful();
                    } finally {
                        rawDb.endTransaction();
                    }

                    db.close();
                }

                // Refills the same list from a fresh read, so the enabled check below sees what
                // was just saved.
                newsSources.clear();
                newsSources.addAll(getNewsSources(app));

                if (newsSources == null || newsSources.isEmpty()) {
                    showNext = false;
                }

                // Next stays visible only if at least one source of either kind is enabled; a null
                // enabled flag counts as disabled. With an empty list, Next is hidden as well.
                if (newsSources != null && !newsSources.isEmpty()) {
                    showNext = false;
                    for (NewsSource ns : newsSources) {
                        if (ns.getEnabled() != null && ns.getEnabled()) {
                            showNext = true;
                            break;
                        }
                    }
                }

                // Row 0 is the add row made by getAllCustomNewsSources; the real user sources
                // follow it.
                final List<NewsSource> allCustomNewsSources = getAllCustomNewsSources(app);

                final NewsSourceAdapter nsa = new NewsSourceAdapter(this, R.layout.custom_list_row,
                        allCustomNewsSources, false, false, false, false);
                lv2.setAdapter(nsa);
                lv2.setOnItemClickListener(new OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Tapping row 0 opens the add dialog with the last row's sort index as the
                        // current maximum, so a new source gets that value plus one. Any other row
                        // opens the source context menu, passing its sort index minus one.
                        if (position == 0) {
                            showNewThemeDialog(
                                    null,
                                    allCustomNewsSources.size() == 0 ? 0 : allCustomNewsSources.get(
                                            allCustomNewsSources.size() - 1).getSortIdx(), nsa);
                        } else {
                            final NewsSource source = allCustomNewsSources.get(position);
                            ContextMenuBuilder.showSourcesCtxMenu(StartupWizard.this,
                                    source, view, source.getSortIdx() - 1, nsa);
                        }
                    }
                });
                // Uses the same step-wise reorder as page 2, but ignores any drop that involves
                // row 0, so the add row always stays first.
                lv2.setDropListener(new DraggableListView.DropListener() {
                    public void drop(int from, int to) {
                        ++to;

                        if (from < 0 || from >= allCustomNewsSources.size()) {
                            return;
                        }
                        if (to < 0 || to >= allCustomNewsSources.size()) {
                            return;
                        }
                        if (from == 0 || to == 0) {
                            return;
                        }

                        int min = Math.min(from, to);
                        int max = Math.max(from, to);
                        if (min == from) {
                            for (int i = min; i < max; ++i) {
                                exchangeNewsSources(allCustomNewsSources.get(i),
                                        allCustomNewsSources.get(i + 1));
                            }
                            // Renumbering also gives the add row the index 1. The add row is never
                            // written back, because every save shown here skips the catId -1
                            // entry.
                            for (int i = 0, ml = allCustomNewsSources.size(); i < ml; ++i) {
                                allCustomNewsSources.get(i).setSortIdx(i + 1);
                            }
                        } else {
                            for (int i = max; i > min; --i) {
                                exchangeNewsSources(allCustomNewsSources.get(i),
                                        allCustomNewsSources.get(i - 1));
                            }
                            for (int i = 0, ml = allCustomNewsSources.size(); i < ml; ++i) {
                                allCustomNewsSources.get(i).setSortIdx(i + 1);
                            }
                        }

                        nsa.notifyDataSetChanged();
                    }
                });
            }
        }

        // Page 4 first saves the user sources edited on page 3, leaving out the add row, and then
        // fills the settings form. Each setting shows its stored value. When a value is missing,
        // the setting shows a default, and that default is queued on the shared editor for the
        // commit at the end.
        if (wizardPrevScreens.size() == 4) {
            final SharedPreferences.Editor editor = prefs.edit();

            List<NewsSource> newsSources = getAllCustomNewsSources(app);

            synchronized (NewsDatabase.class) {
                NewsDatabase db = app.getNewsDatabase();

                SQLiteDatabase rawDb = db.getDatabase();
                rawDb.beginTransaction();
                try {
                    for (NewsSource ns : newsSources) {
                        if (ns.getCatId() != -1) {
                            db.putNewsSource(ns, false, false);
                        }
                    }
                    rawDb.setTransactionSuccessful();
                } finally {
                    rawDb.endTransaction();
                }

                db.close();
            }

            // The finish handler, the Prev handler and the back key look these controls up again
            // by id and read their final state when page 4 is left.
            final Spinner opacitySpin = (Spinner) findViewById(R.id.id_opacity_spinner);
            final Spinner uiStyleSpin = (Spinner) findViewById(R.id.id_ui_style_spinner);
            final Spinner wdgtStyleSpin = (Spinner) findViewById(R.id.id_widget_style_spinner);

            final Spinner defLoadSpin = (Spinner) findViewById(R.id.load_type);
            final CheckBox autoUpdChk = (CheckBox) findViewById(R.id.is_autoupdate_news);
            final CheckBox loadWiFiChk = (CheckBox) findViewById(R.id.is_load_wifi_only);
            final CheckBox loadImgsChk = (CheckBox) findViewById(R.id.is_load_images);
            final CheckBox loadImgsWiFiChk = (CheckBox) findViewById(R.id.is_load_images_wifi_only);
            final CheckBox myNewsFirstChk = (CheckBox) findViewById(R.id.is_my_news_first);
            final CheckBox volScrChk = (CheckBox) findViewById(R.id.is_vol_key_scroll);
            final CheckBox openInBrowserChk = (CheckBox) findViewById(R.id.is_open_in_browser);
            final CheckBox isCelciusChk = (CheckBox) findViewById(R.id.is_celcius);
            final CheckBox isWeatherEnabledChk = (CheckBox) findViewById(R.id.is_weather_enabled);
            final CheckBox isOfflineChk = (CheckBox) findViewById(R.id.is_offline_caching);
            final CheckBox invertImgs = (CheckBox) findViewById(R.id.invert_pics);
            final CheckBox disablePull = (CheckBox) findViewById(R.id.disable_pull);
            final CheckBox pullInCurTab = (CheckBox) findViewById(R.id.pull_for_one_tab);
            final CheckBox bwPics = (CheckBox) findViewById(R.id.bw_pics);
            final SeekBar maxNewsSeek = (SeekBar) findViewById(R.id.num_news_to_load);
            final EditText maxNewsEdit2 = (EditText) findViewById(R.id.num_news_to_load_2);
            final SeekBar oldNewsSeek = (SeekBar) findViewById(R.id.days_to_out);
            final EditText oldNewsEdit2 = (EditText) findViewById(R.id.days_to_out_2);
            Button syncTimesBtn = (Button) findViewById(R.id.set_sync_times_btn);
            final TextView lastUpErr = (TextView) findViewById(R.id.last_err);
            // Shows the last auto-update error text with its time. The text uses the normal colour
            // when the stored resource id is the no-error string, and red otherwise.
            final int lastResId = NewsUpdaterService.lastErrResId(getApplicationContext());
            final long lastTS = NewsUpdaterService.lastErrTS(getApplicationContext());
            final String lastTime = Strings.formatDateMmDdHhMm(new Date(lastTS));
            final boolean lastOk = lastResId == R.string.last_auto_err_no;
            lastUpErr.setTextColor(getResources().getColor(lastOk ? R.color.text_colored_primary
                    : android.R.color.holo_red_dark));
            lastUpErr.setText(getResources().getString(lastResId) + " (" + lastTime + ')');
            syncTimesBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    showTimesDialog();
                }
            });

            final EditText widgetToEdit = (EditText) findViewById(R.id.widget_to);

            // These are the controls for the custom widget colour. updateCustomWdgtSettings shows
            // and wires them only while the widget style spinner is on the custom style.
            final LinearLayout cusWgtHueArea = (LinearLayout) findViewById(R.id.c_hue_set);
            final LinearLayout cusWgtLightArea = (LinearLayout) findViewById(R.id.c_light_set);
            final LinearLayout cusWgtTxtClrArea = (LinearLayout) findViewById(R.id.c_txt_clr_set);
            final LinearLayout cusWgtPreviewArea = (LinearLayout) findViewById(R.id.c_preview_area);
            final SeekBar cusWgtHueSeek = (SeekBar) findViewById(R.id.c_hue_seek);
            final EditText cusWgtHueVal = (EditText) findViewById(R.id.c_hue_val);
            final SeekBar cusWgtLightSeek = (SeekBar) findViewById(R.id.c_light_seek);
            final EditText cusWgtLightVal = (EditText) findViewById(R.id.c_light_val);
            final Spinner cusWgtTxtClr = (Spinner) findViewById(R.id.c_txt_clr_val);
            final TextView cusWgtPreview = (TextView) findViewById(R.id.c_preview);

            uiStyleSpin.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_my_item,
                    uiStyles));
            // A theme choice is committed as soon as it is selected, not when the wizard finishes.
            uiStyleSpin.setOnItemSelectedListener(new OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int idx, long arg3) {
                    String sel = uiStyles[idx];
                    editor.putString(Pref.UI_THEME.getValue(), sel).commit();
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // Selects the stored theme, or queues the first style as the default. The loop stops
            // at the first match; a stored value that is not in the list leaves position 0.
            if (Prefs.isPrefExist(Pref.UI_THEME, getApplicationContext())) {
                String sel = Prefs.readString(Pref.UI_THEME, getApplicationContext());
                int i = 0;
                for (String cur : uiStyles) {
                    if (sel.equals(cur)) {
                        uiStyleSpin.setSelection(i);
                        break;
                    }
                    ++i;
                }
            } else {
                editor.putString(Pref.UI_THEME.getValue(), uiStyles[0]);
            }

            opacitySpin.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_my_item, opacities));
            // An opacity change is committed at once, and the custom preview is redrawn because
            // its background uses the stored opacity.
            opacitySpin.setOnItemSelectedListener(new OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int idx, long arg3) {
                    String selOpa = opacities[idx];
                    editor.putString(Pref.WIDGET_OPACITY.getValue(), selOpa).commit();
                    updateCustomWdgtSettings(cusWgtHueArea, cusWgtLightArea, cusWgtTxtClrArea,
                            cusWgtPreviewArea, cusWgtHueSeek, cusWgtHueVal, cusWgtLightSeek,
                            cusWgtLightVal, cusWgtTxtClr, cusWgtPreview, editor, wdgtStyleSpin,
                            false);
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            if (Prefs.isPrefExist(Pref.WIDGET_OPACITY, getApplicationContext())) {
                String selOpa = Prefs.readString(Pref.WIDGET_OPACITY, getApplicationContext());
                int i = 0;
                for (String curOpa : opacities) {
                    if (selOpa.equals(curOpa)) {
                        opacitySpin.setSelection(i);
                        break;
                    }
                    ++i;
                }
            } else {
                editor.putString(Pref.WIDGET_OPACITY.getValue(), opacities[0]);
            }

            wdgtStyleSpin
                    .setAdapter(new ArrayAdapter<String>(this, R.layout.simple_my_item, wdgtStyles));
            // A style change is committed at once. The helper then shows or hides the custom
            // colour controls based on the spinner's current selection.
            wdgtStyleSpin.setOnItemSelectedListener(new OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int idx, long arg3) {
                    String sel = wdgtStyles[idx];
                    editor.putString(Pref.WIDGET_THEME.getValue(), sel).commit();
                    updateCustomWdgtSettings(cusWgtHueArea, cusWgtLightArea, cusWgtTxtClrArea,
                            cusWgtPreviewArea, cusWgtHueSeek, cusWgtHueVal, cusWgtLightSeek,
                            cusWgtLightVal, cusWgtTxtClr, cusWgtPreview, editor, wdgtStyleSpin,
                            false);
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            if (Prefs.isPrefExist(Pref.WIDGET_THEME, getApplicationContext())) {
                String sel = Prefs.readString(Pref.WIDGET_THEME, getApplicationContext());
                int i = 0;
                for (String cur : wdgtStyles) {
                    if (sel.equals(cur)) {
                        wdgtStyleSpin.setSelection(i);
                        break;
                    }
                    ++i;
                }
            } else {
                editor.putString(Pref.WIDGET_THEME.getValue(), wdgtStyles[0]);
            }

            defLoadSpin.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_my_item,
                    loadTypes));
            // Stores the position plus one, so the three labels map to 1, 2 and 3; reading the
            // value subtracts one again. For example, the first label is saved as 1.
            defLoadSpin.setOnItemSelectedListener(new OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int idx, long arg3) {
                    int selDlt = idx + 1;
                    editor.putInt(Pref.DEFAULT_LOAD_TYPE.getValue(), selDlt).commit();
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            if (Prefs.isPrefExist(Pref.DEFAULT_LOAD_TYPE, getApplicationContext())) {
                int selDlt = Prefs.readInt(Pref.DEFAULT_LOAD_TYPE, getApplicationContext());
                defLoadSpin.setSelection(selDlt - 1);
            } else {
                editor.putInt(Pref.DEFAULT_LOAD_TYPE.getValue(), DefaultLoadType.RSS_TEXT.getVal());
            }

            // Checkbox defaults are auto update on, images on, images on Wi-Fi only off and
            // updates on Wi-Fi only off. These boxes are not saved when toggled; their states are
            // read back when page 4 is left.
            if (Prefs.isPrefExist(Pref.AUTOUPDATE_NEWS, getApplicationContext())) {
                autoUpdChk.setChecked(Prefs.readBoolean(Pref.AUTOUPDATE_NEWS, getApplicationContext()));
            } else {
                autoUpdChk.setChecked(true);
                editor.putBoolean(Pref.AUTOUPDATE_NEWS.getValue(), true);
            }
            // Sync times and Wi-Fi-only updates apply only with auto update on, so they are
            // enabled and disabled together with it. The lines after the listener set their
            // starting state.
            autoUpdChk.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    syncTimesBtn.setEnabled(isChecked);
                    loadWiFiChk.setEnabled(isChecked);
                }
            });
            syncTimesBtn.setEnabled(autoUpdChk.isChecked());

            if (Prefs.isPrefExist(Pref.LOAD_IMAGES, getApplicationContext())) {
                loadImgsChk.setChecked(Prefs.readBoolean(Pref.LOAD_IMAGES, getApplicationContext()));
            } else {
                loadImgsChk.setChecked(true);
                editor.putBoolean(Pref.LOAD_IMAGES.getValue(), true);
            }

            if (Prefs.isPrefExist(Pref.IMAGE_ON_WIFI_ONLY, getApplicationContext())) {
                loadImgsWiFiChk.setChecked(Prefs.readBoolean(Pref.IMAGE_ON_WIFI_ONLY,
                        getApplicationContext()));
            } else {
                loadImgsWiFiChk.setChecked(false);
                editor.putBoolean(Pref.IMAGE_ON_WIFI_ONLY.getValue(), false);
            }

            if (Prefs.isPrefExist(Pref.UPDATE_ON_WIFI_ONLY, getApplicationContext())) {
                loadWiFiChk.setChecked(Prefs.readBoolean(Pref.UPDATE_ON_WIFI_ONLY,
                        getApplicationContext()));
            } else {
                loadWiFiChk.setChecked(false);
                editor.putBoolean(Pref.UPDATE_ON_WIFI_ONLY.getValue(), false);
            }

            // Wi-Fi-only images depends on images being loaded at all, so it follows that box.
            loadImgsChk.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    loadImgsWiFiChk.setEnabled(isChecked);
                }
            });
            loadImgsWiFiChk.setEnabled(loadImgsChk.isChecked());
            loadWiFiChk.setEnabled(autoUpdChk.isChecked());

            if (Prefs.isPrefExist(Pref.MY_NEWS_FIRST, getApplicationContext())) {
                myNewsFirstChk.setChecked(Prefs.readBoolean(Pref.MY_NEWS_FIRST,
                        getApplicationContext()));
            } else {
                myNewsFirstChk.setChecked(true);
                editor.putBoolean(Pref.MY_NEWS_FIRST.getValue(), true);
            }

            if (Prefs.isPrefExist(Pref.SCROLL_BY_VOL_KEYS, getApplicationContext())) {
                volScrChk.setChecked(Prefs.readBoolean(Pref.SCROLL_BY_VOL_KEYS,
                        getApplicationContext()));
            } else {
                volScrChk.setChecked(true);
                editor.putBoolean(Pref.SCROLL_BY_VOL_KEYS.getValue(), true);
            }

            if (Prefs.isPrefExist(Pref.OPEN_IN_BROWSER, getApplicationContext())) {
                openInBrowserChk.setChecked(Prefs.readBoolean(Pref.OPEN_IN_BROWSER,
                        getApplicationContext()));
            } else {
                openInBrowserChk.setChecked(false);
                editor.putBoolean(Pref.OPEN_IN_BROWSER.getValue(), false);
            }

            if (Prefs.isPrefExist(Pref.WEATHER_UNITS_IS_CELCIUS, getApplicationContext())) {
                isCelciusChk.setChecked(Prefs.readBoolean(Pref.WEATHER_UNITS_IS_CELCIUS,
                        getApplicationContext()));
            } else {
                isCelciusChk.setChecked(true);
                editor.putBoolean(Pref.WEATHER_UNITS_IS_CELCIUS.getValue(), true);
            }

            // The stored flag is inverted: DISABLE_WEATHER set to true means the checkbox is
            // unchecked. When nothing is stored, weather starts disabled.
            if (Prefs.isPrefExist(Pref.DISABLE_WEATHER, getApplicationContext())) {
                isWeatherEnabledChk.setChecked(!Prefs.readBoolean(Pref.DISABLE_WEATHER,
                        getApplicationContext()));
            } else {
                isWeatherEnabledChk.setChecked(false);
                editor.putBoolean(Pref.DISABLE_WEATHER.getValue(), true);
            }

            // The unit choice matters only with weather on, so it follows that box.
            isWeatherEnabledChk.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    isCelciusChk.setEnabled(isChecked);
                }
            });
            isCelciusChk.setEnabled(isWeatherEnabledChk.isChecked());

            if (Prefs.isPrefExist(Pref.SAVE_OFFLINE_CACHE, getApplicationContext())) {
                isOfflineChk.setChecked(Prefs.readBoolean(Pref.SAVE_OFFLINE_CACHE,
                        getApplicationContext()));
            } else {
                isOfflineChk.setChecked(false);
                editor.putBoolean(Pref.SAVE_OFFLINE_CACHE.getValue(), false);
            }

            // The listener is removed before the initial setChecked so that restoring the stored
            // state does not set the flag. Only user toggles made after the new listener is
            // attached mark NEW_UPDATED_NEWS_AVAILABLE.
            invertImgs.setOnCheckedChangeListener(null);
            if (Prefs.isPrefExist(Pref.INVERT_IMAGES, getApplicationContext())) {
                invertImgs.setChecked(Prefs.readBoolean(Pref.INVERT_IMAGES, getApplicationContext()));
            } else {
                invertImgs.setChecked(true);
                editor.putBoolean(Pref.INVERT_IMAGES.getValue(), true);
            }
            invertImgs.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    editor.putBoolean("NEW_UPDATED_NEWS_AVAILABLE", true).commit();
                }
            });

            if (Prefs.isPrefExist(Pref.DISABLE_POST_UPDATE_NOTIFICATION, getApplicationContext())) {
                disablePull.setChecked(Prefs.readBoolean(Pref.DISABLE_POST_UPDATE_NOTIFICATION,
                        getApplicationContext()));
            } else {
                disablePull.setChecked(false);
                editor.putBoolean(Pref.DISABLE_POST_UPDATE_NOTIFICATION.getValue(), false);
            }

            if (Prefs.isPrefExist(Pref.PULL_FOR_ONE_TAB, getApplicationContext())) {
                pullInCurTab.setChecked(Prefs.readBoolean(Pref.PULL_FOR_ONE_TAB,
                        getApplicationContext()));
            } else {
                pullInCurTab.setChecked(false);
                editor.putBoolean(Pref.PULL_FOR_ONE_TAB.getValue(), false);
            }

            if (Prefs.isPrefExist(Pref.BW_PICS, getApplicationContext())) {
                bwPics.setChecked(Prefs.readBoolean(Pref.BW_PICS, getApplicationContext()));
            } else {
                bwPics.setChecked(false);
                editor.putBoolean(Pref.BW_PICS.getValue(), false);
            }

            // The seek bar shows the stored count, or 15 by default, and the text field mirrors
            // it. While the bar is dragged, the field shows at least 1; the stored value is
            // clamped only when the page is left.
            if (Prefs.isPrefExist(Pref.MAX_NEWS_TO_LOAD_GN, getApplicationContext())) {
                int val = Prefs.readInt(Pref.MAX_NEWS_TO_LOAD_GN, getApplicationContext());
                maxNewsSeek.setProgress(val);
                maxNewsEdit2.setText(String.valueOf(maxNewsSeek.getProgress()));
            } else {
                maxNewsSeek.setProgress(15);
                editor.putInt(Pref.MAX_NEWS_TO_LOAD_GN.getValue(), 15);
                maxNewsEdit2.setText(String.valueOf(maxNewsSeek.getProgress()));
            }

            maxNewsSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int progr = maxNewsSeek.getProgress();
                    maxNewsEdit2.setText(String.valueOf(progr >= 1 ? progr : 1));
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Same pattern for the age in days after which news is out of date, defaulting to 2.
            if (Prefs.isPrefExist(Pref.OUT_OF_DATE_NEWS_DAYS, getApplicationContext())) {
                int val = Prefs.readInt(Pref.OUT_OF_DATE_NEWS_DAYS, getApplicationContext());
                oldNewsSeek.setProgress(val);
                oldNewsEdit2.setText(String.valueOf(oldNewsSeek.getProgress()));
            } else {
                oldNewsSeek.setProgress(2);
                editor.putInt(Pref.OUT_OF_DATE_NEWS_DAYS.getValue(), 2);
                oldNewsEdit2.setText(String.valueOf(oldNewsSeek.getProgress()));
            }

            oldNewsSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int progr = oldNewsSeek.getProgress();
                    oldNewsEdit2.setText(String.valueOf(progr >= 1 ? progr : 1));
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Turning offline caching on shows a warning that cannot be cancelled and has a single
            // button. The setting itself is saved when the page is left.
            isOfflineChk.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        final AlertDialog ad = new AlertDialog.Builder(StartupWizard.this).create();
                        ad.setCancelable(false);
                        ad.setTitle(getString(R.string.save_news_offline_warn_title));
                        ad.setMessage(getString(R.string.save_news_offline_warn_txt));
                        ad.setIcon(android.R.drawable.ic_dialog_alert);
                        ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ad.dismiss();
                                    }
                                });
                        ad.show();
                    }
                }
            });

            // The timeout is stored in milliseconds and shown in seconds; for example, a stored
            // 15000 shows 15. With nothing stored, the field shows 15 and 15000 is queued.
            if (Prefs.isPrefExist(Pref.WIDGET_AUTOSCROLL_TIMEOUT, getApplicationContext())) {
                widgetToEdit.setText(String.valueOf(Prefs.readLong(
                        Pref.WIDGET_AUTOSCROLL_TIMEOUT, getApplicationContext()) / 1000));
            } else {
                widgetToEdit.setText("15");
                editor.putLong(Pref.WIDGET_AUTOSCROLL_TIMEOUT.getValue(), 15000);
            }

            // Writes every default queued above in one commit.
            editor.commit();
        }

        // A hidden Next on page 3 becomes visible again after a source is added through the
        // dialog.
        if (showNext) {
            nextBtn.startAnimation(rightSlide);
        } else {
            nextBtn.setVisibility(View.INVISIBLE);
        }
        setTitle(screenTitles[wizardPrevScreens.size() - 1]);

        // On the last page nothing is pending, so Next becomes the finish action; on every other
        // page it advances.
        if (wizardNextScreens.isEmpty()) {
            // Saves every settings control and then opens the main screen. Seek values are
            // clamped: 0 becomes 1, more than 35 news becomes 35, and more than 25 days becomes
            // 25. The widget timeout in seconds is clamped to 5..60 and stored in milliseconds, so
            // 90 gives 60000 and a blank field gives 15000. Both buttons are disabled first so a
            // second tap cannot repeat the action.
            nextBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    final SharedPreferences.Editor editor = prefs.edit();

                    final CheckBox autoUpdChk = (CheckBox) findViewById(R.id.is_autoupdate_news);
                    final CheckBox loadWiFiChk = (CheckBox) findViewById(R.id.is_load_wifi_only);
                    final CheckBox loadImgsChk = (CheckBox) findViewById(R.id.is_load_images);
                    final CheckBox loadImgsWiFiChk = (CheckBox) findViewById(R.id.is_load_images_wifi_only);
                    final CheckBox myNewsFirstChk = (CheckBox) findViewById(R.id.is_my_news_first);
                    final CheckBox volScrChk = (CheckBox) findViewById(R.id.is_vol_key_scroll);
                    final CheckBox openInBrowserChk = (CheckBox) findViewById(R.id.is_open_in_browser);
                    final CheckBox isCelciusChk = (CheckBox) findViewById(R.id.is_celcius);
                    final CheckBox isWeatherEnabledChk = (CheckBox) findViewById(R.id.is_weather_enabled);
                    final CheckBox isOfflineChk = (CheckBox) findViewById(R.id.is_offline_caching);
                    final CheckBox invertImgs = (CheckBox) findViewById(R.id.invert_pics);
                    final CheckBox disablePull = (CheckBox) findViewById(R.id.disable_pull);
                    final CheckBox pullInCurTab = (CheckBox) findViewById(R.id.pull_for_one_tab);
                    final CheckBox bwPics = (CheckBox) findViewById(R.id.bw_pics);
                    final SeekBar maxNewsSeek = (SeekBar) findViewById(R.id.num_news_to_load);
                    final SeekBar oldNewsSeek = (SeekBar) findViewById(R.id.days_to_out);
                    final EditText widgetToEdit = (EditText) findViewById(R.id.widget_to);

                    editor.putBoolean(Pref.AUTOUPDATE_NEWS.getValue(), autoUpdChk.isChecked());
                    editor.putBoolean(Pref.LOAD_IMAGES.getValue(), loadImgsChk.isChecked());
                    editor.putBoolean(Pref.IMAGE_ON_WIFI_ONLY.getValue(), loadImgsWiFiChk.isChecked());
                    editor.putBoolean(Pref.UPDATE_ON_WIFI_ONLY.getValue(), loadWiFiChk.isChecked());
                    editor.putBoolean(Pref.MY_NEWS_FIRST.getValue(), myNewsFirstChk.isChecked());
                    editor.putBoolean(Pref.SCROLL_BY_VOL_KEYS.getValue(), volScrChk.isChecked());
                    editor.putBoolean(Pref.OPEN_IN_BROWSER.getValue(), openInBrowserChk.isChecked());
                    editor.putBoolean(Pref.WEATHER_UNITS_IS_CELCIUS.getValue(),
                            isCelciusChk.isChecked());
                    editor.putBoolean(Pref.DISABLE_WEATHER.getValue(),
                            !isWeatherEnabledChk.isChecked());
                    editor.putBoolean(Pref.SAVE_OFFLINE_CACHE.getValue(), isOfflineChk.isChecked());
                    editor.putBoolean(Pref.INVERT_IMAGES.getValue(), invertImgs.isChecked());
                    editor.putBoolean(Pref.DISABLE_POST_UPDATE_NOTIFICATION.getValue(),
                            disablePull.isChecked());
                    editor.putBoolean(Pref.PULL_FOR_ONE_TAB.getValue(), pullInCurTab.isChecked());
                    editor.putBoolean(Pref.BW_PICS.getValue(), bwPics.isChecked());
                    int maxNews = maxNewsSeek.getProgress();
                    editor.putInt(Pref.MAX_NEWS_TO_LOAD_GN.getValue(),
                            maxNews == 0 ? 1 : maxNews > 35 ? 35 : maxNews);
                    int oldNewsDays = oldNewsSeek.getProgress();
                    editor.putInt(Pref.OUT_OF_DATE_NEWS_DAYS.getValue(),
                            oldNewsDays == 0 ? 1 : oldNewsDays > 25 ? 25 : oldNewsDays);
                    String txtWto = widgetToEdit.getText().toString();
                    if (txtWto.trim().length() == 0) {
                        txtWto = "15";
                    }
                    long l = Long.valueOf(txtWto);
                    l = l < 5 ? 5 : l > 60 ? 60 : l;
                    editor.putLong(Pref.WIDGET_AUTOSCROLL_TIMEOUT.getValue(), 1000 * l);
                    nextBtn.setEnabled(false);
                    prevBtn.setEnabled(false);

                    // goToMainScreen calls finish, which does not end this method, so the commit
                    // below still runs.
                    goToMainScreen();

                    editor.commit();
                }
            });
        } else {
            nextBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    postNext();
                }
            });
        }

        // Page 1 has no earlier page, so its Prev does nothing.
        if (wizardPrevScreens.size() == 1) {
            prevBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                }
            });
        } else {
            prevBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    // Leaving page 4 backwards saves the form in the same way as the finish
                    // button, so the edits are not lost.
                    if (wizardPrevScreens.size() == 4) {
                        final SharedPreferences.Editor editor = prefs.edit();

                        final CheckBox autoUpdChk = (CheckBox) findViewById(R.id.is_autoupdate_news);
                        final CheckBox loadWiFiChk = (CheckBox) findViewById(R.id.is_load_wifi_only);
                        final CheckBox loadImgsChk = (CheckBox) findViewById(R.id.is_load_images);
                        final CheckBox loadImgsWiFiChk = (CheckBox) findViewById(R.id.is_load_images_wifi_only);
                        final CheckBox myNewsFirstChk = (CheckBox) findViewById(R.id.is_my_news_first);
                        final CheckBox volScrChk = (CheckBox) findViewById(R.id.is_vol_key_scroll);
                        final CheckBox openInBrowserChk = (CheckBox) findViewById(R.id.is_open_in_browser);
                        final CheckBox isCelciusChk = (CheckBox) findViewById(R.id.is_celcius);
                        final CheckBox isWeatherEnabledChk = (CheckBox) findViewById(R.id.is_weather_enabled);
                        final CheckBox isOfflineChk = (CheckBox) findViewById(R.id.is_offline_caching);
                        final CheckBox disablePull = (CheckBox) findViewById(R.id.disable_pull);
                        final CheckBox pullInCurTab = (CheckBox) findViewById(R.id.pull_for_one_tab);
                        final CheckBox bwPics = (CheckBox) findViewById(R.id.bw_pics);
                        final SeekBar maxNewsSeek = (SeekBar) findViewById(R.id.num_news_to_load);
                        final SeekBar oldNewsSeek = (SeekBar) findViewById(R.id.days_to_out);
                        final CheckBox invertImgs = (CheckBox) findViewById(R.id.invert_pics);
                        final EditText widgetToEdit = (EditText) findViewById(R.id.widget_to);

                        editor.putBoolean(Pref.AUTOUPDATE_NEWS.getValue(), autoUpdChk.isChecked());
                        editor.putBoolean(Pref.LOAD_IMAGES.getValue(), loadImgsChk.isChecked());
                        editor.putBoolean(Pref.IMAGE_ON_WIFI_ONLY.getValue(), loadImgsWiFiChk.isChecked());
                        editor.putBoolean(Pref.UPDATE_ON_WIFI_ONLY.getValue(), loadWiFiChk.isChecked());
                        editor.putBoolean(Pref.MY_NEWS_FIRST.getValue(), myNewsFirstChk.isChecked());
                        editor.putBoolean(Pref.SCROLL_BY_VOL_KEYS.getValue(), volScrChk.isChecked());
                        editor.putBoolean(Pref.OPEN_IN_BROWSER.getValue(), openInBrowserChk.isChecked());
                        editor.putBoolean(Pref.WEATHER_UNITS_IS_CELCIUS.getValue(),
                                isCelciusChk.isChecked());
                        editor.putBoolean(Pref.DISABLE_WEATHER.getValue(),
                                !isWeatherEnabledChk.isChecked());
                        editor.putBoolean(Pref.SAVE_OFFLINE_CACHE.getValue(), isOfflineChk.isChecked());
                        editor.putBoolean(Pref.INVERT_IMAGES.getValue(), invertImgs.isChecked());
                        editor.putBoolean(Pref.DISABLE_POST_UPDATE_NOTIFICATION.getValue(),
                                disablePull.isChecked());
                        editor.putBoolean(Pref.PULL_FOR_ONE_TAB.getValue(), pullInCurTab.isChecked());
                        editor.putBoolean(Pref.BW_PICS.getValue(), bwPics.isChecked());
                        int maxNews = maxNewsSeek.getProgress();
                        editor.putInt(Pref.MAX_NEWS_TO_LOAD_GN.getValue(),
                                maxNews == 0 ? 1 : maxNews > 35 ? 35 : maxNews);
                        int oldNewsDays = oldNewsSeek.getProgress();
                        editor.putInt(Pref.OUT_OF_DATE_NEWS_DAYS.getValue(),
                                oldNewsDays == 0 ? 1 : oldNewsDays > 25 ? 25 : oldNewsDays);
                        String txtWto = widgetToEdit.getText().toString();
                        if (txtWto.trim().length() == 0) {
                            txtWto = "15";
                        }
                        long l = Long.valueOf(txtWto);
                        l = l < 5 ? 5 : l > 60 ? 60 : l;
                        editor.putLong(Pref.WIDGET_AUTOSCROLL_TIMEOUT.getValue(), 1000 * l);
                        editor.commit();
                    }

                    postPrev();
                }
            });
        }
    }

    /**
     * Goes back one page, to page 1, 2 or 3. Each branch saves what the page being left edited:
     * going back to page 1 saves the built-in list from page 2, and going back to page 2 saves the
     * user list from page 3. Going back from page 4 to page 3 needs no source save, because page 4
     * saved the user list when it was entered.
     */
    public void prevScreen() {
        // Makes the first language-spinner callback on page 1 skip the restart.
        wasPrew = true;

        App app = (App) getApplication();

        // Returns the current page to the pending stack and shows the new top. Callers only run
        // this from page 2 or later, so a page is always left to peek.
        try {
            wizardNextScreens.push(wizardPrevScreens.pop());
            setContentView((int) wizardPrevScreens.peek());
        } catch (EmptyStackException e) {
            return;
        }

        findViewById(R.id.wiz_bg_white).setBackgroundColor(0xffffffff);

        // Back on page 1: saves the built-in sources edited on page 2, then rebuilds the language
        // spinner the same way nextScreen does.
        if (wizardPrevScreens.size() == 1) {
            List<NewsSource> newsSources = getAllStdNewsSources(app);

            synchronized (NewsDatabase.class) {
                NewsDatabase db = app.getNewsDatabase();

                SQLiteDatabase rawDb = db.getDatabase();
                rawDb.beginTransaction();
                try {
                    for (NewsSource ns : newsSources) {
                        db.putNewsSource(ns, false, false);
                    }
                    rawDb.setTransactionSuccessful();
                } finally {
                    rawDb.endTransaction();
                }

                db.close();
            }

            Spinner langSpin = (Spinner) findViewById(R.id.id_lang_spinner);
            langSpin.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_my_item, langsNames));
            langSpin.setOnItemSelectedListener(new OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int idx, long arg3) {
                    String selLang = langs[idx];
                    StartupWizard.this.prefs.edit().putString(Pref.NEWS_LANG.getValue(), selLang)
                            .commit();
                    if (!StartupWizard.this.wasPrew
                            && StartupWizard.this.createdTime + 3000 < System.currentTimeMillis()) {
                        StartupWizard.this.restartActivity();
                    }
                    StartupWizard.this.wasPrew = false;
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            if (Prefs.isPrefExist(Pref.NEWS_LANG, getApplicationContext())) {
                String selLang = Prefs.readString(Pref.NEWS_LANG, getApplicationContext());
                int i = 0;
                for (String curLang : langs) {
                    if (selLang.equals(curLang)) {
                        langSpin.setSelection(i);
                    }
                    ++i;
                }
            } else {
                prefs.edit().putString(Pref.NEWS_LANG.getValue(), langs[0]).commit();
            }
        }

        nextBtn = (Button) findViewById(nextButtons[wizardPrevScreens.size() - 1]);
        Button prevBtn = (Button) findViewById(prevButtons[wizardPrevScreens.size() - 1]);

        // Next is always shown here. The enabled-source check that can hide it runs only in
        // nextScreen.
        nextBtn.startAnimation(rightSlide);
        if (prevBtn.getVisibility() == View.VISIBLE) {
            prevBtn.startAnimation(leftSlide);
        }

        // Back on page 2: saves the user sources edited on page 3, leaving out the add row, then
        // rebuilds the built-in list with the same handlers as nextScreen.
        final DraggableListView lv = (DraggableListView) findViewById(R.id.wiz_std_news_list);
        if (lv != null) {
            List<NewsSource> newsSources = getAllCustomNewsSources(app);

            synchronized (NewsDatabase.class) {
                NewsDatabase db = app.getNewsDatabase();

                SQLiteDatabase rawDb = db.getDatabase();
                rawDb.beginTransaction();
                try {
                    for (NewsSource ns : newsSources) {
                        if (ns.getCatId() != -1) {
                            db.putNewsSource(ns, false, false);
                        }
                    }
                    rawDb.setTransactionSuccessful();
                } finally {
                    rawDb.endTransaction();
                }

                db.close();
            }

            final List<NewsSource> allStdSources = getAllStdNewsSources(app);

            final NewsSourceAdapter nsa = new NewsSourceAdapter(this, R.layout.custom_list_row,
                    allStdSources, true, false, false, false);

            lv.setDropListener(new DraggableListView.DropListener() {
                public void drop(int from, int to) {
                    ++to;

                    if (from < 0 || from >= allStdSources.size()) {
                        return;
                    }
                    if (to < 0 || to >= allStdSources.size()) {
                        return;
                    }

                    int min = Math.min(from, to);
                    int max = Math.max(from, to);
                    if (min == from) {
                        for (int i = min; i < max; ++i) {
                            exchangeNewsSources(allStdSources.get(i), allStdSources.get(i + 1));
                        }
                        for (int i = 0, ml = allStdSources.size(); i < ml; ++i) {
                            allStdSources.get(i).setSortIdx(i + 1);
                        }
                    } else {
                        for (int i = max; i > min; --i) {
                            exchangeNewsSources(allStdSources.get(i), allStdSources.get(i - 1));
                        }
                        for (int i = 0, ml = allStdSources.size(); i < ml; ++i) {
                            allStdSources.get(i).setSortIdx(i + 1);
                        }
                    }

                    nsa.notifyDataSetChanged();
                }
            });
            lv.setAdapter(nsa);
            lv.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    allStdSources.get(position).setEnabled(!allStdSources.get(position).getEnabled());
                    nsa.notifyDataSetChanged();

                    if (!StartupWizard.this.hintShowed) {
                        StartupWizard.this.hintShowed = true;
                        UICommons.showInfoToastLowDuration(StartupWizard.this, getString(
                                R.string.news_reorder_hint), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 120);
                    }
                }
            });
        } else {
            // Back on page 3 from page 4: the list is rebuilt without a save, because page 4 saved
            // the user sources when it was entered.
            final DraggableListView lv2 = (DraggableListView) findViewById(R.id.wiz_custom_news_list);
            if (lv2 != null) {
                final List<NewsSource> allCustomNewsSources = getAllCustomNewsSources(app);

                final NewsSourceAdapter nsa = new NewsSourceAdapter(this, R.layout.custom_list_row,
                        allCustomNewsSources, false, false, false, false);
                lv2.setAdapter(nsa);
                lv2.setOnItemClickListener(new OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            showNewThemeDialog(
                                    null,
                                    allCustomNewsSources.size() == 0 ? 0 : allCustomNewsSources.get(
                                            allCustomNewsSources.size() - 1).getSortIdx(), nsa);
                        } else {
                            final NewsSource source = allCustomNewsSources.get(position);
                            ContextMenuBuilder.showSourcesCtxMenu(StartupWizard.this,
                                    source, view, source.getSortIdx() - 1, nsa);
                        }
                    }
                });
                lv2.setDropListener(new DraggableListView.DropListener() {
                    public void drop(int from, int to) {
                        ++to;

                        if (from < 0 || from >= allCustomNewsSources.size()) {
                            return;
                        }
                        if (to < 0 || to >= allCustomNewsSources.size()) {
                            return;
                        }
                        if (from == 0 || to == 0) {
                            return;
                        }

                        int min = Math.min(from, to);
                        int max = Math.max(from, to);
                        if (min == from) {
                            for (int i = min; i < max; ++i) {
                                exchangeNewsSources(allCustomNewsSources.get(i),
                                        allCustomNewsSources.get(i + 1));
                            }
                            for (int i = 0, ml = allCustomNewsSources.size(); i < ml; ++i) {
                                allCustomNewsSources.get(i).setSortIdx(i + 1);
                            }
                        } else {
                            for (int i = max; i > min; --i) {
                                exchangeNewsSources(allCustomNewsSources.get(i),
                                        allCustomNewsSources.get(i - 1));
                            }
                            for (int i = 0, ml = allCustomNewsSources.size(); i < ml; ++i) {
                                allCustomNewsSources.get(i).setSortIdx(i + 1);
                            }
                        }

                        nsa.notifyDataSetChanged();
                    }
                });
            }
        }

        setTitle(screenTitles[wizardPrevScreens.size() - 1]);

        if (wizardPrevScreens.size() == 1) {
            prevBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                }
            });
        } else {
            prevBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    postPrev();
                }
            });
        }

        // Going back always leaves a page pending, so Next here always advances.
        nextBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                postNext();
            }
        });
    }

    /**
     * Posts nextScreen through the Next button's handler so it runs later on the UI thread. The
     * layout is then replaced after the current click or key callback has returned.
     */
    void postNext() {
        nextBtn.post(new Runnable() {
            public void run() {
                nextScreen();
            }
        });
    }

    /**
     * Same deferral for prevScreen. It posts through nextBtn because that field is set on every
     * page.
     */
    void postPrev() {
        nextBtn.post(new Runnable() {
            public void run() {
                prevScreen();
            }
        });
    }

    /**
     * Treats the back key as wizard navigation and returns true, so the default back behaviour
     * does not run. On page 1 it leaves the wizard. On page 4 it saves the settings form like the
     * Prev button before going back. On the other pages it simply goes back one page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Closes a visible wait window before any navigation.
            if (dlg != null && dlg.isOnScreen()) {
                dlg.dismiss();
            }
            if (wizardPrevScreens.size() == 1) {
                // If SECOND_START is stored as true, the main screen opens and the wizard closes.
                // Otherwise the task moves to the background and the wizard stays as it is.
                if (Prefs.readBoolean(Pref.SECOND_START, getApplicationContext())) {
                    UICommons.startActivity(this, new Intent(this, MainScreen.class));
                    finish();
                } else {
                    moveTaskToBack(true);
                }
                return true;
            }

            // Saves the settings form with the same clamping as the finish button, so leaving page
            // 4 by the back key keeps the edits.
            if (wizardPrevScreens.size() == 4) {
                final SharedPreferences.Editor editor = prefs.edit();

                final CheckBox autoUpdChk = (CheckBox) findViewById(R.id.is_autoupdate_news);
                final CheckBox loadWiFiChk = (CheckBox) findViewById(R.id.is_load_wifi_only);
                final CheckBox loadImgsChk = (CheckBox) findViewById(R.id.is_load_images);
                final CheckBox loadImgsWiFiChk = (CheckBox) findViewById(R.id.is_load_images_wifi_only);
                final CheckBox myNewsFirstChk = (CheckBox) findViewById(R.id.is_my_news_first);
                final CheckBox volScrChk = (CheckBox) findViewById(R.id.is_vol_key_scroll);
                final CheckBox openInBrowserChk = (CheckBox) findViewById(R.id.is_open_in_browser);
                final CheckBox isCelciusChk = (CheckBox) findViewById(R.id.is_celcius);
                final CheckBox isWeatherEnabledChk = (CheckBox) findViewById(R.id.is_weather_enabled);
                final CheckBox isOfflineChk = (CheckBox) findViewById(R.id.is_offline_caching);
                final CheckBox invertImgs = (CheckBox) findViewById(R.id.invert_pics);
                final CheckBox disablePull = (CheckBox) findViewById(R.id.disable_pull);
                final CheckBox pullInCurTab = (CheckBox) findViewById(R.id.pull_for_one_tab);
                final CheckBox bwPics = (CheckBox) findViewById(R.id.bw_pics);
                final SeekBar maxNewsSeek = (SeekBar) findViewById(R.id.num_news_to_load);
                final SeekBar oldNewsSeek = (SeekBar) findViewById(R.id.days_to_out);
                Button syncTimesBtn = (Button) findViewById(R.id.set_sync_times_btn);
                final TextView lastUpErr = (TextView) findViewById(R.id.last_err);
                final int lastResId = NewsUpdaterService.lastErrResId(getApplicationContext());
                final long lastTS = NewsUpdaterService.lastErrTS(getApplicationContext());
                final String lastTime = Strings.formatDateMmDdHhMm(new Date(lastTS));
                final boolean lastOk = lastResId == R.string.last_auto_err_no;
                lastUpErr.setTextColor(getResources().getColor(lastOk ? R.color.text_colored_primary
                        : android.R.color.holo_red_dark));
                lastUpErr.setText(getResources().getString(lastResId) + " (" + lastTime + ')');
                syncTimesBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        showTimesDialog();

                    }
                });

                final EditText widgetToEdit = (EditText) findViewById(R.id.widget_to);

                editor.putBoolean(Pref.AUTOUPDATE_NEWS.getValue(), autoUpdChk.isChecked());
                editor.putBoolean(Pref.LOAD_IMAGES.getValue(), loadImgsChk.isChecked());
                editor.putBoolean(Pref.IMAGE_ON_WIFI_ONLY.getValue(), loadImgsWiFiChk.isChecked());
                editor.putBoolean(Pref.UPDATE_ON_WIFI_ONLY.getValue(), loadWiFiChk.isChecked());
                editor.putBoolean(Pref.MY_NEWS_FIRST.getValue(), myNewsFirstChk.isChecked());
                editor.putBoolean(Pref.SCROLL_BY_VOL_KEYS.getValue(), volScrChk.isChecked());
                editor.putBoolean(Pref.OPEN_IN_BROWSER.getValue(), openInBrowserChk.isChecked());
                editor.putBoolean(Pref.WEATHER_UNITS_IS_CELCIUS.getValue(), isCelciusChk.isChecked());
                editor.putBoolean(Pref.DISABLE_WEATHER.getValue(),
                        !isWeatherEnabledChk.isChecked());
                editor.putBoolean(Pref.SAVE_OFFLINE_CACHE.getValue(), isOfflineChk.isChecked());
                editor.putBoolean(Pref.INVERT_IMAGES.getValue(), invertImgs.isChecked());
                editor.putBoolean(Pref.DISABLE_POST_UPDATE_NOTIFICATION.getValue(),
                        disablePull.isChecked());
                editor.putBoolean(Pref.PULL_FOR_ONE_TAB.getValue(), pullInCurTab.isChecked());
                editor.putBoolean(Pref.BW_PICS.getValue(), bwPics.isChecked());
                int maxNews = maxNewsSeek.getProgress();
                editor.putInt(Pref.MAX_NEWS_TO_LOAD_GN.getValue(),
                        maxNews == 0 ? 1 : maxNews > 35 ? 35 : maxNews);
                int oldNewsDays = oldNewsSeek.getProgress();
                editor.putInt(Pref.OUT_OF_DATE_NEWS_DAYS.getValue(),
                        oldNewsDays == 0 ? 1 : oldNewsDays > 25 ? 25 : oldNewsDays);
                String txtWto = widgetToEdit.getText().toString();
                if (txtWto.trim().length() == 0) {
                    txtWto = "15";
                }
                long l = Long.valueOf(txtWto);
                l = l < 5 ? 5 : l > 60 ? 60 : l;
                editor.putLong(Pref.WIDGET_AUTOSCROLL_TIMEOUT.getValue(), 1000 * l);

                editor.commit();
            }

            // Back on pages 2 to 4 goes back one page; the following return consumes the key.
            postPrev();

            return true;
        }

        // Any other key gets the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks both widget types to refresh so they reflect the new settings, then opens the main
     * screen and closes the wizard.
     */
    public void goToMainScreen() {
        Scheduler.sendWidgetUpdateBroadcast(getApplicationContext());
        Scheduler.sendScrollableWidgetUpdateBroadcast(getApplicationContext());
        UICommons.startActivity(this, new Intent(this, MainScreen.class));
        finish();
    }

    /**
     * Each time the wizard stops, schedules hourly news loading. It then dismisses a wait window
     * that is still on screen.
     */
    protected void onStop() {
        Scheduler.scheduleNewsLoad(this, false, true, AlarmManager.INTERVAL_HOUR);
        super.onStop();
        if (dlg != null && dlg.isOnScreen()) {
            dlg.dismiss();
        }
    }

    /**
     * Returns every stored source. When the app reports its source list as out of date, this
     * refreshes the list and reads again, repeating until a read succeeds.
     */
    public List<NewsSource> getNewsSources(App appLink) {
        while (true) {
            try {
                return appLink.getAllSources();
            } catch (OutOfDateException e) {
                appLink.updateNewsSources();
            }
        }
    }

    /**
     * Returns only the system sources, in the order they were read. The list is new on each call,
     * but its elements are the objects the app returned.
     */
    List<NewsSource> getAllStdNewsSources(App appLink) {
        final List<NewsSource> tmp = getNewsSources(appLink);

        final List<NewsSource> rv = new ArrayList<NewsSource>();

        for (NewsSource source : tmp) {
            if (source.getSystem()) {
                rv.add(source);
            }
        }

        return rv;
    }

    /**
     * Returns the user sources with an add row in front: catId -1, sortIdx -1, enabled, and
     * labelled with the add-button text. Every list handler treats row 0 as that add row, and
     * every save shown here skips catId -1.
     */
    public List<NewsSource> getAllCustomNewsSources(App appLink) {
        final List<NewsSource> tmp = getNewsSources(appLink);

        final List<NewsSource> rv = new ArrayList<NewsSource>();

        final NewsSource ns = new NewsSource();
        ns.setFeedType(FeedType.RSS);
        ns.setTxtCatName(getResources().getString(R.string.wizard_add_button));
        ns.setCatId(-1L);
        ns.setEnabled(true);
        ns.setSortIdx(-1);
        rv.add(ns);

        for (NewsSource source : tmp) {
            if (!source.getSystem()) {
                rv.add(source);
            }
        }

        return rv;
    }

    /**
     * Opens a dialog to add a user source when preSource is null, or to edit preSource otherwise.
     * A new source gets curMaxIdx + 1 as its sort index. On confirm the dialog checks that the
     * name is unique and builds the feed URL. For a new source it saves the pending list edits;
     * for an edited one it refreshes the list. It then starts the background probe, which stores
     * the source.
     */
    @SuppressWarnings("deprecation")
    public void showNewThemeDialog(final NewsSource preSource, final int curMaxIdx,
            final NewsSourceAdapter nsa) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.new_theme, (ViewGroup) findViewById(R.id.id_new_theme));

        final EditText newThemeTxt = (EditText) layout.findViewById(R.id.new_theme_txt);
        final EditText newFeedTxt = (EditText) layout.findViewById(R.id.new_feed_url);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setInverseBackgroundForced(true);
        builder.setTitle(R.string.wizard_add_button);
        builder.setIcon(R.drawable.ic_list_plus);
        builder.setCancelable(true);

        newThemeTxt.setFocusable(true);
        newThemeTxt.setFocusableInTouchMode(true);
        newThemeTxt.setEnabled(true);
        newThemeTxt.setHint(R.string.new_theme_hint);

        // Fills in the fields when editing. Generated search URLs are not shown, so the URL field
        // stays empty, and confirming rebuilds the search URL from the name.
        if (preSource != null) {
            if (preSource.getTxtCatName() != null) {
                newThemeTxt.setText(preSource.getTxtCatName());
            }
            if (preSource.getCatUrl() != null
                    && !preSource.getCatUrl().toString().contains("news.google.")) {
                newFeedTxt.setText(preSource.getCatUrl().toString());
            }
        }

        builder.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });

        builder.setPositiveButton(R.string.add_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final App app = (App) getApplication();

                // A blank name is replaced by the hint text, which then goes through the duplicate
                // check like any other name.
                if (newThemeTxt.getText().toString().trim().length() == 0) {
                    newThemeTxt.setText(getResources().getString(R.string.new_theme_hint));
                }

                final List<NewsSource> newsSources = getAllCustomNewsSources(app);

                // Names are compared trimmed and case-insensitively against the real user sources.
                // A match is allowed only when it is the source being edited, with the same catId.
                // Otherwise a toast is shown and the confirm action ends.
                for (NewsSource nns : newsSources) {
                    if (nns.getTxtCatName().trim()
                            .equalsIgnoreCase(newThemeTxt.getText().toString().trim())
                            && nns.getCatId() != -1) {
                        if (preSource == null
                                || preSource.getCatId() == null
                                || !preSource.getCatId().equals(nns.getCatId())) {
                            UICommons.showInfoToast(
                                    StartupWizard.this,
                                    getResources().getString(R.string.exists_new_theme_name),
                                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 95);
                            return;
                        }
                    }
                }

                // An edit changes preSource in place, so the list that holds it shows the new
                // values after notifyDataSetChanged.
                final NewsSource ns = preSource == null ? new NewsSource() : preSource;

                if (ns.getFeedType() == null) {
                    ns.setFeedType(FeedType.RSS);
                }
                ns.setTxtCatName(newThemeTxt.getText().toString().trim());
                // Only a new source gets a sort index; an edited one keeps its place.
                if (preSource == null) {
                    ns.setSortIdx(curMaxIdx + 1);
                }

                try {

                    if (newFeedTxt.getText() != null && newFeedTxt.getText().toString() != null
                            && newFeedTxt.getText().toString().trim().length() > 8) {
                        if (newFeedTxt.getText().toString().trim().startsWith("http")) {
                            final URL url = new URL(newFeedTxt.getText().toString().trim());
                            ns.setCatUrl(url);
                        } else {
                            final URL url = new URL("http://"
                                    + newFeedTxt.getText().toString().trim());
                            ns.setCatUrl(url);
                        }
                    } else {
                        final URL url = new URL("https://news.google.com/news?q="
                                + Uri.encode(newThemeTxt.getText().toString().trim())
                                + "&ned=*#*#LANG#*#*&output=rss&num=25");
                        ns.setCatUrl(url);
                    }
                } catch (MalformedURLException e) {
                    UICommons.showErrToast(StartupWizard.this, getResources().getString(
                            R.string.bad_new_theme_name), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 95);
                    return;
                }
                ns.setEnabled(true);
                ns.setSystem(false);

                // For a new source, the current user list is saved first so that reorders and
                // toggles on page 3 are kept; the new source itself is stored by the background
                // probe.
                if (preSource == null) {
                    synchronized (NewsDatabase.class) {
                        NewsDatabase db = app.getNewsDatabase();

                        SQLiteDatabase rawDb = db.getDatabase();
                        rawDb.beginTransaction();
                        try {
                            for (NewsSource nso : newsSources) {
                                if (nso.getCatId() != -1) {
                                    db.putNewsSource(nso, false, false);
                                }
                            }
                            rawDb.setTransactionSuccessful();
                        } finally {
                            rawDb.endTransaction();
                        }

                        db.close();
                    }
                } else {
                    nsa.notifyDataSetChanged();
                }

                // Probes and stores the source in the background, then reloads the current page.
                asyncFeedTest(ns);

                // Adding a source can make page 3 complete, so Next is shown again.
                nextBtn.setVisibility(View.VISIBLE);
            }
        });
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Rebuilds the current page by returning it to the pending stack and advancing into it again.
     * This reruns that page's database loads, so the list includes sources saved since the page
     * was shown.
     */
    public void reloadCurPage() {
        wizardNextScreens.push(wizardPrevScreens.pop());
        nextScreen();
    }

    /**
     * Tells the app that the news themes changed, then relaunches this activity with screen_num 1.
     * The new instance starts on page 1 and runs onCreate again with the language just committed.
     */
    void restartActivity() {
        ((App) getApplication()).onNewsThemesChanged();
        Intent intent = new Intent(getIntent());
        intent.putExtra("screen_num", 1);
        finish();
        UICommons.startActivity(this, intent);
    }

    /**
     * Works out the format of testSource's feed for executeBackgroundTask. URLs containing the
     * news.google. fragment are taken as RSS without fetching. Any other URL is first loaded with
     * the app's RSS reader, and a feed with at least one item counts as RSS. When that fails, the
     * URL is parsed with SyndFeedInput, and at least one entry counts as ATOM. If neither check
     * succeeds, an error toast names the source and null is returned.
     */
    FeedType getFeedType() {
        FeedType rv = null;
        if (!testSource.getCatUrl().toString().contains("news.google.")) {
            final RSSReader reader = new RSSReader();
            try {
                final RSSFeed feed = reader.load(testSource.getCatUrl().toString(), false, 10);
                if (feed != null) {
                    if (feed.getItems() != null && !feed.getItems().isEmpty()) {
                        rv = FeedType.RSS;
                    }
                }
            } catch (Exception e) {
            }
        } else {
            rv = FeedType.RSS;
        }

        // The Atom attempt runs only when the RSS attempt found nothing. Throwable is caught as
        // well, so any failure of the parser counts as no match.
        if (rv == null) {
            // try to test atom
            try {
                final URL realUrl = new URL(testSource.getCatUrl().toString());
                SyndFeedInput atomInput = new SyndFeedInput();
                SyndFeed feed = atomInput.build(new XmlReader(realUrl));
                if (feed != null) {
                    List<?> items = feed.getEntries();
                    if (items != null && items.size() != 0) {
                        rv = FeedType.ATOM;
                    }
                }
            } catch (FeedException e) {
            } catch (IOException e) {
            } catch (Throwable e) {
            }
        }

        if (rv == null) {
            // The toast goes through runOnUiThread, the same way executeBackgroundTask handles all
            // of its UI work.
            runOnUiThread(new Runnable() {
                public void run() {
                    UICommons.showErrToast(StartupWizard.this, String.format(
                            getResources().getString(R.string.bad_feed),
                            testSource.getTxtCatName()), Gravity.CENTER, 0, 0);
                }
            });
        }

        return rv;
    }

    /**
     * Shows a wait window with the given message, anchored on the Next button and without a
     * progress indicator. It is kept in dlg so it can be dismissed later.
     */
    @SuppressWarnings("deprecation")
    public void showProgressDlg(int msgResId) {
        dlg = new CustomWaitWindow(nextBtn);
        dlg.setText(getResources().getString(msgResId));
        dlg.setContentView(R.layout.custom_progress_bar, false);
        dlg.setBackgroundDrawable(getResources().getDrawable(R.drawable.dim_triangle));
        dlg.disableProgress();
        dlg.show();
    }

    /**
     * Runs when the probe finishes. If the wait window is still shown, it is dismissed on the UI
     * thread.
     */
    @Override
    public void onBackgroundTaskComlete() {
        if (dlg != null && dlg.isOnScreen()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    dlg.dismiss();
                }
            });
        }
    }

    /**
     * Shows the wait window, sets ns as testSource and hands this activity to a
     * BackgroundTaskExecutor. testSource must be set before execute is called, or the probe would
     * read an older source.
     */
    void asyncFeedTest(NewsSource ns) {
        showProgressDlg(R.string.testing_feed);
        testSource = ns;
        new BackgroundTaskExecutor().execute(new AsyncCallback[] {this});
    }

    /**
     * Detects the feed type of testSource. On success it stores the type on the source, saves it
     * and shows a completion toast. On failure it still saves the source with its existing type,
     * which the dialog sets to RSS when none was given, and getFeedType has already shown the
     * error toast. Either way the current page is then reloaded on the UI thread so the list shows
     * the saved source.
     */
    public void executeBackgroundTask() {
        // Raises the priority of the thread that runs the probe.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        FeedType feedType = getFeedType();
        if (feedType != null) {
            testSource.setFeedType(feedType);
            final App app = (App) getApplication();
            synchronized (NewsDatabase.class) {
                NewsDatabase db = app.getNewsDatabase();
                db.putNewsSource(testSource, true, true);
                db.close();
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    UICommons.showWarnToast(StartupWizard.this, getResources().getString(
                            R.string.completed), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 95);
                }
            });
        } else {
            // The source is saved even when detection fails, so the user's entry is kept.
            final App app = (App) getApplication();
            synchronized (NewsDatabase.class) {
                NewsDatabase db = app.getNewsDatabase();
                db.putNewsSource(testSource, true, true);
                db.close();
            }
        }
        // Reloading rebuilds page 3 from the database, so the new or edited source appears in the
        // list.
        runOnUiThread(new Runnable() {
            public void run() {
                reloadCurPage();
            }
        });
    }

    /**
     * Swaps the contents of two sources field by field, using a snapshot copy of ns1, instead of
     * swapping list slots. The list keeps the same objects, so the adapter shows the new order
     * after notifyDataSetChanged. All eight fields move, catId included, so each database row
     * follows its own data.
     */
    private void exchangeNewsSources(NewsSource ns1, NewsSource ns2) {
        final NewsSource tmpNs = new NewsSource(ns1.getCatId(), ns1.getTxtCatName(),
                ns1.getCatUrl(), ns1.getEnabled(), ns1.getSystem(), ns1.getSortIdx(),
                ns1.getFeedType(), ns1.getPureCatName());
        ns1.setCatId(ns2.getCatId());
        ns1.setTxtCatName(ns2.getTxtCatName());
        ns1.setPureCatName(ns2.getPureCatName());
        ns1.setCatUrl(ns2.getCatUrl());
        ns1.setEnabled(ns2.getEnabled());
        ns1.setSystem(ns2.getSystem());
        ns1.setSortIdx(ns2.getSortIdx());
        ns1.setFeedType(ns2.getFeedType());
        ns2.setCatId(tmpNs.getCatId());
        ns2.setTxtCatName(tmpNs.getTxtCatName());
        ns2.setPureCatName(tmpNs.getPureCatName());
        ns2.setCatUrl(tmpNs.getCatUrl());
        ns2.setEnabled(tmpNs.getEnabled());
        ns2.setSystem(tmpNs.getSystem());
        ns2.setSortIdx(tmpNs.getSortIdx());
        ns2.setFeedType(tmpNs.getFeedType());
    }

    /**
     * Builds an enabled, non-system RSS source with no catId and with the given name and sort
     * index. A customUrl that is null or shorter than 6 characters gives a search feed URL made
     * from the encoded theme; otherwise customUrl is used as given. If the URL is malformed, the
     * source is returned without one.
     */
    private NewsSource buildFeed(String theme, String customUrl, int idx) {
        final NewsSource ns = new NewsSource();
        ns.setFeedType(FeedType.RSS);
        ns.setCatId(null);
        ns.setTxtCatName(theme);
        ns.setSortIdx(idx);
        try {
            if (customUrl == null || customUrl.length() < 6) {
                final URL url = new URL("https://news.google.com/news?q=" + Uri.encode(theme)
                        + "&ned=*#*#LANG#*#*&output=rss&num=25");
                ns.setCatUrl(url);
            } else {
                final URL url = new URL(customUrl);
                ns.setCatUrl(url);
            }
        } catch (MalformedURLException e) {
        }
        ns.setEnabled(true);
        ns.setSystem(false);
        return ns;
    }

    /**
     * Shows and wires the custom widget colour controls while the widget style spinner is on the
     * custom style, and hides them otherwise. When a style or opacity change calls it with
     * recurseCall false, it shows the areas, restores or defaults the values and installs
     * listeners. Those listeners commit their value and call back with recurseCall true, which
     * only rereads the values from preferences and redraws the preview. The displayed values are
     * progress minus 50, so hue 25 shows -25 and light 20 shows -30.
     */
    private void updateCustomWdgtSettings(final LinearLayout cusWgtHueArea,
            final LinearLayout cusWgtLightArea, final LinearLayout cusWgtTxtClrArea,
            final LinearLayout cusWgtPreviewArea, final SeekBar cusWgtHueSeek,
            final EditText cusWgtHueVal, final SeekBar cusWgtLightSeek,
            final EditText cusWgtLightVal, final Spinner cusWgtTxtClr, final TextView cusWgtPreview,
            final SharedPreferences.Editor editor, final Spinner wdgtStyleSpin, boolean recurseCall) {
        // Compares the custom style's value with the spinner's selected item, so the order of
        // entries in wdgtStyles does not matter.
        if (WdgtStyle.CUSTOM.getValue().equals(wdgtStyleSpin.getSelectedItem())) {
            int hue;
            int light;
            boolean txtLight;
            // The listeners commit their value before calling back, so reading from preferences
            // here picks up the change just made.
            if (recurseCall) {
                hue = Prefs.readInt(Pref.CUSTOM_WDGT_HUE, getApplicationContext());
                light = Prefs.readInt(Pref.CUSTOM_WDGT_LIGHT, getApplicationContext());
                String sel = Prefs.readString(Pref.CUSTOM_WDGT_TEXT_CLR, getApplicationContext());
                txtLight = "Light".equals(sel);
            } else {
                // When nothing is stored yet, the defaults are hue 25, light 20 and light text.
                // They are queued on the shared editor rather than committed here.
                cusWgtHueArea.setVisibility(View.VISIBLE);
                cusWgtLightArea.setVisibility(View.VISIBLE);
                cusWgtTxtClrArea.setVisibility(View.VISIBLE);
                cusWgtPreviewArea.setVisibility(View.VISIBLE);

                if (Prefs.isPrefExist(Pref.CUSTOM_WDGT_HUE, getApplicationContext())) {
                    hue = Prefs.readInt(Pref.CUSTOM_WDGT_HUE, getApplicationContext());
                    cusWgtHueSeek.setProgress(hue);
                    cusWgtHueVal.setText(String.valueOf(hue - 50));
                } else {
                    hue = 25;
                    cusWgtHueSeek.setProgress(hue);
                    editor.putInt(Pref.CUSTOM_WDGT_HUE.getValue(), hue);
                    cusWgtHueVal.setText(String.valueOf(hue - 50));
                }
                // Only drags by the user save and redraw; the setProgress calls above have
                // fromUser set to false.
                cusWgtHueSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            int progr = cusWgtHueSeek.getProgress();
                            cusWgtHueVal.setText(String.valueOf(progr - 50));
                            editor.putInt(Pref.CUSTOM_WDGT_HUE.getValue(), progr).commit();
                            updateCustomWdgtSettings(cusWgtHueArea, cusWgtLightArea,
                                    cusWgtTxtClrArea, cusWgtPreviewArea, cusWgtHueSeek,
                                    cusWgtHueVal, cusWgtLightSeek, cusWgtLightVal, cusWgtTxtClr,
                                    cusWgtPreview, editor, wdgtStyleSpin, true);
                        }
                    }
                });

                if (Prefs.isPrefExist(Pref.CUSTOM_WDGT_LIGHT, getApplicationContext())) {
                    light = Prefs.readInt(Pref.CUSTOM_WDGT_LIGHT, getApplicationContext());
                    cusWgtLightSeek.setProgress(light);
                    cusWgtLightVal.setText(String.valueOf(light - 50));
                } else {
                    light = 20;
                    cusWgtLightSeek.setProgress(light);
                    editor.putInt(Pref.CUSTOM_WDGT_LIGHT.getValue(), light);
                    cusWgtLightVal.setText(String.valueOf(light - 50));
                }
                cusWgtLightSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            int progr = cusWgtLightSeek.getProgress();
                            cusWgtLightVal.setText(String.valueOf(progr - 50));
                            editor.putInt(Pref.CUSTOM_WDGT_LIGHT.getValue(), progr).commit();
                            updateCustomWdgtSettings(cusWgtHueArea, cusWgtLightArea,
                                    cusWgtTxtClrArea, cusWgtPreviewArea, cusWgtHueSeek,
                                    cusWgtHueVal, cusWgtLightSeek, cusWgtLightVal, cusWgtTxtClr,
                                    cusWgtPreview, editor, wdgtStyleSpin, true);
                        }
                    }
                });

                // Position 0 is Light and position 1 is Dark; the saved text maps back to a
                // position with the same rule.
                cusWgtTxtClr.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_my_item,
                        new String[] {"Light", "Dark"}));

                if (Prefs.isPrefExist(Pref.CUSTOM_WDGT_TEXT_CLR, getApplicationContext())) {
                    String sel = Prefs.readString(Pref.CUSTOM_WDGT_TEXT_CLR, getApplicationContext());
                    txtLight = "Light".equals(sel);
                    cusWgtTxtClr.setSelection(txtLight ? 0 : 1);
                } else {
                    editor.putString(Pref.CUSTOM_WDGT_TEXT_CLR.getValue(), "Light");
                    txtLight = true;
                }

                cusWgtTxtClr.setOnItemSelectedListener(new OnItemSelectedListener() {
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                    // Saves the text colour, switches the preview backdrop under bg_bg to match,
                    // and redraws the preview.
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        editor.putString(Pref.CUSTOM_WDGT_TEXT_CLR.getValue(), position == 0 ? "Light"
                                : "Dark").commit();

                        if (position == 0) {
                            ((LinearLayout) findViewById(R.id.bg_bg))
                                    .setBackgroundResource(R.drawable.previewbgd);
                        } else {
                            ((LinearLayout) findViewById(R.id.bg_bg))
                                    .setBackgroundResource(R.drawable.previewbg);
                        }
                        updateCustomWdgtSettings(cusWgtHueArea, cusWgtLightArea, cusWgtTxtClrArea,
                                cusWgtPreviewArea, cusWgtHueSeek, cusWgtHueVal, cusWgtLightSeek,
                                cusWgtLightVal, cusWgtTxtClr, cusWgtPreview, editor, wdgtStyleSpin,
                                true);
                    }
                });
            }
            // The opacity is read from committed preferences, with 100% as the fallback, and
            // parsed by dropping the last character; for example, 80% gives 80.
            final String strOpacity = PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getString(Pref.WIDGET_OPACITY.getValue(), "100%");
            final int widgetOpacity = Integer.valueOf(strOpacity.substring(0,
                    strOpacity.length() - 1));
            // The preview background is drawn from the converted hue and light, the opacity and
            // the sizes 200 and 100. The text is white for light text and black for dark text.
            cusWgtPreview.setBackgroundDrawable(new BitmapDrawable(getResources(), Painter
                    .adjustWidgetBackground(this, hueConvert(hue), lightConvert(light),
                            widgetOpacity, 200, 100)));
            cusWgtPreview.setTextColor(getResources().getColor(txtLight ? R.color.white
                    : R.color.black));
        } else {
            cusWgtHueArea.setVisibility(View.GONE);
            cusWgtLightArea.setVisibility(View.GONE);
            cusWgtTxtClrArea.setVisibility(View.GONE);
            cusWgtPreviewArea.setVisibility(View.GONE);
        }
    }

    /**
     * Maps hue progress linearly at 4 units per step, with 50 at zero: 0 gives -200, 50 gives 0
     * and 100 gives 200. For example, 25 gives 400 * 25 / 100 - 200 = -100. The float literal
     * stops the division from truncating.
     */
    public static float hueConvert(int hue) {
        return 400f * hue / 100 - 200;
    }

    /**
     * Maps light progress at 0.02 per step, with 50 at zero and the sign reversed: 20 gives -(2 *
     * (-30 / 100)) = 0.6, 0 gives 1 and 100 gives -1.
     */
    public static float lightConvert(int light) {
        return -(2 * ((light - 50f) / 100));
    }

    /**
     * Lets the user choose which of the 24 hours auto update may run in. OK saves the choice at
     * once through its own editor, separate from the settings form's editor, while cancelling or
     * dismissing stores nothing.
     */
    void showTimesDialog() {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.upd_start_times, null);

        final CheckBox chk0 = (CheckBox) layout.findViewById(R.id.tm_0);
        final CheckBox chk1 = (CheckBox) layout.findViewById(R.id.tm_1);
        final CheckBox chk2 = (CheckBox) layout.findViewById(R.id.tm_2);
        final CheckBox chk3 = (CheckBox) layout.findViewById(R.id.tm_3);
        final CheckBox chk4 = (CheckBox) layout.findViewById(R.id.tm_4);
        final CheckBox chk5 = (CheckBox) layout.findViewById(R.id.tm_5);
        final CheckBox chk6 = (CheckBox) layout.findViewById(R.id.tm_6);
        final CheckBox chk7 = (CheckBox) layout.findViewById(R.id.tm_7);
        final CheckBox chk8 = (CheckBox) layout.findViewById(R.id.tm_8);
        final CheckBox chk9 = (CheckBox) layout.findViewById(R.id.tm_9);
        final CheckBox chk10 = (CheckBox) layout.findViewById(R.id.tm_10);
        final CheckBox chk11 = (CheckBox) layout.findViewById(R.id.tm_11);
        final CheckBox chk12 = (CheckBox) layout.findViewById(R.id.tm_12);
        final CheckBox chk13 = (CheckBox) layout.findViewById(R.id.tm_13);
        final CheckBox chk14 = (CheckBox) layout.findViewById(R.id.tm_14);
        final CheckBox chk15 = (CheckBox) layout.findViewById(R.id.tm_15);
        final CheckBox chk16 = (CheckBox) layout.findViewById(R.id.tm_16);
        final CheckBox chk17 = (CheckBox) layout.findViewById(R.id.tm_17);
        final CheckBox chk18 = (CheckBox) layout.findViewById(R.id.tm_18);
        final CheckBox chk19 = (CheckBox) layout.findViewById(R.id.tm_19);
        final CheckBox chk20 = (CheckBox) layout.findViewById(R.id.tm_20);
        final CheckBox chk21 = (CheckBox) layout.findViewById(R.id.tm_21);
        final CheckBox chk22 = (CheckBox) layout.findViewById(R.id.tm_22);
        final CheckBox chk23 = (CheckBox) layout.findViewById(R.id.tm_23);

        // Prefs.hoursFlagsFromInt turns the stored UPD_HOURS integer into 24 flags, and flag i
        // sets checkbox tm_i.
        final int restoredInt = Prefs.readInt(Pref.UPD_HOURS, getApplicationContext());
        final boolean[] restoredValue = Prefs.hoursFlagsFromInt(restoredInt);

        chk0.setChecked(restoredValue[0]);
        chk1.setChecked(restoredValue[1]);
        chk2.setChecked(restoredValue[2]);
        chk3.setChecked(restoredValue[3]);
        chk4.setChecked(restoredValue[4]);
        chk5.setChecked(restoredValue[5]);
        chk6.setChecked(restoredValue[6]);
        chk7.setChecked(restoredValue[7]);
        chk8.setChecked(restoredValue[8]);
        chk9.setChecked(restoredValue[9]);
        chk10.setChecked(restoredValue[10]);
        chk11.setChecked(restoredValue[11]);
        chk12.setChecked(restoredValue[12]);
        chk13.setChecked(restoredValue[13]);
        chk14.setChecked(restoredValue[14]);
        chk15.setChecked(restoredValue[15]);
        chk16.setChecked(restoredValue[16]);
        chk17.setChecked(restoredValue[17]);
        chk18.setChecked(restoredValue[18]);
        chk19.setChecked(restoredValue[19]);
        chk20.setChecked(restoredValue[20]);
        chk21.setChecked(restoredValue[21]);
        chk22.setChecked(restoredValue[22]);
        chk23.setChecked(restoredValue[23]);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(true);
        builder.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Flag i is read from checkbox tm_i, the same order used when restoring, and
                // Prefs.hoursFlags2Int packs the flags into the integer that is stored.
                boolean[] saveFlags = new boolean[24];
                saveFlags[0] = chk0.isChecked();
                saveFlags[1] = chk1.isChecked();
                saveFlags[2] = chk2.isChecked();
                saveFlags[3] = chk3.isChecked();
                saveFlags[4] = chk4.isChecked();
                saveFlags[5] = chk5.isChecked();
                saveFlags[6] = chk6.isChecked();
                saveFlags[7] = chk7.isChecked();
                saveFlags[8] = chk8.isChecked();
                saveFlags[9] = chk9.isChecked();
                saveFlags[10] = chk10.isChecked();
                saveFlags[11] = chk11.isChecked();
                saveFlags[12] = chk12.isChecked();
                saveFlags[13] = chk13.isChecked();
                saveFlags[14] = chk14.isChecked();
                saveFlags[15] = chk15.isChecked();
                saveFlags[16] = chk16.isChecked();
                saveFlags[17] = chk17.isChecked();
                saveFlags[18] = chk18.isChecked();
                saveFlags[19] = chk19.isChecked();
                saveFlags[20] = chk20.isChecked();
                saveFlags[21] = chk21.isChecked();
                saveFlags[22] = chk22.isChecked();
                saveFlags[23] = chk23.isChecked();
                int saveValue = Prefs.hoursFlags2Int(saveFlags);
                prefs.edit().putInt(Pref.UPD_HOURS.getValue(), saveValue).commit();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

}
