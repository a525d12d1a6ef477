/*
 * Runs a background news refresh in two phases. onStartCommand decides whether an update is due
 * and, if so, passes the service to a BackgroundTaskExecutor, which calls executeBackgroundTask
 * and then onBackgroundTaskComlete. loadFeeds fetches each news source on its own thread, merges
 * and de-duplicates the items, and stores them. loadAdditionalData then starts worker threads per
 * item for images, page text and counters, and saves the items again. The threads share counters
 * guarded by lock and a canceled flag that every loop polls, and a foreground notification shows
 * progress; an AppException ends the run and leads to a shorter retry schedule than success does.
 */
package com.blogspot.dordenix.pronews.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.blogspot.dordenix.pronews.App;
import com.blogspot.dordenix.pronews.NewsReadActivity;
import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.StartupActivity;
import com.blogspot.dordenix.pronews.async.AsyncCallback;
import com.blogspot.dordenix.pronews.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.pronews.async.ProgressListener;
import com.blogspot.dordenix.pronews.commons.HttpWrapper;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Scheduler;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.enums.FeedType;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.UIStyle;
import com.blogspot.dordenix.pronews.exception.AppException;
import com.blogspot.dordenix.pronews.rss.RSSFeed;
import com.blogspot.dordenix.pronews.rss.RSSItem;
import com.blogspot.dordenix.pronews.rss.RSSReader;
import com.blogspot.dordenix.pronews.rss.RSSReaderException;
import com.blogspot.dordenix.pronews.task.OfflineLoader;
import com.blogspot.dordenix.pronews.task.WeatherLoader;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The service is its own AsyncCallback: processStartCommand hands this instance to
 * BackgroundTaskExecutor, which drives executeBackgroundTask and onBackgroundTaskComlete.
 */
public final class NewsUpdaterService extends Service implements AsyncCallback {

    /**
     * Extra set on the intent that the progress notification opens, so StartupActivity can tell it
     * was launched while the updater runs.
     */
    public static final String EXTRA_SERVICE_ACTIVE = "EXTRA_SERVICE_ACTIVE";
    /**
     * Preference key written as true, together with the last update time, after loadAdditionalData
     * stores the final list.
     */
    public static final String NEW_UPDATED_NEWS_AVAILABLE = "NEW_UPDATED_NEWS_AVAILABLE";
    public static final String PROGRESS_INTENT = "com.blogspot.dordenix.pronews.NewsUpdaterService.UPDATE_PROGRESS";

    /**
     * Assigned in onCreate; progressListener and the notification helpers call it, so none of them
     * may run before onCreate.
     */
    NotificationManager mNM = null;
    
    /**
     * Partial wake lock acquired in executeBackgroundTask and released by processStopCommand or
     * onDestroy; every read and swap happens under wakeSync.
     */
    volatile PowerManager.WakeLock wakeLock  = null;
    final Object wakeSync = new Object();

    /**
     * Set by onDestroy, processStopCommand, cancelIfNeeded and loadFeedStream's time check; loops
     * in this class test it and either return or throw AppException("Canceled!").
     */
    volatile boolean canceled = false;
    
    /**
     * Computed in onCreate from LOAD_IMAGES and IMAGE_ON_WIFI_ONLY; it also becomes the
     * loadFromNet argument of getParsedImage in the worker threads.
     */
    volatile boolean loadImages = true;
    /**
     * When true, each item also gets an OfflineThread and every time budget in the run doubles
     * from 10 to 20 minutes.
     */
    volatile boolean loadFullOffline = false;
    /**
     * Time of the last posted progress update, read and written only by progressListener to
     * throttle notification traffic.
     */
    long lastNotifyTime = 0;

    /**
     * Turns a percentage into a notification update and a progress broadcast; if the run is
     * canceled it calls stopSelf instead of reporting.
     */
    final ProgressListener progressListener = new ProgressListener() {
        
        @Override
        public void onProgressChanged(final int p) {
            if (canceled) {
                stopSelf();
            } else {
                long curTm = System.currentTimeMillis();
                // Posts at most once per 750 ms unless p is below 5 or above 95, so the first and
                // last steps always show. For example p=3 always posts, and p=50 posts only if 750
                // ms have passed since the last post. The broadcast gets p unclamped, while
                // updateNotify caps the bar at 100.
                if (lastNotifyTime + 750 < curTm || p > 95 || p < 5) {
                    lastNotifyTime = curTm;
                    mNM.notify(NOTIFY_ID, updateNotify(p));
                    Scheduler.sendNewsLoadingProgressBroadcast(getApplicationContext(), p);                    
                }
            }
        }
    };

    /**
     * activeThreads counts OfflineThreads inside their download; totalThreads counts PlusOneThread
     * and OfflineThread workers from their start until their final decrement. Both change only
     * under lock.
     */
    volatile Integer activeThreads = 0;
    volatile Integer totalThreads = 0;
    
    /**
     * Seeded from the clock; only randomDelayMs draws from it.
     */
    final Random rnd = new Random(System.currentTimeMillis());
    /**
     * poCounter counts PlusOneThreads inside their work section. The two timestamps start at
     * Long.MAX_VALUE minus one hour, so adding 60000 in the final wait of loadAdditionalData
     * cannot overflow, and the "older than 60 s" test stays false until a worker stamps a real
     * time.
     */
    volatile Integer poCounter = 0;    
    volatile Long lastPoTime = Long.MAX_VALUE - 3600000L;
    volatile Long lastAtTime = Long.MAX_VALUE - 3600000L;
    /**
     * Read from the start intent; when true, processStartCommand skips the hourly and good-hour
     * checks, and the bad-network and Wi-Fi-only tests are bypassed.
     */
    volatile boolean forceUpdate = false;
    
    /**
     * Sampled once in onCreate and kept for the whole run; it also goes to RSSReader.load.
     */
    volatile boolean isOnWifi = true;
    /**
     * Used only as a monitor for the thread counters and timestamps, never as a real news source.
     */
    final NewsSource lock = new NewsSource();
    
    /**
     * Set to true in onCreate, so PlusOneThread skips readPlusOneCounter.
     */
    volatile boolean disablePone = false;
    /**
     * Default of 15 unless MAX_NEWS_TO_LOAD_GN exists. Feeds keep up to newsToLoad + 2 items, and
     * the RSS reader is asked for newsToLoad + 5.
     */
    int newsToLoad = 15;
    /**
     * Age limit in days passed to OfflineFeed.isOutOfDate; 3 unless OUT_OF_DATE_NEWS_DAYS exists.
     */
    int outOfDays = 3;
    
    /**
     * activeRss counts source and weather threads still running; curZ counts those finished and
     * feeds the phase-one percentage.
     */
    volatile Integer activeRss = 0;
    volatile Integer curZ = 0;
    /**
     * Monitor that finishing source threads notify; loadFeeds reassigns it before any thread
     * starts.
     */
    volatile Object feedMonitor = new Object();
    /**
     * null means all categories. Otherwise only sources with this category id are fetched, and
     * only that category's stored rows are replaced.
     */
    volatile Long onlyCatId = null;
    volatile boolean bwPics = false;
    /**
     * Built by buildNotify and then changed in place by updateNotify, so startForegroundCompat
     * must run before the first progress update.
     */
    Notification notification = null;
    /**
     * Makes onStartCommand ignore further starts while a run is in progress; processStopCommand
     * and onDestroy clear it.
     */
    volatile boolean stateStarted = false;
    /**
     * Free memory in megabytes; memMegas / 12 with integer division is the concurrency cap used
     * throughout. For example 16 gives 1, 50 gives 4 and 100 gives 8.
     */
    long memMegas = 16;
    /**
     * Chooses between the two notification texts; loadFeeds sets it true and loadAdditionalData
     * sets it false.
     */
    volatile boolean loadPhaseOne = true;
    /**
     * Replaced in onStartCommand from OfflineFeed.getBanLst; loadFeedStream drops items from these
     * sources only when the source isGoogleNews.
     */
    List<String> banned = new ArrayList<String>();
    /**
     * Read in onCreate; selects the dark or light notification layout and whether images are
     * cached as square.
     */
    UIStyle uiTheme = UIStyle.CLASSIC_WHITE;
    /**
     * Serializes the isAfs page fetches in PlusOneThread, so only one runs at a time across all
     * workers.
     */
    final Object afsSync = new Object();

    // Unique Identification Number for the Notification.
    static final int NOTIFY_ID = 382311;
    /**
     * Fixed address that isGoogleLoadOk downloads as a connectivity probe. The static block turns
     * the checked MalformedURLException into an unchecked error, because a static final field must
     * be assigned.
     */
    static final URL mobileGoogle;

    static {
        try {
            mobileGoogle = new URL("http://goo.gl");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Returns null, so clients can only start the service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Reads every preference once per service instance. Later changes take effect only when the
     * service is created again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        final Context ctx = getApplicationContext();
        
        App.getRootDir(getApplicationContext());
        this.memMegas = App.getAvailableMemoryInMegaBytes();
        
        this.loadPhaseOne = true;
        this.stateStarted = false;
        synchronized (lock) {
            this.activeThreads = 0;
            this.totalThreads = 0;
            this.activeRss = 0;
            this.onlyCatId = null;
            this.curZ = 0;
        }
        this.isOnWifi = App.isOnWiFi(ctx);
        this.uiTheme = UIStyle.fromValue(Prefs.readString(Pref.UI_THEME, ctx));
        // Example: LOAD_IMAGES on, IMAGE_ON_WIFI_ONLY on and mobile data gives false; with
        // IMAGE_ON_WIFI_ONLY off the result is true whatever the network.
        this.loadImages = Prefs.readBoolean(Pref.LOAD_IMAGES, ctx) 
                && (Prefs.readBoolean(Pref.IMAGE_ON_WIFI_ONLY, ctx)
                        && isOnWifi || !Prefs.readBoolean(Pref.IMAGE_ON_WIFI_ONLY, ctx)); 
        this.bwPics = Prefs.readBoolean(Pref.BW_PICS, ctx);
        this.loadFullOffline = Prefs.readBoolean(Pref.SAVE_OFFLINE_CACHE, ctx);
        this.disablePone = true;
        // The fallback applies only when the key is absent, so a stored 0 is kept as 0.
        if (Prefs.isPrefExist(Pref.MAX_NEWS_TO_LOAD_GN, ctx)) {
            this.newsToLoad = Prefs.readInt(Pref.MAX_NEWS_TO_LOAD_GN, ctx);
        } else {
            this.newsToLoad = 15;
        }
        if (Prefs.isPrefExist(Pref.OUT_OF_DATE_NEWS_DAYS, ctx)) {
            this.outOfDays = Prefs.readInt(Pref.OUT_OF_DATE_NEWS_DAYS, ctx);
        } else {
            this.outOfDays = 3;
        }
        this.canceled = false;
        this.mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Mirrors processStopCommand: flags cancellation for all workers, resets the counters, removes
     * the notification and releases the wake lock.
     */
    @Override 
    public void onDestroy() {
        this.loadPhaseOne = true;
        this.canceled = true;
        this.stateStarted = false;
        synchronized (this.lock) {
            this.activeThreads = 0;
            this.totalThreads = 0;
            this.activeRss = 0;
            this.curZ = 0;
            this.onlyCatId = null;
        }
        stopForegroundCompat();
        // HttpWrapper.destroyAll runs on a new thread, so onDestroy returns without waiting for
        // it.
        new Thread (new Runnable() {
            @Override
            public void run() {
                HttpWrapper.destroyAll();                
            }}).start();
        super.onDestroy();
        NewsReadActivity.myGc();
        // Released under wakeSync so it cannot interleave with executeBackgroundTask swapping in a
        // new lock.
        synchronized (this.wakeSync) {
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
                this.wakeLock = null;
            }
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Only the first start of a run does work; START_NOT_STICKY means the system does not recreate
     * the service after killing it.
     */
    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!stateStarted) {
            stateStarted = true;
            banned = OfflineFeed.getBanLst(getApplicationContext());
            initIntentParams(intent);
            processStartCommand();
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * When extras exist, getBoolean and getLong return false and 0 for missing keys, so onlyCatId
     * can become 0, which processStartCommand treats like null.
     */
    void initIntentParams(final Intent intent) {
        Bundle bnd = null;
        if (intent != null && (bnd = intent.getExtras()) != null) {
            this.forceUpdate = bnd.getBoolean("force_news_update");
            this.onlyCatId = bnd.getLong("catIdToForceUpdate");
        }
    }

    /**
     * Resets the counters and cancellation, then either reschedules and stops, or launches the
     * background task.
     */
    void processStartCommand() {
        synchronized (this.lock) {
            this.activeThreads = 0;
            this.totalThreads = 0;
            this.activeRss = 0;
            this.curZ = 0;
        }
        this.canceled = false;

        final long lastNewsUpdateTimeMs = Prefs.readLong(Pref.NEWS_LAST_UPDATE_TIME, getApplicationContext());
        final boolean goodTimeForUpdate = App.isGoodHourForNewsUpdate(getApplicationContext());
        final long curTimeMs = System.currentTimeMillis();
        final long lastUpdateAgoMs = curTimeMs - lastNewsUpdateTimeMs;        
        
        // Example: last update 40 minutes ago, not forced: 2,400,000 ms is below 3,600,000, so the
        // run is rescheduled in an hour and stopped. A run outside a good hour is handled the same
        // way.
        if (!this.forceUpdate && (lastUpdateAgoMs < 3600000L || !goodTimeForUpdate)) {
            // reschedule in an hour
            Scheduler.scheduleNewsLoad(this, true, true, AlarmManager.INTERVAL_HOUR);
            processStopCommand();
        } else {
            // Load news
            if (this.onlyCatId == null || this.onlyCatId == 0) {
                // Falls back to a category id saved in preferences. If one is used it is reset to
                // 0 so it applies once. stop_loading_now is cleared either way so an old stop
                // request cannot cancel this run.
                this.onlyCatId = Prefs.readLong("catIdToForceUpdate", getApplicationContext());
            }
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
            if (this.onlyCatId == 0) {
                this.onlyCatId = null;
                prefs.edit().putBoolean("stop_loading_now", false).commit();
            } else {
                prefs.edit().putLong("catIdToForceUpdate", 0).putBoolean("stop_loading_now", false).commit();
            }
            
            // Passes the service as the AsyncCallback; the executor then calls
            // executeBackgroundTask and onBackgroundTaskComlete.
            final BackgroundTaskExecutor bte = new BackgroundTaskExecutor();
            bte.execute(NewsUpdaterService.this);
        }
    }

    /**
     * Marks the run canceled so every worker and wait loop exits, clears counters and the forced
     * category, leaves the foreground, and releases the wake lock.
     */
    void processStopCommand() {
        this.canceled = true;
        this.stateStarted = false;
        synchronized (this.lock) {
            this.activeThreads = 0;
            this.totalThreads = 0;
            this.activeRss = 0;
            this.curZ = 0;
            this.onlyCatId = null;
        }
        stopForegroundCompat();
        stopSelf();
        NewsReadActivity.myGc();

        synchronized (this.wakeSync) {
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
                this.wakeLock  = null;
            }
        }
        
        // Waits 5 s on the Runnable's own monitor, then stops again only if canceled is still
        // true. A new run started in between sets canceled back to false in processStartCommand,
        // and is then left alone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    try {
                        wait(5000);
                    } catch (InterruptedException e) {
                        stopForegroundCompat();
                        stopSelf();
                        return;
                    }
                }
                if (canceled) {
                    stopForegroundCompat();
                    stopSelf();
                }                
            }}).start();
    }
    
    /**
     * Builds a fresh notification each time; updateNotify depends on the notification field it
     * sets.
     */
    void startForegroundCompat() {
        startForeground(NOTIFY_ID, buildNotify());
    }    
    
    /**
     * Cancels NOTIFY_ID and leaves the foreground; the completion notification uses another id and
     * is unaffected.
     */
    void stopForegroundCompat() {
        // Cancel the notification
        this.mNM.cancel(NOTIFY_ID);
        stopForeground(true);
    }
    
    /**
     * Request code 346701 with FLAG_UPDATE_CURRENT makes repeated builds reuse one PendingIntent
     * with refreshed extras. The ongoing and no-clear flags keep the entry until
     * stopForegroundCompat cancels it.
     */
    Notification buildNotify() {
        final Intent notificationIntent = new Intent(this, StartupActivity.class);
        notificationIntent.putExtra(NewsUpdaterService.EXTRA_SERVICE_ACTIVE, true);
        final long notifyTime = System.currentTimeMillis();
        
        // The PendingIntent to launch our activity
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 346701, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the icon, scrolling text and timestamp      
        this.notification = new Notification(R.drawable.ic_list_news_source, null, notifyTime);
        this.notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
        this.notification.ledARGB = 0;
        this.notification.sound = null;
        
        // Set the info for the views that show in the notification panel.      
        final boolean darkTheme = this.uiTheme == UIStyle.ANDROID_ICS || this.uiTheme == UIStyle.CLASSIC_BLACK;
        final RemoteViews contentView = new RemoteViews(getPackageName(), darkTheme ? R.layout.my_notification_dark : R.layout.my_notification);
        contentView.setTextViewText(R.id.custom_pb_text_sum, this.getResources().getString(R.string.updaterSrvNfText) + " 0%");
        contentView.setProgressBar(R.id.pb_line_vis, 100, 0, false);

        this.notification.contentView = contentView;
        this.notification.contentIntent = contentIntent;
        this.notification.when = notifyTime;
        return this.notification;
    }

    /**
     * Changes the shared RemoteViews in place and returns the same Notification for the caller to
     * repost. The value is clamped to 0..100: null or -3 shows 0%, 101 shows 100%, 42 shows 42%.
     */
    Notification updateNotify(final Integer progress) {
        final String prefx;
        if (this.loadPhaseOne) {
            prefx = this.getResources().getString(R.string.updaterSrvNfText);
        } else {
            prefx = this.getResources().getString(R.string.updaterSrvNfText2);
        }
        this.notification.contentView.setTextViewText(R.id.custom_pb_text_sum, prefx + " " + (progress != null && progress>=0 ? (progress > 100 ? 100 : progress) : 0) + '%');            
        this.notification.contentView.setProgressBar(R.id.pb_line_vis, 100, (progress != null && progress>=0 ? (progress > 100 ? 100 : progress) : 0), false);
        return this.notification;
    }
    
    /**
     * Phase two. It enriches each item through worker threads, waits for them to settle, checks
     * connectivity again, then replaces stored rows and reports completion. Every failure or
     * cancellation throws AppException before anything is written.
     */
    void loadAdditionalData(final Context context, final List<OfflineFeed> result, final long curTimeMs) throws AppException {
        // ---------------------- Dig up some additional data -------------------------------
        this.loadPhaseOne = false;
        if (this.canceled) {
            throw new AppException("Canceled!");            
        }
        // Posts 1% right after loadPhaseOne is cleared, so the notification switches to the
        // phase-two text.
        this.progressListener.onProgressChanged(1);
        
        synchronized (this.lock) {
            this.poCounter = 0;
            this.activeThreads = 0;
            this.totalThreads = 0;
        }
        // Restored to the far-future value so the final wait cannot end on timestamps left from an
        // earlier run.
        this.lastPoTime = Long.MAX_VALUE - 3600000L;
        this.lastAtTime = Long.MAX_VALUE - 3600000L;
        
        // An empty result counts as a failed run, so executeBackgroundTask schedules the shorter
        // retry.
        if (result == null || result.isEmpty()) {
            this.progressListener.onProgressChanged(100);
            throw new AppException("Canceled!");            
        }
        
        final boolean isOnline = App.isOnline(context
                .getApplicationContext());
        final boolean isBadNet = App.isBadNetwork(context
                .getApplicationContext());

        final boolean notWifi = !this.isOnWifi && !this.forceUpdate && Prefs
                .readBoolean(Pref.UPDATE_ON_WIFI_ONLY,
                        context.getApplicationContext());
        
        // The recorded reason is chosen in order: no network first, then bad network, then Wi-Fi
        // only. For example, online on a bad network without forceUpdate records
        // last_auto_err_badnet.
        if (!isOnline || (!this.forceUpdate && isBadNet) || notWifi) {
            setLastErrCode(!isOnline ? R.string.last_auto_err_nonet
                    : isBadNet ? R.string.last_auto_err_badnet
                            : notWifi ? R.string.last_auto_err_noWifi
                                    : R.string.last_auto_err_nonet);
            throw new AppException("No internet access!");
        }

        this.progressListener.onProgressChanged(1);
        if (this.canceled) {
            throw new AppException("Canceled!");            
        }

        // One work unit per item for images and one for offline pages. With 20 items and both
        // options on, zMax is 40; after 10 items zCur is 20 and progress is 97*20/40 = 48. The
        // loop never reports more than 97.
        final int zMax = (this.loadImages ? result.size() : 0) + (this.loadFullOffline ? result.size() : 0);
        int zCur = 0;
        final boolean doNothig = !this.loadImages && !this.loadFullOffline;
        final boolean squareImages = this.uiTheme == UIStyle.ANDROID_ICS || this.uiTheme == UIStyle.NEWSPAPER;
        for (OfflineFeed newspage : result) {
            {
                // Time budget from curTimeMs, which loadFeeds captured at its start: 10 minutes,
                // or 20 with full offline. Going past it records slowNet and aborts.
                final long ln = this.loadFullOffline ? 2L : 1L;
                if (10L * 60L * 1000L * ln + curTimeMs < System.currentTimeMillis()) {
                    setLastErrCode(R.string.last_auto_err_slowNet);
                    throw new AppException("No internet access!");            
                }
            }
            
            // With both options on, the first picture is resolved here on this thread. With images
            // only, PlusOneThread does this for news loaded in this run.
            if (this.loadImages && this.loadFullOffline) {
                final String mobileTxt = OfflineLoader.repairFirstPic(newspage);
                newspage.setFeedPic(getParsedImage(this.bwPics, this.loadImages, newspage.getFeedText(), false, this, squareImages));
                if (newspage.getFeedPicPath() == null) {
                    if (OfflineLoader.digImage(newspage, mobileTxt)) {
                        newspage.setFeedPic(getParsedImage(this.bwPics, this.loadImages, newspage.getFeedText(), false, this, squareImages));
                    }            
                }
            }
            
            if (this.loadImages) {
                zCur++;
            }
            
            // Every item gets a PlusOneThread; full offline adds an OfflineThread with the page
            // URL, the first image URL and the title.
            addPlusOneThread(newspage);
            if (this.loadFullOffline) {
                zCur++;
                addLoaderThread(newspage.getFeedSourceUrl(), Strings.extractImgUrlFromDesc(newspage.getFeedText(), false), newspage.getParsedTitle(), newspage);                
            }
            
            if (this.canceled) {
                throw new AppException("Canceled!");            
            }
            
            // A 250 ms pause between items spaces out thread starts. It waits on the service
            // monitor, which feed threads also notify, so it can end early.
            if (!doNothig) {
                synchronized (this) {
                    try {
                        wait(250);
                    } catch (InterruptedException e) {
                        throw new AppException("Canceled!");            
                    }                
                }
            }

            // Back-pressure: while live workers exceed memMegas / 12, wait in 250 ms steps and
            // recheck stop requests and the time budget. For example, with 48 MB the cap is 4, so
            // a fifth live worker holds the loop.
            boolean doWork2 = false;
            synchronized (this.lock) {
                doWork2 = this.totalThreads > memMegas / 12L;
            }
            while (doWork2) {
                synchronized (this) {
                    try {
                        wait(250);
                    } catch (InterruptedException e) {
                        throw new AppException("Canceled!");            
                    }
                }
                
                cancelIfNeeded();
                {
                    final long ln = this.loadFullOffline ? 2L : 1L;
                    if (10L * 60L * 1000L * ln + curTimeMs < System.currentTimeMillis()) {
                        setLastErrCode(R.string.last_auto_err_slowNet);
                        throw new AppException("No internet access!");            
                    }
                }
                
                if (this.canceled) {
                    throw new AppException("Canceled!");            
                }
                
                synchronized (this.lock) {
                    doWork2 = this.totalThreads > memMegas / 12L;
                }
            }
            
            if (zMax > 0) {
                this.progressListener.onProgressChanged((97 * zCur) / zMax);
            }
        } // for

        // Ends when both timestamps are more than 60 s old, or when totalThreads is zero on two
        // checks 250 ms apart. If no OfflineThread ever ran, lastAtTime keeps its far-future
        // value, so only the zero-count path can end the loop. Interrupts are ignored here.
        boolean waitPo = true;
        while (waitPo) {
            if (this.lastPoTime + 60000 < System.currentTimeMillis() && this.lastAtTime + 60000 < System.currentTimeMillis()) {
                waitPo = false;
            }
            if (this.canceled) {
                throw new AppException("Canceled!");
            }
            synchronized (this) {
                try {
                    wait(250);
                } catch (InterruptedException e) {}                
            }
            cancelIfNeeded();
            boolean ifCause = false; 
            synchronized (this.lock) {
                ifCause = this.totalThreads <= 0;
            }
            if (ifCause) {
                synchronized (this) {
                    try {
                        wait(250);
                    } catch (InterruptedException e) {}                
                }
                synchronized (this.lock) {
                    if (this.totalThreads <= 0) {
                        waitPo = false;
                    }
                }
            }
        }

        if (this.canceled) {
            throw new AppException("Canceled!");            
        }
        this.progressListener.onProgressChanged(100);
        
        // Probes connectivity again before writing, so nothing is stored if the network dropped
        // during phase two.
        if (!isGoogleLoadOk()) {
            setLastErrCode(R.string.last_auto_err_nonet);
            throw new AppException("No internet access!");
        }
        
        //-----------------------------------------------------------------------------------
        
        int newsCount = 0;
        
        // Database work is serialized on NewsDatabase.class, the same monitor loadFeeds uses.
        synchronized (NewsDatabase.class) {
            final NewsDatabase database = new NewsDatabase(null,
                    context);
            // Existing rows are read before they are deleted, so their read and favorite flags can
            // carry over to matching new items.
            final List<OfflineFeed> favReadFeeds = database
                    .getOfflineFeedsList(null);
            final SQLiteDatabase rawDb = database.getDatabase();
            rawDb.beginTransaction();
            try {
                // A full update clears every stored item; a category update clears only that
                // category.
                if (this.onlyCatId == null) {
                    database.deleteOfflineFeeds();
                } else {
                    database.deleteOfflineFeedsByCatId(this.onlyCatId);
                }
                for (OfflineFeed feed : result) {
                    // Only the first stored row with the same URL is used. A read row marks the
                    // new item read and plus-oned. A favorite row keeps the favorite flag and its
                    // old copy is deleted by id, so one row remains.
                    for (OfflineFeed ffeed : favReadFeeds) {
                        if (feed.isSameUrl(ffeed)) {
                            if (ffeed.isReaded()) {
                                feed.setReaded(true);
                                feed.setUserPlusOne(true);
                            }
                            if (ffeed.isFavorite()) {
                                feed.setFavorite(true);
                                database.deleteOfflineFeedsById(ffeed.getFeedId());
                            }
                            break;
                        }
                    }
                    // Counts only unread items; the total appears in the completion notification.
                    if (!feed.isReaded()) {
                        newsCount++;
                    }
                    database.putOfflineFeed(feed);
                }
                rawDb.setTransactionSuccessful();
            } finally {
                rawDb.endTransaction();
                database.close();
            }
        }
        
        // commit writes synchronously. The timestamp is what processStartCommand uses for its
        // one-hour test.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
            .putLong(Pref.NEWS_LAST_UPDATE_TIME.getValue(), System.currentTimeMillis())
            .putBoolean(NEW_UPDATED_NEWS_AVAILABLE, true).commit();
        
        // Both widget kinds are asked to refresh from the newly stored items.
        Scheduler.sendWidgetUpdateBroadcast(this);
        Scheduler.sendScrollableWidgetUpdateBroadcast(this);
        
        NewsReadActivity.myGc();
        showCompletedNoty(newsCount);
    }

    /**
     * True only when the connection succeeds, the status is at least 200, and the whole body is
     * read without an exception. Status codes of 400 and above make getInputStream throw, and that
     * is caught as false; any other failure also returns false.
     */
    @SuppressLint("NewApi")
    boolean isGoogleLoadOk() {
        boolean loaded = false;
        
        InputStream inputStream = null;
        try {

            final HttpURLConnection urlConnection = (HttpURLConnection) mobileGoogle.openConnection();
            urlConnection.setConnectTimeout(7500);
            urlConnection.setReadTimeout(15000);
            
            final int httpErrCode = urlConnection.getResponseCode();
            if (httpErrCode < 200) {
                return false;
            }
            
            inputStream = urlConnection.getInputStream();
            final byte []cbuf = new byte[4096];
            // Drains the body in 4 KB chunks so the probe proves a full transfer, not only a
            // status line.
            while (inputStream.read(cbuf) != -1) {}
            
            loaded = true;

        } catch (Exception e) {
            loaded = false;            
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // no-op;
                }
            }
        }
        return loaded;
    }

    /**
     * Runs at minimum priority. The new wake lock is acquired before the previous one is released,
     * so the CPU stays awake through the handover. Success schedules the next run in an hour and
     * records last_auto_err_no; an AppException schedules a retry after 1,150,000 ms, about 19
     * minutes.
     */
    @Override
    public void executeBackgroundTask() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        synchronized (this.wakeSync) {
            PowerManager.WakeLock oldLock = null;
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                oldLock = this.wakeLock;
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName());
            wakeLock.acquire();
            if (oldLock != null && oldLock.isHeld()) {
                oldLock.release();
            }
        }
        try {
            loadFeeds(this);
            Log.d("AI_NEWS", "News successfuly updated!");
            Scheduler.scheduleNewsLoad(this, false, true, AlarmManager.INTERVAL_HOUR);
            setLastErrCode(R.string.last_auto_err_no);
        } catch (AppException e) {
            Log.d("AI_NEWS", "News update failed!");
            // Reschedule load in about 19 minutes
            Scheduler.scheduleNewsLoad(this, true, true, 1150000L);
        }
    }

    /**
     * Broadcasts 101, above the 0..100 progress range, then runs the normal stop sequence.
     */
    @Override
    public void onBackgroundTaskComlete() {
        Scheduler.sendNewsLoadingProgressBroadcast(getApplicationContext(), 101);
        processStopCommand();
    }
    
    /**
     * Names the thread after the current activeThreads value, so names can repeat; the worker
     * itself limits how many download at once.
     */
    void addLoaderThread (URL url, String imgUrl, String title, OfflineFeed of) {
        synchronized(this.lock) {
            final Thread newThread = new Thread(new OfflineThread(url, imgUrl, title, of), "thread_" + activeThreads);
            newThread.start();            
        }
    }
    
    /**
     * Jitter for worker polling loops of about 200 to 300 ms, so threads do not wake in step.
     */
    long randomDelayMs() {
        return Math.abs(this.rnd.nextLong()) % 100 + 200;
    }
    
    /**
     * Starts the worker at once; PlusOneThread throttles itself.
     */
    void addPlusOneThread(OfflineFeed offlineFeed) {
        final Thread newPoThread = new Thread(new PlusOneThread(offlineFeed), "poThread_" + System.currentTimeMillis());
        newPoThread.start();            
    }
    
    /**
     * Per-item worker: fetches article text for isAfs items, resolves the picture, and with full
     * offline extracts the full feed text. It then frees its slot in the counters.
     */
    class PlusOneThread implements Runnable {
        final OfflineFeed offlineFeed;
        PlusOneThread(OfflineFeed offlineFeed) {
            this.offlineFeed = offlineFeed;
        }
        
        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            // Counted in totalThreads before the first cancel check, so loadAdditionalData sees it
            // as live as soon as it runs.
            synchronized(lock) {
                totalThreads++;
            }
            if (NewsUpdaterService.this.canceled) {
                return;
            }             
            
            // Waits while more than memMegas / 12 workers are inside the work section, but for at
            // most 120 s from startTime; after that it proceeds regardless. For example, with a
            // cap of 2 and 3 working, it keeps waiting until one leaves or the 120 s pass.
            final long startTime = System.currentTimeMillis();
            boolean doWork = false;
            synchronized(lock) {
                doWork = poCounter > NewsUpdaterService.this.memMegas/12L && startTime+120000L > System.currentTimeMillis();
            }
            while (doWork) {
                synchronized(this) {
                    try {
                        wait(randomDelayMs());
                    } catch (InterruptedException e) {}
                }
                if (NewsUpdaterService.this.canceled) {
                    return;
                }                
                synchronized(lock) {
                    doWork = poCounter > NewsUpdaterService.this.memMegas/12L && startTime+120000L > System.currentTimeMillis();
                }
            }

            NewsReadActivity.myGc();
            
            if (NewsUpdaterService.this.canceled) {
                return;
            }            

            
            // Enters the work section; lastPoTime keeps the final wait in loadAdditionalData from
            // ending for the next 60 s.
            synchronized(lock) {
                poCounter++;
                lastPoTime = System.currentTimeMillis();
            }

            // For isAfs items the page is fetched under afsSync after a 350 ms pause, and only the
            // last <article ...> element is kept. to + 10 covers the ten characters of the closing
            // tag.
            if (this.offlineFeed.isAfs()) {
                synchronized(afsSync) {
                    try {
                        synchronized(this) {
                            wait(350);
                        }
                    } catch (InterruptedException e) {}
                    
                    String afsPage = OfflineLoader.downloadOfflineText(this.offlineFeed.getFeedSourceUrl());
                    if (afsPage != null) {
                        final int from = afsPage.lastIndexOf("<article ");
                        if (from != -1) {
                            final int to = afsPage.indexOf("</article>", from + 10);
                            if (to != -1) {
                                afsPage = afsPage.substring(from, to + 10);
                                
                                boolean badUrlFound = false;
                                // Each root-relative image source gets a fixed host inserted after
                                // the opening quote, for example <img src="/a.jpg"> becomes <img
                                // src="HOST/a.jpg">. A rewritten tag no longer matches the
                                // pattern, so the loop ends once every one is fixed.
                                do {
                                    final String TEXT_TO_FIX = "<img src=\"/";
                                    final int badUrlStart = afsPage.indexOf(TEXT_TO_FIX);
                                    badUrlFound = badUrlStart != -1;
                                    if (badUrlFound) {
                                        final String BEFORE_URL = "http://aftershock.news";
                                        afsPage = afsPage.substring(0, badUrlStart + TEXT_TO_FIX.length()-1) + BEFORE_URL + afsPage.substring(badUrlStart + TEXT_TO_FIX.length()-1);                                        
                                    }
                                } while (badUrlFound);
                                
                                this.offlineFeed.setFeedText(afsPage);
                            }
                        }
                    }
                }
            }

            if (!disablePone) {
                this.offlineFeed.setPlusOneCouner(OfflineLoader.readPlusOneCounter(this.offlineFeed.getFeedSourceUrl().toString()));
            }

            if (NewsUpdaterService.this.canceled) {
                return;
            }            

            // Only for news first seen in this run, with images on and full offline off.
            // repairFirstPic's text is kept for digImage in case no picture is found.
            String mobileTxt = null;
            if (this.offlineFeed.isJustLoadedNews() && loadImages && !loadFullOffline) {
                mobileTxt = OfflineLoader.repairFirstPic(this.offlineFeed);
            }

            final boolean squareImages = uiTheme == UIStyle.ANDROID_ICS || uiTheme == UIStyle.NEWSPAPER;
            // loadImages is passed as loadFromNet, so with images off only an already cached
            // picture can be found.
            this.offlineFeed.setFeedPic(getParsedImage(bwPics, loadImages, this.offlineFeed.getFeedText(), false, NewsUpdaterService.this, squareImages));
            if (this.offlineFeed.isJustLoadedNews() && loadImages && !loadFullOffline) {
                if (this.offlineFeed.getFeedPicPath() == null) {
                    if (OfflineLoader.digImage(this.offlineFeed, mobileTxt)) {
                        this.offlineFeed.setFeedPic(getParsedImage(bwPics, loadImages, this.offlineFeed.getFeedText(), false, NewsUpdaterService.this, squareImages));
                    }            
                }
            }
            if (loadFullOffline) {
                OfflineLoader.extractFullRss(this.offlineFeed);
            }
            // Leaves the work section; the fresh lastPoTime keeps the final wait going for another
            // 60 s.
            synchronized(lock) {
                poCounter--;
                totalThreads--;
                lastPoTime = System.currentTimeMillis();
            }
        }
    }
    
    /**
     * Worker that caches an item's full page. It waits until fewer than memMegas / 12 downloads
     * are active, then counts itself in activeThreads for the duration of the download.
     */
    class OfflineThread implements Runnable {
        final URL url;
        final String imgUrl;
        final String title;
        final OfflineFeed feedOf;
        OfflineThread(URL url, String imgUrl, String title, OfflineFeed feedOf) {
            this.url = url;
            this.imgUrl = imgUrl;
            this.title = title;
            this.feedOf = feedOf;
        }
        
        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);            
            boolean repeat = true;
            synchronized(lock) {
                totalThreads++;
            }
            // Always waits at least one random delay before checking the cap, which spreads the
            // starts of threads launched together.
            while (repeat) {
                if (NewsUpdaterService.this.canceled) {
                    return;
                }                
                synchronized(this) {
                    try {
                        wait(randomDelayMs());
                    } catch (InterruptedException e) {}
                }
                synchronized(lock) {
                    repeat = activeThreads > NewsUpdaterService.this.memMegas/12L;
                }
            }
            if (NewsUpdaterService.this.canceled) {
                return;
            }
            // From here to the matching decrement, the thread counts toward the download cap;
            // lastAtTime marks recent activity for the final wait.
            synchronized(lock) {
                activeThreads++;
                lastAtTime = System.currentTimeMillis();
            }
            
            OfflineLoader.isDownloadedPageToCache(this.url, this.imgUrl, getApplicationContext(), this.title, this.feedOf, false);
            
            synchronized(lock) {
                activeThreads--;
                totalThreads--;
                lastAtTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Finds the first <img tag, or the second when parseSecondImg is set and one exists, reads its
     * src value, caches the image through OfflineLoader, and returns the cached path or null. Text
     * shorter than 10 characters or without <img returns null.
     */
    public static String getParsedImage(final boolean bw, final boolean loadFromNet, final String desc, final boolean parseSecondImg, final Context ctx, final boolean squareImages) {
        String url = null;
        if (desc != null && desc.length() >= 10) {
            int start_index = desc.indexOf("<img ");
            if (start_index != -1) {
                int alt_index = desc.indexOf("<img ", start_index + 4);
                if (parseSecondImg && alt_index !=-1) {  
                    start_index = alt_index;
                }
                start_index += "<img ".length();
                start_index = desc.indexOf("src=", start_index);
                if (start_index != -1) {
                    start_index += "src=".length();
                    // The closing quote must match the opening one; otherwise a single quote is
                    // tried. An unquoted value is accepted only if some quote follows later in
                    // desc, in which case the end is clamped to the tag's '>'.
                    int end_index = desc.indexOf(desc.startsWith("'", start_index) ? "'" : "\"", start_index + 1);
                    // Search for another quote
                    if (end_index == -1) {
                        end_index = desc.indexOf("'", start_index + 1);
                    }
                    
                    // Search for ending
                    final int tag_end = desc.indexOf(">", start_index + 1);
                    if (end_index != -1 && tag_end != -1) {
                        // end_index moves past the quote here so that the clamp below and the cut
                        // of both quote characters work from the same position.
                        end_index++;
                        
                        final String startSymbol = desc.substring(start_index, start_index + 1);
                        final boolean cutSymbols;
                        boolean useUri = false;
                        try {
                            if (startSymbol.equals("\"") || startSymbol.equals("'")) {
                                 cutSymbols = true;
                            } else {
                                cutSymbols = false;
                            }        
                            // When the end runs past the tag, it is clamped to '>' and a trailing
                            // '/' of a self-closing tag is dropped.
                            if (end_index > tag_end) {
                                end_index = tag_end;
                                final String testForSlash = desc.substring(end_index - 1, end_index);
                                if (testForSlash.equals("/")) {
                                    end_index--;
                                }
                            }
                            
                            if (cutSymbols) {
                                start_index +=1;
                                end_index -=1;
                            }
                            String strImgUrl = desc.substring(start_index, end_index); 
                            // A protocol-relative value starting with // gets http: prefixed. Any
                            // other relative path fails in new URL with MalformedURLException,
                            // which is an IOException, so the result is null.
                            if (!strImgUrl.startsWith("http") && !strImgUrl.startsWith("file")) {
                                if (strImgUrl.length() > 3 && strImgUrl.substring(0, 2).equals("//")) {
                                    strImgUrl = "http:" + strImgUrl;
                                }
                            }
                            final URL imgUrl = new URL(strImgUrl);
                            useUri = OfflineLoader.downloadImgToCache(imgUrl, !squareImages, bw, loadFromNet, ctx, false) != null;
                            url = useUri ? OfflineLoader.getImgPath(imgUrl) : null;
                        } catch (URISyntaxException e) {
                            url = null;
                        } catch (IOException e) {
                            url = null;
                        }
                    }
                }                
            }
        }
        return url;
    }
    
    /**
     * Prefers the first content block when it is a SyndContentImpl, then the description, and
     * returns an empty string when the entry has neither.
     */
    String getFeedText (final SyndEntryImpl item) {
        if (item == null) {
            return "";
        } else if (item.getContents() != null && item.getContents().size() > 0 && item.getContents().get(0) instanceof SyndContentImpl) {
            return ((SyndContentImpl) item.getContents().get(0)).getValue();           
        } else if (item.getDescription() != null) {
            return item.getDescription().getValue();
        } else {
            return "";
        }
    }
    
    /**
     * Static, so the 5 s throttle of cancelIfNeeded is shared by all instances of the service.
     */
    static long s_lastCancelCheck = 0L; 
    
    /**
     * Phase one. It checks connectivity, fetches each matching source and the weather on separate
     * threads, waits for them, de-duplicates by URL, stores a full update at once, and then hands
     * the list to loadAdditionalData.
     */
    void loadFeeds(final Context context) throws AppException {
        this.loadPhaseOne = true;
        // Feed threads notify feedMonitor, and waits in this method sleep on it. Pointing it at the
        // service makes those the same monitor as synchronized (this) in loadAdditionalData.
        this.feedMonitor = this;
        
        if (this.canceled) {
            throw new AppException("Canceled!");            
        }
        
        // Enters the foreground first, which also creates the notification that progressListener
        // updates.
        startForegroundCompat();

        this.progressListener.onProgressChanged(0);

        final String lang = Prefs.readString(Pref.NEWS_LANG, context);
        // The ru flag comes from the NEWS_LANG preference and is passed to isOutOfDate for each
        // item.
        final boolean ru = lang.contains("ru");
        final List<NewsSource> newsSources;
        
        synchronized (NewsDatabase.class) {
            final NewsDatabase database = new NewsDatabase(null, context);
            newsSources = database.getAllNewsList(false);
            database.close();
        }
        final long curTimeMs = System.currentTimeMillis();
        final List<OfflineFeed> result = new ArrayList<OfflineFeed>();

        // Counters and timestamps are reset before any thread starts, so results from a previous
        // run cannot affect this one.
        synchronized (this.lock) {
            this.poCounter = 0;
            this.activeThreads = 0;
            this.totalThreads = 0;
            this.activeRss = 0;
            this.curZ = 0;
        }
        this.lastPoTime = Long.MAX_VALUE - 3600000L;
        this.lastAtTime = Long.MAX_VALUE - 3600000L;
        
        if (newsSources == null || newsSources.isEmpty()) {
            throw new AppException("Canceled!");
        }
        
        final boolean isOnline = App.isOnline(context
                .getApplicationContext());
        final boolean isBadNet = App.isBadNetwork(context
                .getApplicationContext());

        final boolean notWifi = !this.isOnWifi && !this.forceUpdate && Prefs
                .readBoolean(Pref.UPDATE_ON_WIFI_ONLY,
                        context.getApplicationContext());
        
        
        // Here the probe is part of the test. When only the probe fails, the recorded reason falls
        // through to last_auto_err_nonet.
        if (!isOnline || (!this.forceUpdate && isBadNet) || notWifi
                || !isGoogleLoadOk()) {
            setLastErrCode(!isOnline ? R.string.last_auto_err_nonet
                    : isBadNet ? R.string.last_auto_err_badnet
                            : notWifi ? R.string.last_auto_err_noWifi
                                    : R.string.last_auto_err_nonet);
            throw new AppException("No internet access!");
        }

        // Clears the page cache through OfflineLoader before loading; forceUpdate is passed
        // through.
        OfflineLoader.isClearedPagesCache(false, context.getApplicationContext(), forceUpdate);

        this.progressListener.onProgressChanged(1);

        final boolean weaDis = Prefs.readBoolean(Pref.DISABLE_WEATHER,
                context.getApplicationContext());

        // Sources plus one for weather unless it is disabled. Skipped categories still count, so
        // with 9 sources and weather on, totalZ is 10 and 3 finished threads show 30%.
        final int totalZ = newsSources.size() + (weaDis ? 0 : 1);
        for (final NewsSource newsSource : newsSources) {
            if (this.onlyCatId != null && !this.onlyCatId.equals(newsSource.getCatId())) {
                continue;
            }
            if (this.canceled) {
                throw new AppException("Canceled!");            
            }
            
            synchronized (this.lock) {
                this.activeRss++;            
            }
            
            // One thread per source. A load that took 35 s or more is dropped, though the thread
            // is still counted as finished. Additions to result are serialized on the list itself.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final long startLoadTs = System.currentTimeMillis();
                    final List<OfflineFeed> tmpFeedz = loadFeedStream(newsSource, lang, curTimeMs, ru);
                    final long endLoadTs = System.currentTimeMillis();
                    if (endLoadTs - startLoadTs < 1000 * 35) {
                        synchronized (result) {
                            if (tmpFeedz != null) {
                                result.addAll(tmpFeedz);
                            }
                        }                        
                    }
                                
                    synchronized (NewsUpdaterService.this.lock) {
                        curZ++;
                        activeRss--;
                    }
                    progressListener.onProgressChanged((100 * curZ)/totalZ);
                    synchronized (feedMonitor) {
                        feedMonitor.notifyAll();
                    }
                }}).start();
            
            // After each thread start, wait up to 40 s for a completion when more RSS threads run
            // than memMegas / 12. Each feed thread calls notifyAll on feedMonitor when it ends.
            boolean doWork = false;
            synchronized(lock) {
                doWork = activeRss > memMegas/12;
            }
            if (doWork) {
                synchronized (feedMonitor) {
                    try {
                        feedMonitor.wait(1000 * 40);
                    } catch (InterruptedException e) {
                        throw new AppException("Canceled!");
                    }
                }
            }
        }
        if (this.canceled) {
            throw new AppException("Canceled!");            
        }
        
        // Weather runs only when it is not disabled and either every category is loading or the
        // forced category id is 346771.
        if (!weaDis && (this.onlyCatId == null || this.onlyCatId == 346771L)) {
            synchronized (this.lock) {
                this.activeRss++;            
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // this is long time operation, so execute in background thread
                    WeatherLoader.synchronizeWeather(context);
                    synchronized (NewsUpdaterService.this.lock) {
                        curZ++;
                        activeRss--;
                    }
                    progressListener.onProgressChanged((100 * curZ)/totalZ);
                    synchronized (feedMonitor) {
                        feedMonitor.notifyAll();
                    }
                }}).start();
        }
        
        // Waits up to 45 s in total for activeRss to reach zero, polling for stop requests every
        // 250 ms. After that the run continues with whatever has arrived.
        final long startWaitTs2 = System.currentTimeMillis();
        boolean doWork1 = false;
        synchronized(this.lock) {
            doWork1 = this.activeRss > 0 && System.currentTimeMillis() - startWaitTs2 < 1000 * 45;
        }
        
        while (doWork1) {
            synchronized (feedMonitor) {
                try {
                    feedMonitor.wait(250);
                } catch (InterruptedException e) {
                    throw new AppException("Canceled!");
                }
            }
            cancelIfNeeded();
            if (this.canceled) {
                throw new AppException("Canceled!");            
            }
            synchronized(this.lock) {
                doWork1 = this.activeRss > 0 && System.currentTimeMillis() - startWaitTs2 < 1000 * 45;
            }
        }
        
        // Keeps the first occurrence of each URL according to isSameUrl, in arrival order. For
        // example A, B, A' where A' has A's URL gives A, B.
        final List<OfflineFeed> noDuplicates = new ArrayList<OfflineFeed>();
        for (final OfflineFeed ext : result) {
            boolean isDuplicated = false;
            for (final OfflineFeed kept : noDuplicates) {
                if (kept.isSameUrl(ext)) {
                    isDuplicated = true;
                    break;
                }
            }
            if (!isDuplicated) {
                noDuplicates.add(ext);
            }
        }
        result.clear();
        result.addAll(noDuplicates);
        noDuplicates.clear();
        
        if (this.canceled) {
            throw new AppException("Canceled!");            
        }
        
        // Only a full update stores the list here, before phase two. A category update is stored
        // only at the end of loadAdditionalData.
        if (this.onlyCatId == null) {
            synchronized (NewsDatabase.class) {
                final NewsDatabase database = new NewsDatabase(
                        null, context);
                final List<OfflineFeed> favReadFeeds = database
                        .getOfflineFeedsList(true);
                final SQLiteDatabase rawDb = database.getDatabase();
                // For isGoogleNews items, text and picture path are copied from stored rows with
                // the same URL, and the cached source is set to two spaces. There is no break, so
                // the last matching row wins.
                if (this.loadImages) {
                    for (OfflineFeed off : result) {
                        if (off.isGoogleNews()) {
                            for (OfflineFeed ffeed : favReadFeeds) {
                                if (ffeed.isSameUrl(off)) {
                                    off.setFeedText(ffeed.getFeedText());
                                    off.setFeedPic(ffeed.getFeedPicPath());
                                    off.setCachedSource("  ");
                                }
                            }
                        }
                    }
                }
                rawDb.beginTransaction();
                try {
                    database.deleteOfflineFeeds();
                    for (final OfflineFeed feed : result) {
                        // Items not stored before keep justLoadedNews as true; a match clears it,
                        // and PlusOneThread digs pictures only for items where it is still true.
                        feed.setJustLoadedNews(true);
                        for (final OfflineFeed ffeed : favReadFeeds) {
                            if (feed.isSameUrl(ffeed)) {
                                if (ffeed.isReaded()) {
                                    feed.setReaded(true);
                                    feed.setUserPlusOne(true);
                                }
                                if (ffeed.isFavorite()) {
                                    feed.setFavorite(true);
                                    database.deleteOfflineFeedsById(ffeed
                                            .getFeedId());
                                }
                                feed.setJustLoadedNews(false);
                                break;
                            }
                        }
                        database.putOfflineFeed(feed);
                    }
                    rawDb.setTransactionSuccessful();
                } finally {
                    rawDb.endTransaction();
                    database.close();
                }
            }
            // Reports 101; the notification shows 100% and the broadcast carries 101.
            this.progressListener.onProgressChanged(101);
        }
        
        loadAdditionalData(context, result, curTimeMs);
    }
    
    /**
     * Returns the accepted items, an empty list, or null. null comes from the time budget, a
     * cancellation, an RSSReaderException or an Atom IOException, and the caller then adds
     * nothing.
     */
    List<OfflineFeed> loadFeedStream(final NewsSource newsSource, final String lang, final long curTimeMs, final boolean isRu) {
        List<OfflineFeed> result = new ArrayList<OfflineFeed>();
        final FeedType feedType = newsSource.getFeedType();
        if (feedType == FeedType.RSS) {
            try {
                // The placeholder token in the source URL is replaced with the language setting
                // before loading.
                final RSSFeed feed = new RSSReader().load(newsSource.getCatUrl().toString().replaceAll("\\*#\\*#LANG#\\*#\\*", lang), this.isOnWifi, newsToLoad + 5);
                if (feed == null) {
                    result = new ArrayList<OfflineFeed>();
                } else {
                    final List<RSSItem> news = feed.getItems();
                    int maxXnews = news.size()-1;
                    boolean isReverseOrder = false;
                    // A list with at least newsToLoad + 3 entries whose first date is before its
                    // last is treated as oldest first. Leading entries are then skipped so only
                    // the newest tail is read. With newsToLoad 15 and 30 entries, j + 17 <= 29
                    // skips indexes 0 to 12, leaving 17 entries.
                    if (maxXnews>=newsToLoad+2 && news.get(0).getPubDate() != null && news.get(maxXnews).getPubDate() != null && news.get(0).getPubDate().before(news.get(maxXnews).getPubDate())) {
                        isReverseOrder = true;
                    }
                    int j = 0;
                    for (final RSSItem newspage : news) {
                        if (isReverseOrder && j + newsToLoad + 2 <= maxXnews) {
                            j++;
                            continue;
                        } else if (!isReverseOrder && j >= newsToLoad + 2) {
                            continue;
                        }
                        if (newspage.getLink() != null) {
                            // Exceeding the run's time budget cancels the whole run, not just this
                            // source.
                            final long ln = this.loadFullOffline ? 2L : 1L;
                            if (10L * 60L * 1000L * ln + curTimeMs < System.currentTimeMillis()) {
                                result = null;
                                this.canceled = true;
                                break;
                            } else {
                                final OfflineFeed offlineFeed = new OfflineFeed();
                                offlineFeed.setFeedId(null);
                                offlineFeed.setCatId(newsSource.getCatId());
                                offlineFeed.setFeedHeader(newspage.getTitle());
                                
                                // URL
                                try {
                                    offlineFeed.setFeedSourceUrl(new URL(newspage.getLink().toString()));
                                } catch (MalformedURLException e) {
                                    continue;
                                }
                                
                                // An item with no date takes the time it is loaded, as the screens and widgets show its age.
                                offlineFeed.setOriginalFeedTime(newspage.getPubDate() == null ? new Date() : newspage.getPubDate());
                                // Kept when it is recent enough and, for isGoogleNews sources, not
                                // from a banned source. Items from other sources ignore the ban
                                // list.
                                if (!offlineFeed.isOutOfDate(this.outOfDays, isRu) && (!offlineFeed.isFromBannedSource(this.banned) || !newsSource.isGoogleNews())) {
                                    offlineFeed.setFeedText(newspage.getDescription());
                                    if (!Strings.isEmpty(offlineFeed.getFeedText())) {
                                        Strings.parseText(offlineFeed);
                                        offlineFeed.setLastUpdateTime(new Date());
                                        final boolean squareImages = uiTheme == UIStyle.ANDROID_ICS || uiTheme == UIStyle.NEWSPAPER;
                                        // The picture is looked up with loadFromNet false, so only
                                        // an image already in the cache is used at this stage.
                                        offlineFeed.setFeedPic(newspage.getParsedImage(this.bwPics, false, false, this, squareImages));
                                        result.add(offlineFeed);

                                        if (this.canceled) {
                                            result = null;
                                            break;
                                        }
                                        j++;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (RSSReaderException e) {
                // An RSSReaderException discards the source. Any other exception leaves result as
                // built so far, which may be partly filled.
                result = null;
            } catch (Exception e) {
                //no-op
            }
        } else if (feedType == FeedType.ATOM) {
            final SyndFeedInput atomInput = new SyndFeedInput();
            try {
                // Atom sources are parsed with ROME straight from the category URL, without the
                // language substitution used for RSS.
                final SyndFeed feed = atomInput.build(new XmlReader(newsSource.getCatUrl()));
                if (feed == null) {
                    result = new ArrayList<OfflineFeed>();
                } else {
                    final List<SyndEntryImpl> news = feed.getEntries();

                    int maxXnews = news.size()-1;
                    boolean isReverseOrder = false;
                    if (maxXnews>=newsToLoad+2 && news.get(0).getUpdatedDate() != null && news.get(maxXnews).getUpdatedDate() != null && news.get(0).getUpdatedDate().before(news.get(maxXnews).getUpdatedDate())) {
                        isReverseOrder = true;
                    }
                    
                    int j = 0;
                    for (final SyndEntryImpl newspage : news) {
                        if (isReverseOrder && j + newsToLoad + 2 <= maxXnews) {
                            j++;
                            continue;
                        } else if (!isReverseOrder && j >= newsToLoad + 2) {
                            continue;
                        }
                        if (newspage.getLink() != null) {
                            final long ln = this.loadFullOffline ? 2L : 1L;
                            if (10L * 60L * 1000L * ln + curTimeMs < System.currentTimeMillis()) {
                                result = null;
                                this.canceled = true;
                                break;
                            } else {
                                final OfflineFeed offlineFeed = new OfflineFeed();
                                offlineFeed.setFeedId(null);
                                offlineFeed.setCatId(newsSource.getCatId());
                                offlineFeed.setFeedHeader(newspage.getTitle());
                                
                                // URL
                                try {
                                    offlineFeed.setFeedSourceUrl(new URL(newspage.getLink()));
                                } catch (MalformedURLException e) {
                                    continue;
                                }
                                
                                // Date
                                // An item with no date takes the time it is loaded, as the screens and widgets show its age.
                                offlineFeed.setOriginalFeedTime(newspage.getUpdatedDate() == null ? new Date() : newspage.getUpdatedDate());
                                if (!offlineFeed.isOutOfDate(this.outOfDays, isRu) && (!offlineFeed.isFromBannedSource(this.banned) || !newsSource.isGoogleNews())) {
                                    // Description
                                    offlineFeed.setFeedText(getFeedText(newspage));


                                    if (!Strings.isEmpty(offlineFeed.getFeedText())) {
                                        Strings.parseText(offlineFeed);
                                        offlineFeed.setLastUpdateTime(new Date());
                                        final boolean squareImages = uiTheme == UIStyle.ANDROID_ICS || uiTheme == UIStyle.NEWSPAPER;
                                        offlineFeed.setFeedPic(getParsedImage(this.bwPics, false, offlineFeed.getFeedText(), false, this, squareImages));
                                        result.add(offlineFeed);

                                        if (canceled) {
                                            result = null;
                                            break;
                                        }
                                        j++;
                                    }
                                }        
                            }
                        }
                    }
                }
            } catch (FeedException e) {
                // A FeedException yields an empty list and an IOException yields null; any other
                // Throwable keeps the entries parsed so far.
                result = new ArrayList<OfflineFeed>();
            } catch (IOException e) {
                result = null;
            } catch (Throwable e) {
                // keep the feeds parsed so far
            }

        }
        return result;
    }
    
    /**
     * Reads the stop_loading_now preference at most once every 5 s. A true value is reset to false
     * and turns into cancellation, so each stop request is used once.
     */
    void cancelIfNeeded() {
        long cTm = System.currentTimeMillis();
        if (s_lastCancelCheck + 5000L < cTm) {
            s_lastCancelCheck = cTm;
            if (Prefs.readBoolean("stop_loading_now", getApplicationContext())) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefs.edit().putBoolean("stop_loading_now", false).commit();
                this.canceled = true;
            }
        }
    }
    
    /**
     * Stores the string resource id and the time, for lastErrResId and lastErrTS to read back.
     */
    void setLastErrCode(final int errResId) {
        final Context ctx = getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putInt("lastUpdErrCode", errResId).putLong("lastUpdErrCodeTS", System.currentTimeMillis()).commit();
    }
    
    /**
     * Returns last_auto_err_no when nothing is stored or when the stored id no longer resolves to
     * a string resource.
     */
    public static int lastErrResId(final Context ctx) {
        int rv = Prefs.readInt("lastUpdErrCode", ctx);
        if (rv == 0) {
            rv = R.string.last_auto_err_no;
        } else {
            try {
                ctx.getResources().getString(rv);
            } catch (Resources.NotFoundException e) {
                rv = R.string.last_auto_err_no;
            }
        }
        return rv;
    }
    
    /**
     * A missing timestamp reads as 0 and is reported as the current time.
     */
    public static long lastErrTS(final Context ctx) {
        long rv = Prefs.readLong("lastUpdErrCodeTS", ctx);
        if (rv == 0) {
            rv = System.currentTimeMillis();
        }
        return rv;
    }
    
    /**
     * Unless disabled, posts a tap-to-open notification with the unread count. Its id 31337
     * differs from NOTIFY_ID, so stopForegroundCompat does not remove it. build() is used from
     * Jelly Bean on, and getNotification on older releases.
     */
    @SuppressLint("NewApi")
    void showCompletedNoty(final int newsCount) {
        if (!Prefs.readBoolean(Pref.DISABLE_POST_UPDATE_NOTIFICATION, getApplicationContext())) {
            final Intent notificationIntent = new Intent(this, StartupActivity.class);
            final long notifyTime = System.currentTimeMillis();
            
            final int reqCode = 31337;
            // The PendingIntent to launch our activity
            final PendingIntent contentIntent = PendingIntent.getActivity(this, reqCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            final Notification.Builder noty = new Notification.Builder(this);
            noty.setAutoCancel(true);
            noty.setContentTitle(getString(R.string.complete_load_noty_txt));
            noty.setContentText(getString(R.string.complete_load_noty_txt2) + " " + newsCount);
            noty.setContentIntent(contentIntent);
            noty.setSmallIcon(R.drawable.icon);
            noty.setWhen(notifyTime);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.mNM.notify(reqCode, noty.build());
            } else {
                this.mNM.notify(reqCode, noty.getNotification());
            }
        }
            
    }
}
