/*
 * Application-wide state and helpers for the news reader: the cached list of news sources, the
 * files-directory root, a shared LVCache, a text-to-speech engine, and static checks of network,
 * screen, memory, IP address and update hours. Sources are read from NewsDatabase at startup; a
 * change callback marks them stale, so getAllSources throws until updateNewsSources reloads them.
 * The speech engine is built on a worker thread by startVoiceEngine, finished in onInit, used by
 * sayByVoice and torn down by stopVoiceEngine. Audio focus is requested before speaking and given
 * back by the utterance callbacks through abandonFocus.
 */
package com.blogspot.dordenix.pronews;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.database.DatabaseChanges;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.exception.OutOfDateException;
import com.blogspot.dordenix.pronews.io.cache.LVCache;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Represent global application logic
 */
public final class App extends Application implements DatabaseChanges, TextToSpeech.OnInitListener {

    /**
     * Return codes of sayByVoice: text was handed to the engine (or the engine refused it, which
     * shows only in speaking).
     */
    public static final int VOICE_OK = 0;

    /**
     * The engine is missing, not initialised, or the text is null or has at most one non-blank
     * character.
     */
    public static final int VOICE_DONT_READY = 1;

    /**
     * The ringer is not in normal mode, so nothing is spoken.
     */
    public static final int VOICE_SILENT_MODE = 2;

    /**
     * Created in onCreate and destroyed and cleared in onTerminate, so it is null outside the
     * application's lifetime.
     */
    public static volatile LVCache lvCache = null;

    /**
     * Absolute path of the app's internal files directory; set in onCreate, or lazily by
     * getRootDir.
     */
    public static volatile String rootDir = null;

    private List<NewsSource> allSources = null;

    /**
     * Set by onNewsThemesChanged and cleared by updateNewsSources; while true, getAllSources
     * throws instead of returning stale data.
     */
    private boolean topicsAreOutOfDate = false;

    volatile TextToSpeech tts = null;

    volatile boolean isSpeakingEngineOk = false;

    volatile Object audioFocusListener = null;

    volatile boolean speaking = false;

    /*
     * Permanently do nothing. That is only need to tell audio manager that
     * assess to audio is granted
     */
    Object getAudioListener() {
	// Created once and reused, because abandonAudioFocus must be given the same listener that
	// requestAudioFocus received.
	if (audioFocusListener == null) {
	    audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	    };
	}
	return audioFocusListener;
    }

    public static synchronized String getRootDir(Context ctx) {
	if (rootDir == null) {
	    rootDir = ctx.getApplicationContext().getFilesDir()
		    .getAbsolutePath();
	}
	return rootDir;
    }

    @Override
    public synchronized void onCreate() {
	super.onCreate();
	rootDir = getApplicationContext().getFilesDir().getAbsolutePath();
	topicsAreOutOfDate = false;
	// The lock on NewsDatabase.class is the one updateNewsSources takes, so a startup read and a
	// reload never use the database at the same time.
	synchronized (NewsDatabase.class) {
	    NewsDatabase db = getNewsDatabase();
	    allSources = db.getAllNewsList(true);
	    // getNewsDatabase returns a new instance on every call, so whoever gets one must close it.
	    db.close();
	}
	lvCache = LVCache.getInstance(App.class, false);
    }

    @Override
    public void onTerminate() {
	allSources = null;
	topicsAreOutOfDate = false;
	stopVoiceEngine();
	lvCache.destroy();
	lvCache = null;
	super.onTerminate();
    }

    @Override
    public void onNewsThemesChanged() {
	topicsAreOutOfDate = true;
    }

    public synchronized NewsDatabase getNewsDatabase() {
	return new NewsDatabase(this, getApplicationContext());
    }

    public List<NewsSource> getAllSources() throws OutOfDateException {
	if (topicsAreOutOfDate) {
	    // Callers are expected to catch this and call updateNewsSources before trying again.
	    throw new OutOfDateException("News topics are out of date!");
	}
	return allSources;
    }

    public synchronized void updateNewsSources() {
	synchronized (NewsDatabase.class) {
	    NewsDatabase db = getNewsDatabase();
	    allSources = db.getAllNewsList(true);
	    db.close();
	}
	topicsAreOutOfDate = false;
    }

    public static boolean isBadNetwork(Context ctx) {
	boolean bad = true;
	ConnectivityManager cm = (ConnectivityManager) ctx
		.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo actNetInfo = cm.getActiveNetworkInfo();
	if (actNetInfo == null || !actNetInfo.isConnected()) {
	    bad = true;
	} else {
	    int netType = actNetInfo.getType();
	    int netSubtype = actNetInfo.getSubtype();
	    // Connected mobile data on GPRS or EDGE counts as bad, as does having no connection; any
	    // other connected network is good.
	    if (netType == ConnectivityManager.TYPE_MOBILE
		    && (netSubtype == TelephonyManager.NETWORK_TYPE_GPRS || netSubtype == TelephonyManager.NETWORK_TYPE_EDGE)) {
		bad = true;
	    } else {
		bad = false;
	    }
	}
	return bad;
    }

    /**
     * Check if device has "normal" WI-FI network connection, not mobile data
     * connection
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnWiFi(Context ctx) {
	boolean result = true;
	ConnectivityManager cm = (ConnectivityManager) ctx
		.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo actNetInfo = cm.getActiveNetworkInfo();
	// The active network must be connected, and then a Wi-Fi, WiMAX or Ethernet network must also
	// report itself connected; any one of the three is enough.
	if (actNetInfo == null || !actNetInfo.isConnected()) {
	    // no any connection
	    result = false;
	} else {
	    // yes, we have a connection, which type???
	    NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    boolean wifi = netInfo != null && netInfo.isConnected();
	    if (!wifi) {
		// inspect wimax connection
		netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		wifi = netInfo != null && netInfo.isConnected();
		if (!wifi) {
		    // inspect ethernet connection
		    netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		    wifi = netInfo != null && netInfo.isConnected();
		}
	    }
	    // wi-fi, wimax or ethernet connection is good enough
	    if (!wifi) {
		result = false;
	    }
	}
	return result;
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context ctx) {
	ConnectivityManager cm = (ConnectivityManager) ctx
		.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo netInfo = cm.getActiveNetworkInfo();
	if (netInfo != null && netInfo.isConnected()) {
	    return true;
	}
	return false;
    }

    public static boolean isLauncherShowing(final Context context) {
	final Intent intent = new Intent(Intent.ACTION_MAIN);
	intent.addCategory(Intent.CATEGORY_HOME);
	final List<String> homeList = new ArrayList<String>();
	final List<ResolveInfo> allLaunchers = context.getPackageManager()
		.queryIntentActivities(intent, 0);

	/*
	 * In case of multiple launchers(typical when running an emulator) there
	 * will be set of matches. In this case we'll consider launcher showing
	 * if any process matches one of the packages
	 */
	for (final ResolveInfo info : allLaunchers) {
	    homeList.add(info.activityInfo.packageName);
	}

	/*
	 * Get the top task and test if it belongs to one of the launcher packages
	 */
	final ActivityManager am = (ActivityManager) context
		.getSystemService(Context.ACTIVITY_SERVICE);
	// Only the top task is requested, so this checks whether the foreground task's base activity
	// belongs to any installed home-screen package.
	final List<ActivityManager.RunningTaskInfo> allRuningTasks = am.getRunningTasks(1);
	for (final ActivityManager.RunningTaskInfo task : allRuningTasks) {
	    if (task == null || task.numRunning <= 0) {
		continue;
	    }
	    final ComponentName component = task.baseActivity;
	    for (final String homeApp : homeList) {
		if (homeApp.equalsIgnoreCase(component.getPackageName())) {
		    return true;
		}
	    }
	}
	return false;
    }

    @Override
    public void onInit(final int status) {
	// The setup runs on its own thread. isSpeakingEngineOk is set only after the language,
	// listener and pitch are configured, so sayByVoice cannot use a half-configured engine.
	new Thread(new Runnable() {

	    @Override
	    public void run() {
		if (status == TextToSpeech.SUCCESS && tts != null) {
		    speaking = false;
		    Locale speakingLanguage = UICommons
			    .getUserLocale(getApplicationContext());
		    int result = tts.isLanguageAvailable(speakingLanguage);
		    // If the user's locale has no voice data, the whole engine is shut down rather than
		    // speaking in another language.
		    if (result == TextToSpeech.LANG_MISSING_DATA
			    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
			stopVoiceEngine();
			return;
		    }
		    // Below API 15 only the completion listener exists. Later the progress listener also
		    // releases focus on error, so a failed utterance does not keep focus.
		    if (Build.VERSION.SDK_INT < 15) {
			tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

			    @Override
			    public void onUtteranceCompleted(String utteranceId) {
				abandonFocus();
			    }
			});
		    } else {
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

			    @Override
			    public void onStart(String utteranceId) {
			    }

			    @Override
			    public void onDone(String utteranceId) {
				abandonFocus();
			    }

			    @Override
			    public void onError(String utteranceId) {
				abandonFocus();
			    }
			});
		    }
		    tts.setLanguage(speakingLanguage);
		    tts.setPitch(0.8f);
		    isSpeakingEngineOk = true;
		} else {
		    stopVoiceEngine();
		}
	    }
	}).start();
    }

    public void startVoiceEngine() {
	new Thread(new Runnable() {

	    @Override
	    public void run() {
		// Does nothing while an engine is already ready. The new engine reports back through
		// onInit on this App.
		if (!isSpeakingEngineOk && android.os.Build.VERSION.SDK_INT >= 8) {
		    // The old engine is shut down on this thread: stopVoiceEngine's own thread could run
		    // after the new engine is assigned and clear it.
		    final TextToSpeech old = tts;
		    if (old != null) {
			old.stop();
			old.shutdown();
		    }
		    tts = new TextToSpeech(getApplicationContext(), App.this);
		}
	    }
	}).start();
    }

    void abandonFocus() {
	new Thread(new Runnable() {

	    @Override
	    public void run() {
		Object audioSrvObj = getSystemService(AUDIO_SERVICE);
		if (audioSrvObj != null) {
		    AudioManager aMan = (AudioManager) audioSrvObj;
		    aMan.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) getAudioListener());
		}
		speaking = false;
	    }
	}).start();
    }

    public void stopVoiceEngine() {
	// The engine is captured when the call is made. The thread shuts it down only if it is still
	// the current one, so an engine created by startVoiceEngine in between survives; the flags are
	// reset in any case.
	final TextToSpeech old = tts;
	new Thread(new Runnable() {

	    @Override
	    public void run() {
		if (old != null && old == tts) {
		    tts.stop();
		    tts.shutdown();
		    tts = null;
		}
		isSpeakingEngineOk = false;
		speaking = false;
	    }
	}).start();
    }

    public int sayByVoice(final String text) {
	int result = VOICE_OK;
	// The text must have at least two characters after trimming; shorter input gets
	// VOICE_DONT_READY.
	if (tts != null && isSpeakingEngineOk && text != null
		&& text.trim().length() > 1) {
	    Object audioSrvObj = getSystemService(AUDIO_SERVICE);
	    // Without an audio service the text is still spoken, just with no ringer check or focus
	    // request.
	    if (audioSrvObj != null) {
		AudioManager aMan = (AudioManager) audioSrvObj;
		int ringerMode = aMan.getRingerMode();
		if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
		    return VOICE_SILENT_MODE;
		} else {
		    /* request transient audio focus, others may duck */
		    aMan.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) getAudioListener(), AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		}
	    }
	    final HashMap<String, String> params = new HashMap<String, String>();
	    // The utterance id is needed for the completion callbacks that release audio focus. The
	    // time suffix makes each call distinct. Of a long text only the last piece carries it, as
	    // a piece with no id gets no callback and its end must not release focus mid-text.
	    final String uid = "fakeUID" + System.currentTimeMillis();
	    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uid);
	    params.put(TextToSpeech.Engine.KEY_PARAM_PAN, "-0.2");
	    // Texts over 1024 characters are split into pieces and queued with QUEUE_ADD so they play
	    // in order. For example, 3 pieces make left go 2, 1, 0, and only the third gets the id.
	    if (text.length() > 1024) {
		List<String> sentences = Strings.splitEqually(text, 1024);
		int left = sentences.size();
		for (String sentence : sentences) {
		    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, --left > 0 ? null : uid);
		    speaking = tts.speak(sentence, TextToSpeech.QUEUE_ADD, params) == TextToSpeech.SUCCESS;
		    if (!speaking) {
			break;
		    }
		}
	    } else {
		// A short text uses QUEUE_FLUSH, which drops anything still queued or playing, including
		// pieces of an earlier long text.
		speaking = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params) == TextToSpeech.SUCCESS;
	    }
	} else {
	    result = VOICE_DONT_READY;
	}
	return result;
    }

    public boolean isSpeakingEngineOk() {
	return isSpeakingEngineOk;
    }

    public boolean isSpeaking() {
	return speaking;
    }

    public void stopSpeaking() {
	new Thread(new Runnable() {

	    @Override
	    public void run() {
		// Only stops an utterance that sayByVoice marked as accepted by a ready engine.
		if (tts != null && isSpeakingEngineOk && speaking) {
		    tts.stop();
		    speaking = false;
		}
	    }
	}).start();
    }

    public static boolean isScreenOn(Context ctx) {
	PowerManager pm = ((PowerManager) ctx
		.getSystemService(Context.POWER_SERVICE));
	return pm.isScreenOn();
    }

    public static long getAvailableMemoryInMegaBytes() {
	// The heap limit in MB, clamped to 24..82: a 256 MB limit gives 82, a 16 MB limit gives 24.
	long result = (Runtime.getRuntime().maxMemory() / 1024) / 1024;
	if (result > 82) {
	    result = 82;// sry, but feels too much
	} else if (result < 24) {
	    result = 24;// at least something
	}
	return result;
    }

    public static String getDeviceIPAddress(final boolean useIPv4) {
	try {
	    List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	    for (NetworkInterface intf : interfaces) {
		List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
		for (InetAddress addr : addrs) {
		    // Returns the first non-loopback address of the requested family in interface order,
		    // upper-cased. For IPv6 the zone suffix is cut at '%', so "FE80::1%WLAN0" becomes
		    // "FE80::1". It returns null when there is no match or on any exception.
		    if (!addr.isLoopbackAddress()) {
			String iPadd = addr.getHostAddress().toUpperCase();
			boolean isIPv4 = InetAddressUtils.isIPv4Address(iPadd);
			if (useIPv4) {
			    if (isIPv4) {
				return iPadd;
			    }
			} else {
			    if (!isIPv4) {
				int delim = iPadd.indexOf('%');
				if (delim >= 0) {
				    iPadd = iPadd.substring(0, delim);
				}
				return iPadd;
			    }
			}
		    }
		}
	    }
	} catch (Exception e) {
	}
	return null;
    }

    /**
     * Check if the given date is valid to perform check for news downloads
     * according to the user preferences, news sync intervals and time when news
     * checks happen
     */
    public static boolean isGoodHourForNewsUpdate(Context ctx, Calendar date) {
	// setHours is indexed by hour of day, 0..23, and built from the UPD_HOURS preference.
	final int curHour = date.get(Calendar.HOUR_OF_DAY);
	final int updInt = Prefs.readInt(Pref.UPD_HOURS, ctx);
	final boolean[] setHours = Prefs.hoursFlagsFromInt(updInt);
	/*
	 * Okay, have I any chances to update news sources??? Start my scan
	 * cycle basically from the end of previous day,so it means that if
	 * current updates are valid, so current + previous hour are valid
	 */
	boolean good = setHours[curHour];
	if (!good) {
	    boolean isNextHour = false;
	    // At midnight the previous hour wraps to 23.
	    if (curHour == 0) {
		isNextHour = setHours[23];
	    } else {
		isNextHour = setHours[curHour - 1];
	    }
	    if (isNextHour) {
		long curTimeMs = System.currentTimeMillis();
		long lastNewsUpdateTimeMs = Prefs.readLong(Pref.NEWS_LAST_UPDATE_TIME, ctx);
		// The previous hour is allowed only if the last update was more than two hours ago
		// (7,200,000 ms). For example, with only hour 7 enabled, 08:30 qualifies when the last
		// update was at 06:00, but not when it was at 07:10.
		if (curTimeMs - lastNewsUpdateTimeMs > 60L * 120L * 1000L) {
		    good = true;
		}
	    }
	}
	return good;
    }

    public static boolean isGoodHourForNewsUpdate(Context ctx) {
	return isGoodHourForNewsUpdate(ctx, Calendar.getInstance());
    }

    /* handles the case when version not found */
    public static String getAppVersion(Context ctx) {
	String version = "unknown";
	try {
	    final PackageInfo p_info = ctx.getPackageManager().getPackageInfo(
		    ctx.getPackageName(), 0);
	    version = p_info.versionName;
	} catch (PackageManager.NameNotFoundException e) {
	    /* nothing but go futher */
	}
	return version;
    }

    public static float getVeryApproximateScreenWidthInches(Resources res) {
	final DisplayMetrics dm = res.getDisplayMetrics();
	// Pixels divided by 160 times density, that is dp / 160. For example, 1080 px at density 3
	// gives 2.25 inches.
	return (float) dm.widthPixels / (dm.density * 160f);
    }

    public static float getVeryApproximateScreenHeightInches(Resources res) {
	final DisplayMetrics dm = res.getDisplayMetrics();
	return (float) dm.heightPixels / (dm.density * 160f);
    }

    public static double getVeryApproximateScreenInches(Resources res) {
	final double xInches = getVeryApproximateScreenWidthInches(res);
	final double yInches = getVeryApproximateScreenHeightInches(res);
	// The diagonal by Pythagoras from the approximate width and height.
	return Math.sqrt(xInches * xInches + yInches * yInches);
    }

    public static String getRecommendedSDCardRoot() {
	// Returns whatever rootDir holds, which is null until onCreate or getRootDir has set it.
	return rootDir;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings({ "deprecation", "null" })
    private static long getDiskSpaceInfo(boolean freeSpace, String path) {
	long space = 0;
	// Reports 0 when external storage is not mounted or when StatFs rejects the path.
	final boolean mounted = Environment.getExternalStorageState().equals(
		Environment.MEDIA_MOUNTED);
	try {
	    if (mounted) {
		final StatFs stat = new StatFs(path);
		// API 18 added long-returning StatFs methods; older versions use the int ones.
		final boolean api18OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
		long blockSize;
		if (api18OrHigher) {
		    blockSize = stat.getBlockSizeLong();
		} else {
		    blockSize = stat.getBlockSize();
		}
		if (freeSpace) {
		    space = (api18OrHigher ? stat.getAvailableBlocksLong() : stat.getAvailableBlocks()) * blockSize;
		} else {
		    space = (api18OrHigher ? stat.getBlockCountLong() : stat.getBlockCount()) * blockSize;
		}
	    }
	} catch (IllegalArgumentException ex) {
	}
	return space;
    }
}
