package com.weldator.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * Sets the button listeners only after the dialog is shown, because getButton returns null before
 * that. Builder listeners would close the AlertDialog on any click; these leave closing to the
 * fragment.
 */
class ButtonsShowListener implements DialogInterface.OnShowListener {

    final ErrorDialogFragment dialogFragment;


    ButtonsShowListener(ErrorDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    @Override
    public void onShow(DialogInterface di) {
        AlertDialog alertDialog = (AlertDialog) di;
        Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new PositiveClickListener(this));

        Button negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negative.setOnClickListener(new NegativeClickListener(this));
    }
}
