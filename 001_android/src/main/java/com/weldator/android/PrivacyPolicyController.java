/*
 * Launches the privacy policy screen as its own activity and listens for the local broadcasts that
 * screen sends back. It updates the caller's consent map, records which views appeared and what
 * the user did in each, and uploads that record when the user accepts or saves. One process-wide
 * instance from getInstance owns the two style-derived view configs, the receiver and its filter.
 * show stores the map and listener, starts the activity and registers the receiver. On accept or
 * save the receiver unregisters itself, clears the shown flag and calls the listener, so show can
 * run again.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;
import java.lang.reflect.Field;

class PrivacyPolicyController {
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance
     * published by another thread.
     */
    private static volatile PrivacyPolicyController instance;
    private final ApiClient apiClient;
    private final PrivacyPolicyViewConfig privacyPolicyConfig;
    private final ConsentsViewConfig consentsConfig;
    private final BroadcastReceiver actionReceiver;
    private final IntentFilter intentFilter;
    /**
     * Blocks a second show until an accept or save broadcast resets it; back or other actions
     * leave it set.
     */
    private boolean shown = false;
    private PrivacyPolicyListener listener;
    /**
     * Rebuilt on every accepted show call, so each session's record starts fresh.
     */
    private ApiClient.UserTrackedActivityModel trackedActivityModel;
    /**
     * The caller's own map: it is changed in place by the receiver and then handed back to the
     * listener.
     */
    private ConsentMap consentMap;

    private PrivacyPolicyController(Context context) {
        privacyPolicyConfig = new PrivacyPolicyViewConfig(context);
        consentsConfig = new ConsentsViewConfig(context);
        actionReceiver = createActionReceiver();
        intentFilter = createIntentFilter();
        apiClient = new ApiClient(context, new MobileKeyManager(context).getMobileKey(), null);
    }

    /**
     * The context matters only on the first call that builds the instance; later calls ignore
     * their argument and return the existing controller.
     */
    static PrivacyPolicyController getInstance(Context context) {
        //Singleton with double-checked locking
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

    /**
     * Returns silently if a session is already open or any of context, consent map or listener is
     * null; none of the state is touched in that case.
     */
    void show(Context context, String viewToShow, ConsentMap consentMap, PrivacyPolicyListener listener) {
        if (shown || context == null || consentMap == null || listener == null)
            return;
        this.listener = listener;
        this.consentMap = consentMap;
        // initial view id: 1 for the consents view, 0 (privacy policy view) otherwise
        this.trackedActivityModel = new ApiClient.UserTrackedActivityModel(context, viewToShow.equals("CONSENTS")
                ? 1
                : 0);

        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        // The view configs and the map travel as Serializable extras, which is why ViewConfig and
        // ConsentMap must stay serialisable.
        intent.putExtra(IntentExtra.PRIVACY_BUNDLE, privacyPolicyConfig);
        intent.putExtra(IntentExtra.CONSENTS_BUNDLE, consentsConfig);
        intent.putExtra(IntentExtra.CONSENTS_MAP, this.consentMap);
        intent.putExtra(IntentExtra.VIEW_TO_SHOW, viewToShow);
        context.startActivity(intent);

        // The receiver is registered for every action in the filter and stays registered until
        // accept or save unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(actionReceiver, intentFilter);
        shown = true;
    }

    /**
     * Builds the filter by reflecting over Action's declared fields and adding each String value.
     * A new constant in Action is therefore subscribed without editing this method, and a
     * non-String or unreadable field is skipped after its stack trace is printed.
     */
    private IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        for (Field field : Action.class.getDeclaredFields()) {
            String action;
            try {
                Object obj = field.get(null);
                if (obj instanceof String) {
                    action = (String) obj;
                } else throw new IllegalAccessException();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                continue;
            }
            intentFilter.addAction(action);
        }
        return intentFilter;
    }

    private BroadcastReceiver createActionReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without an action are ignored, as are actions not matched below.
                if (context == null || intent == null || intent.getAction() == null) return;
                switch (intent.getAction()) {
                    case Action.PRIVACY_POLICY_DIALOG_TERMS_AND_CONDITIONS_BUTTON_CLICK: {
                        trackTermsClick();
                        break;
                    }
                    case Action.PRIVACY_POLICY_DIALOG_ACCEPT_BUTTON_CLICK: {
                        // Unregistering first stops any later broadcast from this session from
                        // changing the map after the listener has it.
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                        // Accept grants every consent regardless of earlier toggles on the
                        // consents view.
                        consentMap.setAll(true);
                        trackAccept();
                        // Cleared before the listener runs, so the listener may call show again
                        // straight away.
                        shown = false;
                        listener.onConsentMapUpdated(consentMap);
                        break;
                    }
                    // Save keeps the map exactly as built up by earlier CHANGE_MAP broadcasts.
                    case Action.PRIVACY_POLICY_DIALOG_SAVE_BUTTON_CLICK: {
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                        trackSave();
                        shown = false;
                        listener.onConsentMapUpdated(consentMap);
                        break;
                    }
                    case Action.PRIVACY_POLICY_DIALOG_BACK_BUTTON_CLICK: {
                        trackBack();
                        break;
                    }
                    case Action.PRIVACY_POLICY_DIALOG_CONSENTS_SCREEN_SHOWN: {
                        startConsentsView();
                        break;
                    }
                    case Action.PRIVACY_POLICY_DIALOG_PRIVACY_SCREEN_SHOWN: {
                        startPrivacyView();
                        break;
                    }
                    case Action.PRIVACY_POLICY_DIALOG_MORE_INFO_BUTTON_CLICK: {
                        trackMoreInfoClick();
                        break;
                    }
                    case Action.PRIVACY_POLICY_CHANGE_MAP: {
                        // Both key and value extras are required; a broadcast missing either
                        // leaves the map and the record unchanged.
                        if (intent.hasExtra(IntentExtra.MAP_KEY) && intent.hasExtra(IntentExtra.MAP_VALUE)) {
                            WeldaTor.ConsentItem consentItem = (WeldaTor.ConsentItem) intent.getSerializableExtra(IntentExtra.MAP_KEY);
                            boolean value = intent.getBooleanExtra(IntentExtra.MAP_VALUE, false);
                            consentMap.put(consentItem, value);
                            trackConsentChange(consentItem, value);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    // view ids: 0 privacy policy view, 1 consents view

    private void trackAccept() {
        // Action codes used by the tracking methods: 0 terms click, 1 more info, 2 back, 3 accept,
        // 4 save, 5/6 customization on/off, 7/8 analysis on/off. Accept is recorded only when the
        // last view is the privacy view. An accept while the consents view is last is neither
        // recorded nor uploaded.
        ApiClient.UserTrackedActivityModel.ViewModel lastView = trackedActivityModel.views.get(trackedActivityModel.views.size() - 1);
        if (lastView.id != 0)
            return;
        ApiClient.UserTrackedActivityModel.ActionModel actionModel = new ApiClient.UserTrackedActivityModel.ActionModel(3);
        lastView.actions.add(actionModel);
        lastView.endedAt = System.currentTimeMillis();

        uploadTrackedActivity();
    }

    private void trackSave() {
        // Save is recorded only on the consents view; it closes that view and uploads the whole
        // record.
        ApiClient.UserTrackedActivityModel.ViewModel lastView = trackedActivityModel.views.get(trackedActivityModel.views.size() - 1);
        if (lastView.id != 1)
            return;
        ApiClient.UserTrackedActivityModel.ActionModel actionModel = new ApiClient.UserTrackedActivityModel.ActionModel(4);
        lastView.actions.add(actionModel);
        lastView.endedAt = System.currentTimeMillis();

        uploadTrackedActivity();
    }

    private void startPrivacyView() {
        // Each screen-shown broadcast appends a new view. For example, privacy, then consents,
        // then back to privacy yields three entries, and later actions attach to the newest.
        ApiClient.UserTrackedActivityModel.ViewModel viewModel = new ApiClient.UserTrackedActivityModel.ViewModel(0);
        trackedActivityModel.views.add(viewModel);
    }

    private void startConsentsView() {
        ApiClient.UserTrackedActivityModel.ViewModel viewModel = new ApiClient.UserTrackedActivityModel.ViewModel(1);
        trackedActivityModel.views.add(viewModel);
    }

    private void trackBack() {
        // Back is recorded only on the consents view and closes it, but nothing is uploaded until
        // accept or save.
        ApiClient.UserTrackedActivityModel.ViewModel lastView = trackedActivityModel.views.get(trackedActivityModel.views.size() - 1);
        if (lastView.id != 1)
            return;
        ApiClient.UserTrackedActivityModel.ActionModel actionModel = new ApiClient.UserTrackedActivityModel.ActionModel(2);
        lastView.actions.add(actionModel);
        lastView.endedAt = System.currentTimeMillis();
    }

    private void trackTermsClick() {
        // Terms clicks on the privacy view add an action without setting an end time, so the view
        // stays open.
        ApiClient.UserTrackedActivityModel.ViewModel lastView = trackedActivityModel.views.get(trackedActivityModel.views.size() - 1);
        if (lastView.id != 0)
            return;
        ApiClient.UserTrackedActivityModel.ActionModel actionModel = new ApiClient.UserTrackedActivityModel.ActionModel(0);
        lastView.actions.add(actionModel);
    }

    private void trackMoreInfoClick() {
        int viewId = 0;
        ApiClient.UserTrackedActivityModel.ViewModel lastView = trackedActivityModel.views.get(trackedActivityModel.views.size() - 1);
        // More info is counted only on the privacy view, and unlike a terms click it also stamps
        // the view's end time.
        if (lastView.id != viewId)
            return;
        ApiClient.UserTrackedActivityModel.ActionModel actionModel = new ApiClient.UserTrackedActivityModel.ActionModel(1);
        lastView.actions.add(actionModel);
        lastView.endedAt = System.currentTimeMillis();
    }

    private void trackConsentChange(WeldaTor.ConsentItem consentItem, boolean enabled) {
        // Toggles count only on the consents view. The code depends on item and state: enabling
        // ANALYSIS gives 7 and disabling CUSTOMIZATION_AND_ADTARGETING gives 6.
        ApiClient.UserTrackedActivityModel.ViewModel lastView = trackedActivityModel.views.get(trackedActivityModel.views.size() - 1);
        if (lastView.id != 1)
            return;
        ApiClient.UserTrackedActivityModel.ActionModel actionModel = null;
        switch (consentItem) {
            case ANALYSIS: {
                actionModel = new ApiClient.UserTrackedActivityModel.ActionModel(enabled
                        ? 7
                        : 8);
                break;
            }
            case CUSTOMIZATION_AND_ADTARGETING: {
                actionModel = new ApiClient.UserTrackedActivityModel.ActionModel(enabled
                        ? 5
                        : 6);
                break;
            }
        }
        lastView.actions.add(actionModel);
    }

    private void uploadTrackedActivity() {
        // Stamps the session end, then sends the record through the operations endpoint. The
        // result is only logged, with no retry.
        trackedActivityModel.endedAt = System.currentTimeMillis();
        apiClient.performCallback(((ApiClient.IOperationsApi) apiClient.getApi(ApiClient.ApiEndpoint.OPERATIONS)).uploadPrivacyPolicyTrackedActivity(trackedActivityModel), new ApiClient.ResponseCallback<Void>() {
            @Override
            public void onResponse(ApiClient.ApiResponse<Void> response) {
                if (response.isSuccess()) {
                    Logger.info("PRIVACY-POLICY", "Analytics model correctly uploaded");
                } else {
                    Logger.info("PRIVACY-POLICY", "Error occurred during analytics model upload, error: " + response.errorBody);
                }
            }
        });
    }

    interface PrivacyPolicyListener {
        void onConsentMapUpdated(ConsentMap consentMap);
    }

    static class PrivacyPolicyViewConfig extends ViewConfig {
        String privacyLink;
        String body;
        String moreInfoLabel;

        PrivacyPolicyViewConfig(Context context) {
            // Reads from the fixed PrivacyPolicyViewStyle; each attribute missing from it falls
            // back to a built-in default.
            TypedArray typedArray = context.obtainStyledAttributes(R.style.PrivacyPolicyViewStyle, R.styleable.PrivacyPolicyView);
            logoResId = typedArray.getResourceId(R.styleable.PrivacyPolicyView_privacyLogoSrc, R.drawable.ic_gu_default_privacy_policy_logo);
            title = typedArray.hasValue(R.styleable.PrivacyPolicyView_privacyTitle) ? typedArray.getString(R.styleable.PrivacyPolicyView_privacyTitle) : context.getString(R.string.privacy_policy_default_title);
            // Unlike the consents config, a missing subtitle here stays null rather than using a
            // default string.
            subtitle = typedArray.hasValue(R.styleable.PrivacyPolicyView_privacySubtitle) ? typedArray.getString(R.styleable.PrivacyPolicyView_privacySubtitle) : null;
            backgroundColor = typedArray.getColor(R.styleable.PrivacyPolicyView_privacyViewBackground, Color.WHITE);
            acceptButtonColor = typedArray.getColor(R.styleable.PrivacyPolicyView_privacyAcceptButtonBackground, Color.BLACK);
            acceptButtonTextColor = typedArray.getColor(R.styleable.PrivacyPolicyView_privacyAcceptButtonTextColor, Color.WHITE);
            textColor = typedArray.getColor(R.styleable.PrivacyPolicyView_privacyTextColor, Color.BLACK);
            // The HTML is parsed and then flattened with toString, so the stored body is plain
            // text with markup dropped.
            body = Html.fromHtml(typedArray.hasValue(R.styleable.PrivacyPolicyView_privacyBody) ? typedArray.getText(R.styleable.PrivacyPolicyView_privacyBody).toString() : context.getString(R.string.privacy_policy_default_body)).toString();
            privacyLink = resolveUrl(typedArray.getString(R.styleable.PrivacyPolicyView_privacyPolicyLink), context.getString(R.string.privacy_policy_default_privacy_link));
            acceptButtonText = context.getString(R.string.privacy_policy_default_accept_button);
            moreInfoLabel = context.getString(R.string.privacy_policy_default_more_info);
            // Recycled only after every attribute is read; reading after this point would fail.
            typedArray.recycle();
        }

        private String resolveUrl(String str, String fallback) {
            if (str == null || str.isEmpty() || !Patterns.WEB_URL.matcher(str).matches())
                return fallback;
            return str.startsWith("http") ? str : "http://" + str;
        }
    }

    static class ConsentsViewConfig extends ViewConfig {
        ConsentsViewConfig(Context context) {
            // Reads from the fixed ConsentsViewStyle, falling back to built-in defaults for each
            // missing attribute, including the subtitle.
            TypedArray typedArray = context.obtainStyledAttributes(R.style.ConsentsViewStyle, R.styleable.ConsentsView);
            logoResId = typedArray.getResourceId(R.styleable.ConsentsView_consentsLogoSrc, R.drawable.ic_gu_default_privacy_policy_logo);
            title = typedArray.hasValue(R.styleable.ConsentsView_consentsTitle) ? typedArray.getString(R.styleable.ConsentsView_consentsTitle) : context.getString(R.string.privacy_policy_default_consents_title);
            subtitle = typedArray.hasValue(R.styleable.ConsentsView_consentsSubtitle) ? typedArray.getString(R.styleable.ConsentsView_consentsSubtitle) : context.getString(R.string.privacy_policy_default_consents_subtitle);
            backgroundColor = typedArray.getColor(R.styleable.ConsentsView_consentsViewBackground, Color.WHITE);
            acceptButtonColor = typedArray.getColor(R.styleable.ConsentsView_consentsAcceptButtonBackground, Color.BLACK);
            acceptButtonTextColor = typedArray.getColor(R.styleable.ConsentsView_consentsAcceptButtonTextColor, Color.WHITE);
            textColor = typedArray.getColor(R.styleable.ConsentsView_consentsTextColor, Color.BLACK);
            acceptButtonText = context.getString(R.string.privacy_policy_default_consents_accept_button);
            typedArray.recycle();
        }
    }

    /**
     * Serializable so instances can be put into the activity intent as extras.
     */
    abstract static class ViewConfig implements Serializable {
        @DrawableRes
        Integer logoResId;
        String title;
        @Nullable
        String subtitle;
        String acceptButtonText;
        Integer backgroundColor;
        Integer acceptButtonColor;
        Integer acceptButtonTextColor;
        Integer textColor;
    }

    /**
     * Extra keys shared between this controller and the activity for data passed in both
     * directions.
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
     * Broadcast action strings. createIntentFilter reads every String field here, so the receiver
     * listens for all of them.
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
}
