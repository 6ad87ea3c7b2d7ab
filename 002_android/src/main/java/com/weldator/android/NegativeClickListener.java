package com.weldator.android;

import android.view.View;

/**
 * Negative button of an ErrorDialogFragment's alert: reports the click to the ErrorManager, then
 * runs the fragment's negative action.
 */
class NegativeClickListener implements View.OnClickListener {

    final ButtonsShowListener buttonsShowListener;

    NegativeClickListener(ButtonsShowListener buttonsShowListener) {
        this.buttonsShowListener = buttonsShowListener;
    }

    @Override
    public void onClick(View view) {
        buttonsShowListener.dialogFragment.onClick();
        buttonsShowListener.dialogFragment.doNegativeClick();
    }
}
