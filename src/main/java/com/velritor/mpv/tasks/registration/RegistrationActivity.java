/*
 * Lets the user create or change the master PIN. A request-code extra picks new or update mode; in
 * update mode, resuming without a logon cancels the screen. Submitting checks the PIN length,
 * writes it with an Active password state into the app's registration, saves it and finishes with
 * Success. In new mode the Up/home button shows a help dialog on each press and only lets the
 * screen close from the second press on.
 */
package com.velritor.mpv.tasks.registration;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.velritor.mpv.R;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.help.HelpUtilities;
import com.velritor.mpv.tasks.MpvActivityBase;
import com.velritor.mpv.utility.logger;

public class RegistrationActivity extends MpvActivityBase
{
    /**
     * Fixed once in onCreate from the intent extra.
     */
    boolean mUpdateMode = false;
    /**
     * Counts home presses in new mode; it is never reset, so every press after the first closes
     * the screen.
     */
    int mCancelCount = 0;

    //******************************************************************
    // FUNCTION: onCreate
    //******************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            logger.debugFlow(getClass(), "starting");
            // If the extra is missing it defaults to RegistrationNew, so mUpdateMode is false;
            // only an explicit RegistrationUpdate code gives true.
            mUpdateMode = getIntent().getIntExtra(Constants.ActivityData_RequestCode,
                    Constants.ActivityCode_RegistrationNew) == Constants.ActivityCode_RegistrationUpdate;

            logger.debug1(getClass(), "setting Content View");
            // After the layout is set, the PIN field is filled with the stored master PIN, so an
            // existing PIN shows up for editing.
            setContentView(R.layout.registration);

            //*** Load Controls
            loadTextVwWithString(R.id.registrationMasterPin, getApp().getRegistration().getMasterPin());

            //*** Setup Help Button
            SetContextHelpButton(R.id.registrationMasterPinInfo);
        }
        catch (Exception ex)
        {
            logger.warn(getClass(), ex, "Exception: %s", ex.getCause());
        }

    }//end-onCreate()

    @Override
    protected void onResume()
    {
        // The logon check comes first, but with no return after finish, the progress dialog is
        // still dismissed; that dialog may be the one LoginActivity.acceptLogin opens before it
        // finishes.
        super.onResume();

        //*** Update Mode?
        if (mUpdateMode &&
            !getApp().isLoggedOn())
        {
            // Update mode needs a logged-on session; without one the screen leaves with a Cancel
            // result.
            setResult(Constants.ActivityReturn_Cancel);
            finish();
        }

        //*** Close the progress dialog if it's open
        getApp().progressDismiss();
    }

    public void registrationMasterPinInfo_OnClick(View v)
    {
        String msg = getResources().getString(R.string.help_RegistrationMasterPin);
        HelpUtilities.showHelpDialog(v.getContext(), msg);
    }

    public void registrationMasterPinVisible_OnClick(View v)
    {
        EditText pinEntry = (EditText)findViewById(R.id.registrationMasterPin);
        togglePasswordVisible(pinEntry);
    }

    public void registrationSubmit_OnClick(View v)
    {
        SaveMaintenance();
    }

    @Override
    public void SaveMaintenance()
    {
        logger.debugFlow(getClass(), "starting");

        //*** Clear any existing message text
        clearDialogMessageText();

        //*** Get Master Pin text
        EditText pinEntry = (EditText)findViewById(R.id.registrationMasterPin);
        // Unlike the login check, the PIN is not trimmed, so spaces count toward its length. The
        // empty check runs first so it gets its own message; then fewer than 5 characters is
        // rejected, the same threshold as RegistrationInfo.isMasterPinSet. For example, "1234" is
        // invalid and "12345" is saved.
        String pin = pinEntry.getText().toString();

        //*** Validate
        if (pin.isEmpty())
            setDialogMessageText(Constants.StatusMessageError, R.string.msg_Registration_MasterPin_Empty);
        else if (pin.length() < 5)
            setDialogMessageText(Constants.StatusMessageError, R.string.msg_Registration_MasterPin_Invalid);
        else
        {
            //*** Valid - setup registration info and return
            RegistrationInfo registration = getApp().getRegistration();
            // The registration object is changed in place and then passed to saveRegistration.
            registration.setMasterPin(pin);
            registration.setPasswordState(Constants.PasswordActive);
            getApp().saveRegistration(registration);

            // The result is set before finish so the caller sees Success.
            setResult(Constants.ActivityReturn_Success);
            finish();
        }

    }//end-SaveMaintenance()


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.registration_menu, menu);
        }
        catch (Exception ex)
        {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            //*** Debug tracing
            logger.debugFlow(getClass(), "starting with Menu %d", item.getItemId());

            switch (item.getItemId())
            {
                case android.R.id.home:
                {
                    // In update mode there is no prompt and the press goes straight to the
                    // superclass.
                    if (!mUpdateMode)
                    {
                        //*** Show a help dialog about cancelling
                        String msg = getResources().getString(R.string.help_RegistrationCancel);
                        HelpUtilities.showHelpDialog(this, msg);

                        //*** Increment no. of times they have clicked on Cancel
                        //    On the next click, we fall through to completing the Activity
                        mCancelCount++;
                        // First press: the count becomes 1 and true consumes the event. Second
                        // press: the count becomes 2, the dialog is shown again, and the break
                        // passes the event to the superclass.
                        if (mCancelCount < 2)
                            return true;
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }

        // Reached after a break or a logged exception; only a consumed first cancel press returns
        // early.
        return super.onOptionsItemSelected(item);

    }//end-onOptionsItemSelected()

}//end-class
