package com.weldator.android;

import android.view.View;

/**
 * Positive button of an ErrorDialogFragment's alert: reports the click to the ErrorManager, then
 * runs the fragment's positive action.
 */
class PositiveClickListener implements View.OnClickListener {

    final ButtonsShowListener buttonsShowListener;

    PositiveClickListener(ButtonsShowListener buttonsShowListener) {
        this.buttonsShowListener = buttonsShowListener;
    }

    @Override
    public void onClick(View view) {
        buttonsShowListener.dialogFragment.onClick();
        buttonsShowListener.dialogFragment.doPositiveClick();
    }
}
