/*
 * Lists the contest entries returned for one username and lets the user delete any of them.
 * callMyEntryService builds a request URL and sends it through UtilHttpConnection; onHttpSuccess
 * then parses the reply on the UI thread into contestMyEntriesList and refreshes MyEntriesAdapter.
 * When offline, it requests the last URL that returned data, which onHttpSuccess saves in
 * preferences. A row's delete button stores deleteContentId and shows a confirm dialog;
 * callDeleteMyImage then runs DeleteImage, which removes the row on HTTP 200, changes the cache
 * parameter and asks the activity to reload every tab. setCoreFragmentActivity must be called
 * before callMyEntryService, because every path shows or dismisses dialogs through fragAct.
 */
package com.vellelia.hcamera.subviews;

import android.annotation.SuppressLint;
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
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.activities.ContestMainFragmentActivity;
import com.vellelia.hcamera.datamodels.ContestDataInfo;
import com.vellelia.hcamera.parsers.ContestParser;
import com.vellelia.hcamera.parsers.DeleteImageContest;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;
import com.vellelia.hcamera.utils.TimeUtility;

import http.connection.UtilHttpConnection;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MyEntriesFragment extends ListFragment implements UtilHttpConnection.OnHttpListener,
		ApplicationConfigs {

	/**
	 * Host activity used for dialogs, preferences, the connection and string lookups; nothing in
	 * this class sets it except setCoreFragmentActivity.
	 */
	CoreFragmentActivity fragAct;

	int mNum;

	UtilHttpConnection connection;

	/**
	 * Stays null until the first successful response, so the adapter reports zero rows and
	 * callMyEntryService shows the loading dialog.
	 */
	ArrayList<ContestDataInfo> contestMyEntriesList;
	MyEntriesAdapter myEntriesAdapter;

	LayoutInflater inflater;

	/**
	 * Scratch values overwritten for each row in getView, not kept per entry.
	 */
	private Date date;
	String passingTime = "";

	/**
	 * HTTP status from the delete call; it is written on the background thread and read in
	 * onPostExecute.
	 */
	int code = 0;

	String username_contest = "";

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	DisplayImageOptions optionsDisplayImage;
	boolean pauseOnScroll = false;
	boolean pauseOnFling = true;

	/**
	 * Set by a row's delete button and read later by DeleteImage, so the confirm dialog sits
	 * between the two.
	 */
	private int deleteContentId;
	/**
	 * Refreshed on each callMyEntryService; it decides whether the URL is cached and whether the
	 * delete button works.
	 */
	boolean isConnectInternet = false;

	/**
	 * Kept as a field so onHttpSuccess can store the exact URL that produced data.
	 */
	String url;

	public void setCoreFragmentActivity(CoreFragmentActivity _activity) {
		this.fragAct = _activity;
	}

	public void callMyEntryService(String username_contest,
			boolean isCache) {

		this.username_contest = username_contest;

		// The adapter is created once, on the first call, and reused by later refreshes.
		if (myEntriesAdapter == null) {
			myEntriesAdapter = new MyEntriesAdapter();
			setListAdapter(myEntriesAdapter);
		}

		// The loading dialog appears only before the first load; later refreshes keep the old rows
		// visible.
		if (contestMyEntriesList == null)
			fragAct.showProgressDialog("", fragAct.getString(R.string.loading),
					false);

		url = SharedInfo.URL_CONTEST_MY_ENTRY;

		// preprocess url for request
		url = url.replace("|", "%7C");
		// Example: username "bob" gives "...?username=bob&timestamp=" followed by ten digits, then
		// cacheRandom.
		url += "?username=" + username_contest;
		url += "&timestamp=" + getCurrentTimeStamp();
		// cacheRandom goes last; a successful delete regenerates it, so the next request URL
		// differs from the cached one.
		url += SharedInfo.cacheRandom;

		connection = ContestParser.getConnectionInstance(
				fragAct, this, 60);

		isConnectInternet = UtilHttpConnection.chkNetworkConnect(fragAct);

		// offline: fall back to the last url that returned data
		if (!isConnectInternet) {
			// Defaults to an empty string when no URL has ever been saved.
			String url_cache = SharedPrefs.getPreferenceString(fragAct,
					"path_cache_internet_entry", "");
			connection.setURL(url_cache,
					"MyEntriesOpen");
		} else {
			connection.setURL(url, "MyEntriesOpen");
		}

		// The cleared entry is keyed by the freshly built url, even when the offline fallback URL
		// is the one requested.
		if (!isCache) {
			connection.clearCache(true, url);
		}
		// The key "MyEntriesOpen" passed to setURL is what onHttpSuccess checks to recognise this
		// response.
		connection.send(false, 1);

	}

	public void callDeleteMyImage() {
		new DeleteImage().execute("");
	}

	class DeleteImage extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fragAct.showProgressDialog("", fragAct.getString(R.string.loading),
					false);
		}

		@Override
		protected Boolean doInBackground(String... arr) {
			// Reset first, so any exception leaves code at 0 and onPostExecute treats the delete
			// as failed.
			code = 0;
			try {
				code = DeleteImageContest.deleteImage(fragAct,
						username_contest, deleteContentId + "");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException ne) {
			}

			// onPostExecute ignores this value and decides from code instead.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Only status 200 counts as a success; any other code just closes the dialog.
			if (code == 200) {
				removeContentById(deleteContentId);
				// Update param caching for delete image
				SharedInfo.cacheRandom = SharedInfo.PARAM_NOCACHE + SharedInfo.getRandomIntForCache();
				((ContestMainFragmentActivity) getActivity())
						.recallAllTab();
			}

			fragAct.dismissProgressDialog();
		}

		/**
		 * Remove content from list
		 * 
		 * @param deleteContentId
		 */
		private void removeContentById(int deleteContentId) {
			for (int i = 0; i < contestMyEntriesList.size(); i++) {
				// Entry ids are strings, so each one is parsed as an int before comparing.
				if (Integer.parseInt(contestMyEntriesList.get(i).getId()) == deleteContentId) {
					contestMyEntriesList.remove(i);
				}
			}

			myEntriesAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		date = new Date();

		// Entry photos fade in over 800 ms and use the border drawable while loading or when the
		// URI is empty; RGB_565 uses half the memory of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.displayer(new FadeInBitmapDisplayer(800))
				.showImageForEmptyUri(R.drawable.display_border_bg)
				.showStubImage(R.drawable.display_border_bg).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();

		// Avatars show default_person while loading or when the URI is empty, and have no fade.
		optionsDisplayImage = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_person)
				.showStubImage(R.drawable.default_person).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;

		return inflater.inflate(R.layout.fragment_pager_list, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With pauseOnScroll false and pauseOnFling true, image loading pauses only during a
		// fling.
		getListView().setOnScrollListener(
				new PauseOnScrollListener(imageLoader, pauseOnScroll,
						pauseOnFling));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public void onHttpError(String key) {

		// Adapter and dialog changes must run on the UI thread, so the work is posted there.
		fragAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				myEntriesAdapter.notifyDataSetChanged();
				fragAct.dismissProgressDialog();
			}
		});

	}

	@Override
	public void onHttpSuccess(final String data, String connectionKey) {

		// The URL is remembered only when online and the body is longer than 10 characters, so the
		// offline fallback points to a reply that had content.
		if (data != null && data.length() > 10 && connectionKey.equalsIgnoreCase("MyEntriesOpen")) {
			if (isConnectInternet) {
				SharedPrefs.setPreference(fragAct,
						"path_cache_internet_entry", url);
			}
		}

		if (connectionKey.equals("MyEntriesOpen") && data != null) {
			fragAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The whole list is replaced by the parsed result, not merged with it.
					contestMyEntriesList = ContestParser.parseContestLiveFeedInfo(data,
							3);
					myEntriesAdapter.notifyDataSetChanged();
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
		public Button bt_contest_edit_image;
	}

	@SuppressLint("SimpleDateFormat")
	public static String getCurrentTimeStamp() {
		// Minute resolution: requests made within the same minute get the same ten-digit stamp.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyMMddHHmm");
		Date now = new Date();

		return sdfDate.format(now);
	}

	public static String covertToPassAgo(String createOn) {

		return "";
	}

	public class MyEntriesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return contestMyEntriesList != null ? contestMyEntriesList.size()
					: 0;
		}

		@Override
		public Object getItem(int position) {
			return contestMyEntriesList != null ? contestMyEntriesList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id; the position is used.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// A new row inflates the layout and caches its views in a ViewHolder; recycled rows
			// reuse the holder from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.contest_myentries_itemlist, null);
				holder = new ViewHolder();
				holder.tvDisplayName = (TextView) convertView
						.findViewById(R.id.contest_item_display_name);
				holder.ivImage = (ImageView) convertView
						.findViewById(R.id.contest_item_image);
				holder.tvAmountVote = (TextView) convertView
						.findViewById(R.id.contest_item_amount_vote);
				holder.tvCaption = (TextView) convertView
						.findViewById(R.id.contest_item_caption);
				holder.tvPassingTime = (TextView) convertView
						.findViewById(R.id.contest_item_passingtime);
				holder.bt_contest_edit_image = (Button) convertView
						.findViewById(R.id.bt_contest_edit_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			/*
			 * set display_name.
			 */
			holder.tvDisplayName.setText(contestMyEntriesList.get(position)
					.getDisplay_name());
			holder.tvAmountVote.setText(contestMyEntriesList.get(position)
					.getVote());
			holder.tvCaption.setText(contestMyEntriesList.get(position)
					.getCaption());

			// The avatar view is looked up on every bind, because the inflate branch does not fill
			// it.
			holder.ivDisplayPicture = (ImageView) convertView.findViewById(R.id.iv_display_picture);

			/*
			 * set passing time.
			 */
			try {
				date = TimeUtility
						.getISODateFromString(contestMyEntriesList.get(position)
								.getCreated_on());
			} catch (Exception e) {
				e.printStackTrace();
				// If parsing fails, date is null and the row shows an empty passing time.
				date = null;
			}
			passingTime = date == null ? "" : TimeUtility.generateTimeText(fragAct, date);
			holder.tvPassingTime.setText(passingTime);

			imageLoader.displayImage(contestMyEntriesList.get(position)
					.getUrl(), holder.ivImage, options);

			imageLoader.displayImage(contestMyEntriesList.get(position)
					.getDisplay_picture(), holder.ivDisplayPicture, optionsDisplayImage);

			// The listener is set again on every bind so it captures this row's position, not the
			// position of an earlier entry that used the view.
			holder.bt_contest_edit_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When offline, it calls checkInternet and does not ask for confirmation.
					if (!isConnectInternet) {
						fragAct.checkInternet();
					} else {
						// Only the id is recorded here; the deletion waits until callDeleteMyImage
						// runs.
						deleteContentId = Integer.parseInt(contestMyEntriesList
								.get(position).getId());
						fragAct.showConfirmDialog(
								"Delete Image",
								fragAct.getString(R.string.ok),
								fragAct.getString(R.string.cancel),
								null, 81);
					}
				}
			});

			return convertView;
		}
	}
}
