package com.weldator.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Base class for the dialogs that surface a WeldaTor.RequestResult. Subclasses supply the button
 * behaviour. Button presses, activity results, permission results and dismissals are all handed to
 * the ErrorManager through its post method.
 */
abstract class ErrorDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "ERROR_MANAGEMENT";
    private static final String REQUEST_RESULT_KEY = "request";
    private static final String EXTRAS_KEY = "extras";

    Context context;
    WeldaTor.RequestResult requestResult;
    Bundle extras;


    /**
     * Creates the dialog class that the RequestResult names, using its no-argument constructor, so
     * every subclass must keep a public no-argument constructor. Returns null for a result without
     * a dialog class or if reflection fails. If the class is not an ErrorDialogFragment, the cast
     * throws.
     */
    static ErrorDialogFragment newInstance(WeldaTor.RequestResult requestResult) {
        ErrorDialogFragment fragment;
        if (requestResult.getDialogClass() == null) return null;
        try {
            // noinspection ConstantConditions
            fragment = (ErrorDialogFragment) requestResult.getDialogClass().newInstance();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
        fragment.requestResult = requestResult;
        fragment.extras = requestResult.getExtras();
        return fragment;
    }



    protected abstract void doPositiveClick();

    protected abstract void doNegativeClick();

    /** Opens this app's page in the system settings, where the user can grant a permission. */
    void startAppDetailsSettings() {
        Intent appDetails = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + context.getPackageName()));
        appDetails.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(appDetails);
    }





    /**
     * Tells the ErrorManager that a button was pressed. If no ErrorManager exists, the press is
     * logged and dropped.
     */
    final void onClick() {
        Logger.debug(LOG_TAG, "onClick");
        final ErrorManager errorManager = WeldaTor.getInstance(context).errorSolver;
        if (errorManager == null) {
            Logger.error(LOG_TAG, "null ErrorSolver in onClick(Bundle savedInstanceState) for Dialog lass: " + this.getClass().getName());
            return;
        }
        errorManager.post(new Runnable() {
            @Override
            public void run() {
                errorManager.onUserClick();
            }
        });
    }

    /**
     * Only the enum constant's name and the extras are saved. onCreateDialog restores them with
     * valueOf, so renaming a RequestResult constant breaks restoring saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(REQUEST_RESULT_KEY, requestResult.name());
        outState.putBundle(EXTRAS_KEY, extras);
    }

    /**
     * The context must be set first: getInstance needs it, and later callbacks such as onDismiss
     * and onActivityResult read it. When the manager or the result is missing, the fragment
     * dismisses itself but still has to return a Dialog, so it returns the default one.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.debug(LOG_TAG, "onCreateDialog");
        final Activity activity = getActivity();
        context = activity.getApplicationContext();

        final ErrorManager errorSolver = WeldaTor.getInstance(context).errorSolver;
        if (errorSolver == null) {
            Logger.error(LOG_TAG, "null ErrorSolver in onCreateDialog(Bundle savedInstanceState) for Dialog lass: " + this.getClass().getName());
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        // After recreation the fragment comes from its no-argument constructor, so the fields set
        // by newInstance are gone and must be rebuilt from saved state.
        if (savedInstanceState != null) {
            requestResult = WeldaTor.RequestResult.valueOf(savedInstanceState.getString(REQUEST_RESULT_KEY));
            extras = savedInstanceState.getBundle(EXTRAS_KEY);
        }

        if (requestResult == null) {
            Logger.error(LOG_TAG, "null RequestResult in onCreateDialog(Bundle savedInstanceState) for Dialog lass: " + this.getClass().getName());
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        // Registers this instance with the manager before the dialog is built.
        errorSolver.onDialogCreated(this, requestResult);
        return buildDialogView();
    }

    /**
     * The requestCode is not forwarded. The manager can tell results apart only by requestResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult called in fragment");
        final ErrorManager errorManager = WeldaTor.getInstance(context).errorSolver;
        if (errorManager != null) {
            errorManager.post(new Runnable() {
                @Override
                public void run() {
                    errorManager.onActivityResult(requestResult, resultCode, data);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        Log.d(LOG_TAG, "onRequestPermissionsResult called in fragment");
        final ErrorManager errorManager = WeldaTor.getInstance(context).errorSolver;
        if (errorManager != null) {
            errorManager.post(new Runnable() {
                @Override
                public void run() {
                    errorManager.onRequestPermissionsResult(requestResult, requestCode, permissions, grantResults);
                }
            });
        }
    }

    /**
     * setCancelable(false) on the fragment, which sets its dialog's flag, means back presses and
     * outside touches do not close the dialog. The button listeners given here are empty.
     * ButtonsShowListener replaces them once the dialog is shown.
     */
    public Dialog buildDialogView() {
        setCancelable(false);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(requestResult.getTitle(context))
            .setMessage(requestResult.getMessage(context))
            .setCancelable(false)
            .setPositiveButton(WeldaTor.RequestResult.getCommonPositiveButtonMessage(context), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // intentionally blank, override later
                }
            })
            .setNegativeButton(WeldaTor.RequestResult.getCommonNegativeButtonMessage(context), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // intentionally blank, override later
                }
            })
            .create();

        dialog.setOnShowListener(new ButtonsShowListener(this));

        return dialog;
    }

    /**
     * When both the result and the manager are known, every dismissal posts onDismiss for
     * the same result and passes this fragment. super.onDismiss runs on every path.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.debug(LOG_TAG, "onDismiss");
        if (requestResult == null) {
            Logger.error(LOG_TAG, "null RequestResult in onDismiss(DialogInterface dialog) for Dialog lass: " + this.getClass().getName());
            super.onDismiss(dialog);
            return;
        }
        final ErrorManager errorManager = WeldaTor.getInstance(context).errorSolver;
        if (errorManager == null) {
            Logger.error(LOG_TAG, "null ErrorSolver in onDismiss(Bundle savedInstanceState) for Dialog lass: " + this.getClass().getName());
            super.onDismiss(dialog);
            return;
        }
        errorManager.post(new Runnable() {
            @Override
            public void run() {
                errorManager.onDismiss(requestResult, ErrorDialogFragment.this);
            }
        });
        super.onDismiss(dialog);
    }




    public static class PlayServicesAlertDialogFragment extends ErrorDialogFragment {
        private static final int PLAY_SERVICES_REQUEST_CODE = 823;


        @Override
        protected void doPositiveClick() {
            // Without extras there is no error code, so the click does nothing and the dialog
            // stays open.
            if (extras == null) return;
            // getInt returns 0 when the key is absent.
            int resultCode = extras.getInt("com.play_service_error_code");

            Logger.debug(LOG_TAG, "resultCode in DialogFragment: " + resultCode);
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            // Returns null when Play services offers no resolution for this code. In that case the
            // click only logs.
            PendingIntent resolutionIntent = apiAvailability.getErrorResolutionPendingIntent(context, resultCode, PLAY_SERVICES_REQUEST_CODE);

            if (resolutionIntent == null) {
                Logger.debug(LOG_TAG, "null pending intent");
                return;
            }
            try {
                Logger.debug(LOG_TAG, "sending intent");
                resolutionIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Logger.debug(LOG_TAG, "exception caught");
                e.printStackTrace();
            }
        }

        @Override
        protected void doNegativeClick() {
            dismiss();
        }
    }

    public static class BackgroundGeoLocationPermissionAlertDialogFragment extends ErrorDialogFragment {
        private static final int BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE = 298;
        private static final String KEY_IS_RESOLVING = "KEY_IS_RESOLVING";

        boolean isResolving = false;


        @Override
        protected void doPositiveClick() {
            // Below Android P the dialog closes without requesting anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Set before leaving the dialog, so that onStart keeps the dialog hidden when the
                // user comes back.
                isResolving = true;
                String permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after a permanent denial. In either of those cases this opens the app's settings
                // page instead of the system prompt.
                if (shouldShowRequestPermissionRationale(permission))
                    requestPermissions(new String[]{permission}, BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE);
                else {
                    startAppDetailsSettings();
                    dismiss();
                }
                // The dialog is hidden rather than dismissed, so the fragment remains to receive
                // onRequestPermissionsResult.
                if (getDialog() != null)
                    getDialog().hide();
            } else {
                Logger.error(LOG_TAG, "BackgroundGeoLocationPermissionAlertDialogFragment generated on version previous than Android P");
                dismiss();
            }
        }


        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // The result is forwarded first, then the dialog closes whether or not the permission
            // was granted.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            dismiss();
        }


        @Override
        protected void doNegativeClick() {
            dismiss();
        }

        /**
         * Runs again when the user returns from the prompt or from settings. isResolving may have
         * been restored from saved state, and it keeps the dialog hidden during a pending request.
         * The dialog closes if fine location is not granted, or if background location is already
         * satisfied.
         */
        @Override
        public void onStart() {
            super.onStart();

            if (isResolving && getDialog() != null)
                getDialog().hide();

            if (!PermissionUtils.isFineLocationGranted(context)) {
                dismiss();
            }
            if (PermissionUtils.isBackgroundLocationOk(context)) {
                dismiss();
            }
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // isResolving is restored before the base class builds the dialog, because onStart
            // reads it afterwards.
            if (savedInstanceState != null)
                isResolving = savedInstanceState.getBoolean (KEY_IS_RESOLVING, false);

            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            isResolving = false;
            super.onDismiss(dialog);
        }


        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean(KEY_IS_RESOLVING, isResolving);
        }
    }

    public static class GeoLocationPermissionAlertDialogFragment extends ErrorDialogFragment {
        private static final int LOCATION_PERMISSION_REQUEST_CODE = 205;
        private static final String KEY_IS_RESOLVING = "KEY_IS_RESOLVING";

        boolean isResolving = false;


        @Override
        protected void doPositiveClick() {
            // Below Android M the dialog stays open and only logs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isResolving = true;
                String permission = Manifest.permission.ACCESS_FINE_LOCATION;
                // The branches are the reverse of the background-permission dialog: a shown
                // rationale leads to settings, and otherwise the system prompt is requested.
                if (shouldShowRequestPermissionRationale(permission)) {
                    startAppDetailsSettings();
                    dismiss();
                }
                else
                    requestPermissions(new String[]{permission}, LOCATION_PERMISSION_REQUEST_CODE);
                if (getDialog() != null)
                    getDialog().hide();
            } else {
                Logger.error(LOG_TAG, "GeoLocationPermissionAlertDialogFragment generated on version previous than Android M");
            }
        }


        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // A denial with no rationale to show is permanent: the system no longer prompts, so
            // the app's settings page is opened instead.
            if (grantResults.length > 0 && grantResults[0] != android.content.pm.PackageManager.PERMISSION_GRANTED
                    && !shouldShowRequestPermissionRationale(permissions[0])) {
                startAppDetailsSettings();
            }
            dismiss();
        }


        @Override
        protected void doNegativeClick() {
            dismiss();
        }

        @Override
        public void onStart() {
            super.onStart();

            if (isResolving && getDialog() != null)
                getDialog().hide();
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null)
                isResolving = savedInstanceState.getBoolean (KEY_IS_RESOLVING, false);

            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            isResolving = false;
            super.onDismiss(dialog);
        }


        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean(KEY_IS_RESOLVING, isResolving);
        }
    }


    /**
     * Does not show its alert at first. It starts GeoLocationRequestActivity and shows a blank
     * translucent dialog. The alert with buttons is built only if that activity does not return
     * RESULT_OK.
     */
    public static class GeoLocationAlertDialogFragment extends ErrorDialogFragment {
        private static final int ENABLE_GEOLOCATION_REQUEST_CODE = 205;
        private static final int DIRECT_ENABLE_GEOLOCATION_REQUEST_CODE = 346;

        private Dialog enableGeolocationDialog;


        @Override
        protected void doPositiveClick() {
            // When the settings screen returns, the ENABLE branch closes everything regardless of
            // resultCode.
            startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), ENABLE_GEOLOCATION_REQUEST_CODE);
        }

        @Override
        protected void doNegativeClick() {
            if (enableGeolocationDialog != null) {
                enableGeolocationDialog.dismiss();
            }
            dismiss();
        }


        @Override
        public Dialog buildDialogView() {
            // Without an activity nothing can be started, so the plain alert is used instead.
            if (getActivity() == null) return super.buildDialogView();

            Intent intent = new Intent(getActivity(), GeoLocationRequestActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivityForResult(intent, DIRECT_ENABLE_GEOLOCATION_REQUEST_CODE);
            // onCreateDialog must return a Dialog. The blank one keeps the fragment alive to
            // receive the activity result.
            return new BlankDialog(getActivity());
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case DIRECT_ENABLE_GEOLOCATION_REQUEST_CODE:
                    if (resultCode == Activity.RESULT_OK) {
                        dismiss();
                    }
                    else {
                        // This alert still gets ButtonsShowListener, so its buttons reach
                        // doPositiveClick and doNegativeClick. The fragment does not own this
                        // dialog, so every exit path dismisses it by hand.
                        enableGeolocationDialog = super.buildDialogView();
                        enableGeolocationDialog.show();
                    }
                    break;

                case ENABLE_GEOLOCATION_REQUEST_CODE:
                    if (enableGeolocationDialog != null) {
                        enableGeolocationDialog.dismiss();
                    }
                    dismiss();
                    break;
            }
            // After local handling, every result is forwarded to the manager, including results
            // the switch ignores.
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onDestroy() {
            if (enableGeolocationDialog != null) {
                enableGeolocationDialog.dismiss();
                enableGeolocationDialog = null;
            }
            super.onDestroy();
        }

        private static class BlankDialog extends Dialog {
            BlankDialog(@NonNull Context context) {
                super(context, android.R.style.Theme_Translucent_NoTitleBar);
                setContentView(new FrameLayout(context));
            }
        }
    }
}
