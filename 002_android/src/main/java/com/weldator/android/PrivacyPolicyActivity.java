/*
 * Shows a two-page privacy screen, with a policy page and a consents page held in a ViewFlipper,
 * built from serializable intent extras. Every user action is reported through broadcasts limited
 * to this app's package. onCreate must run initFields first, because it loads the flipper, the
 * page indexes and the configs, and only then build both pages and pick the first page. All page
 * changes go through showView, which broadcasts which screen is now shown and then flips. Accept
 * and save broadcast and then finish, while each consent switch click broadcasts its item and new
 * state.
 */
package com.weldator.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class PrivacyPolicyActivity extends Activity {

    /**
     * Duration in milliseconds shared by all four slide animations below.
     */
    private static final int ANIMATION_DURATION_MILLIS = 250;
    /**
     * Moves from one parent width to the right into place. These animations are static, so every
     * instance of the activity shares the same four objects.
     */
    private static final TranslateAnimation slideInFromRight = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f
    ) {{
        setDuration(ANIMATION_DURATION_MILLIS);
    }};
    /**
     * Used with slideOutToRight when going back from consents to the privacy page.
     */
    private static final TranslateAnimation slideInFromLeft = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f
    ) {{
        setDuration(ANIMATION_DURATION_MILLIS);
    }};
    /**
     * Moves the leaving page one parent width to the right, the exit half of the back transition.
     */
    private static final TranslateAnimation slideOutToRight = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f
    ) {{
        setDuration(ANIMATION_DURATION_MILLIS);
    }};
    /**
     * Moves the leaving page one parent width to the left, paired with slideInFromRight for the
     * forward transition.
     */
    private static final TranslateAnimation slideOutToLeft = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f
    ) {{
        setDuration(ANIMATION_DURATION_MILLIS);
    }};

    private ViewFlipper viewFlipper;
    /**
     * The page indexes are looked up from the layout's children rather than fixed, so they follow
     * the order of views in the layout.
     */
    private int privacyViewIndex;
    private int consentsViewIndex;
    /**
     * Configs read from intent extras; they stay null if the caller did not supply the extra.
     */
    private PrivacyPolicyController.PrivacyPolicyConfig privacyExtraBundle;
    private PrivacyPolicyController.ConsentsConfig consentsExtraBundle;
    private ConsentMap consentsMap;
    /**
     * Set only by showInitialView and otherwise left false, which also blocks Back on the consents
     * page.
     */
    private boolean enableBackButtonFromConsentsView;

    /**
     * Must run after setContentView, because findViewById searches the content view. indexOfChild
     * gives -1 when the view is not a direct child of the flipper.
     */
    private void initFields() {
        privacyExtraBundle = (PrivacyPolicyController.PrivacyPolicyConfig) getIntent().getSerializableExtra("PRIVACY_EXTRA_BUNDLE");
        consentsExtraBundle = (PrivacyPolicyController.ConsentsConfig) getIntent().getSerializableExtra("CONSENTS_EXTRA_BUNDLE");
        consentsMap = (ConsentMap) getIntent().getSerializableExtra("CONSENTS_MAP");
        viewFlipper = findViewById(R.id.view_flipper);
        privacyViewIndex = viewFlipper.indexOfChild(findViewById(R.id.privacy_policy_view));
        consentsViewIndex = viewFlipper.indexOfChild(findViewById(R.id.consents_view));
    }

    /**
     * Sends the consent item and its new state without changing consentsMap here. setPackage
     * limits delivery to receivers inside this app.
     */
    private void handleMapValueChanged(WeldaTor.ConsentItem key, boolean value) {
        final Intent intent = new Intent("com.weldator.android.PRIVACY_POLICY_CHANGE_MAP");
        intent.putExtra("MAP_KEY", key);
        intent.putExtra("MAP_VALUE", value);
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }

    /**
     * Sends nothing when the index matches neither page.
     */
    private void handleDisplayedChild(final int displayedChild) {
        Intent intent = null;
        if (displayedChild == privacyViewIndex) {
            intent = new Intent("com.weldator.android.PRIVACY_POLICY_DIALOG_PRIVACY_SCREEN_SHOWN");
        }
        if (displayedChild == consentsViewIndex) {
            intent = new Intent("com.weldator.android.PRIVACY_POLICY_DIALOG_CONSENTS_SCREEN_SHOWN");
        }
        if (intent != null) {
            intent.setPackage(this.getPackageName());
            this.sendBroadcast(intent);
        }
    }

    /**
     * The broadcast goes out before finish closes the screen.
     */
    private void handleAcceptButtonClick() {
        final Intent intent = new Intent("com.weldator.android.PRIVACY_POLICY_DIALOG_ACCEPT_BUTTON_CLICK");
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
        finish();
    }

    private void handleSaveButtonClick() {
        final Intent intent = new Intent("com.weldator.android.PRIVACY_POLICY_DIALOG_SAVE_BUTTON_CLICK");
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
        finish();
    }

    /**
     * Only reports the event; onBackPressed performs the page change itself.
     */
    private void handleBackButtonClick() {
        final Intent intent = new Intent("com.weldator.android.PRIVACY_POLICY_DIALOG_BACK_BUTTON_CLICK");
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }

    private void handleMoreInfoButtonClick() {
        final Intent intent = new Intent("com.weldator.android.PRIVACY_POLICY_DIALOG_MORE_INFO_BUTTON_CLICK");
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }

    private void handleTermsAndConditionsButtonClick() {
        final Intent intent = new Intent("com.weldator.android.PRIVACY_POLICY_DIALOG_TERMS_AND_CONDITIONS_BUTTON_CLICK");
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }

    /**
     * Broadcasts first, then flips. Null animations, as passed by showInitialView, make the change
     * instant.
     */
    private void showView(final int displayedChild, final Animation inAnimation, final Animation outAnimation) {
        handleDisplayedChild(displayedChild);

        viewFlipper.setInAnimation(inAnimation);
        viewFlipper.setOutAnimation(outAnimation);
        viewFlipper.setDisplayedChild(displayedChild);
    }

    /**
     * Any VIEW_TO_SHOW value other than the two cases keeps the privacy page and leaves the back
     * flag false.
     */
    private void showInitialView() {
        final String viewToShow = getIntent().getStringExtra("VIEW_TO_SHOW");
        int indexToShow = privacyViewIndex;

        switch (viewToShow) {
            case ("CONSENTS"):
                indexToShow = consentsViewIndex;
                // Opened straight on consents, there is no privacy page to go back to, so Back is
                // disabled.
                enableBackButtonFromConsentsView = false;
                break;
            case ("PRIVACY"):
                indexToShow = privacyViewIndex;
                enableBackButtonFromConsentsView = true;
                break;
        }

        showView(indexToShow, null, null);
    }

    /**
     * Both pages share the logo, title, subtitle and ok_button ids, so this fills them from either
     * config. Each caller attaches the button's click action itself.
     */
    private void initCommonViews(final View view, final PrivacyPolicyController.ViewConfig toUse) {
        if (view == null) {
            return;
        }
        view.setBackgroundColor(toUse.backgroundColor);

        final ImageView logo = view.findViewById(R.id.logo);
        logo.setImageResource(toUse.logoResId);

        final TextView title = view.findViewById(R.id.title);
        title.setText(toUse.title);
        title.setTextColor(toUse.textColor);

        final TextView subtitle = view.findViewById(R.id.subtitle);
        // A null or empty subtitle is hidden with GONE so it takes no layout space, and its colour
        // is only applied when shown.
        if (toUse.subtitle == null || toUse.subtitle.isEmpty()) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(toUse.subtitle);
            subtitle.setTextColor(toUse.textColor);
        }
        final Button okButton = view.findViewById(R.id.ok_button);
        okButton.setText(toUse.buttonText);
        okButton.setBackgroundColor(toUse.buttonBackgroundColor);
        okButton.setTextColor(toUse.buttonTextColor);
    }

    private void initPrivacyView() {
        // getChildAt returns null for an index out of range, such as -1 when the layout lacks this
        // page, so setup is skipped.
        final View privacyView = viewFlipper.getChildAt(privacyViewIndex);
        if (privacyView == null) {
            return;
        }
        initCommonViews(privacyView, privacyExtraBundle);

        final Button acceptButton = privacyView.findViewById(R.id.ok_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAcceptButtonClick();
            }
        });

        final TextView body = privacyView.findViewById(R.id.body);
        body.setText(privacyExtraBundle.body);
        body.setTextColor(privacyExtraBundle.textColor);

        final TextView termsAndConditionView = privacyView.findViewById(R.id.privacy_terms);
        termsAndConditionView.setVisibility(View.VISIBLE);
        // A fixed string resource rendered as HTML, always black whatever textColor the config
        // holds.
        termsAndConditionView.setText(Html.fromHtml(getString(R.string.privacy_policy_default_terms_and_conditions)));
        termsAndConditionView.setTextColor(Color.BLACK);
        termsAndConditionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleTermsAndConditionsButtonClick();
                // The click is broadcast before the terms URL from the config is opened in an
                // external viewer.
                final Uri uri = Uri.parse(privacyExtraBundle.termsUrl);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        final TextView consentsButton = privacyView.findViewById(R.id.consent_button);
        consentsButton.setText(privacyExtraBundle.consentButtonText);
        consentsButton.setTextColor(Color.BLACK);
        consentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleMoreInfoButtonClick();
                // Forward move: consents enters from the right while the privacy page leaves to
                // the left.
                showView(consentsViewIndex, slideInFromRight, slideOutToLeft);
            }
        });
    }

    private void initConsentView() {
        final View consentsView = viewFlipper.getChildAt(consentsViewIndex);
        if (consentsView == null) {
            return;
        }
        // The save action is attached below, because the shared ok_button does different things on
        // each page.
        initCommonViews(consentsView, consentsExtraBundle);

        final Button saveButton = consentsView.findViewById(R.id.ok_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSaveButtonClick();
            }
        });
        final LinearLayout consentRowContainer = consentsView.findViewById(R.id.consent_row_container);
        // Clearing first keeps the container at exactly one row per map entry.
        consentRowContainer.removeAllViews();
        // Counts down to zero so that the last row is shown without a divider
        int mapSize = consentsMap.getEntries().size() - 1;

        for (Map.Entry<WeldaTor.ConsentItem, Boolean> entry : consentsMap.getEntries()) {
            final WeldaTor.ConsentItem key = entry.getKey();
            final ConsentRowView consentRowView = new ConsentRowView(this);
            consentRowView.setTitle(getString(key.titleResId));
            // With 3 entries, mapSize starts at 2, so rows one and two show a divider (2, 1) and
            // row three, at 0, does not.
            consentRowView.setDividerVisible(mapSize != 0);
            consentRowView.setSubtitle(getString(key.subtitleResId));
            // Setting the initial state does not broadcast, since the row's listener reacts only
            // to clicks.
            consentRowView.setChecked(entry.getValue());
            consentRowView.setTitleColor(consentsExtraBundle.textColor);
            consentRowView.setSubtitleColor(consentsExtraBundle.textColor);
            consentRowView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // key is a final local per iteration, so each row reports its own item.
                    handleMapValueChanged(key, b);
                }
            });
            consentRowContainer.addView(consentRowView);
            --mapSize;
        }
    }

    /**
     * The inflated layout must exist before initFields looks up views, and both pages must be
     * built before the first one is shown.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gu_activity_privacy_1567392843);
        initFields();
        initPrivacyView();
        initConsentView();
        showInitialView();
    }

    @Override
    public void onBackPressed() {
        // Back only works on the consents page when it was reached from the privacy page. Every
        // other Back press does nothing, because the superclass handler is never called, so the
        // screen can't be closed with Back.
        if (viewFlipper.getDisplayedChild() == consentsViewIndex && enableBackButtonFromConsentsView) {
            handleBackButtonClick();
            showView(privacyViewIndex, slideInFromLeft, slideOutToRight);
        }
    }

    /**
     * One consent row, with title, subtitle, switch and divider, created with the activity as its
     * context.
     */
    private class ConsentRowView extends FrameLayout {

        private TextView titleView;
        private TextView subtitleView;
        private View dividerView;
        private Switch consentSwitch;

        private ConsentRowView(@NonNull Context context) {
            super(context);
            initViews();
        }

        /**
         * Inflates straight into this FrameLayout, so the lookups below find the row's own
         * children.
         */
        private void initViews() {
            final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            layoutInflater.inflate(R.layout.gu_view_consent_row_8456763109, this);
            titleView = findViewById(R.id.title);
            subtitleView = findViewById(R.id.subtitle);
            dividerView = findViewById(R.id.divider);
            consentSwitch = findViewById(R.id.consent_switch);
        }

        private void setTitle(final String title) {
            titleView.setText(title);
        }

        private void setSubtitle(final String subtitle) {
            subtitleView.setText(subtitle);
        }

        private void setDividerVisible(final boolean visible) {
            dividerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private void setTitleColor (final @ColorInt int color) {
            titleView.setTextColor(color);
        }

        private void setSubtitleColor(final @ColorInt int color) {
            subtitleView.setTextColor(color);
        }

        private void setChecked(final boolean checked) {
            consentSwitch.setChecked(checked);
        }

        /**
         * Although it takes a change listener, it is driven by clicks on the switch and reads
         * isChecked after the click has toggled it. Calls to setChecked never invoke it, and
         * calling this again replaces the earlier click listener.
         */
        private void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            consentSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCheckedChangeListener.onCheckedChanged(consentSwitch, consentSwitch.isChecked());
                }
            });
        }
    }
}
