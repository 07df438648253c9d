/*
 * Shows one page of the tutorial. newInstance stores the layout resource and the slide index in
 * the arguments bundle, and onCreate reads them back. onCreateView inflates that layout and fills
 * the title, description and image from three parallel arrays indexed by the slide index. An
 * optional action button is set up by setActionButton, which must be called before the view is
 * created, because onCreateView decides the button's visibility from its fields.
 */
package com.quadatra.alarm.reminderAlertv1.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quadatra.alarm.reminderAlertv1.MyApplication;
import com.quadatra.alarm.reminderAlertv1.R;

public class TutorialSlide extends Fragment {
    /**
     * Argument keys that carry the layout and slide index through the fragment's arguments bundle.
     */
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";
    private static final String ARG_SLIDE_ID = "slideId";

    private int layoutResId;
    private int slideId;

    private Button actionButton;
    private View.OnClickListener actionButtonOnClick;
    private boolean showActionButton = false;
    /**
     * Read from the application context while the instance is being constructed, so
     * MyApplication.applicationContext must already be set; setActionButton replaces it.
     */
    private String actionButtonText = MyApplication.applicationContext.getString(R.string.tutorial_try);

    /**
     * The three arrays run in parallel with six entries each, so slideId must be 0 to 5; for
     * example, slideId 3 picks the fourth title, description and image. Any other index throws
     * ArrayIndexOutOfBoundsException in onCreateView.
     */
    private int[] titleResIds = { R.string.tutorial_slide_1_title, R.string.tutorial_slide_2_title, R.string.tutorial_slide_3_title, R.string.tutorial_slide_4_title, R.string.tutorial_slide_5_title, R.string.tutorial_slide_6_title };
    private int[] descriptionResIds = { R.string.tutorial_slide_1_description, R.string.tutorial_slide_2_description, R.string.tutorial_slide_3_description, R.string.tutorial_slide_4_description, R.string.tutorial_slide_5_description, R.string.tutorial_slide_6_description };
    /**
     * Slides 0 and 1 share the same image.
     */
    private int[] imageResIds = { R.drawable.tut_notification, R.drawable.tut_notification, R.drawable.tut_notes, R.drawable.tut_facebook, R.drawable.tut_permissions, R.drawable.tut_cards };

    /**
     * Values go into arguments rather than fields so they survive when the system recreates the
     * fragment through its no-argument constructor.
     */
    public static TutorialSlide newInstance(int layoutResId, int slideId) {
        TutorialSlide tutorialSlide = new TutorialSlide();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        args.putInt(ARG_SLIDE_ID, slideId);
        tutorialSlide.setArguments(args);

        return tutorialSlide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, layoutResId and slideId keep their default of 0.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
            slideId = getArguments().getInt(ARG_SLIDE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, container, false);

        TextView titleTextView = view.findViewById(R.id.tv_title);
        // The typeface is loaded from assets again on every view creation.
        Typeface typeFace = Typeface.createFromAsset(MyApplication.applicationContext.getAssets(),"fonts/Roboto-Light.ttf");
        titleTextView.setTypeface(typeFace);
        titleTextView.setText(getString(titleResIds[slideId]));

        TextView descriptionTextView = view.findViewById(R.id.tv_description);
        descriptionTextView.setText(getString(descriptionResIds[slideId]));

        ImageView imageView = view.findViewById(R.id.iv_image);
        // Set as the background, so the drawable is stretched to the ImageView's bounds.
        imageView.setBackgroundResource(imageResIds[slideId]);

        actionButton = view.findViewById(R.id.btn_action);
        // The button settings live only in fields, so a fragment recreated by the system shows no
        // button unless setActionButton is called on it again before its view is created.
        if (!showActionButton) {
            actionButton.setVisibility(View.GONE);
        } else {
          initializeActionButton();
        }

        return view;
    }

    private void initializeActionButton() {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(actionButtonOnClick);
        actionButton.setText(actionButtonText);
    }

    /**
     * Returns this so it can be chained onto newInstance, as in newInstance(layout,
     * 5).setActionButton(label, listener).
     */
    public TutorialSlide setActionButton(String buttonLabel, View.OnClickListener onClick) {
        this.actionButtonOnClick = onClick;
        this.showActionButton = true;
        this.actionButtonText = buttonLabel;
        return this;
    }
}
