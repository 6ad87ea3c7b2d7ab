/*
 * Shows the privacy-policy and consents screens in PrivacyPolicyActivity and records how the user
 * interacts with them. show() passes both style-derived screen configs and the caller's ConsentMap
 * to the activity as Intent extras, then registers a broadcast receiver for every String constant
 * in Action. The activity's broadcasts update the shared ConsentMap and append view and action
 * entries to a tracked-activity model. On accept or save the receiver is unregistered, the visible
 * flag cleared and the map handed to the listener, and the tracked model is uploaded through
 * ApiClient.
 */
package com.weldator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Html;
import android.util.Patterns;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.lang.reflect.Field;

class PrivacyPolicyController {

    /**
     * Extra keys shared with the activity side: the two configs, the consent map and the view name
     * travel in the start Intent, while MAP_KEY and MAP_VALUE come back in
     * PRIVACY_POLICY_CHANGE_MAP broadcasts.
     */
    static class IntentExtra implements ISerializable {
        static final String PRIVACY_BUNDLE = "PRIVACY_EXTRA_BUNDLE";
        static final String CONSENTS_BUNDLE = "CONSENTS_EXTRA_BUNDLE";
        static final String CONSENTS_MAP = "CONSENTS_MAP";
        static final String VIEW_TO_SHOW = "VIEW_TO_SHOW";
        static final String MAP_KEY = "MAP_KEY";
        static final String MAP_VALUE = "MAP_VALUE";
    }

    /**
     * Broadcast actions the receiver handles. createIntentFilter reads every String field here by
     * reflection, so a constant added to this class is subscribed automatically but only does
     * something if onReceive also has a case for it.
     */
    static class Action implements ISerializable {
        static final String PRIVACY_POLICY_DIALOG_PRIVACY_SCREEN_SHOWN = "com.weldator.android.PRIVACY_POLICY_DIALOG_PRIVACY_SCREEN_SHOWN";
        static final String PRIVACY_POLICY_DIALOG_CONSENTS_SCREEN_SHOWN = "com.weldator.android.PRIVACY_POLICY_DIALOG_CONSENTS_SCREEN_SHOWN";

        static final String PRIVACY_POLICY_DIALOG_TERMS_AND_CONDITIONS_BUTTON_CLICK = "com.weldator.android.PRIVACY_POLICY_DIALOG_TERMS_AND_CONDITIONS_BUTTON_CLICK";
        static final String PRIVACY_POLICY_DIALOG_ACCEPT_BUTTON_CLICK = "com.weldator.android.PRIVACY_POLICY_DIALOG_ACCEPT_BUTTON_CLICK";

        static final String PRIVACY_POLICY_DIALOG_MORE_INFO_BUTTON_CLICK = "com.weldator.android.PRIVACY_POLICY_DIALOG_MORE_INFO_BUTTON_CLICK";
        static final String PRIVACY_POLICY_DIALOG_SAVE_BUTTON_CLICK = "com.weldator.android.PRIVACY_POLICY_DIALOG_SAVE_BUTTON_CLICK";
        static final String PRIVACY_POLICY_DIALOG_BACK_BUTTON_CLICK = "com.weldator.android.PRIVACY_POLICY_DIALOG_BACK_BUTTON_CLICK";

        static final String PRIVACY_POLICY_CHANGE_MAP = "com.weldator.android.PRIVACY_POLICY_CHANGE_MAP";

    }

    /**
     * Called once per shown dialog, when the user accepts the privacy screen or saves the consents
     * screen. It receives the same ConsentMap instance passed to show(), after the receiver has
     * applied its changes.
     */
    interface PrivacyPolicyListener {
        void onConsentsSaved(ConsentMap consents);
    }

    // region Singleton
    private static volatile PrivacyPolicyController instance;

    /**
     * Double-checked locking on the volatile field creates one controller per process. The context
     * is used only on the first call, so later callers' contexts are ignored and the configs keep
     * the attribute values read at that time.
     */
    static PrivacyPolicyController getInstance(Context context) {
        if (instance == null) {
            synchronized (PrivacyPolicyController.class) {
                if (instance == null) {
                    instance = new PrivacyPolicyController(context);
                    Logger.info("PRIVACY-POLICY", "Created PrivacyPolicyController with hashcode:" + instance.hashCode());
                }
            }
        }
        return instance;
    }

    // endregion Singleton

    private final BroadcastReceiver receiver;
    private final IntentFilter intentFilter;

    /**
     * Built once in the constructor and sent unchanged with every show(), so style changes after
     * the first getInstance are not picked up.
     */
    private final PrivacyPolicyConfig privacyPolicyConfig;
    private final ConsentsConfig consentsConfig;
    /**
     * True from a successful show() until an accept or save broadcast; while set, further show()
     * calls return without doing anything.
     */
    private boolean visible = false;
    private PrivacyPolicyListener listener;
    private ConsentMap consentMap;
    private final ApiClient apiClient;
    /**
     * Recreated on each show(). Its views list is appended to as screens are shown, and every
     * track method treats its last element as the current screen.
     */
    private ApiClient.UserTrackedActivityModel trackedActivity;

    private PrivacyPolicyController(Context context) {
        this.privacyPolicyConfig = new PrivacyPolicyConfig(context);
        this.consentsConfig = new ConsentsConfig(context);

        this.receiver = createReceiver();
        this.intentFilter = createIntentFilter();

        String mobileKey = new MobileKeyManager(context).getMobileKey();
        this.apiClient = new ApiClient(context, mobileKey, null);
    }

    /**
     * Builds the filter from Action's declared fields, read with a null target, which works
     * because they are static. A field whose value is not a String raises an
     * IllegalAccessException so that it takes the same skip path as a real access failure.
     */
    private IntentFilter createIntentFilter(){
        IntentFilter intentFilter = new IntentFilter();
        for(Field field : Action.class.getDeclaredFields()){
            String fieldValue;
            try {
                Object fieldValueObj = field.get(null);
                if(fieldValueObj instanceof String){
                    fieldValue = (String) fieldValueObj;
                }else{
                    throw new IllegalAccessException();
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                continue;
            }

            intentFilter.addAction(fieldValue);
        }

        return intentFilter;
    }

    private BroadcastReceiver createReceiver(){
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without an action are dropped before the switch, which would
                // otherwise throw on a null String.
                if(context == null || intent == null || intent.getAction() == null){
                    return;
                }
                switch (intent.getAction()) {
                    case Action.PRIVACY_POLICY_DIALOG_PRIVACY_SCREEN_SHOWN:
                        trackShowPrivacy();
                        break;
                    case Action.PRIVACY_POLICY_DIALOG_CONSENTS_SCREEN_SHOWN:
                        trackShowConsents();
                        break;

                    case Action.PRIVACY_POLICY_DIALOG_TERMS_AND_CONDITIONS_BUTTON_CLICK:
                        trackTermsClick();
                        break;
                    case Action.PRIVACY_POLICY_DIALOG_ACCEPT_BUTTON_CLICK:
                        // Unregistering before the listener runs means later broadcasts from the
                        // closing activity are not tracked. Clearing visible before the callback
                        // lets the listener call show() again.
                        context.unregisterReceiver(this);
                        consentMap.setAccepted(true);
                        trackAccept();
                        visible = false;
                        listener.onConsentsSaved(consentMap);
                        break;

                    case Action.PRIVACY_POLICY_DIALOG_MORE_INFO_BUTTON_CLICK:
                        trackMoreInfo();
                        break;
                    // Unlike accept, saving leaves the accepted flag untouched and delivers only
                    // the per-item changes made through PRIVACY_POLICY_CHANGE_MAP.
                    case Action.PRIVACY_POLICY_DIALOG_SAVE_BUTTON_CLICK:
                        context.unregisterReceiver(this);
                        trackSave();
                        visible = false;
                        listener.onConsentsSaved(consentMap);
                        break;
                    case Action.PRIVACY_POLICY_DIALOG_BACK_BUTTON_CLICK:
                        trackBack();
                        break;
                    case Action.PRIVACY_POLICY_CHANGE_MAP:
                        // A broadcast missing either extra is ignored, leaving both the map and
                        // the tracked actions unchanged.
                        if (intent.hasExtra(IntentExtra.MAP_KEY) && intent.hasExtra(IntentExtra.MAP_VALUE)) {
                            WeldaTor.ConsentItem key = (WeldaTor.ConsentItem) intent.getSerializableExtra(IntentExtra.MAP_KEY);
                            boolean value = intent.getBooleanExtra(IntentExtra.MAP_VALUE, false);

                            consentMap.setConsent(key, value);
                            trackConsentChange(key, value);
                        }
                        break;

                }
            }
        };
    }

    /**
     * Appearance settings common to both screens. The class is Serializable so each config can be
     * placed in the start Intent as a single extra; colors are resolved ints, boxed as Integer.
     */
    abstract static class ViewConfig implements Serializable {
        @DrawableRes
        Integer logoResId;
        String title;
        @Nullable
        String subtitle;
        String acceptButtonText;
        Integer backgroundColor;
        Integer acceptButtonBackground;
        Integer acceptButtonTextColor;
        Integer textColor;
    }

    static class PrivacyPolicyConfig extends ViewConfig {

        String privacyPolicyLink;
        String body;
        String moreInfoText;

        /**
         * Reads PrivacyPolicyView attributes from the PrivacyPolicyViewStyle style, falling back
         * to built-in drawables, strings and black/white colors. Unlike the consents screen, a
         * missing subtitle stays null.
         */
        PrivacyPolicyConfig(Context context) {
            TypedArray a = context.obtainStyledAttributes(R.style.PrivacyPolicyViewStyle, R.styleable.PrivacyPolicyView);
            logoResId = a.getResourceId(R.styleable.PrivacyPolicyView_privacyLogoSrc, R.drawable.ic_gu_default_privacy_policy_logo);
            title = a.hasValue(R.styleable.PrivacyPolicyView_privacyTitle) ? a.getString(R.styleable.PrivacyPolicyView_privacyTitle) : context.getString(R.string.privacy_policy_default_title);
            subtitle = a.hasValue(R.styleable.PrivacyPolicyView_privacySubtitle) ? a.getString(R.styleable.PrivacyPolicyView_privacySubtitle) : null;
            backgroundColor = a.getColor(R.styleable.PrivacyPolicyView_privacyViewBackground, Color.WHITE);
            acceptButtonBackground = a.getColor(R.styleable.PrivacyPolicyView_privacyAcceptButtonBackground, Color.BLACK);
            acceptButtonTextColor = a.getColor(R.styleable.PrivacyPolicyView_privacyAcceptButtonTextColor, Color.WHITE);
            textColor = a.getColor(R.styleable.PrivacyPolicyView_privacyTextColor, Color.BLACK);

            // The body is parsed as HTML and turned back into plain text, so markup tags are
            // dropped and entities decoded before the text reaches the activity.
            body = a.hasValue(R.styleable.PrivacyPolicyView_privacyBody) ? a.getText(R.styleable.PrivacyPolicyView_privacyBody).toString() : context.getString(R.string.privacy_policy_default_body);
            body = Html
                    .fromHtml(body)
                    .toString();

            // May be null when the attribute is absent; resolvePrivacyLink then picks the default
            // string.
            privacyPolicyLink = a.getString(R.styleable.PrivacyPolicyView_privacyPolicyLink);
            privacyPolicyLink = resolvePrivacyLink(privacyPolicyLink, context.getString(R.string.privacy_policy_default_privacy_link));

            // The button and more-info texts always come from string resources; no style attribute
            // overrides them.
            acceptButtonText = context.getString(R.string.privacy_policy_default_accept_button);
            moreInfoText = context.getString(R.string.privacy_policy_default_more_info);

            // Recycled only after every attribute has been read; the TypedArray must not be read
            // after this call.
            a.recycle();
        }

        private String resolvePrivacyLink(String privacyLinkOptional, String privacyLinkDefault) {
            String privacyLink;
            if (privacyLinkOptional == null || privacyLinkOptional.isEmpty() || !Patterns.WEB_URL.matcher(privacyLinkOptional).matches()) {
                privacyLink = privacyLinkDefault;
            } else {
                privacyLink = privacyLinkOptional.startsWith("http") ? privacyLinkOptional : "http://" + privacyLinkOptional;
            }
            return privacyLink;
        }

    }

    static class ConsentsConfig extends ViewConfig {

        /**
         * Follows the PrivacyPolicyConfig pattern with ConsentsView attributes, except that the
         * subtitle falls back to a default string and there is no body, link or more-info text.
         */
        ConsentsConfig(Context context) {
            TypedArray a = context.obtainStyledAttributes(R.style.ConsentsViewStyle, R.styleable.ConsentsView);
            logoResId = a.getResourceId(R.styleable.ConsentsView_consentsLogoSrc, R.drawable.ic_gu_default_privacy_policy_logo);
            title = a.hasValue(R.styleable.ConsentsView_consentsTitle) ? a.getString(R.styleable.ConsentsView_consentsTitle) : context.getString(R.string.privacy_policy_default_consents_title);
            subtitle = a.hasValue(R.styleable.ConsentsView_consentsSubtitle) ? a.getString(R.styleable.ConsentsView_consentsSubtitle) : context.getString(R.string.privacy_policy_default_consents_subtitle);
            backgroundColor = a.getColor(R.styleable.ConsentsView_consentsViewBackground, Color.WHITE);
            acceptButtonBackground = a.getColor(R.styleable.ConsentsView_consentsAcceptButtonBackground, Color.BLACK);
            acceptButtonTextColor = a.getColor(R.styleable.ConsentsView_consentsAcceptButtonTextColor, Color.WHITE);
            textColor = a.getColor(R.styleable.ConsentsView_consentsTextColor, Color.BLACK);

            acceptButtonText = context.getString(R.string.privacy_policy_default_consents_accept_button);

            a.recycle();
        }

    }

    /**
     * Does nothing if already visible, or if the context, map or listener is null, so the caller
     * gets no callback in those cases.
     */
    void show(Context context, String viewToShow, ConsentMap consentMap, PrivacyPolicyListener listener) {
        if (visible
                || context == null
                || consentMap == null
                || listener == null) {
            return;
        }

        this.listener = listener;
        this.consentMap = consentMap;

        // view ids: 0 is the privacy form, 1 is the consents form
        int formType = 0;
        // Any value other than "PRIVACY" or "CONSENTS" keeps formType 0, while the raw string is
        // still passed to the activity as VIEW_TO_SHOW.
        switch (viewToShow) {
            case "PRIVACY":
                formType = 0;
                break;
            case "CONSENTS":
                formType = 1;
        }

        // A fresh tracking model per show(). It holds no views until the activity broadcasts a
        // screen-shown action.
        trackedActivity = new ApiClient.UserTrackedActivityModel(context, formType);

        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        intent.putExtra(IntentExtra.PRIVACY_BUNDLE, privacyPolicyConfig);
        intent.putExtra(IntentExtra.CONSENTS_BUNDLE, consentsConfig);
        intent.putExtra(IntentExtra.CONSENTS_MAP, this.consentMap);
        intent.putExtra(IntentExtra.VIEW_TO_SHOW, viewToShow);
        // Restricting the Intent to this app's package keeps it from resolving to a component in
        // another app.
        intent.setPackage(context.getPackageName());

        context.startActivity(intent);

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver; before
        // API 33 ContextCompat does it with a permission that only this app holds.
        ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        visible = true;
    }

    /**
     * Adds action code 3 and closes the current view only when it is the privacy view (id 0), then
     * uploads; on the consents view nothing is recorded or uploaded. It needs at least one view in
     * the list, since an empty list makes the size - 1 lookup throw.
     */
    private void trackAccept() {
        ApiClient.UserTrackedActivityModel.ViewModel currentViewModel = trackedActivity.views.get(trackedActivity.views.size() - 1);
        if (currentViewModel.id != 0) {
            return;
        }

        currentViewModel.actions.add(new ApiClient.UserTrackedActivityModel.ActionModel(3));
        currentViewModel.endedAt = System.currentTimeMillis();

        uploadTrackedActivity();
    }

    /**
     * The consents-view (id 1) counterpart of trackAccept, recording action code 4 before
     * uploading.
     */
    private void trackSave() {
        ApiClient.UserTrackedActivityModel.ViewModel currentViewModel = trackedActivity.views.get(trackedActivity.views.size() - 1);
        if (currentViewModel.id != 1) {
            return;
        }

        currentViewModel.actions.add(new ApiClient.UserTrackedActivityModel.ActionModel(4));
        currentViewModel.endedAt = System.currentTimeMillis();

        uploadTrackedActivity();
    }

    /**
     * Each screen-shown broadcast appends a new view. Switching screens back and forth therefore
     * records several views, and only the last one is changed by the other track methods.
     */
    private void trackShowPrivacy() {
        ApiClient.UserTrackedActivityModel.ViewModel viewModel = new ApiClient.UserTrackedActivityModel.ViewModel(0);
        trackedActivity.views.add(viewModel);
    }

    private void trackShowConsents() {
        ApiClient.UserTrackedActivityModel.ViewModel viewModel = new ApiClient.UserTrackedActivityModel.ViewModel(1);
        trackedActivity.views.add(viewModel);
    }

    /**
     * Back is recorded only on the consents view, closing it with code 2 without uploading; a
     * later screen-shown broadcast starts a new view.
     */
    private void trackBack() {
        ApiClient.UserTrackedActivityModel.ViewModel currentViewModel = trackedActivity.views.get(trackedActivity.views.size() - 1);
        if (currentViewModel.id != 1) {
            return;
        }

        currentViewModel.actions.add(new ApiClient.UserTrackedActivityModel.ActionModel(2));
        currentViewModel.endedAt = System.currentTimeMillis();
    }

    /**
     * Records code 0 on the privacy view without setting endedAt, so the view stays open.
     */
    private void trackTermsClick() {
        ApiClient.UserTrackedActivityModel.ViewModel currentViewModel = trackedActivity.views.get(trackedActivity.views.size() - 1);
        if (currentViewModel.id != 0) {
            return;
        }

        currentViewModel.actions.add(new ApiClient.UserTrackedActivityModel.ActionModel(0));
    }

    /**
     * Records code 1 on the privacy view. Unlike the terms click it sets endedAt, and a later
     * accept on the same view overwrites that time.
     */
    private void trackMoreInfo() {
        ApiClient.UserTrackedActivityModel.ViewModel currentViewModel = trackedActivity.views.get(trackedActivity.views.size() - 1);
        if (currentViewModel.id != 0) {
            return;
        }

        currentViewModel.actions.add(new ApiClient.UserTrackedActivityModel.ActionModel(1));
        currentViewModel.endedAt = System.currentTimeMillis();
    }

    /**
     * Turns the item and its new value into an action code on the consents view: EMAIL gives 7 for
     * true and 8 for false, PROFILING gives 5 and 6.
     */
    private void trackConsentChange(WeldaTor.ConsentItem key, boolean value){
        ApiClient.UserTrackedActivityModel.ViewModel currentViewModel = trackedActivity.views.get(trackedActivity.views.size() - 1);
        if (currentViewModel.id != 1) {
            return;
        }

        ApiClient.UserTrackedActivityModel.ActionModel actionModel = null;
        switch(key){
            case EMAIL:
                actionModel = new ApiClient.UserTrackedActivityModel.ActionModel(value ? 7 : 8);
                break;
            case PROFILING:
                actionModel = new ApiClient.UserTrackedActivityModel.ActionModel(value ? 5 : 6);
                break;
        }
        currentViewModel.actions.add(actionModel);
    }

    /**
     * Stamps the end time of the whole activity and queues the upload asynchronously. The result
     * is only logged, so a failed upload is not retried, and the model is replaced on the next
     * show().
     */
    private void uploadTrackedActivity(){
        trackedActivity.endedAt = System.currentTimeMillis();

        apiClient.enqueue(((ApiClient.IOperationsApi) apiClient.getApi(ApiClient.ApiEndpoint.OPERATIONS)).uploadPrivacyPolicyTrackedActivity(trackedActivity), new ApiClient.ResponseCallback<Void>() {
            @Override
            public void onResponse(ApiClient.ApiResponse<Void> response) {
                if(response.isSuccess()){
                    Logger.info("PRIVACY-POLICY", "Analytics model correctly uploaded");
                    return;
                }

                Logger.info("PRIVACY-POLICY", "Error occurred during analytics model upload, error: " + response.error);
            }
        });
    }

}
