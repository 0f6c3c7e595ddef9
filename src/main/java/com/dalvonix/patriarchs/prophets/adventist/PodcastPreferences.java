package com.dalvonix.patriarchs.prophets.adventist;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity to display and edit audio podcast preferences.
 */
public class PodcastPreferences extends AppCompatActivity
{
    /**
     * The toolbar used as the action bar.
     */
    protected Toolbar toolbar;

    /**
     * Gets the default play mode from shared preferences.
     *
     * @param context the context to get the default play mode from
     * @return the default play mode
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {

        // STREAM applies when there are no default preferences or no stored value. valueOf throws
        // for a stored string that is not a PlaybackMode name.
        PlaybackMode playMode = PlaybackMode.STREAM;
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaults != null) {
            playMode = Enum.valueOf(PlaybackMode.class, defaults.getString("DEFAULT_PLAY_MODE",
                    PlaybackMode.STREAM.name()));
        }
        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the fragment goes into R.id.podcast_pref_content and
        // before the toolbar is looked up.
        setContentView(R.layout.podcast_preferences_layout);

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // The action bar settings below are skipped when there is no action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home closes the activity, but the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            // Close activity.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AdManager is notified only after the activity's own onStop has run.
        AdManager.onStop(this);
    }

}
