package com.velritor.mpv.tasks.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.samsung.android.sdk.pass.Spass;
import com.velritor.mpv.R;
import com.velritor.mpv.utility.logger;

/**
 * Settings screen built from R.xml.preferences. The "securityOptions" category must hold the
 * fingerprint preference for preparePreferences to remove it.
 */
public class SettingsFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        preparePreferences();
    }

    /**
     * Removes the fingerprint preference when the fingerprint feature is not enabled. Any failure,
     * such as a missing category or key, is logged and leaves the preference in place.
     */
    private void preparePreferences()
    {
        try
        {
            //remove Fingerprint preference for non-Fingerprint device
            Spass sPass = new Spass();
            // An unsupported device only logs here, and the feature check below still runs.
            try
            {
                sPass.initialize(getActivity());
            }
            catch (UnsupportedOperationException e)
            {
                //Fingerprint not supported on Device
                logger.info(getClass(), "Samsung Fingerprint Not supported");
            }

            if (!sPass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT))
            {
                PreferenceCategory category = (PreferenceCategory) findPreference("securityOptions");
                String key = getResources().getString(R.string.preference_Fingerprint_Key);
                Preference fingerprint = findPreference(key);
                category.removePreference(fingerprint);
            }

        }
        catch (Exception ex)
        {
            logger.warn(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

}
