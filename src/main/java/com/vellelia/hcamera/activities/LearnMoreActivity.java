/*
 * Shows one scrolling page of text built in code, with no layout file.
 */
package com.vellelia.hcamera.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelia.hcamera.R;

/**
 * Info page about sharing to MyLife, opened from the share screen.
 */
public class LearnMoreActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 16 dp in pixels, truncated: a density of 2.0 gives 32 and 1.5 gives 24.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		TextView tvLearnMore = new TextView(this);
		tvLearnMore.setPadding(padding, padding, padding, padding);
		tvLearnMore.setText(R.string.learn_more_mylife);
		// The ScrollView lets the text run past the screen height.
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(tvLearnMore);
		setContentView(scrollView);
	}
}
