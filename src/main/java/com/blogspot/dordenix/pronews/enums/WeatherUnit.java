/*
 * Gives each weather unit system a one-letter code and returns unit label strings from the app
 * resources to match that code.
 */
package com.blogspot.dordenix.pronews.enums;

import android.content.res.Resources;

import com.blogspot.dordenix.pronews.R;

import java.io.Serializable;

public enum WeatherUnit implements Serializable {
    CELSIUS("c"),
    FAHRENHEIT("f");

    private String value = null;

    WeatherUnit(String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String val) {
        this.value = val;
    }

    public String getName() {
        return name();
    }

    /**
     * Each getter tests the code against "c" rather than the constant. CELSIUS gets unit_kmh,
     * unit_mb, unit_c or unit_km, and any other code gets unit_mph, unit_in, unit_f or unit_mi.
     */
    public String getSpeed(Resources res) {
        return "c".equals(value) ? res.getString(R.string.unit_kmh) : res.getString(R.string.unit_mph);
    }

    public String getPressure(Resources res) {
        return "c".equals(value) ? res.getString(R.string.unit_mb) : res.getString(R.string.unit_in);
    }

    public String getTemp(Resources res) {
        return "c".equals(value) ? res.getString(R.string.unit_c) : res.getString(R.string.unit_f);
    }

    public String getDist(Resources res) {
        return "c".equals(value) ? res.getString(R.string.unit_km) : res.getString(R.string.unit_mi);
    }
}
