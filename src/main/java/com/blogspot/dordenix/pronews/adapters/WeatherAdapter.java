/*
 * Binds weather forecast items to list rows, picking a row layout from the UI style and filling
 * each row's text and image views. The constructor fixes the layout, the inflater and one
 * reference time, and getView compares each item's forecast timestamp with that time. As a
 * forecast ages, getView shifts tomorrow's values into today and today's into now, or at 30 hours
 * shows a copy holding only timestamp, id, place and sun times. Rows are recycled through a
 * ViewHolder kept as the view tag, null values display as "-", and decoded pictures are cached on
 * the item.
 */
package com.blogspot.dordenix.pronews.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.MainScreen;
import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.dto.WeatherItem;
import com.blogspot.dordenix.pronews.enums.UIStyle;

import java.util.Calendar;
import java.util.List;

public final class WeatherAdapter extends ArrayAdapter<WeatherItem> {

	/**
	 * The same list handed to the superclass; getView indexes it directly and may change its items
	 * in place.
	 */
	private final List<WeatherItem> items;
	final UIStyle weaTheme;
	final MainScreen ctx;
	private final int uiLayoutId;
	private final LayoutInflater inflater;
	/**
	 * Captured once in the constructor, so item ages are measured against adapter creation time,
	 * not the moment a row is drawn; ages only advance when a new adapter is built.
	 */
	final long curTime;

	public WeatherAdapter(final MainScreen context, final int textViewResourceId,
			final List<WeatherItem> objects, final UIStyle weaTheme) {
		super(context, textViewResourceId, objects);
		this.weaTheme = weaTheme;
		this.items = objects;
		this.ctx = context;

		this.curTime = System.currentTimeMillis();

		this.inflater = (LayoutInflater) ctx
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Any style other than the three named ones, null included, falls back to weather_item_np.
		this.uiLayoutId = this.weaTheme == UIStyle.CLASSIC_WHITE ? R.layout.weather_item_light
				: this.weaTheme == UIStyle.CLASSIC_BLACK ? R.layout.weather_item_dark
						: this.weaTheme == UIStyle.ANDROID_ICS ? R.layout.weather_item_ics
								: R.layout.weather_item_np;
	}

	/**
	 * Holds a row's child views so a recycled row is rebound without repeated findViewById
	 * lookups; one instance is attached to each inflated row via setTag.
	 */
	public static class ViewHolder {
		TextView nowTemp = null;
		TextView chillTemp = null;
		TextView minTemp = null;
		TextView maxTemp = null;
		TextView nowConditions = null;
		TextView sunrise = null;
		TextView sunset = null;
		TextView forecaDate = null;
		TextView placeFullName = null;
		TextView windSpeed = null;
		TextView windDir = null;
		TextView vlaga = null;
		TextView vidimo = null;
		TextView pressure = null;
		TextView tmrwTempLo = null;
		TextView tmrwTempHi = null;
		TextView tmrwConditions = null;

		ImageView weatherPic = null;
		ImageView pressurePic = null;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {

			// Inflated without a parent, so the layout root's own layout parameters are not
			// resolved against the list.
			v = this.inflater.inflate(this.uiLayoutId, null);

			holder = new ViewHolder();

			holder.nowTemp = (TextView) v.findViewById(R.id.now_temp);
			holder.chillTemp = (TextView) v.findViewById(R.id.chill_temp);
			holder.minTemp = (TextView) v.findViewById(R.id.min_temp);
			holder.maxTemp = (TextView) v.findViewById(R.id.max_temp);
			holder.nowConditions = (TextView) v
					.findViewById(R.id.now_conditions);
			holder.sunrise = (TextView) v.findViewById(R.id.sunrise);
			holder.sunset = (TextView) v.findViewById(R.id.sunset);
			holder.forecaDate = (TextView) v.findViewById(R.id.foreca_date);
			holder.placeFullName = (TextView) v
					.findViewById(R.id.place_full_name);
			holder.windSpeed = (TextView) v.findViewById(R.id.windSpeed);
			holder.windDir = (TextView) v.findViewById(R.id.windDir);
			holder.vlaga = (TextView) v.findViewById(R.id.vlaga);
			holder.vidimo = (TextView) v.findViewById(R.id.vidimo);
			holder.pressure = (TextView) v.findViewById(R.id.pressure);
			holder.pressurePic = (ImageView) v
					.findViewById(R.id.pressure_img);
			holder.tmrwTempLo = (TextView) v.findViewById(R.id.tmrw_temp_lo);
			holder.tmrwTempHi = (TextView) v.findViewById(R.id.tmrw_temp_hi);
			holder.tmrwConditions = (TextView) v
					.findViewById(R.id.tmrw_conditions);

			holder.weatherPic = (ImageView) v.findViewById(R.id.now_weather_pic);

			// The else branch casts this tag back, so any convertView passed in must be a row
			// built by this adapter.
			v.setTag(holder);

			// Marks the row as not drawing content of its own, leaving drawing to its children.
			v.setWillNotDraw(true);
			v.setDrawingCacheBackgroundColor(Color.WHITE);

		} else {
			holder = (ViewHolder) v.getTag();
		}

		WeatherItem o = items.get(position);
		if (o != null) {
			// Ages come from the stored item's timestamp: with a forecast 20 hours old, optimize
			// and optimize_fut are true and rotate is false, so the tomorrow-into-today shift
			// runs; at 2 hours none apply and the item shows as fetched.
			boolean optimize = items.get(position)
					.getForecastTimeStampLong() + 10800000L < curTime; // прогноз старше 3 часов:
																	// текущие данные устарели.
			boolean optimize_fut = items.get(position).getForecastTimeStampLong()
					+ 57600000L < curTime; // прогноз старше 16 часов:
																	// данные на сегодня устарели.
			boolean rotate = items.get(position).getForecastTimeStampLong()
					+ 108000000L < curTime; // прогноз старше 30 часов:
																		// погодные данные устарели
																		// полностью.
			// выполняем непосредственно сами операции, если требуется.
			if (rotate) {
				// The replacement is local, so the stored item stays untouched; only timestamp,
				// id, place and sunrise/sunset are copied, and every other field shows whatever a
				// fresh WeatherItem holds.
				o = new WeatherItem();
				o.setForecastTimeStamp(
						items.get(position).getForecastTimeStamp(),
						items.get(position).getForecastTimeStampLong());

				o.setForecastId(
						items.get(position).getForecastId());

				o.setPlaceCity(items.get(position).getPlaceCity());
				o.setPlaceCountry(items.get(position).getPlaceCountry());
				o.setPlaceFullName(items.get(position).getPlaceFullName());
				o.setPlaceGpsLocation(items.get(position).getPlaceGpsLocation());
				o.setPlaceRegion(items.get(position).getPlaceRegion());
				o.setPlaceWoeId(items.get(position).getPlaceWoeId());
				o.setNowSunset(items.get(position).getNowSunset());
				o.setNowSunrise(items.get(position).getNowSunrise());
			} else {
				// Here o is the list entry itself, so these setters change the stored item and the
				// shift persists for later calls. A shifted item (tomorrow set to "?") is not shifted
				// again; it takes the 3-hour step, which sets now from the shifted today.
				if (optimize_fut && !"?".equals(o.getTomorowCondition())) {
					// Calendar.getInstance uses the device's default time zone, so day and night
					// follow local clock hours: at 14:00 now becomes tomorrow's high, at 23:00
					// tomorrow's low.
					final Calendar cal = Calendar.getInstance();
					final int hour = cal.get(Calendar.HOUR_OF_DAY);

					// дневное время: с 10 до 22 часов включительно.
					final boolean daytime = hour > 9 && hour < 23;

					o.setNowTemp(daytime ? // днём ставим максимум
										// завтрашнего дня
							o.getTomorowHigh()
							// иначе берем минимум
							// завтрашнего дня.
							: o.getTomorowLow());

					o.setNowCondition(
							o.getTomorowCondition());

					o.setTodayLow(
							o.getTomorowLow());

					o.setTodayHigh(
							o.getTomorowHigh());

					o.setTodayCondition(
							o.getTomorowCondition());

					// Tomorrow's fields end up as "?", which the sign rule below renders as "+?"
					// since it does not start with "-".
					o.setTomorowCondition("?");
					o.setTomorowLow("?");
					o.setTomorowHigh("?"); // данные на завтра неизвестны
				} else {
					if (optimize) {
						final Calendar cal = Calendar.getInstance();
						final int hour = cal.get(Calendar.HOUR_OF_DAY);

						// дневное время: с 10 до 22 часов включительно.
						final boolean daytime = hour > 9 && hour < 23;

						// Only now temperature and condition change here; today's and tomorrow's
						// stored values are left as they are.
						o.setNowTemp( // днём ставим максимум сегодняшнего
										// дня
								daytime ? items.get(position).getTodayHigh()
										// иначе берем минимум сегодняшнего
										// дня.
										: items.get(position).getTodayLow());

						o.setNowCondition(
								items.get(position).getTodayCondition());
					}
				}
			}
			// непосредственно "закладываем" данные сформированного итогового
			// списка в ячейки, с проверкой на NULL.
			if (o.getNowTemp() != null) {
				// Values not starting with "-" get a leading plus: "5" shows as "+5", "0" as "+0",
				// "-3" unchanged, and null shows "-". The same rule repeats for wind chill and for
				// today's and tomorrow's low and high.
				if (!o.getNowTemp().startsWith("-")) {
					holder.nowTemp.setText("+" + o.getNowTemp());
				} else {
					holder.nowTemp.setText(o.getNowTemp());
				}
			} else {
				{
					holder.nowTemp.setText("-");
				}

			}

			if (o.getNowWindChillCeclius() != null) {
				if (!o.getNowWindChillCeclius().startsWith("-")) {
					holder.chillTemp.setText("+" + o.getNowWindChillCeclius());
				} else {
					holder.chillTemp.setText(o.getNowWindChillCeclius());
				}

			} else {
				{
					holder.chillTemp.setText("-");
				}
			}

			if (o.getTodayLow() != null) {
				if (!o.getTodayLow().startsWith("-")) {
					holder.minTemp.setText("+" + o.getTodayLow());
				} else {
					holder.minTemp.setText(o.getTodayLow());
				}

			} else {
				holder.minTemp.setText("-");
			}
			if (o.getTodayHigh() != null) {
				if (!o.getTodayHigh().startsWith("-")) {
					holder.maxTemp.setText("+" + o.getTodayHigh());
				} else {
					holder.maxTemp.setText(o.getTodayHigh());
				}

			} else {
				holder.maxTemp.setText("-");
			}

			// Plain text fields from here on are shown as they are, with "-" standing in for null.
			if (o.getNowCondition() != null) {
				holder.nowConditions.setText(o.getNowCondition());
			} else {
				holder.nowConditions.setText("-");
			}

			if (o.getNowSunrise() != null) {
				holder.sunrise.setText(o.getNowSunrise());
			} else {
				holder.sunrise.setText("-");
			}

			if (o.getNowSunset() != null) {
				holder.sunset.setText(o.getNowSunset());
			} else {
				holder.sunset.setText("-");
			}

			if (o.getForecastTimeStamp() != null) {
				holder.forecaDate.setText(o.getForecastTimeStamp());
			} else {
				holder.forecaDate.setText("-");
			}

			if (o.getPlaceFullName() != null) {
				holder.placeFullName.setText(o.getPlaceFullName());
			} else {
				holder.placeFullName.setText("-");
			}

			if (o.getNowWindSpeed() != null) {
				holder.windSpeed.setText(o.getNowWindSpeed());
			} else {
				holder.windSpeed.setText("-");
			}

			if (o.getNowWindDirection() != null) {
				holder.windDir.setText(o.getNowWindDirection());
			} else {
				holder.windDir.setText("-");
			}

			if (o.getNowHumidity() != null) {
				holder.vlaga.setText(o.getNowHumidity());
			} else {
				holder.vlaga.setText("-");
			}

			if (o.getNowVisibility() != null) {
				holder.vidimo.setText(o.getNowVisibility());
			} else {
				holder.vidimo.setText("-");
			}

			if (o.getNowPressure() != null) {
				holder.pressure.setText(o.getNowPressure());
			} else {
				holder.pressure.setText("-");
			}

			// The string is parsed as an integer drawable resource id; if it is not numeric the
			// exception is swallowed and the view stays visible with whatever image it already
			// had.
			if (o.getNowPressureChanges() != null) {
				holder.pressurePic.setVisibility(View.VISIBLE);
				try {
					holder.pressurePic.setImageResource(Integer.valueOf(o.getNowPressureChanges()));
				} catch (NumberFormatException e1) {
				}
			}

			else {
				// Hidden rather than cleared, so a recycled row's earlier image is not shown.
				holder.pressurePic.setVisibility(View.GONE);
			}

			if (o.getTomorowLow() != null) {
				if (!o.getTomorowLow().startsWith("-")) {
					holder.tmrwTempLo.setText("+" + o.getTomorowLow());
				} else {
					holder.tmrwTempLo.setText(o.getTomorowLow());
				}

			} else {
				holder.tmrwTempLo.setText("-");
			}

			if (o.getTomorowHigh() != null) {
				if (!o.getTomorowHigh().startsWith("-")) {
					holder.tmrwTempHi.setText("+" + o.getTomorowHigh());
				} else {
					holder.tmrwTempHi.setText(o.getTomorowHigh());
				}

			} else {
				holder.tmrwTempHi.setText("-");
			}

			if (o.getTomorowCondition() != null) {
				holder.tmrwConditions.setText(o.getTomorowCondition());
			} else {
				holder.tmrwConditions.setText("-");
			}

			// Decoded at most once per item object: the bitmap is stored back with setCachedPic
			// and reused whenever the same item is bound again.
			if (o.getFeedPic() != null) {
				if (o.getCachedPic() == null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Legacy decode flags that let the system purge the bitmap's pixels under
					// memory pressure and decode them again from the shared input bytes.
					options.inPurgeable = true;
					options.inInputShareable = true;

					Bitmap bmp = BitmapFactory.decodeByteArray(
							o.getFeedPic(), 0, o.getFeedPic().length, options);
					o.setCachedPic(bmp);
				}
				holder.weatherPic.setImageBitmap(o.getCachedPic());
				holder.weatherPic.setVisibility(View.VISIBLE);
			} else {
				// Cleared and hidden so a recycled row never keeps the previous item's picture.
				holder.weatherPic.setImageBitmap(null);
				holder.weatherPic.setVisibility(View.GONE);
			}
		}
		// When the list holds null at this position, the row is returned without being rebound.
		return v;

	}

}
