package com.peldedex.android.med.ui;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.peldedex.android.med.R;
import com.peldedex.android.med.util.PrefUtils;

/**
 * The settings: the preferences that PrefUtils reads, and the account entry that opens the
 * registration form. The dashboard shows the same SettingsFragment as its settings page.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getToolbar().setTitle(R.string.title_settings);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, SettingsFragment.newInstance(null))
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {

        public static SettingsFragment newInstance(Bundle args) {
            SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            // PrefUtils keeps these two as numbers, while a list keeps strings: the lists don't
            // persist themselves and hand their choice to PrefUtils.
            ListPreference dayNight = (ListPreference) findPreference("pref_daynight_mode");
            dayNight.setValue(String.valueOf(PrefUtils.getDayNightMode(getActivity())));
            dayNight.setOnPreferenceChangeListener(this);

            ListPreference syncInterval = (ListPreference) findPreference("pref_cur_sync_interval");
            syncInterval.setValue(String.valueOf(PrefUtils.getCurSyncInterval(getActivity())));
            syncInterval.setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The day/night mode applies from the next start (MainApplication sets it).
            if ("pref_daynight_mode".equals(preference.getKey())) {
                PrefUtils.setDayNightMode(getActivity(), Integer.parseInt((String) newValue));
            } else {
                PrefUtils.setCurSyncInterval(getActivity(), Long.parseLong((String) newValue));
            }
            return true;
        }
    }
}
