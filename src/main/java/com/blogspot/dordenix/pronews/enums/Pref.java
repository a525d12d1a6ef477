/*
 * Names each app setting and pairs it with a string key, read through getValue. As declared, every
 * key is the constant's name in lower case, so getName and getValue differ only in letter case. An
 * example is UPD_HOURS with the key "upd_hours".
 */
package com.blogspot.dordenix.pronews.enums;

import java.io.Serializable;

public enum Pref implements Serializable {

    SECOND_START("second_start"),
    FIRST_START_DATE("first_start_date"),
    AUTOUPDATE_NEWS("autoupdate_news"),
    OPEN_IN_BROWSER("open_in_browser"),
    NEWS_LANG("news_lang"),
    NEWS_LAST_UPDATE_TIME("news_last_update_time"),
    LOAD_IMAGES("load_images"),
    SCROLL_BY_VOL_KEYS("scroll_by_vol_keys"),
    MY_NEWS_FIRST("my_news_first"),
    WIDGET_OPACITY("widget_opacity"),
    WEATHER_UNITS_IS_CELCIUS("weather_units_is_celcius"),
    IMAGE_ON_WIFI_ONLY("image_on_wifi_only"),
    UPDATE_ON_WIFI_ONLY("update_on_wifi_only"),
    DISABLE_WEATHER("disable_weather"),
    NAV_BOTTOM("nav_bottom"),
    SAVE_OFFLINE_CACHE("save_offline_cache"),
    UI_THEME("ui_theme"),
    WIDGET_THEME("widget_theme"),
    WIDGET_AUTOSCROLL_TIMEOUT("widget_autoscroll_timeout"),
    INVERT_IMAGES("invert_images"),
    ZOOM_SEEK_POS("zoom_seek_pos"),
    DEFAULT_LOAD_TYPE("default_load_type"),
    MAX_NEWS_TO_LOAD_GN("max_news_to_load_gn"),
    OUT_OF_DATE_NEWS_DAYS("out_of_date_news_days"),
    DISABLE_POST_UPDATE_NOTIFICATION("disable_post_update_notification"),
    BW_PICS("bw_pics"),
    PULL_FOR_ONE_TAB("pull_for_one_tab"),
    CUSTOM_WDGT_HUE("custom_wdgt_hue"),
    CUSTOM_WDGT_LIGHT("custom_wdgt_light"),
    CUSTOM_WDGT_TEXT_CLR("custom_wdgt_text_clr"),
    UPD_HOURS("upd_hours"),
    BAN_LIST("ban_list"),
    VIEW_TYPE("view_type");

    /**
     * Holds the key set by the constructor. Each constant is a single shared instance, so every
     * caller reads the same field.
     */
    private String value = null;

    Pref(String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }

    /**
     * Replaces the key for this constant for every caller from then on, not just for the caller
     * that sets it.
     */
    public void setValue(String val) {
        this.value = val;
    }

    public String getName() {
        return name();
    }
}
