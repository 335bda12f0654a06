/*
 * Shows contest entries as a list loaded through a UtilHttpConnection, with this fragment as the
 * HTTP listener. callFeedService builds the address and sends it. onHttpSuccess parses the answer
 * and swaps the list in on the UI thread, where the adapter reads contestList. Each row's report
 * button runs ReportEntry, which calls ReportParser in the background and shows the answer as a
 * dialog. Subclasses change the feed address, the feed type and the dialog code through
 * getFeedType and getReportDialogCode. setCoreFragmentActivity must be called before any view is
 * created or feed requested, since fragAct is used throughout.
 */
package com.vellelia.hcamera.subviews;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.datamodels.ContestDataInfo;
import com.vellelia.hcamera.datamodels.ProfileInfo;
import com.vellelia.hcamera.parsers.ContestParser;
import com.vellelia.hcamera.parsers.ReportParser;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.TimeUtility;

import http.connection.UtilHttpConnection;

import java.util.ArrayList;

/**
 * The contest's live feed: the newest entries, each of which can be reported. The answer to a
 * report is shown as dialog 600, after which ContestMainFragmentActivity calls refreshReportList.
 */
public class LiveFeedFragment extends ListFragment implements UtilHttpConnection.OnHttpListener {

	CoreFragmentActivity fragAct;

	/**
	 * A new connection is made for every request and replaces the previous one here.
	 */
	UtilHttpConnection connection;

	/**
	 * Null until the first answer arrives. While it is null, each request shows the progress
	 * dialog.
	 */
	ArrayList<ContestDataInfo> contestList;
	ContestListAdapter contestListAdapter;

	LayoutInflater inflater;

	/**
	 * Kept so that refreshes and reports use the last username passed to a feed call.
	 */
	String username_contest = "";

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	DisplayImageOptions optionsDisplayImage;

	/**
	 * The last address requested, including its timestamp and cacheRandom suffix.
	 */
	String url;

	/**
	 * The background report listener writes this field, and doInBackground reads it right after
	 * reportParser returns. A report counts as done only if the listener has run by then.
	 */
	int reportCode = 0;

	public void setCoreFragmentActivity(CoreFragmentActivity _activity) {
		this.fragAct = _activity;
	}

	public void callLiveFeedService(String username_contest, boolean isCache) {
		this.username_contest = username_contest;
		// The username is appended as given and only passes through the '|' replacement in
		// callFeedService.
		callFeedService(SharedInfo.URL_CONTEST_LIVE_FEED + "?username=" + username_contest, isCache);
	}

	/**
	 * Reloads the list after a report, bypassing the cache.
	 */
	public void refreshReportList() {
		callLiveFeedService(username_contest, false);
	}

	/** The feed type ContestParser.parseContestLiveFeedInfo reads. */
	int getFeedType() {
		return 1;
	}

	/** The dialog that shows the answer to a report. */
	int getReportDialogCode() {
		return 600;
	}

	/**
	 * Requests the feed at the given address, as MyEntriesFragment does: the progress dialog shows
	 * while there is no list yet, and isCache false clears the cached answer first.
	 */
	void callFeedService(String feedUrl, boolean isCache) {
		// The adapter is created and attached once. Later calls only change contestList and notify
		// it.
		if (contestListAdapter == null) {
			contestListAdapter = new ContestListAdapter();
			setListAdapter(contestListAdapter);
		}

		// Later reloads keep the old list on screen instead of showing the progress dialog.
		if (contestList == null)
			fragAct.showProgressDialog("", fragAct.getString(R.string.loading), false);

		// preprocess url for request
		url = feedUrl.replace("|", "%7C");
		// The timestamp and SharedInfo.cacheRandom are appended after the query, so feedUrl must
		// already hold a '?' query.
		url += "&timestamp=" + MyEntriesFragment.getCurrentTimeStamp();
		url += SharedInfo.cacheRandom;

		connection = ContestParser.getConnectionInstance(fragAct, this, 60000);
		// The key is the runtime class's simple name, so LeaderboardFragment's requests are keyed
		// apart from this class's.
		connection.setURL(url, getClass().getSimpleName());
		if (!isCache) {
			// With isCache false, any cached answer for this exact address is dropped before
			// sending.
			connection.clearCache(true, url);
		}
		connection.send(false, 1);
	}

	/**
	 * Reports one entry off the UI thread. It shows the progress dialog first and the result
	 * dialog afterwards.
	 */
	class ReportEntry extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fragAct.showProgressDialog("", fragAct.getString(R.string.loading), false);
		}

		@Override
		protected Boolean doInBackground(String... contentId) {
			// contentId[0] is the entry ID passed to execute by the row's report button.
			ReportParser.reportParser(username_contest, contentId[0],
					new ReportParser.ReportListener() {
						@Override
						public void dataReceived(int httpCode, ProfileInfo profile_mylife) {
							reportCode = httpCode;
						}

						@Override
						public void dataError(int httpCode) {
							reportCode = httpCode;
						}
					});
			// Only REQUEST_SUCCESS counts as reported. Any other code, or a listener that was
			// never called, gives false.
			return reportCode == ReportParser.ReportListener.REQUEST_SUCCESS;
		}

		@Override
		protected void onPostExecute(Boolean reported) {
			super.onPostExecute(reported);
			fragAct.dismissProgressDialog();
			// The dialog code is 600 here and 601 in LeaderboardFragment, so the activity knows
			// which list to refresh after OK.
			fragAct.showConfirmDialog(fragAct.getString(reported ? R.string.report_done : R.string.report_failed),
					fragAct.getString(R.string.ok), null, null, getReportDialogCode());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Entry photos fade in over 800 ms and show a border placeholder while loading or when the
		// URL is empty. RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
		options = new DisplayImageOptions.Builder()
				.displayer(new FadeInBitmapDisplayer(800))
				.showImageForEmptyUri(R.drawable.display_border_bg)
				.showStubImage(R.drawable.display_border_bg).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();

		// Profile pictures fall back to default_person and have no fade-in.
		optionsDisplayImage = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_person)
				.showStubImage(R.drawable.default_person).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for ContestListAdapter, which inflates rows with it.
		this.inflater = inflater;
		return inflater.inflate(R.layout.fragment_pager_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Image loading stays active during normal scrolling and pauses only during a fling.
		getListView().setOnScrollListener(
				new PauseOnScrollListener(imageLoader, false, true));
	}

	@Override
	public void onHttpError(String key) {
		fragAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On error the old list, or the empty list, stays on screen, and the progress
				// dialog is closed.
				contestListAdapter.notifyDataSetChanged();
				fragAct.dismissProgressDialog();
			}
		});
	}

	@Override
	public void onHttpSuccess(String data, String connectionKey) {
		if (data != null) {
			// Parsing runs on the listener's thread. Only the swap of the list below happens on
			// the UI thread.
			final ArrayList<ContestDataInfo> list = ContestParser.parseContestLiveFeedInfo(data, getFeedType());
			// The list is replaced on the UI thread, where the ListView reads it.
			fragAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					contestList = list;
					contestListAdapter.notifyDataSetChanged();
					fragAct.dismissProgressDialog();
				}
			});
		}
	}

	private static class ViewHolder {
		public ImageView ivImage;
		public ImageView ivDisplayPicture;
		public TextView tvDisplayName;
		public TextView tvAmountVote;
		public TextView tvCaption;
		public TextView tvPassingTime;
		public Button btReport;
	}

	public class ContestListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The adapter shows zero rows while no answer has arrived.
			return contestList != null ? contestList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return contestList != null ? contestList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// New rows are inflated and their views looked up once. Recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.contest_myentries_itemlist, null);
				holder = new ViewHolder();
				holder.tvDisplayName = (TextView) convertView
						.findViewById(R.id.contest_item_display_name);
				holder.ivImage = (ImageView) convertView.findViewById(R.id.contest_item_image);
				holder.tvAmountVote = (TextView) convertView
						.findViewById(R.id.contest_item_amount_vote);
				holder.tvCaption = (TextView) convertView.findViewById(R.id.contest_item_caption);
				holder.tvPassingTime = (TextView) convertView
						.findViewById(R.id.contest_item_passingtime);
				holder.ivDisplayPicture = (ImageView) convertView
						.findViewById(R.id.iv_display_picture);
				// The row's one button reports the entry here.
				holder.btReport = (Button) convertView.findViewById(R.id.bt_contest_edit_image);
				holder.btReport.setText(R.string.report);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each bind reads the current contestList, so a swapped list shows on the next redraw
			// after notifyDataSetChanged.
			final ContestDataInfo entry = contestList.get(position);
			holder.tvDisplayName.setText(entry.getDisplay_name());
			holder.tvAmountVote.setText(entry.getVote());
			holder.tvCaption.setText(entry.getCaption());

			// The creation time is turned into display text through TimeUtility, relative to
			// fragAct.
			holder.tvPassingTime.setText(TimeUtility.generateTimeText(fragAct, entry.getCreated_on()));

			imageLoader.displayImage(entry.getUrl(), holder.ivImage, options);
			imageLoader.displayImage(entry.getDisplay_picture(), holder.ivDisplayPicture,
					optionsDisplayImage);

			// The listener is set again on every bind, because a recycled row would otherwise
			// report the entry it showed before.
			holder.btReport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a network, checkInternet is called and no report task starts.
					if (!UtilHttpConnection.chkNetworkConnect(fragAct)) {
						fragAct.checkInternet();
					} else {
						// A new task is made per tap, since an AsyncTask can run only once.
						new ReportEntry().execute(entry.getId());
					}
				}
			});

			return convertView;
		}
	}
}
