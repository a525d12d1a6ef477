package com.blogspot.dordenix.pronews.database;

/**
 * Callback for database changes; the only event is a change of news themes.
 */
public interface DatabaseChanges {
    /**
     * Called when news themes were changed.
     */
    void onNewsThemesChanged();
}
