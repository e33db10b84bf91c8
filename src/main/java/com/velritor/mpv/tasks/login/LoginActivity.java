/*
 * Shows the unlock screen, where the user gets in either by typing the master PIN or by a
 * fingerprint identify dialog. onResume rebuilds the layout each time and, when the device
 * feature, an enrolled finger and the app setting all allow it, starts fingerprint identification.
 * The PIN button and the keyboard action both lead to processLogin, which compares the entry with
 * the stored registration PIN. A successful PIN and both fingerprint success statuses end in
 * acceptLogin, which records the logon, sets the Success result and finishes. mIdentifying is
 * shared by the three places that start identification and by onFinished, so only one identify
 * request runs at a time.
 */
package com.velritor.mpv.tasks.login;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.velritor.mpv.R;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.tasks.MpvActivityBase;
import com.velritor.mpv.utility.logger;

public class LoginActivity extends MpvActivityBase 
                           implements View.OnFocusChangeListener, 
                                      TextView.OnEditorActionListener,
                                      SpassFingerprint.IdentifyListener
{
    /**
     * Both SDK objects are built in onCreate; if that throws, they stay null and the later uses in
     * LaunchAsLogin and loginFingerprint_OnClick throw into their catch blocks, which only log.
     */
    private Spass mSpass;
    private SpassFingerprint mSpassFingerprint;
    /**
     * True from the start of an identify request until onFinished or a failed start; it stops
     * onResume or the fingerprint button from opening a second dialog while one is showing.
     */
    private boolean mIdentifying = false;

    //******************************************************************
    // FUNCTION: onCreate
    //******************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        logger.debugFlow(getClass(), "starting");

        // A failure here is only logged, so the activity still opens and PIN entry keeps working
        // without fingerprint support.
        try
        {
            mSpassFingerprint = new SpassFingerprint(this);
            mSpass = new Spass();
        }
        catch (Exception ex)
        {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }


    //******************************************************************
    // FUNCTION: onResume
    //******************************************************************
    @Override
    protected void onResume()
    {
        super.onResume();

        logger.debugFlow(getClass(), "setting Content View");

        // Called from onResume rather than onCreate, so the layout, the listeners and the
        // fingerprint prompt are set up again each time the activity returns to the foreground.
        LaunchAsLogin();

    }//end-onResume()

    private void LaunchAsLogin()
    {
        // Inflating the layout again gives fresh views, so listeners must be attached again below.
        setContentView(R.layout.login);
        setDialogMessageViewId(R.id.pageMessage);

        EditText pinEntry = (EditText)findViewById(R.id.loginMasterPin);
        pinEntry.setOnFocusChangeListener(this);
        pinEntry.setOnEditorActionListener(this);

        //*** Check for fingerprint
        try
        {
            // initialize has to run before isFeatureEnabled; a device without the service lands in
            // the UnsupportedOperationException catch below.
            mSpass.initialize(this);

            boolean isFingerprintEnabled = mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
            // All three checks must pass: the device feature is on, at least one finger is
            // enrolled, and the app setting allows it. Otherwise only PIN entry is offered; the &&
            // chain skips hasRegisteredFinger when the feature is off.
            if (isFingerprintEnabled &&
                mSpassFingerprint.hasRegisteredFinger() &&
                getApp().useFingerPrint())
            {
                try
                {
                    if (!mIdentifying)
                    {
                        // The flag is raised before the call and lowered again in the catch, so a
                        // start that throws does not block later attempts.
                        mIdentifying = true;
                        // The activity is passed as the listener, so the outcome comes back
                        // through onFinished.
                        mSpassFingerprint.startIdentifyWithDialog(this, this, true);
                    }
                }
                catch (Exception ex)
                {
                    //*** Exceptions can be expected here ... eat them
                    mIdentifying = false;
                    logger.error(getClass(), ex, "Exception: %s", ex.getCause());
                }
            }
        }
        catch (UnsupportedOperationException ex)
        {
            // Fingerprint Service is not supported in the device
            logger.error(getClass(), ex, "Fingerprint Service is not supported in the device");
        }
        catch (Exception ex)
        {
            //*** Exceptions can be expected here ... eat them
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    //******************************************************************
    // FUNCTION: loginSubmit_OnClick
    //******************************************************************
    public void loginSubmit_OnClick(View v)
    {
        processLogin();

    }//end-loginSubmit_OnClick()


    /******************************************************************
     * FUNCTION: onEditorAction
     * DESCRIPTION: Submits the login on the Enter key or the
     *              Done / Go editor actions
     *******************************************************************/
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        logger.debugFlow(getClass(), "starting");

        boolean bResult = false;

        // && binds tighter than ||, so this reads as (a non-null event with the Enter key) or a
        // Done action or a Go action. The null check matters because IME actions can arrive with
        // no KeyEvent; for example, IME_ACTION_DONE with a null event still submits.
        if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
           (actionId == EditorInfo.IME_ACTION_DONE) ||
           (actionId == EditorInfo.IME_ACTION_GO)) )
        {
            logger.debugFlow(getClass(), "go clicked");
            processLogin();
        }

        // bResult is never changed, so the action is always reported as not consumed.
        return bResult;
    }

    //******************************************************************
    // FUNCTION: processLogin
    //******************************************************************
    private void processLogin()
    {
        try
        {
            //*** Clear any existing message text
            clearDialogMessageText();

            //*** Get master pin object
            EditText masterPinObj = (EditText) findViewById(R.id.loginMasterPin);
            // Only the typed text is trimmed; the stored PIN is compared as it is.
            String enteredPin = masterPinObj.getText().toString().trim();

            //*** Validate
            String regPin = getApp().getRegistration().getMasterPin();
            // compareTo returns 0 only for an exact, case-sensitive match; on any mismatch the
            // error is shown and the field is cleared, so the user retypes the whole PIN.
            if (enteredPin.compareTo(regPin) != 0)
            {
                setDialogMessageText(Constants.StatusMessageError, R.string.msg_Login_InvalidPin);
                masterPinObj.setText("");
            }
            else
            {
                //*** Password is valid, accept the login
                acceptLogin();
            }
        }
        catch (Exception ex)
        {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    //******************************************************************
    // FUNCTION: acceptLogin
    //******************************************************************
    public void acceptLogin()
    {
        // Shared by the PIN path and both fingerprint success statuses in onFinished.
        try
        {
            // The result is set before finish so the caller receives ActivityReturn_Success.
            setResult(Constants.ActivityReturn_Success);
            getApp().setLoggedOn();
            // setPasswordState also stamps the change time, and it is set before saveRegistration
            // is called; this moves a PasswordResetInProgress state back to Active.
            getApp().getRegistration().setPasswordState(Constants.PasswordActive);
            getApp().saveRegistration();
            setDialogMessageText(Constants.StatusMessageInfo, R.string.msg_Login_LoggingIn);

            //*** Hide the keypad
            EditText pinEntry = (EditText) findViewById(R.id.loginMasterPin);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The soft keyboard is closed through the PIN field's window token before the activity
            // finishes.
            imm.hideSoftInputFromWindow(pinEntry.getWindowToken(), 0);

            //*** Show the progress dialog
            getApp().progressShow(this);

            //*** Close the activity
            finish();
        }
        catch (Exception ex)
        {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }

    }

    //******************************************************************
    // FUNCTION: onFocusChange
    //******************************************************************
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (!hasFocus && v.getId() == R.id.loginMasterPin)
        {
        }

    }//end-onFocusChange()


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        try
        {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.login_menu, menu);
        }
        catch (Exception ex)
        {
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }

        // Returns true even when inflation failed, so the menu is still shown.
        return true;

    }//end-onCreateOptionsMenu()

    public void loginMasterPinVisible_OnClick(View view)
    {
        EditText pinEntry = (EditText) findViewById(R.id.loginMasterPin);
        togglePasswordVisible(pinEntry);
    }

    /**
     * Manual retry of fingerprint login. Unlike LaunchAsLogin, it checks only for an enrolled
     * finger and a free mIdentifying flag, not the device feature or the app setting.
     */
    public void loginFingerprint_OnClick(View view)
    {
        try
        {
            if (mSpassFingerprint.hasRegisteredFinger() && !mIdentifying)
            {
                mIdentifying = true;
                mSpassFingerprint.startIdentifyWithDialog(this, this, true);
            }
        }
        catch (Exception ex)
        {
            // Fingerprint Service is not supported in the device, or identification cannot start
            mIdentifying = false;
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    @Override
    public void onFinished(int eventStatus)
    {
        try
        {
            // Cleared first, whatever the outcome, so a later tap or resume can start a new
            // identify.
            mIdentifying = false;
            int fingerprintIndex = 0;
            try
            {
                // The index is used only for logging; if the SDK throws IllegalStateException it
                // stays 0, and eventStatus alone decides the outcome.
                fingerprintIndex = mSpassFingerprint.getIdentifiedFingerprintIndex();
            }
            catch (IllegalStateException ise)
            {
                logger.error(getClass(), ise, "Exception: %s", ise.getCause());
            }
            switch (eventStatus)
            {
                // Both success statuses take the same acceptLogin path as a correct PIN.
                case SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS:
                    logger.info(getClass(), "Success with FingerprintIndex " + fingerprintIndex);
                    acceptLogin();
                    break;
                case SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS:
                    logger.info(getClass(), "Success with password.");
                    acceptLogin();
                    break;
                // Any other status shows the same invalid-PIN message as a wrong typed PIN, and
                // the user stays on the screen.
                default:
                    logger.error(getClass(), "Failed.");
                    setDialogMessageText(Constants.StatusMessageError, R.string.msg_Login_InvalidPin);
                    break;
            }
        }
        catch (UnsupportedOperationException ex)
        {
            // Fingerprint Service is not supported in the device
            logger.error(getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    /**
     * Required by IdentifyListener; no action is needed when the sensor is ready or when
     * identification starts.
     */
    @Override
    public void onReady()
    {

    }

    @Override
    public void onStarted()
    {

    }

}//end-class
