/*
 * Shows a modal, non-cancelable loading dialog, centered in the window, whose visible content is
 * an image that spins continuously while the dialog is shown. The constructor builds the view tree
 * and sets the loading title. show() attaches and starts the rotation before displaying the
 * dialog. setMessage replaces both the title and the message view's text with a string resource.
 */
package com.velritor.mpv.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velritor.mpv.R;

public class CustomProgressDialog extends Dialog {

    private Context mContext;
    private ImageView mProgressBarImage;
    private TextView mProgressMessage;

    public CustomProgressDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        mContext = context;

        // Centers the dialog window on screen instead of leaving its position to the theme.
        WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER;
        getWindow().setAttributes(wlmp);

        mProgressMessage = new TextView(context);
        mProgressMessage.setTextAppearance(context, R.style.ProgressBarButtonText);
        mProgressMessage.setText(context.getResources().getString(R.string.progressbar_loading));
        setTitle(context.getResources().getString(R.string.progressbar_loading));
        // With cancel disabled, the back key and outside touches do not dismiss the dialog, so
        // callers must dismiss it in code.
        setCancelable(false);
        setOnCancelListener(null);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The same match-parent params size both the image inside the layout and the layout inside
        // the dialog.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setGravity(Gravity.CENTER);

        mProgressBarImage = new ImageView(context);

        mProgressBarImage.setImageResource(R.drawable.ic_dialog_progress);

       layout.addView(mProgressBarImage, params);
        addContentView(layout, params);
  }

    @Override
    public void show() {
        // when the dialog is being shown, start the spinning image

        if (getWindow() != null) {
            // The image makes one full turn about its own center every 2000 ms, at constant speed
            // because of the linear interpolator, and repeats without end. When there is no
            // window, nothing is animated or shown.
            RotateAnimation rotate = new RotateAnimation(0F, 360F,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setDuration(2000);
            mProgressBarImage.setAnimation(rotate);

            mProgressBarImage.startAnimation(rotate);
            super.show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * resourceId must name an existing string resource, or getString throws before anything
     * changes.
     */
    public void setMessage(int resourceId) {
        String msg = mContext.getResources().getString(resourceId);
        setTitle(msg);
        mProgressMessage.setText(msg);
        mProgressMessage.postInvalidate();
    }
}
