/*
 * Runs StartupWizard as a first launch opens it and walks its four screens through real clicks,
 * list touches and dialogs. It checks what the wizard stores: the news language, standard and
 * custom sources in NewsDatabase, and the settings in preferences. launch() builds the wizard from
 * the intent that StartupActivity started and sets createdTime between create and the later
 * lifecycle steps. The helpers click each screen's Next button, drag rows by their handle, open a
 * row's popup menu and fill the add/edit dialog. Assertions read stored state back through
 * stored(), not just the views. A feed check can finish after its click returns, so addDialog
 * polls with waitFor.
 */
package com.blogspot.dordenix.pronews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.enums.FeedType;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.service.NewsUpdaterServiceTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubweb.StubWebServer;

/**
 * The wizard as the launcher opens it on a first start, through its own buttons and lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupWizardTest {

    /**
     * Indexed by screen number minus one, so next(1) presses the first screen's button.
     */
    private static final int[] NEXT = {R.id.setup_button_next_01, R.id.setup_button_next_02,
            R.id.setup_button_next_03, R.id.setup_button_next_04};

    private final App app = (App) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Replaced in languageChoice when the wizard restarts itself in the new language.
     */
    private StartupWizard wizard;

    @Before
    public void launch() {
        StubWebServer.ensureStarted();
        Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartupActivity.class)).setup();
        // Taken from the launcher's started intent so the wizard gets whatever extras
        // StartupActivity put on it. Only create() runs here, so createdTime can be set before the
        // layout makes the spinner report.
        final ActivityController<StartupWizard> c = Robolectric.buildActivity(StartupWizard.class,
                shadowOf(app).getNextStartedActivity()).create();
        wizard = c.get();
        // The language list's own first report, once laid out, is no choice of the user's; on a
        // slow machine it could come after the wizard's 3-second window.
        wizard.createdTime = Long.MAX_VALUE / 2;
        // The rest of the lifecycle runs only after createdTime is set, because the spinner's
        // first selection report comes from this layout pass.
        c.start().postCreate(null).resume().visible();
        idle();
    }

    private static void idle() {
        // idleFor advances the clock by 100 ms, so callbacks posted with a short delay run too,
        // not just those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Next on the given screen (1 to 4). */
    private void next(int screen) {
        wizard.findViewById(NEXT[screen - 1]).performClick();
        idle();
    }

    private <T extends View> T view(int id) {
        return wizard.findViewById(id);
    }

    private List<NewsSource> stored() {
        final NewsDatabase db = app.getNewsDatabase();
        // Each read opens its own database and closes it, so later wizard writes are not held back
        // by an open handle.
        final List<NewsSource> rv = db.getAllNewsList(true);
        db.close();
        return rv;
    }

    private NewsSource stored(String name) {
        // Returns the first source whose name matches exactly, case included, or null if none
        // does.
        for (NewsSource ns : stored()) {
            if (ns.getTxtCatName().equals(name)) {
                return ns;
            }
        }
        return null;
    }

    /**
     * Keeps stored order and picks only the system (standard) or custom sources.
     */
    private List<String> names(List<NewsSource> sources, boolean system) {
        final List<String> rv = new ArrayList<String>();
        for (NewsSource ns : sources) {
            if (ns.getSystem() == system) {
                rv.add(ns.getTxtCatName());
            }
        }
        return rv;
    }

    private String toast(int textId) {
        final Toast t = ShadowToast.getLatestToast();
        // textId picks the info, warn or err toast layout. Null comes back only when no toast was
        // shown; a toast without that id throws.
        return t == null ? null : ((TextView) t.getView().findViewById(textId)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds of a 25 ms sleep plus a 100 ms looper idle, which is 15 s of real
        // sleep, before the final assertion fails the test.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Drags the row at position from by its handle and drops it on the row at position to. */
    private static void drag(ListView lv, int from, int to) {
        // ListView children exist only for visible rows, so a position becomes a child index by
        // subtracting the first visible position.
        final View a = lv.getChildAt(from - lv.getFirstVisiblePosition());
        final View b = lv.getChildAt(to - lv.getFirstVisiblePosition());
        // 10 px from the right edge, where the rows keep their drag handle.
        final float x = lv.getWidth() - 10;
        final long t = SystemClock.uptimeMillis();
        // Each event is 20 px below a row's top so it falls inside that row. The middle move lets
        // the list see motion across the rows between, and the events are spaced 50 ms apart.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, a.getTop() + 20, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (a.getTop() + b.getTop()) / 2 + 20, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, b.getTop() + 20, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, b.getTop() + 20, 0));
        idle();
    }

    private static void clickRow(ListView lv, int pos) {
        // The position is also passed as the row id.
        lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, pos);
        idle();
    }

    /** Fills and confirms the add/edit dialog, then waits for the feed test. */
    private void addDialog(String name, String url) throws InterruptedException {
        final AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        // A null argument leaves that field as the dialog filled it, which is how an edit keeps
        // the stored address.
        if (name != null) {
            ((EditText) ad.findViewById(R.id.new_theme_txt)).setText(name);
        }
        if (url != null) {
            ((EditText) ad.findViewById(R.id.new_feed_url)).setText(url);
        }
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog counts as done once the wizard clears dlg or the dialog leaves the screen.
        waitFor(() -> wizard.dlg == null || !wizard.dlg.isOnScreen());
    }

    private void addSource(String name, String url) throws InterruptedException {
        // Row 0 of the custom list is the add row, which opens an empty add dialog.
        clickRow(view(R.id.wiz_custom_news_list), 0);
        addDialog(name, url);
    }

    /** Clicks an item (1 edit, 2 delete) of the long-press menu of the row at pos. */
    private void menu(int pos, int item) {
        clickRow(view(R.id.wiz_custom_news_list), pos);
        // The popup's content view wraps the items in its first child; items are then reached by
        // index.
        final ViewGroup items = (ViewGroup) ((ViewGroup) shadowOf(app).getLatestPopupWindow()
                .getContentView()).getChildAt(0);
        items.getChildAt(item).performClick();
        idle();
    }

    @Test
    public void languageChoice() {
        final Spinner lang = view(R.id.id_lang_spinner);
        assertEquals("us", Prefs.readString(Pref.NEWS_LANG, app));
        // The user picks more than 3 s after the wizard opened.
        wizard.createdTime = 0;
        // Looked up in the resource array so the test follows the array's order.
        final int ru = Arrays.asList(app.getResources().getStringArray(R.array.news_langs)).indexOf("ru_ru");
        lang.setSelection(ru);
        idle();
        assertEquals("ru_ru", Prefs.readString(Pref.NEWS_LANG, app));
        // The wizard starts again on its first screen, now in the chosen language.
        final Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupWizard.class.getName(), again.getComponent().getClassName());
        // The restart asks for screen 1, so the user sees the first screen again in the new
        // language.
        assertEquals(1, again.getIntExtra("screen_num", 0));
        assertTrue(wizard.isFinishing());
        wizard = Robolectric.buildActivity(StartupWizard.class, again).setup().get();
        idle();
        // The news edition ru_ru gives the interface language ru.
        assertEquals("ru", wizard.getResources().getConfiguration().locale.getLanguage());
        assertEquals(ru, ((Spinner) view(R.id.id_lang_spinner)).getSelectedItemPosition());
    }

    @Test
    public void englishNewsLanguageGivesEnglish() {
        prefs.edit().putString(Pref.NEWS_LANG.getValue(), "en").commit();
        // A bare en news language is enough for both the app configuration and getUserLocale to
        // report en.
        UICommons.initUILanguage(app);
        assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
        assertEquals("en", UICommons.getUserLocale(app).getLanguage());
    }

    @Test
    public void standardSourcesToggledReorderedAndSaved() {
        next(1);
        final ListView lv = view(R.id.wiz_std_news_list);
        // Clicking a standard row toggles it and shows the reorder hint, and toggling does not
        // move the row.
        clickRow(lv, 0);
        assertEquals(app.getString(R.string.news_reorder_hint), toast(R.id.info_toast_text));
        // Row 2 is dropped on row 0. Because of this drag, the toggled row ends up second and
        // disabled, and sort indexes start at 1 from the top.
        drag(lv, 2, 0);
        // Leaving the screen writes the order and the enabled flags to the database.
        next(2);
        final List<NewsSource> std = new ArrayList<NewsSource>();
        for (NewsSource ns : stored()) {
            if (ns.getSystem()) {
                std.add(ns);
            }
        }
        assertEquals(Arrays.asList("Nation", "Top Stories", "World", "Business"),
                names(std, true).subList(0, 4));
        assertFalse(std.get(1).getEnabled());
        assertTrue(std.get(0).getEnabled());
        assertEquals(Integer.valueOf(1), std.get(0).getSortIdx());
    }

    @Test
    public void customSourceAddedByNameAndByFeed() throws InterruptedException {
        next(1);
        next(2);
        addSource("Harbor", null);
        assertEquals(app.getString(R.string.completed), toast(R.id.warn_toast_text));
        final NewsSource byName = stored("Harbor");
        // A name without an address becomes a search feed for that name, with the language marker
        // kept in the stored URL.
        assertEquals("https://news.google.com/news?q=Harbor&ned=*#*#LANG#*#*&output=rss&num=25",
                byName.getCatUrl().toString());
        assertEquals(FeedType.RSS, byName.getFeedType());
        assertTrue(byName.getEnabled());
        assertFalse(byName.getSystem());
        assertEquals(Integer.valueOf(106), byName.getSortIdx());

        addSource("Tech feed", "https://tech.example.org/feed.rss");
        assertEquals(FeedType.RSS, stored("Tech feed").getFeedType());
        addSource("Culture", "http://blog.example.com/atom.xml");
        // The feed type is set per source from what the feed check finds, ATOM here and RSS for
        // the other two.
        assertEquals(FeedType.ATOM, stored("Culture").getFeedType());
        assertEquals(app.getString(R.string.completed), toast(R.id.warn_toast_text));

        addSource("Home page", "http://news.example.com/index.html");
        // A plain page fails the feed check, and the error toast names the source.
        assertEquals(String.format(app.getString(R.string.bad_feed), "Home page"),
                toast(R.id.err_toast_text));
        // The list shows the new sources after the add row.
        assertEquals(10, ((ListView) view(R.id.wiz_custom_news_list)).getCount());
    }

    @Test
    public void customSourceEditedAndDeletedFromItsMenu() throws InterruptedException {
        next(1);
        next(2);
        final NewsSource before = stored("Example Daily News");
        // Row 2 is the seeded Example Daily News source, and item 1 opens the edit dialog filled
        // from it.
        menu(2, 1);
        final AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Example Daily News",
                ((EditText) ad.findViewById(R.id.new_theme_txt)).getText().toString());
        assertEquals("http://news.example.com/rss.xml",
                ((EditText) ad.findViewById(R.id.new_feed_url)).getText().toString());
        // Only the name changes; the source keeps its id and address and loses the old name.
        addDialog("Daily", null);
        final NewsSource after = stored("Daily");
        assertEquals(before.getCatId(), after.getCatId());
        assertEquals(before.getCatUrl(), after.getCatUrl());
        assertNull(stored("Example Daily News"));

        // Item 2 deletes the row now named Daily.
        menu(2, 2);
        assertNull(stored("Daily"));
        assertEquals(app.getString(R.string.wizard_long_click_deleted), toast(R.id.err_toast_text));
        // The add row plus the four remaining seeded sources.
        assertEquals(5, ((ListView) view(R.id.wiz_custom_news_list)).getCount());
    }

    @Test
    public void finishSavesSettingsUpdatesWidgetsAndOpensMainScreen() {
        next(1);
        next(2);
        next(3);
        // Defaults are stored when the settings screen opens.
        assertTrue(Prefs.readBoolean(Pref.AUTOUPDATE_NEWS, app));
        // 15000 ms is the default. Entering 90 gives 60000 ms below, and entering 3 gives 5000 ms
        // in navigationRules, so in these cases the entry ends up between 5 and 60 seconds.
        assertEquals(Long.valueOf(15000), Prefs.readLong(Pref.WIDGET_AUTOSCROLL_TIMEOUT, app));
        // Slider progress maps straight to the count, except that 0 is stored as 1, as
        // navigationRules shows.
        assertEquals(15, (int) Prefs.readInt(Pref.MAX_NEWS_TO_LOAD_GN, app));
        assertTrue(Prefs.readBoolean(Pref.DISABLE_WEATHER, app));

        final CheckBox autoUpd = view(R.id.is_autoupdate_news);
        // Turning auto-update off disables the controls that only matter while it is on.
        autoUpd.performClick();
        assertFalse(view(R.id.set_sync_times_btn).isEnabled());
        assertFalse(view(R.id.is_load_wifi_only).isEnabled());
        ((CheckBox) view(R.id.is_weather_enabled)).performClick();
        ((SeekBar) view(R.id.num_news_to_load)).setProgress(30);
        ((SeekBar) view(R.id.days_to_out)).setProgress(0);
        ((EditText) view(R.id.widget_to)).setText("90");
        next(4);

        // Finish writes every setting of the screen, including the weather box, which turns
        // DISABLE_WEATHER from true to false.
        assertFalse(Prefs.readBoolean(Pref.AUTOUPDATE_NEWS, app));
        assertFalse(Prefs.readBoolean(Pref.DISABLE_WEATHER, app));
        assertEquals(30, (int) Prefs.readInt(Pref.MAX_NEWS_TO_LOAD_GN, app));
        // A days slider set to 0 is stored as 1.
        assertEquals(1, (int) Prefs.readInt(Pref.OUT_OF_DATE_NEWS_DAYS, app));
        assertEquals(Long.valueOf(60000), Prefs.readLong(Pref.WIDGET_AUTOSCROLL_TIMEOUT, app));

        final List<String> actions = new ArrayList<String>();
        // Finish sends one update broadcast to each of the four widget kinds.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        assertTrue(actions.containsAll(Arrays.asList(
                "com.blogspot.dordenix.pronews.UPDATE_NEWS_WIDGET",
                "com.blogspot.dordenix.pronews.UPDATE_NEWS_WIDGET2",
                "com.blogspot.dordenix.pronews.UPDATE_SCROLLABLE_NEWS_WIDGET",
                "com.blogspot.dordenix.pronews.UPDATE_STACK_NEWS_WIDGET")));
        assertEquals(MainScreen.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void withWeatherOnTheSeededPlacesAndAnAddedOneGetForecastsOnOneRefresh() throws Exception {
        next(1);
        next(2);
        next(3);
        ((CheckBox) view(R.id.is_weather_enabled)).performClick();
        next(4);
        // MainScreen is built from the intent the finished wizard started.
        final MainScreen ms = Robolectric.buildActivity(MainScreen.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        MainScreenTest.clickTab(ms, app.getString(R.string.weather));
        // Each place is added through the weather tab's long-press menu and its name dialog.
        for (String place : Arrays.asList("Kyiv", "Reykjavik")) {
            MainScreenTest.longPress(ms, 0);
            MainScreenTest.clickPopupItem(R.string.wp_add_foreca);
            ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.new_theme_txt)).setText(place);
            MainScreenTest.confirm();
        }
        MainScreenTest.longPress(ms, 0);
        MainScreenTest.clickPopupItem(R.string.refresh_weather);
        // Runs the service that the refresh started, so the forecasts are in the database before
        // the list is read.
        NewsUpdaterServiceTest.run(shadowOf(app).getNextStartedService());

        final ListView lv = MainScreenTest.list(ms);
        final List<String> shown = new ArrayList<String>();
        for (int i = 0; i < lv.getCount(); i++) {
            final View row = lv.getAdapter().getView(i, null, lv);
            shown.add(((TextView) row.findViewById(R.id.place_full_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.now_temp)).getText());
        }
        // The three places seeded with the weather come first, then the added ones in the order
        // they were added.
        assertEquals(Arrays.asList("London, UK +8°C", "Moscow, Russia -4°C", "New York, NY +12°C", "Kyiv -1°C", "Reykjavik -"),
                shown);
    }

    @Test
    public void updateHoursDialog() {
        next(1);
        next(2);
        next(3);
        view(R.id.set_sync_times_btn).performClick();
        idle();
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opens on the seeded mask: hours 7 and 17 are checked and hour 3 is not.
        assertTrue(((CheckBox) ad.findViewById(R.id.tm_7)).isChecked());
        assertTrue(((CheckBox) ad.findViewById(R.id.tm_17)).isChecked());
        assertFalse(((CheckBox) ad.findViewById(R.id.tm_3)).isChecked());
        ((CheckBox) ad.findViewById(R.id.tm_7)).setChecked(false);
        ((CheckBox) ad.findViewById(R.id.tm_3)).setChecked(true);
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Hour 7 off and hour 3 on give 8 + 131072 = 131080.
        assertEquals((1 << 3) | (1 << 17), (int) Prefs.readInt(Pref.UPD_HOURS, app));

        // Cancel keeps the hours.
        view(R.id.set_sync_times_btn).performClick();
        idle();
        ad = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((CheckBox) ad.findViewById(R.id.tm_3)).isChecked());
        ((CheckBox) ad.findViewById(R.id.tm_23)).setChecked(true);
        // The negative button drops the tm_23 change and keeps the stored mask.
        ad.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals((1 << 3) | (1 << 17), (int) Prefs.readInt(Pref.UPD_HOURS, app));
    }

    @Test
    public void customWidgetColourPreview() {
        next(1);
        next(2);
        next(3);
        final View hueArea = view(R.id.c_hue_set);
        assertEquals(View.GONE, hueArea.getVisibility());
        ((Spinner) view(R.id.id_widget_style_spinner)).setSelection(4);
        idle();
        assertEquals("Custom..", Prefs.readString(Pref.WIDGET_THEME, app));
        assertEquals(View.VISIBLE, hueArea.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.c_preview_area).getVisibility());
        assertEquals("-25", ((EditText) view(R.id.c_hue_val)).getText().toString());
        assertEquals("-30", ((EditText) view(R.id.c_light_val)).getText().toString());
        final TextView preview = view(R.id.c_preview);
        // One preview pixel is sampled so the hue change can be seen in the rendered bitmap.
        final int before = ((BitmapDrawable) preview.getBackground()).getBitmap().getPixel(100, 50);

        final SeekBar hue = view(R.id.c_hue_seek);
        hue.setProgress(80);
        // The listener is called directly with fromUser true, as a drag would report it.
        shadowOf(hue).getOnSeekBarChangeListener().onProgressChanged(hue, 80, true);
        assertEquals(80, (int) Prefs.readInt(Pref.CUSTOM_WDGT_HUE, app));
        // The preference keeps the raw progress of 80, while the field shows it as 30.
        assertEquals("30", ((EditText) view(R.id.c_hue_val)).getText().toString());
        assertNotEquals(before, ((BitmapDrawable) preview.getBackground()).getBitmap().getPixel(100, 50));

        ((Spinner) view(R.id.c_txt_clr_val)).setSelection(1);
        idle();
        assertEquals("Dark", Prefs.readString(Pref.CUSTOM_WDGT_TEXT_CLR, app));
        // The Dark text colour turns the preview text black.
        assertEquals(app.getResources().getColor(R.color.black), preview.getCurrentTextColor());

        ((Spinner) view(R.id.id_widget_style_spinner)).setSelection(0);
        idle();
        // Going back to the first style hides the custom controls again.
        assertEquals(View.GONE, hueArea.getVisibility());
    }

    @Test
    public void firstStartSeedsSourcesByEdition() {
        // The ru_ru edition is set before the first Next, which seeds nine custom sources and
        // three weather places, against five custom sources for the default edition.
        prefs.edit().putString("news_lang", "ru_ru").commit();
        next(1);
        final List<String> custom = names(stored(), false);
        assertEquals(9, custom.size());
        assertTrue(custom.contains(app.getString(R.string.default_custom_news0)));
        final NewsDatabase db = app.getNewsDatabase();
        assertEquals(3, db.getWeatherList().size());
        db.close();
        // Seeded once: back and forth adds nothing.
        wizard.findViewById(R.id.setup_button_prev_02).performClick();
        idle();
        next(1);
        assertEquals(9, names(stored(), false).size());
    }

    @Test
    public void customListRules() throws InterruptedException {
        next(1);
        next(2);
        final ListView lv = view(R.id.wiz_custom_news_list);
        // The add row neither moves nor takes a dropped row.
        drag(lv, 2, 0);
        drag(lv, 0, 2);
        assertEquals("Example Daily News", ((NewsSource) lv.getItemAtPosition(2)).getTxtCatName());
        // Dragged down, a row takes the place of the row it is dropped on.
        drag(lv, 1, 3);
        assertEquals(Arrays.asList("Example Daily News", "Example Tech", "Energy"), Arrays.asList(
                ((NewsSource) lv.getItemAtPosition(1)).getTxtCatName(),
                ((NewsSource) lv.getItemAtPosition(2)).getTxtCatName(),
                ((NewsSource) lv.getItemAtPosition(3)).getTxtCatName()));

        // A name already taken, in any case, is refused; an address without scheme gets http://.
        addSource(" example tech ", null);
        assertEquals(app.getString(R.string.exists_new_theme_name), toast(R.id.info_toast_text));
        assertEquals(5, names(stored(), false).size());
        addSource("Sport", "sport.example.net/rss.xml");
        assertEquals("http://sport.example.net/rss.xml", stored("Sport").getCatUrl().toString());
    }

    @Test
    public void navigationRules() {
        // Back on the first screen before any first run leaves the app in the background.
        final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed, but it neither finishes the wizard nor starts anything.
        assertTrue(wizard.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(wizard.isFinishing());

        next(1);
        next(2);
        next(3);
        ((EditText) view(R.id.widget_to)).setText("3");
        ((SeekBar) view(R.id.num_news_to_load)).setProgress(0);
        // Back to the custom screen saves the settings as Finish does.
        view(R.id.setup_button_prev_04).performClick();
        // Going back from the settings screen stores the entries the same way Finish does: 3 s is
        // stored as 5000 ms and progress 0 as 1.
        idle();
        assertNotNull(view(R.id.wiz_custom_news_list));
        assertEquals(Long.valueOf(5000), Prefs.readLong(Pref.WIDGET_AUTOSCROLL_TIMEOUT, app));
        assertEquals(1, (int) Prefs.readInt(Pref.MAX_NEWS_TO_LOAD_GN, app));

        // After a first run, Back on the first screen opens the main screen.
        prefs.edit().putBoolean("second_start", true).commit();
        // Each screen has its own Prev button, so the walk back to screen 1 takes two clicks.
        view(R.id.setup_button_prev_03).performClick();
        idle();
        view(R.id.setup_button_prev_02).performClick();
        idle();
        assertTrue(wizard.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(MainScreen.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }
}
