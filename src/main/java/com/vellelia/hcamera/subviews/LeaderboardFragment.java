/*
 * Extends the live feed to show a contest leaderboard, with a header button that names the contest
 * shown. It also reuses the parent's request, list and report flow. The contest shown is the
 * chosen one when selectedContest is set, otherwise the current one, which is fetched once with
 * the first successful answer. Each request updates the header, and each answer updates it again
 * on the UI thread, after the parent's posted list replacement.
 */
package com.vellelia.hcamera.subviews;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.activities.SelectContestActivity;
import com.vellelia.hcamera.datamodels.CurrentContestData;
import com.vellelia.hcamera.parsers.ContestParser;
import com.vellelia.hcamera.utils.SharedInfo;

/**
 * The leaderboard of the current contest, or of another one chosen in SelectContestActivity
 * through the list's header. The answer to a report is shown as dialog 601. When a chosen contest
 * has no entries, dialog 603 offers the current contest's leaderboard again.
 */
public class LeaderboardFragment extends LiveFeedFragment {

	/**
	 * The request is started through the activity, so the activity receives the result and must
	 * pass the contest on to updateLeaderBoardList.
	 */
	private static final int REQUEST_SELECT_CONTEST = 1;

	/** The contest chosen in SelectContestActivity; null shows the current contest. */
	CurrentContestData selectedContest;
	/** Fetched with the first leaderboard, for the header. */
	CurrentContestData currentContest;

	Button btSelectContest;

	/**
	 * @param isCurrentContest true goes back from a chosen contest to the current one
	 */
	public void callLeaderboardFeedService(String username_contest, boolean isCache,
			boolean isCurrentContest) {
		this.username_contest = username_contest;
		if (isCurrentContest) {
			// The choice is cleared before the URL is built, so this request has no contest_id and
			// loads the current contest.
			selectedContest = null;
		}
		String feedUrl = SharedInfo.URL_CONTEST_LEADERBOARD + "?username=" + username_contest;
		if (selectedContest != null) {
			// Only a chosen contest adds contest_id. Without it, the server's default leaderboard
			// is requested.
			feedUrl += "&contest_id=" + selectedContest.getId();
		}
		// The header changes before the answer arrives, so it names the requested contest at once.
		updateContestHeader();
		callFeedService(feedUrl, isCache);
	}

	/**
	 * Shows the leaderboard of the contest chosen in SelectContestActivity.
	 */
	public void updateLeaderBoardList(CurrentContestData contest) {
		selectedContest = contest;
		// The choice may be served from the cache. A refresh bypasses the cache instead.
		callLeaderboardFeedService(username_contest, true, false);
	}

	@Override
	public void refreshReportList() {
		// A refresh keeps any chosen contest, because isCurrentContest is false.
		callLeaderboardFeedService(username_contest, false, false);
	}

	@Override
	int getFeedType() {
		// Type 2 makes ContestParser read leaderboard entries instead of the live feed's type 1.
		return 2;
	}

	@Override
	int getReportDialogCode() {
		return 601;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The parent stores the inflater and inflates the list layout. The header is added to that
		// view.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The header names the contest shown; with more than one contest it opens the picker. It
		// is added before ListFragment sets the adapter.
		btSelectContest = new Button(fragAct);
		btSelectContest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CurrentContestData shown = getShownContest();
				Intent intent = new Intent(fragAct, SelectContestActivity.class);
				intent.putExtra("current_contest_name", shown != null ? shown.getTitle() : "");
				intent.putExtra("current_contest_date", shown != null ? shown.getEndDateText() : "");
				fragAct.startActivityForResult(intent, REQUEST_SELECT_CONTEST);
			}
		});
		((ListView) v.findViewById(android.R.id.list)).addHeaderView(btSelectContest);
		// The header is filled in here as well, because feed calls made before this point skipped
		// updateContestHeader while the button was null.
		updateContestHeader();
		return v;
	}

	@Override
	public void onHttpSuccess(String data, String connectionKey) {
		if (currentContest == null) {
			// The current contest is fetched only while it is still null, so only the first
			// successful answer fetches it. If the fetch returns null, the next answer tries
			// again.
			currentContest = ContestParser.getCurrentContest();
		}
		super.onHttpSuccess(data, connectionKey);
		fragAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs after the list posted by super.onHttpSuccess is in place.
				boolean isEmptyChosenContest = selectedContest != null
						&& (contestList == null || contestList.isEmpty());
				updateContestHeader();
				if (isEmptyChosenContest) {
					// Dialog code 603 lets the activity, on confirm, reload the current contest.
					fragAct.showConfirmDialog(
							fragAct.getString(R.string.leaderboard_no_entries, selectedContest.getTitle()),
							fragAct.getString(R.string.ok), fragAct.getString(R.string.cancel),
							null, 603);
				}
			}
		});
	}

	CurrentContestData getShownContest() {
		return selectedContest != null ? selectedContest : currentContest;
	}

	void updateContestHeader() {
		// The button does not exist before onCreateView, so early calls do nothing.
		if (btSelectContest == null) {
			return;
		}
		CurrentContestData shown = getShownContest();
		btSelectContest.setText(shown != null ? shown.getTitle() + "\n" + shown.getEndDateText()
				: fragAct.getString(R.string.contests));
		// The picker is enabled only when there is more than one contest. For example,
		// amountOfContests of 1 disables the header.
		btSelectContest.setEnabled(SharedInfo.amountOfContests > 1);
	}
}
