/*
 * Builds and shows an about box with the app's flavor, version, device id, user name, alias and
 * two registration statuses, NOMO and GCM. show() rebuilds the whole content through loadAbout
 * before displaying, so each showing reads the RegistrationInfo taken from the application at
 * construction. Each status line shows one of three states: registered, pending (with a second
 * line giving the pending seconds), or failed (with the result code). The two color helpers choose
 * the matching text color. Any exception while filling the views is logged, and the dialog still
 * opens with whatever was set.
 */
package com.velritor.mpv.tasks.support;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velritor.mpv.BuildConfig;
import com.velritor.mpv.R;
import com.velritor.mpv.application.MpvApplication;
import com.velritor.mpv.tasks.registration.RegistrationInfo;
import com.velritor.mpv.utility.logger;

public class AboutDialog extends Dialog implements View.OnClickListener
{
    private Context mContext;
    /**
     * Fetched once in the constructor and queried again on every show.
     */
    private RegistrationInfo mRegistration;
    private MpvApplication myApp;

    public AboutDialog(Context context, MpvApplication mpvApplication)
    {
        super(context);
        mContext = context;
        myApp = mpvApplication;
        mRegistration = myApp.getRegistration();
    }

    @Override
    public void show()
    {
        // Content must be built before super.show(); the OK button listener is also attached here,
        // so it is reattached on each showing.
        loadAbout();
        super.show();
    }

    private void loadAbout()
    {
        try
        {
            setTitle(mContext.getString(R.string.app_name));
            // Setting the layout again replaces the earlier views, so text and visibility set on a
            // previous showing do not carry over.
            setContentView(R.layout.about);

            TextView variantVw = (TextView) findViewById(R.id.aboutAppProductVariant);
            variantVw.setText(BuildConfig.FLAVOR);

            TextView versionView = (TextView) findViewById(R.id.aboutAppVersion);
            StringBuilder versionName = new StringBuilder(BuildConfig.VERSION_NAME);
            // With a version name of 1.2 and a build number of 45, the text becomes "1.2[45]".
            versionName.append("[" + BuildConfig.BUILD_NUMBER + "]");
            versionView.setTextColor(mContext.getResources().getColor(R.color.AboutRelease));
            versionView.setText(versionName);

            TextView deviceId = (TextView) findViewById(R.id.aboutDeviceId);
            deviceId.setText(mRegistration.getDeviceId());

            TextView nomoRegistrationView = (TextView) findViewById(R.id.aboutRegistration);
            TextView nomoRegistrationView2 = (TextView) findViewById(R.id.aboutRegistrationLine2);
            // The second line stays hidden unless the pending branch below shows it.
            nomoRegistrationView2.setVisibility(View.GONE);
            boolean nomoRegistered = mRegistration.isNOMORegistered();
            boolean nomoPending = mRegistration.isNOMORegistrationPending();
            // Passing false makes the color depend only on NOMO state. Pending is checked before
            // registered there, while the text checks registered first, so if both flags are true
            // the text reads registered in the pending color.
            int color = getRegistrationColor(mRegistration, false);
            nomoRegistrationView.setTextColor(mContext.getResources().getColor(color));
            if (nomoRegistered)
            {
                nomoRegistrationView.setText(R.string.aboutRegistered);
            }
            else if (nomoPending)
            {
                nomoRegistrationView.setText(R.string.aboutRegistrationPending);
                nomoRegistrationView2.setVisibility(View.VISIBLE);
                // The pending duration fills the format argument of the pending-seconds string.
                String text = mContext.getResources().getString(R.string.aboutRegistrationPendingSeconds, mRegistration.NOMOPendingDurationInSeconds());
                nomoRegistrationView2.setText(text);
            }
            else
            {
                // The failure text embeds the NOMO result code.
                String msg = mContext.getResources().getString(R.string.aboutRegistrationFailed, mRegistration.getNOMORegistrationResultCode());
                nomoRegistrationView.setText(msg);
            }


            TextView gcmRegistrationView = (TextView) findViewById(R.id.aboutRegistrationGCM);
            TextView gcmRegistrationView2 = (TextView) findViewById(R.id.aboutRegistrationGCMLine2);
            gcmRegistrationView2.setVisibility(View.GONE);
            // The GCM color is chosen independently of the NOMO state.
            color = getGCMRegistrationColor(mRegistration);
            gcmRegistrationView.setTextColor(mContext.getResources().getColor(color));

            if (mRegistration.isGCMRegistered())
            {
                gcmRegistrationView.setText(R.string.aboutGCMRegistered);
            }
            else if (mRegistration.isGCMRegistrationPending())
            {
                gcmRegistrationView.setText(R.string.aboutGCMRegistrationPending);
                gcmRegistrationView2.setVisibility(View.VISIBLE);
                String text = mContext.getResources().getString(R.string.aboutGCMRegistrationPendingSeconds, mRegistration.GCMPendingDurationInSeconds());
                gcmRegistrationView2.setText(text);
            }
            else
            {
                String msg = mContext.getResources().getString(R.string.aboutGCMRegistrationFailed, mRegistration.getGCMRegistrationResultCode());
                // When GCM is unsupported, this message replaces the result-code message.
                if (!mRegistration.isGCMSupported())
                {
                    msg = mContext.getResources().getString(R.string.aboutGCMNotSupported);
                }
                gcmRegistrationView.setText(msg);
            }


            // These go through the helper, so an id missing from the layout is skipped instead of
            // throwing.
            loadTextVwWithString(R.id.aboutUserName, mRegistration.getUserName());
            loadTextVwWithString(R.id.aboutAlias, mRegistration.getUserAlias());

            Button dialogButton = (Button) findViewById(R.id.aboutOkayButton);
            dialogButton.setOnClickListener(this);
        }
        catch (Exception ex)
        {
            // An exception part way through leaves the later views at their layout defaults and
            // may leave the OK button without a listener.
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    /**
     * First, validate target before setting value
     *
     * @param valueVwId vw to update
     * @param value     value to set
     */
    public void loadTextVwWithString(int valueVwId, String value)
    {
        try
        {
            TextView textVw = (TextView) findViewById(valueVwId);
            // findViewById returns null when the id is not in the current content view; in that
            // case nothing is set.
            if (textVw != null)
            {
                textVw.setText(value);
            }
        }
        catch (Exception ex)
        {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }


    /**
     * Starts from the failed color and only upgrades it. With considerGCM true, a NOMO-registered
     * device takes the GCM color instead, so it shows pending or failed until GCM is registered.
     * The only caller here passes false.
     */
    private int getRegistrationColor(RegistrationInfo reg, boolean considerGCM)
    {
        int color = R.color.DeviceRegistrationFailed;
        try
        {
            if (reg.isNOMORegistrationPending())
            {
                color = R.color.DeviceRegistrationPending;
            }
            else if (reg.isNOMORegistered())
            {
                color = (considerGCM) ? getGCMRegistrationColor(reg) : R.color.DeviceRegistered;
            }
        }
        catch (Exception ex)
        {
            // On an exception, the color chosen before the failure is returned, which is the
            // failed color if neither check completed.
            logger.warn(getClass(), ex, "Exception: %s", ex.getCause());
        }
        return color;
    }


    /**
     * Pending is checked before registered, so a registration that reports both gets the pending
     * color.
     */
    private int getGCMRegistrationColor(RegistrationInfo reg)
    {
        int color = R.color.DeviceRegistrationFailed;
        try
        {
            if (reg.isGCMRegistrationPending())
            {
                color = R.color.DeviceRegistrationPending;
            }
            else if (reg.isGCMRegistered())
            {
                color = R.color.DeviceRegistered;
            }
        }
        catch (Exception ex)
        {
            logger.warn(getClass(), ex, "Exception: %s", ex.getCause());
        }
        return color;
    }

    @Override
    public void onClick(View v)
    {
        // Dismissing only hides the dialog. The next show() rebuilds its content.
        dismiss();
    }
}
