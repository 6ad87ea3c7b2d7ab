/*
 * Shows a two-screen privacy dialog inside a ViewFlipper: a privacy policy screen and a consents
 * screen with one switch row per consent entry. onCreate reads three serializable extras from the
 * launching intent, styles both screens from their view configs, builds the consent rows, and then
 * picks the first screen from the "VIEW_TO_SHOW" extra. Each user action (screen shown, accept,
 * save, back, more info, terms link, switch toggled) is reported as a local broadcast, and the
 * activity itself never writes to consentsMap. Accept and save also finish the activity.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;

public class PrivacyPolicyActivity extends Activity {

    /**
     * Duration shared by all four slide animations, so each screen transition lasts 250 ms.
     */
    private static final int ANIMATION_DURATION_MILLIS = 250;
    /**
     * Moves from one parent width to the right (1f) to 0, so the consents screen slides in
     * leftward after "more info". The instance initializer sets the duration when the animation is
     * built.
     */
    private static final TranslateAnimation slideInFromRight = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT, 1f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0f
    ) {{
        setDuration(ANIMATION_DURATION_MILLIS);
    }};
    /**
     * Mirror of slideInFromRight, from -1f to 0; the privacy screen re-enters this way when back
     * is pressed on the consents screen.
     */
    private static final TranslateAnimation slideInFromLeft = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT, -1f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0f
    ) {{
        setDuration(ANIMATION_DURATION_MILLIS);
    }};
    /**
     * Paired with slideInFromLeft on back: the consents screen leaves toward the right.
     */
    private static final TranslateAnimation slideOutToRight = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT, 0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 1f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0f
    ) {{
        setDuration(ANIMATION_DURATION_MILLIS);
    }};
    /**
     * Paired with slideInFromRight on "more info": the privacy screen leaves toward the left.
     */
    private static final TranslateAnimation slideOutToLeft = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT, 0f,
            TranslateAnimation.RELATIVE_TO_PARENT, -1f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0f,
            TranslateAnimation.RELATIVE_TO_PARENT, 0f
    ) {{
        setDuration(ANIMATION_DURATION_MILLIS);
    }};

    private ViewFlipper viewFlipper;
    /**
     * Child positions inside viewFlipper, resolved once in initFields and compared with
     * getDisplayedChild to tell which screen is up.
     */
    private int privacyViewIndex;
    private int consentsViewIndex;

    private PrivacyPolicyController.PrivacyPolicyViewConfig privacyExtraBundle;
    private PrivacyPolicyController.ConsentsViewConfig consentsExtraBundle;
    private ConsentMap consentsMap;
    /**
     * Set only by showInitialView: true when opened on the privacy screen, false when opened
     * directly on consents, so back navigation exists only if consents was reached from privacy.
     */
    private boolean enableBackButtonFromConsentsView;

    private void initFields() {
        // The extra keys are the contract with whatever starts this activity; a missing extra
        // yields null here.
        privacyExtraBundle = (PrivacyPolicyController.PrivacyPolicyViewConfig) getIntent().getSerializableExtra("PRIVACY_EXTRA_BUNDLE");
        consentsExtraBundle = (PrivacyPolicyController.ConsentsViewConfig) getIntent().getSerializableExtra("CONSENTS_EXTRA_BUNDLE");
        consentsMap = (ConsentMap) getIntent().getSerializableExtra("CONSENTS_MAP");
        viewFlipper = findViewById(R.id.view_flipper);
        // indexOfChild gives -1 when the view is not a direct child, and getChildAt(-1) then
        // returns null, which makes the matching init method return early.
        privacyViewIndex = viewFlipper.indexOfChild(findViewById(R.id.privacy_policy_view));
        consentsViewIndex = viewFlipper.indexOfChild(findViewById(R.id.consents_view));
    }

    /**
     * Sends the changed consent as MAP_KEY and MAP_VALUE extras; the local consentsMap keeps its
     * original values.
     */
    private void handleMapValueChanged(WeldaTor.ConsentItem key, boolean newValue) {
        Intent intent = new Intent("com.weldator.android.PRIVACY_POLICY_CHANGE_MAP");
        intent.putExtra("MAP_KEY", key);
        intent.putExtra("MAP_VALUE", newValue);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Maps a flipper index to its "screen shown" event; an index matching neither screen sends
     * nothing.
     */
    private void handleDisplayedChild(int displayedChildIndex) {
        Intent intent = null;
        if (displayedChildIndex == privacyViewIndex) {
            intent = new Intent("com.weldator.android.PRIVACY_POLICY_DIALOG_PRIVACY_SCREEN_SHOWN");
        }
        if (displayedChildIndex == consentsViewIndex) {
            intent = new Intent("com.weldator.android.PRIVACY_POLICY_DIALOG_CONSENTS_SCREEN_SHOWN");
        }
        if (intent != null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Reports the accept click, then closes the dialog.
     */
    private void handleAcceptButtonClick() {
        Intent intent = new Intent("com.weldator.android.PRIVACY_POLICY_DIALOG_ACCEPT_BUTTON_CLICK");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    private void handleSaveButtonClick() {
        Intent intent = new Intent("com.weldator.android.PRIVACY_POLICY_DIALOG_SAVE_BUTTON_CLICK");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    /**
     * Only reports the event; the screen switch is done by onBackPressed after this call.
     */
    private void handleBackButtonClick() {
        Intent intent = new Intent("com.weldator.android.PRIVACY_POLICY_DIALOG_BACK_BUTTON_CLICK");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void handleMoreInfoButtonClick() {
        Intent intent = new Intent("com.weldator.android.PRIVACY_POLICY_DIALOG_MORE_INFO_BUTTON_CLICK");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void handleTermsAndConditionsButtonClick() {
        Intent intent = new Intent("com.weldator.android.PRIVACY_POLICY_DIALOG_TERMS_AND_CONDITIONS_BUTTON_CLICK");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Broadcasts first, then sets the animations before switching, because ViewFlipper applies
     * whatever in/out animations are set at the moment the displayed child changes. Passing null
     * for both gives an instant switch, as used for the initial screen.
     */
    private void showView(int displayedChildIndex, Animation inAnimation, Animation outAnimation) {
        handleDisplayedChild(displayedChildIndex);
        viewFlipper.setInAnimation(inAnimation);
        viewFlipper.setOutAnimation(outAnimation);
        viewFlipper.setDisplayedChild(displayedChildIndex);
    }

    private void showInitialView() {
        String viewName = getIntent().getStringExtra("VIEW_TO_SHOW");
        // An unrecognised value keeps the privacy screen and leaves
        // enableBackButtonFromConsentsView at its default false; for example "CONSENTS" shows the
        // consents screen with back disabled.
        int defaultViewIndex = privacyViewIndex;
        switch (viewName) {
            case "PRIVACY":
                defaultViewIndex = privacyViewIndex;
                enableBackButtonFromConsentsView = true;
                break;
            case "CONSENTS":
                defaultViewIndex = consentsViewIndex;
                enableBackButtonFromConsentsView = false;
                break;
        }
        showView(defaultViewIndex, null, null);
    }

    /**
     * Applies the fields common to both screen configs: background, logo, title, optional subtitle
     * and accept button styling. Both screen layouts must contain these ids.
     */
    private void initCommonViews(View currentView, PrivacyPolicyController.ViewConfig extraBundle) {
        if (currentView == null) {
            return;
        }
        currentView.setBackgroundColor(extraBundle.backgroundColor);
        ((ImageView) currentView.findViewById(R.id.logo)).setImageResource(extraBundle.logoResId);
        TextView titleView = currentView.findViewById(R.id.title);
        titleView.setText(extraBundle.title);
        titleView.setTextColor(extraBundle.textColor);
        TextView subtitleView = currentView.findViewById(R.id.subtitle);
        // A null or empty subtitle hides the view entirely (GONE), so it takes no space.
        if (extraBundle.subtitle == null || extraBundle.subtitle.isEmpty()) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(extraBundle.subtitle);
            subtitleView.setTextColor(extraBundle.textColor);
        }
        // Only styles the button; each caller attaches its own click handler because it means
        // accept on one screen and save on the other.
        Button okButton = currentView.findViewById(R.id.ok_button);
        okButton.setText(extraBundle.acceptButtonText);
        okButton.setBackgroundColor(extraBundle.acceptButtonColor);
        okButton.setTextColor(extraBundle.acceptButtonTextColor);
    }

    private void initPrivacyView() {
        View privacyView = viewFlipper.getChildAt(privacyViewIndex);
        if (privacyView == null) {
            return;
        }

        initCommonViews(privacyView, privacyExtraBundle);

        Button okButton = privacyView.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAcceptButtonClick();
            }
        });

        TextView bodyView = privacyView.findViewById(R.id.body);
        bodyView.setText(privacyExtraBundle.body);
        bodyView.setTextColor(privacyExtraBundle.textColor);

        TextView privacyTerms = privacyView.findViewById(R.id.privacy_terms);
        privacyTerms.setVisibility(View.VISIBLE);
        // The terms text comes from a string resource parsed as HTML, and its colour is fixed to
        // black regardless of the config's textColor.
        privacyTerms.setText(Html.fromHtml(getString(R.string.privacy_policy_default_terms_and_conditions)));
        privacyTerms.setTextColor(Color.BLACK);
        privacyTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTermsAndConditionsButtonClick();
                // Opens the privacy link in an external viewer after reporting the click.
                Uri webpage = Uri.parse(privacyExtraBundle.privacyLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });

        TextView consentButton = privacyView.findViewById(R.id.consent_button);
        consentButton.setText(privacyExtraBundle.moreInfoLabel);
        consentButton.setTextColor(Color.BLACK);
        consentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleMoreInfoButtonClick();
                // Reports the click, then slides consents in from the right while privacy leaves
                // to the left; enableBackButtonFromConsentsView stays true here, so back can
                // return.
                showView(consentsViewIndex, slideInFromRight, slideOutToLeft);
            }
        });
    }

    private void initConsentView() {
        View consentView = viewFlipper.getChildAt(consentsViewIndex);
        if (consentView == null) {
            return;
        }

        initCommonViews(consentView, consentsExtraBundle);

        Button okButton = consentView.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSaveButtonClick();
            }
        });

        LinearLayout consentRowContainer = consentView.findViewById(R.id.consent_row_container);
        // Clears earlier rows so that rebuilding the list does not duplicate them.
        consentRowContainer.removeAllViews();
        // Counts down so that the last row gets no divider
        int i = consentsMap.getEntries().size() - 1;
        // Rows follow the iteration order of getEntries. With three entries, i goes 2, 1, 0, so
        // the first two rows show a divider and the third does not.
        for (Map.Entry<WeldaTor.ConsentItem, Boolean> entry : consentsMap.getEntries()) {
            // Final so that the anonymous listener below can capture the item for its broadcast.
            final WeldaTor.ConsentItem consentItem = entry.getKey();
            ConsentRowView consentRow = new ConsentRowView(this);
            consentRow.setTitle(getString(consentItem.titleResId));
            consentRow.setDividerVisible(i != 0);
            consentRow.setSubtitle(getString(consentItem.subtitleResId));
            // Set before the listener is attached, and the listener is click-based anyway, so
            // showing the initial state sends no broadcast.
            consentRow.setChecked(entry.getValue());
            consentRow.setTitleColor(consentsExtraBundle.textColor);
            consentRow.setSubtitleColor(consentsExtraBundle.textColor);
            consentRow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    handleMapValueChanged(consentItem, isChecked);
                }
            });
            consentRowContainer.addView(consentRow);
            i--;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold view_flipper with privacy_policy_view and consents_view as direct
        // children.
        setContentView(R.layout.gu_activity_privacy_1567392843);
        // Must come first: the init methods and showInitialView read the bundles and indexes it
        // fills.
        initFields();
        initPrivacyView();
        initConsentView();

        // Runs after both screens are built so the first "screen shown" broadcast refers to a
        // fully set-up view.
        showInitialView();
    }

    // Back only navigates from the consents view to the privacy view; otherwise it is ignored
    @Override
    public void onBackPressed() {
        // Both checks are needed: the consents screen must be showing and must have been reached
        // from the privacy screen.
        if (viewFlipper.getDisplayedChild() == consentsViewIndex && enableBackButtonFromConsentsView) {
            handleBackButtonClick();
            showView(privacyViewIndex, slideInFromLeft, slideOutToRight);
        }
    }

    /**
     * One consent row: a title, a subtitle, a divider and a switch, inflated into this
     * FrameLayout.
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

        private void initViews() {
            // Inflating with this as the root attaches the row layout's views directly as children
            // of this FrameLayout.
            LayoutInflater.from(getContext()).inflate(R.layout.gu_view_consent_row_8456763109, this);
            titleView = findViewById(R.id.title);
            subtitleView = findViewById(R.id.subtitle);
            dividerView = findViewById(R.id.divider);
            consentSwitch = findViewById(R.id.consent_switch);
        }

        private void setTitle(String titleText) {
            titleView.setText(titleText);
        }

        private void setSubtitle(String subtitleText) {
            subtitleView.setText(subtitleText);
        }

        /**
         * GONE rather than INVISIBLE, so a hidden divider takes no space.
         */
        private void setDividerVisible(boolean showDivider) {
            dividerView.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        }

        private void setTitleColor(@ColorInt int color) {
            titleView.setTextColor(color);
        }

        private void setSubtitleColor(@ColorInt int color) {
            subtitleView.setTextColor(color);
        }

        private void setChecked(boolean checked) {
            consentSwitch.setChecked(checked);
        }

        /**
         * Wires a click listener rather than a checked-change listener, so setChecked calls never
         * fire it and only user taps do. By the time the click handler runs the switch has already
         * toggled, so isChecked is the new value.
         */
        private void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            consentSwitch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCheckedChangeListener.onCheckedChanged(consentSwitch, consentSwitch.isChecked());
                }
            });
        }
    }
}
