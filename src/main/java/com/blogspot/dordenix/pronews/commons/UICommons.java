/*
 * Shows custom-layout toast messages of three kinds (info, warn, error) plus a progress toast, and
 * also picks locales and widget layout and drawable resource ids from stored preferences. The
 * toast methods share static state: one cached Toast per kind, reused while placement is
 * unchanged, and a record of the last toast's kind, start time and length. getAdditionalToastTime
 * reads that record, so a toast shown while one of another kind is still visible has its delayed
 * re-show pushed back by the time remaining. The locale methods map the NEWS_LANG preference
 * string to a Locale and make it the JVM default. The widget helpers read the theme, text colour
 * and image preferences and return layout or drawable ids.
 */
package com.blogspot.dordenix.pronews.commons;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.WdgtStyle;

import java.util.Locale;

public final class UICommons {

	private UICommons() {
		// block instantiation
	}

	/**
	 * One cached Toast per kind. Each show method reuses it while the gravity and x/y offsets
	 * match, changing only the text; otherwise it replaces it. The warn slot is also filled by
	 * showProgressToast.
	 */
	static Toast s_oldInfoToast = null;
	static Toast s_oldWarnToast = null;
	static Toast s_oldErrToast = null;
	// toast types: 0 - none, 1 - info, 2 - warn, 3 - error
	static int s_lastToastType = 0;
	/**
	 * Length in ms of the last recorded toast, including any delay added by
	 * getAdditionalToastTime. Added to s_lastToastTimeStamp (currentTimeMillis at show time), it
	 * gives the moment that toast is expected to end.
	 */
	static long s_lastToastDuration = 0;
	static long s_lastToastTimeStamp = 0;

	// =====================================================================================
	private static long getAdditionalToastTime(final int timeType) {

		// Returns the ms left of the last recorded toast, but only if that toast is of a different
		// kind than timeType and has not yet ended. The same kind, or an ended toast, gives 0.
		// Example: a warn toast recorded at 10000 with 3000 ms, then an info request at 11000,
		// gives 2000.
		if (timeType != s_lastToastType
				&& (s_lastToastTimeStamp + s_lastToastDuration > System.currentTimeMillis())) {
			return s_lastToastTimeStamp + s_lastToastDuration - System.currentTimeMillis();
		} else {
			return 0;
		}
	}

	// =====================================================================================
	public static void showInfoToast(final Activity ctx, final String msg, final int gravity,
			int dx, int dy) {

		// Display time grows with message length and is clamped to 1500..6000 ms by getToastTime.
		final long duration = UICommons.getToastTime(msg);
		final long additionalTime = UICommons.getAdditionalToastTime(1);
		// secondDuration is the delay before the re-show. It is the part of the duration that one
		// LONG show (counted as 3000 ms) or SHORT show (counted as 1500 ms) does not cover, plus
		// the wait for another kind's toast. Example: 40 characters give 6000 ms, so LONG with a
		// re-show after 3000 ms. 8 characters give 1500 ms, so a re-show happens only if the
		// additional time exceeds 250 ms.
		final long secondDuration = (duration > 2999) ? duration - 3000 + additionalTime
				: duration - 1500 + additionalTime;

		View layout = null;
		// Reuse depends only on gravity and offsets. Changing any of them builds a new Toast on
		// the application context and inflates a fresh view.
		if ((s_oldInfoToast == null) || (s_oldInfoToast.getGravity() != gravity)
				|| (s_oldInfoToast.getXOffset() != dx) || (s_oldInfoToast.getYOffset() != dy)) {
			s_oldInfoToast = new Toast(ctx.getApplicationContext());

			final LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater.inflate(R.layout.my_custom_info_toast,
					(ViewGroup) ctx.findViewById(R.id.info_toast_layout_root));
			// The text view is looked up inside the inflated result, so the info layout must
			// contain info_toast_text.
			final TextView text = layout.findViewById(R.id.info_toast_text);
			text.setText(msg);
			s_oldInfoToast.setGravity(gravity, dx, dy);
			s_oldInfoToast.setView(layout);
		} else {
			// not recreate a toast - just update a text
			layout = s_oldInfoToast.getView();
			final TextView text = layout.findViewById(R.id.info_toast_text);
			text.setText(msg);
		}

		// Uses the same 2999 threshold as secondDuration: 3000 ms or more means LONG, anything
		// shorter means SHORT.
		if (duration > 2999) {
			s_oldInfoToast.setDuration(Toast.LENGTH_LONG);
		} else {
			s_oldInfoToast.setDuration(Toast.LENGTH_SHORT);
		}
		s_oldInfoToast.show();
		// show the toast once more to extend its display time
		if (secondDuration > 250) {
			// The runnable reads the static field when it fires. It therefore re-shows whatever
			// info Toast is cached at that moment, which may be a newer one built by a later call
			// with a different placement.
			layout.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The slot is read again at run time rather than captured, which is why it is
					// checked for null here.
					if (UICommons.s_oldInfoToast != null) {
						UICommons.s_oldInfoToast.show();
					}
				}
			}, secondDuration);
		}
		// Records this toast as the latest. Its stored duration includes the added wait, so its
		// expected end moves out by the same amount, and later toasts of other kinds wait for it.
		s_lastToastType = 1;
		s_lastToastDuration = duration + additionalTime;
		s_lastToastTimeStamp = System.currentTimeMillis();

	}

	// =====================================================================================
	public static void showWarnToast(final Activity ctx, final String msg, final int gravity,
			int dx, int dy) {

		// Same flow as showInfoToast, but with the warn layout and warn slot, and recorded as kind
		// 2.
		final long duration = UICommons.getToastTime(msg);
		final long additionalTime = UICommons.getAdditionalToastTime(2);
		final long secondDuration = (duration > 2999) ? duration - 3000 + additionalTime
				: duration - 1500 + additionalTime;

		View layout = null;
		if ((s_oldWarnToast == null) || (s_oldWarnToast.getGravity() != gravity)
				|| (s_oldWarnToast.getXOffset() != dx) || (s_oldWarnToast.getYOffset() != dy)) {
			s_oldWarnToast = new Toast(ctx.getApplicationContext());

			final LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater.inflate(R.layout.my_custom_warn_toast,
					(ViewGroup) ctx.findViewById(R.id.warn_toast_layout_root));
			final TextView text = layout.findViewById(R.id.warn_toast_text);
			text.setText(msg);
			s_oldWarnToast.setGravity(gravity, dx, dy);
			s_oldWarnToast.setView(layout);
		} else {
			// not recreate a toast - just update a text
			layout = s_oldWarnToast.getView();
			final TextView text = layout.findViewById(R.id.warn_toast_text);
			text.setText(msg);
		}

		if (duration > 2999) {
			s_oldWarnToast.setDuration(Toast.LENGTH_LONG);
		} else {
			s_oldWarnToast.setDuration(Toast.LENGTH_SHORT);
		}
		s_oldWarnToast.show();
		// show the toast once more to extend its display time
		if (secondDuration > 250) {
			layout.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (UICommons.s_oldWarnToast != null) {
						UICommons.s_oldWarnToast.show();
					}
				}
			}, secondDuration);
		}
		s_lastToastType = 2;
		s_lastToastDuration = duration + additionalTime;
		s_lastToastTimeStamp = System.currentTimeMillis();

	}

	// =====================================================================================
	public static void showErrToast(final Activity ctx, final String msg, final int gravity, int dx,
			int dy) {

		// Same flow as showInfoToast, but with the err layout and error slot, and recorded as kind
		// 3.
		final long duration = UICommons.getToastTime(msg);
		final long additionalTime = UICommons.getAdditionalToastTime(3);
		final long secondDuration = (duration > 2999) ? duration - 3000 + additionalTime
				: duration - 1500 + additionalTime;

		View layout = null;
		if ((s_oldErrToast == null) || (s_oldErrToast.getGravity() != gravity)
				|| (s_oldErrToast.getXOffset() != dx) || (s_oldErrToast.getYOffset() != dy)) {

			s_oldErrToast = new Toast(ctx.getApplicationContext());

			final LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater.inflate(R.layout.my_custom_err_toast,
					(ViewGroup) ctx.findViewById(R.id.err_toast_layout_root));
			final TextView text = layout.findViewById(R.id.err_toast_text);
			text.setText(msg);
			s_oldErrToast.setGravity(gravity, dx, dy);
			s_oldErrToast.setView(layout);
		} else {
			// not recreate a toast - just update a text
			layout = s_oldErrToast.getView();
			final TextView text = layout.findViewById(R.id.err_toast_text);
			text.setText(msg);
		}

		if (duration > 2999) {
			s_oldErrToast.setDuration(Toast.LENGTH_LONG);
		} else {
			s_oldErrToast.setDuration(Toast.LENGTH_SHORT);
		}
		s_oldErrToast.show();
		// show the toast once more to extend its display time
		if (secondDuration > 250) {
			layout.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (UICommons.s_oldErrToast != null) {
						UICommons.s_oldErrToast.show();
					}
				}
			}, secondDuration);
		}

		s_lastToastType = 3;
		s_lastToastDuration = duration + additionalTime;
		s_lastToastTimeStamp = System.currentTimeMillis();

	}

	// =====================================================================================
	public static void showErrToastLowDuration(final Activity ctx, final String msg,
			final int gravity, final int dx, final int dy) {

		// Fixed at 1500 ms, always SHORT and shown once. It uses no length-based time, no wait for
		// another kind and no delayed re-show. The shared record is still updated, so a toast of
		// another kind that follows will wait for this one.
		final long duration = 1500;
		View layout = null;
		if ((s_oldErrToast == null) || (s_oldErrToast.getGravity() != gravity)
				|| (s_oldErrToast.getXOffset() != dx) || (s_oldErrToast.getYOffset() != dy)) {

			s_oldErrToast = new Toast(ctx.getApplicationContext());

			final LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater.inflate(R.layout.my_custom_err_toast,
					(ViewGroup) ctx.findViewById(R.id.err_toast_layout_root));
			final TextView text = layout.findViewById(R.id.err_toast_text);
			text.setText(msg);
			s_oldErrToast.setGravity(gravity, dx, dy);
			s_oldErrToast.setView(layout);
		} else {
			// not recreate a toast - just update a text
			layout = s_oldErrToast.getView();
			final TextView text = layout.findViewById(R.id.err_toast_text);
			text.setText(msg);
		}

		s_oldErrToast.setDuration(Toast.LENGTH_SHORT);
		s_oldErrToast.show();
		s_lastToastType = 3;
		s_lastToastDuration = duration;
		s_lastToastTimeStamp = System.currentTimeMillis();

	}

	// =====================================================================================
	public static void showInfoToastLowDuration(final Activity ctx, final String msg,
			final int gravity, final int dx, final int dy) {

		// Info counterpart of showErrToastLowDuration. It reuses the info slot and records kind 1
		// with 1500 ms.
		final long duration = 1500;
		View layout = null;
		if ((s_oldInfoToast == null) || (s_oldInfoToast.getGravity() != gravity)
				|| (s_oldInfoToast.getXOffset() != dx) || (s_oldInfoToast.getYOffset() != dy)) {

			s_oldInfoToast = new Toast(ctx.getApplicationContext());

			final LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater.inflate(R.layout.my_custom_info_toast,
					(ViewGroup) ctx.findViewById(R.id.info_toast_layout_root));
			final TextView text = layout.findViewById(R.id.info_toast_text);
			text.setText(msg);
			s_oldInfoToast.setGravity(gravity, dx, dy);
			s_oldInfoToast.setView(layout);
		} else {
			// not recreate a toast - just update a text
			layout = s_oldInfoToast.getView();
			final TextView text = layout.findViewById(R.id.info_toast_text);
			text.setText(msg);
		}

		s_oldInfoToast.setDuration(Toast.LENGTH_SHORT);
		s_oldInfoToast.show();
		s_lastToastType = 1;
		s_lastToastDuration = duration;
		s_lastToastTimeStamp = System.currentTimeMillis();

	}

	// =====================================================================================
	public static void showWarnToastLowDuration(final Activity ctx, final String msg,
			final int gravity, final int dx, final int dy) {

		// Warn counterpart of showErrToastLowDuration. It reuses the warn slot and records kind 2
		// with 1500 ms.
		final long duration = 1500;
		View layout = null;
		if ((s_oldWarnToast == null) || (s_oldWarnToast.getGravity() != gravity)
				|| (s_oldWarnToast.getXOffset() != dx) || (s_oldWarnToast.getYOffset() != dy)) {

			s_oldWarnToast = new Toast(ctx.getApplicationContext());

			final LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater.inflate(R.layout.my_custom_warn_toast,
					(ViewGroup) ctx.findViewById(R.id.warn_toast_layout_root));
			final TextView text = layout.findViewById(R.id.warn_toast_text);
			text.setText(msg);
			s_oldWarnToast.setGravity(gravity, dx, dy);
			s_oldWarnToast.setView(layout);
		} else {
			// not recreate a toast - just update a text
			layout = s_oldWarnToast.getView();
			final TextView text = layout.findViewById(R.id.warn_toast_text);
			text.setText(msg);
		}

		s_oldWarnToast.setDuration(Toast.LENGTH_SHORT);
		s_oldWarnToast.show();
		s_lastToastType = 2;
		s_lastToastDuration = duration;
		s_lastToastTimeStamp = System.currentTimeMillis();

	}

	// ===============================================================================================
	private static long getToastTime(final String toastText) {

		// Allows 150 ms per character, then clamps the result to 1500..6000. Example: 20
		// characters give 3000, 5 give 750 (raised to 1500) and 50 give 7500 (cut to 6000). A null
		// message throws NullPointerException at length().
		final int txtLen = toastText.length();
		Long toastTime = (long) (txtLen * 100 + txtLen * 50);

		if (toastTime < 1500) {
			toastTime = 1500l;
		} else if (toastTime > 6000) {
			toastTime = 6000l;
		}

		return toastTime;
	}

	// ===============================================================================================
	@SuppressWarnings("deprecation")
	public static void initUILanguage(final Context ctx) {

		final String languageToLoad = Prefs.readString(Pref.NEWS_LANG, ctx.getApplicationContext());

		// Acts only when NEWS_LANG exists and holds at least two characters. Otherwise the default
		// locale and resources configuration are left as they are.
		if (Prefs.isPrefExist(Pref.NEWS_LANG, ctx.getApplicationContext()) && (languageToLoad != null)
				&& (languageToLoad.length() >= 2)) {

			// Region-specific codes collapse to one locale per language. "ru_ua" and "uk_ua" also
			// load the Russian locale.
			if ("ru_ru".equals(languageToLoad)
					|| "ru_ua".equals(languageToLoad)
					|| "uk_ua".equals(languageToLoad)) {
				final Locale locale = new Locale("ru", "RU");
				// Sets both the JVM default and the resources configuration, so
				// Locale.getDefault-based formatting and string resource lookup use the same
				// language.
				Locale.setDefault(locale);
				final Configuration config = new Configuration();
				config.locale = locale;
				// updateConfiguration and Configuration.locale are deprecated APIs, which is what
				// the SuppressWarnings annotation covers.
				ctx.getResources().updateConfiguration(config,
						ctx.getResources().getDisplayMetrics());
			} else if ("kr".equals(languageToLoad)) {
				final Locale locale = new Locale("ko", "KR");
				Locale.setDefault(locale);
				final Configuration config = new Configuration();
				config.locale = locale;
				ctx.getResources().updateConfiguration(config,
						ctx.getResources().getDisplayMetrics());
			} else if ("it".equals(languageToLoad)) {
				final Locale locale = new Locale("it", "IT");
				Locale.setDefault(locale);
				final Configuration config = new Configuration();
				config.locale = locale;
				ctx.getResources().updateConfiguration(config,
						ctx.getResources().getDisplayMetrics());
			} else if ("fr_be".equals(languageToLoad)
					|| "fr_ca".equals(languageToLoad)
					|| "fr".equals(languageToLoad)
					|| "fr_ma".equals(languageToLoad)
					|| "fr_sn".equals(languageToLoad)
					|| "fr_ch".equals(languageToLoad)) {
				final Locale locale = new Locale("fr", "FR");
				Locale.setDefault(locale);
				final Configuration config = new Configuration();
				config.locale = locale;
				ctx.getResources().updateConfiguration(config,
						ctx.getResources().getDisplayMetrics());
			} else if ("es_ar".equals(languageToLoad)
					|| "es_cl".equals(languageToLoad)
					|| "es_co".equals(languageToLoad)
					|| "es_cu".equals(languageToLoad)
					|| "es".equals(languageToLoad)
					|| "es_us".equals(languageToLoad)
					|| "es_mx".equals(languageToLoad)
					|| "es_pe".equals(languageToLoad)
					|| "es_ve".equals(languageToLoad)) {
				final Locale locale = new Locale("es", "ES");
				Locale.setDefault(locale);
				final Configuration config = new Configuration();
				config.locale = locale;
				ctx.getResources().updateConfiguration(config,
						ctx.getResources().getDisplayMetrics());
			} else if ("de".equals(languageToLoad)
					|| "de_at".equals(languageToLoad)
					|| "de_ch".equals(languageToLoad)) {
				final Locale locale = new Locale("de", "DE");
				Locale.setDefault(locale);
				final Configuration config = new Configuration();
				config.locale = locale;
				ctx.getResources().updateConfiguration(config,
						ctx.getResources().getDisplayMetrics());
			} else if ("jp".equals(languageToLoad) || "ja".equals(languageToLoad)) {
				final Locale locale = Locale.JAPANESE;
				Locale.setDefault(locale);
				final Configuration config = new Configuration();
				config.locale = locale;
				ctx.getResources().updateConfiguration(config,
						ctx.getResources().getDisplayMetrics());
			} else {
				// Any other code of two or more characters falls back to US English.
				final Locale locale = Locale.US;
				Locale.setDefault(locale);
				final Configuration config = new Configuration();
				config.locale = locale;
				ctx.getResources().updateConfiguration(config,
						ctx.getResources().getDisplayMetrics());
			}

		}

	}

	// ===============================================================================================
	@SuppressWarnings("deprecation")
	public static Locale getUserLocale(final Context ctx) {

		// Uses the same mapping as initUILanguage but without the existence or length check. An
		// absent or unknown value, including null, gives the locale already in the resources
		// configuration. Every branch also sets the result as the JVM default, so calling this
		// changes global state.
		final String languageToLoad = Prefs.readString(Pref.NEWS_LANG, ctx.getApplicationContext());
		Locale langLocale = null;
		if ("ru_ru".equals(languageToLoad)
				|| "ru_ua".equals(languageToLoad)
				|| "uk_ua".equals(languageToLoad)) {
			langLocale = new Locale("ru", "RU");
			Locale.setDefault(langLocale);
		} else if ("kr".equals(languageToLoad)) {
			langLocale = new Locale("ko", "KR");
			Locale.setDefault(langLocale);
		} else if ("it".equals(languageToLoad)) {
			langLocale = new Locale("it", "IT");
			Locale.setDefault(langLocale);
		} else if ("fr_be".equals(languageToLoad)
				|| "fr_ca".equals(languageToLoad)
				|| "fr".equals(languageToLoad)
				|| "fr_ma".equals(languageToLoad)
				|| "fr_sn".equals(languageToLoad)
				|| "fr_ch".equals(languageToLoad)) {
			langLocale = new Locale("fr", "FR");
			Locale.setDefault(langLocale);
		} else if ("es_ar".equals(languageToLoad)
				|| "es_cl".equals(languageToLoad)
				|| "es_co".equals(languageToLoad)
				|| "es_cu".equals(languageToLoad)
				|| "es".equals(languageToLoad)
				|| "es_us".equals(languageToLoad)
				|| "es_mx".equals(languageToLoad)
				|| "es_pe".equals(languageToLoad)
				|| "es_ve".equals(languageToLoad)) {
			langLocale = new Locale("es", "ES");
			Locale.setDefault(langLocale);
		} else if ("de".equals(languageToLoad)
				|| "de_at".equals(languageToLoad)
				|| "de_ch".equals(languageToLoad)) {
			langLocale = new Locale("de", "DE");
			Locale.setDefault(langLocale);
		} else if ("jp".equals(languageToLoad) || "ja".equals(languageToLoad)) {
			langLocale = Locale.JAPANESE;
			Locale.setDefault(langLocale);
		} else {
			langLocale = ctx.getResources().getConfiguration().locale;
			Locale.setDefault(langLocale);
		}
		return langLocale;

	}

	// ===============================================================================================
	public static void showProgressToast(final Activity ctx, final String msg, final int gravity,
			int dx, int dy) {

		// Shares the warn slot and the kind-2 record with the warn toasts. Reuse checks only
		// gravity and offsets, so a cached warn toast with the same placement keeps its view and
		// only its text changes. The progress layout is inflated only when the slot is rebuilt.
		View layout = null;
		if ((s_oldWarnToast == null) || (s_oldWarnToast.getGravity() != gravity)
				|| (s_oldWarnToast.getXOffset() != dx) || (s_oldWarnToast.getYOffset() != dy)) {
			s_oldWarnToast = new Toast(ctx.getApplicationContext());

			final LayoutInflater inflater = ctx.getLayoutInflater();
			// The progress layout is searched for warn_toast_text below, so it must contain that
			// id.
			layout = inflater.inflate(R.layout.my_custom_pr_toast,
					(ViewGroup) ctx.findViewById(R.id.warn_toast_layout_root));
			final TextView text = layout.findViewById(R.id.warn_toast_text);
			text.setText(msg);
			s_oldWarnToast.setGravity(gravity, dx, dy);
			s_oldWarnToast.setView(layout);
		} else {
			// not recreate a toast - just update a text
			layout = s_oldWarnToast.getView();
			final TextView text = layout.findViewById(R.id.warn_toast_text);
			text.setText(msg);
		}

		// Always LONG and always re-shown once after 2800 ms, with no length-based timing and no
		// wait for another kind.
		s_oldWarnToast.setDuration(Toast.LENGTH_LONG);
		s_oldWarnToast.show();
		layout.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (UICommons.s_oldWarnToast != null) {
					UICommons.s_oldWarnToast.show();

					// The re-show records a fresh 3000 ms warn entry, so toasts of other kinds
					// also wait for the second display.
					s_lastToastType = 2;
					s_lastToastDuration = 3000;
					s_lastToastTimeStamp = System.currentTimeMillis();
				}
			}
		}, 2800);
		s_lastToastType = 2;
		s_lastToastDuration = 3000;
		s_lastToastTimeStamp = System.currentTimeMillis();

	}

	// This is a method to return complete layout ID for scroll widgets
	// -----------------------------------------
	public static int getScrollWgtId(final Context ctx, final int widgetOpacity,
			final WdgtStyle wgtTheme) {

		// Text counts as light only when CUSTOM_WDGT_TEXT_CLR is exactly "Light". Any other value,
		// including null, means dark text.
		final boolean whiteTxt = "Light"
				.equals(Prefs.readString(Pref.CUSTOM_WDGT_TEXT_CLR, ctx.getApplicationContext()));
		// The layout choice itself comes from WdgtStyle.getScrLayoutId, based on the opacity and
		// the text flag.
		return wgtTheme.getScrLayoutId(widgetOpacity, whiteTxt);
	}

	/**
	 * Picks the scroll widget's item layout from the WIDGET_THEME preference. INVERT_IMAGES
	 * switches each theme to its "_2" variant.
	 */
	public static int getScrollWgtItemBigId(final Context ctx) {

		int resId = R.layout.swgt_item_black;
		final WdgtStyle wgtTheme = WdgtStyle.fromValue(
				Prefs.readString(Pref.WIDGET_THEME, ctx.getApplicationContext()));
		final boolean isLeftPics = Prefs.readBoolean(Pref.INVERT_IMAGES, ctx.getApplicationContext());

		switch (wgtTheme) {
		case CLASSIC_WHITE:
			resId = R.layout.swgt_item_alt;
			if (isLeftPics) {
				resId = R.layout.swgt_item_alt_2;
			}
			break;
		case CLASSIC_BLACK:
			resId = R.layout.swgt_item_black;
			if (isLeftPics) {
				resId = R.layout.swgt_item_black_2;
			}
			break;
		case NEWSPAPER:
			resId = R.layout.swgt_item_np;
			if (isLeftPics) {
				resId = R.layout.swgt_item_np_2;
			}
			break;
		case ANDROID_ICS:
			resId = R.layout.swgt_item_ics;
			if (isLeftPics) {
				resId = R.layout.swgt_item_ics_2;
			}
			break;
		// The custom theme has no item layout of its own. Light text reuses the black items;
		// otherwise the newspaper items are used.
		case CUSTOM:
			final boolean whiteTxt = "Light".equals(
					Prefs.readString(Pref.CUSTOM_WDGT_TEXT_CLR, ctx.getApplicationContext()));
			if (whiteTxt) {
				resId = R.layout.swgt_item_black;
				if (isLeftPics) {
					resId = R.layout.swgt_item_black_2;
				}
			} else {
				resId = R.layout.swgt_item_np;
				if (isLeftPics) {
					resId = R.layout.swgt_item_np_2;
				}
			}
			break;
		// Theme values not listed get the black item, and INVERT_IMAGES is ignored here.
		default:
			resId = R.layout.swgt_item_black;
			break;
		}
		return resId;
	}

	/**
	 * Same theme mapping as getScrollWgtItemBigId but for the compact item layouts, with no image
	 * variant.
	 */
	public static int getScrollWgtItemSmallId(final Context ctx) {

		int resId = R.layout.easy_list_item;
		final WdgtStyle wgtTheme = WdgtStyle.fromValue(
				Prefs.readString(Pref.WIDGET_THEME, ctx.getApplicationContext()));

		switch (wgtTheme) {
		case CLASSIC_WHITE:
			resId = R.layout.easy_list_item_alt;
			break;
		case CLASSIC_BLACK:
			resId = R.layout.easy_list_item;
			break;
		case NEWSPAPER:
			resId = R.layout.easy_list_item_np;
			break;
		case ANDROID_ICS:
			resId = R.layout.easy_list_item_ics;
			break;
		case CUSTOM:
			final boolean whiteTxt = "Light".equals(
					Prefs.readString(Pref.CUSTOM_WDGT_TEXT_CLR, ctx.getApplicationContext()));
			if (whiteTxt) {
				resId = R.layout.easy_list_item;
			} else {
				resId = R.layout.easy_list_item_np;
			}
			break;
		default:
			resId = R.layout.easy_list_item;
			break;
		}
		return resId;
	}

	/**
	 * Returns two layout ids for stack widget items. For CUSTOM, the text colour comes from
	 * txtLight rather than from the preference that the scroll helpers read.
	 */
	public static int[] getStackWgtItemId(final Context ctx, final boolean txtLight) {

		int[] resId = { R.layout.stack_item, R.layout.stack_item2 };
		final WdgtStyle wgtTheme = WdgtStyle.fromValue(
				Prefs.readString(Pref.WIDGET_THEME, ctx.getApplicationContext()));

		switch (wgtTheme) {
		case CLASSIC_WHITE:
			resId = new int[] { R.layout.stack_item_alt, R.layout.stack_item_alt2 };
			break;
		case CLASSIC_BLACK:
			resId = new int[] { R.layout.stack_item, R.layout.stack_item2 };
			break;
		case NEWSPAPER:
			resId = new int[] { R.layout.stack_item_np, R.layout.stack_item_np2 };
			break;
		case ANDROID_ICS:
			resId = new int[] { R.layout.stack_item_ics, R.layout.stack_item_ics2 };
			break;
		case CUSTOM:
			if (txtLight) {
				resId = new int[] { R.layout.cus_item_wt, R.layout.cus_item_wt2 };
			} else {
				resId = new int[] { R.layout.cus_item_bt, R.layout.cus_item_bt2 };
			}
			break;
		default:
			resId = new int[] { R.layout.stack_item, R.layout.stack_item2 };
			break;
		}
		return resId;
	}

	/**
	 * Helper to decide what droid image to use for a Widget
	 *
	 * @param bw
	 *            - true - if B&W; false - if colour
	 * @param leftDroid
	 *            - true - for the picture with the droid on the left
	 * @return - R.drawable.hello_droid2 (left)/R.drawable.hello_droid
	 */
	public static int getDroidPicResId(final boolean bw, final boolean leftDroid) {
		if (leftDroid) {
			return bw ? R.drawable.hello_droid2_bw : R.drawable.hello_droid2;
		} else {
			return bw ? R.drawable.hello_droid_bw : R.drawable.hello_droid;
		}
	}

	/**
	 * Maps a stack item layout and an opacity to a background drawable, in five steps plus
	 * transparent: above 81 the full drawable, 62..81 the _80, 42..61 the _60, 22..41 the _40,
	 * 2..21 the _20, and 1 or below transparent. Example: opacity 50 gives the _60 drawable.
	 */
	public static int getStackWgtBgResourceId(final int layoutId, final int opacity) {

		int result = 0;

		// Each layout pair returned by getStackWgtItemId shares one drawable family. Any other id,
		// including the custom item layouts, falls to the ICS family in the default branch.
		switch (layoutId) {
		case R.layout.stack_item:
		case R.layout.stack_item2:
			if (opacity > 81) {
				result = R.drawable.menu_button_black;
			} else if (opacity > 61) {
				result = R.drawable.menu_button_black_80;
			} else if (opacity > 41) {
				result = R.drawable.menu_button_black_60;
			} else if (opacity > 21) {
				result = R.drawable.menu_button_black_40;
			} else if (opacity > 1) {
				result = R.drawable.menu_button_black_20;
			} else {
				result = R.drawable.transparent;
			}
			break;
		case R.layout.stack_item_alt:
		case R.layout.stack_item_alt2:
			if (opacity > 81) {
				result = R.drawable.menu_button;
			} else if (opacity > 61) {
				result = R.drawable.menu_button_80;
			} else if (opacity > 41) {
				result = R.drawable.menu_button_60;
			} else if (opacity > 21) {
				result = R.drawable.menu_button_40;
			} else if (opacity > 1) {
				result = R.drawable.menu_button_20;
			} else {
				result = R.drawable.transparent;
			}
			break;
		case R.layout.stack_item_ics:
		case R.layout.stack_item_ics2:
			if (opacity > 81) {
				result = R.drawable.menu_button_ics;
			} else if (opacity > 61) {
				result = R.drawable.menu_button_ics_80;
			} else if (opacity > 41) {
				result = R.drawable.menu_button_ics_60;
			} else if (opacity > 21) {
				result = R.drawable.menu_button_ics_40;
			} else if (opacity > 1) {
				result = R.drawable.menu_button_ics_20;
			} else {
				result = R.drawable.transparent;
			}
			break;
		case R.layout.stack_item_np:
		case R.layout.stack_item_np2:
			if (opacity > 81) {
				result = R.drawable.widget_bg_paper;
			} else if (opacity > 61) {
				result = R.drawable.widget_bg_paper_80;
			} else if (opacity > 41) {
				result = R.drawable.widget_bg_paper_60;
			} else if (opacity > 21) {
				result = R.drawable.widget_bg_paper_40;
			} else if (opacity > 1) {
				result = R.drawable.widget_bg_paper_20;
			} else {
				result = R.drawable.transparent;
			}
			break;
		default:
			if (opacity > 81) {
				result = R.drawable.menu_button_ics;
			} else if (opacity > 61) {
				result = R.drawable.menu_button_ics_80;
			} else if (opacity > 41) {
				result = R.drawable.menu_button_ics_60;
			} else if (opacity > 21) {
				result = R.drawable.menu_button_ics_40;
			} else if (opacity > 1) {
				result = R.drawable.menu_button_ics_20;
			} else {
				result = R.drawable.transparent;
			}
			break;
		}

		return result;

	}

	// ===============================================================================================
	// helper for Android 4.1
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void startActivity(final Context ctx, final Intent intent) {

		// ActivityOptions and startActivity with a Bundle exist from API 16. This check lets older
		// devices start the activity without the fade animation. @TargetApi keeps lint from
		// flagging the guarded branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			final ActivityOptions o = ActivityOptions.makeCustomAnimation(ctx, R.anim.fade_in,
					R.anim.disappear);
			ctx.startActivity(intent, o.toBundle());
		} else {
			ctx.startActivity(intent);
		}

	}

}
