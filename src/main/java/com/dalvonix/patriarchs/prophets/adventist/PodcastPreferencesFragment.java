/*
 * Inflates the preference screen from the podcast_preferences XML resource; when rootKey is given,
 * that nested screen becomes the root.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Shows the podcast preferences of res/xml/podcast_preferences.xml.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
    }
}
