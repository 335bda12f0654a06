/*
 * Runs the contest screen: a three-page pager of live feed, leaderboard and my-entries fragments,
 * a row of tab buttons, and a clickable banner loaded from the server. onCreate restores the
 * stored contest login into SharedInfo, builds the three fragments once, and hands them to
 * MyAdapter. Page changes, whether from a swipe or a tab tap routed through onClick, go to one
 * listener, which fetches that page's data and moves the tab highlight. Confirm-dialog and
 * activity results are sent back into the same fragment fields, so those fields must stay the ones
 * the adapter returns.
 */
package com.vellelia.hcamera.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.datamodels.CurrentContestData;
import com.vellelia.hcamera.datamodels.TrafficRecord;
import com.vellelia.hcamera.parsers.ContestParser;
import com.vellelia.hcamera.parsers.RegisterContestParser;
import com.vellelia.hcamera.subviews.LeaderboardFragment;
import com.vellelia.hcamera.subviews.LiveFeedFragment;
import com.vellelia.hcamera.subviews.MyEntriesFragment;
import com.vellelia.hcamera.utils.Logger;
import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;
import com.vellelia.hcamera.utils.TimeUtility;

import http.connection.UtilHttpConnection;

import java.util.HashMap;

public class ContestMainFragmentActivity extends CoreFragmentActivity implements View.OnClickListener {
	ViewPager mPager;
	/**
	 * Not set anywhere in this class.
	 */
	static String url;
	ImageView ivBanner;

	UtilHttpConnection connection;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Link opened by a banner tap; fetchBanner fills it from the current-contest response.
	 */
	String urlBanner;
	/**
	 * Does nothing until fetchBanner has stored a non-empty link, so a tap on a banner that is
	 * still loading is ignored.
	 */
	View.OnClickListener onclickBanner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (urlBanner != null && urlBanner.length() > 0) {
				Intent viewIntent =
						new Intent(Intent.ACTION_VIEW, Uri.parse(urlBanner));
				startActivity(viewIntent);
			}
		}
	};
	
	/**
	 * Page count that MyAdapter.getCount reports to the pager.
	 */
	static final int NUM_ITEMS = 3;
	MyAdapter mAdapter;
	/**
	 * The pager shows these instances and the activity calls their fetch methods directly, so each
	 * is created once and never replaced.
	 */
	LeaderboardFragment leaderboardFragment;
	LiveFeedFragment liveFragment;
	MyEntriesFragment myEntriesFragment;

	/**
	 * Static, so it keeps the last value read by any instance; onCreate reads it again from
	 * preferences each time.
	 */
	static String username_contest = "";
	private Button btInfo,btContestCamera;
	Button bt_contestLive, bt_contestLeaderboard, bt_contestMyentry,
			bt_contestFriend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The username is copied into SharedInfo for code outside this class; the password is
		// stored encoded and decoded with readPassword only when non-empty.
		SharedInfo.USERContest = SharedPrefs.getPreferenceString(this,"username_contest", "");

		String pass = SharedPrefs.getPreferenceString(this,"password_contest", "");
		if (pass.length() > 0) {
			SharedInfo.PSWContest = RegisterContestParser.readPassword(this, pass);
		}
		
		setContentView(R.layout.fragment_pager);
		btInfo = (Button) findViewById(R.id.bt_contest_info);
		btInfo.setOnClickListener(this);
		
		btContestCamera = (Button) findViewById(R.id.bt_contest_camera);
		btContestCamera.setOnClickListener(this);
		
		username_contest = SharedPrefs.getPreferenceString(this,"username_contest", "");
		
		if(username_contest.trim().length()==0){
			finish();
		}
			

		// The fragments are built before the adapter because getItem returns these fields; a null
		// here would reach the pager.
		liveFragment = new LiveFeedFragment();
		liveFragment.setCoreFragmentActivity(this);
		leaderboardFragment = new LeaderboardFragment();
		leaderboardFragment.setCoreFragmentActivity(this);
		myEntriesFragment = new MyEntriesFragment();
		myEntriesFragment.setCoreFragmentActivity(this);

		// Loads the first page up front, because the page listener fires only on later page
		// changes.
		liveFragment.callLiveFeedService(username_contest, true);

		mAdapter = new MyAdapter(getSupportFragmentManager());
		mAdapter.notifyDataSetChanged();
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// The listener refers to the tab buttons assigned further down. That works because it runs
		// only on page changes made after onCreate returns.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Each branch fetches that page's data with the flag true, then selects exactly
				// one tab button so its state list shows the highlighted image.
				if (position == 0) {
					liveFragment.callLiveFeedService(username_contest, true);
					bt_contestLive.setSelected(true);
					bt_contestLeaderboard.setSelected(false);
					bt_contestMyentry.setSelected(false);
					bt_contestFriend.setSelected(false);
				} else if (position == 1) {
					leaderboardFragment.callLeaderboardFeedService(
							username_contest, true, false);
					bt_contestLive.setSelected(false);
					bt_contestLeaderboard.setSelected(true);
					bt_contestMyentry.setSelected(false);
					bt_contestFriend.setSelected(false);
				} else if (position == 2) {
					myEntriesFragment.callMyEntryService(username_contest, true);
					bt_contestLive.setSelected(false);
					bt_contestLeaderboard.setSelected(false);
					bt_contestMyentry.setSelected(true);
					bt_contestFriend.setSelected(false);
				} else if (position == 3) {
					bt_contestLive.setSelected(false);
					bt_contestLeaderboard.setSelected(false);
					bt_contestMyentry.setSelected(false);
					bt_contestFriend.setSelected(true);
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		bt_contestLive = (Button) findViewById(R.id.bt_contest_live);
		bt_contestLeaderboard = (Button) findViewById(R.id.bt_contest_leaderboard);
		bt_contestMyentry = (Button) findViewById(R.id.bt_contest_myentry);
		bt_contestFriend = (Button) findViewById(R.id.bt_contest_friend);
		// Each tab gets a pressed/focused/selected image and a normal image, so setSelected alone
		// switches the highlight.
		StateListDrawable statebtnLife = createStateListDrawable(R.drawable.bt_contest_tab_live_unselected,R.drawable.bt_contest_tab_live_selected);
		StateListDrawable statebtnLeader = createStateListDrawable(R.drawable.bt_contest_tab_leaderboard_unselected,R.drawable.bt_contest_tab_leaderboard_selected);
		StateListDrawable statebtnLEntry = createStateListDrawable(R.drawable.bt_contest_tab_myentries_unselected,R.drawable.bt_contest_tab_myentries_selected);
		StateListDrawable statebtnFriend = createStateListDrawable(R.drawable.bt_contest_tab_friends_unselected,R.drawable.bt_contest_tab_friends_selected);
		
		bt_contestLive.setBackgroundDrawable(statebtnLife);
		bt_contestLeaderboard.setBackgroundDrawable(statebtnLeader);
		bt_contestMyentry.setBackgroundDrawable(statebtnLEntry);
		bt_contestFriend.setBackgroundDrawable(statebtnFriend);
		
		// Starts with the live tab highlighted, to match page 0, which the pager shows first.
		bt_contestLive.setSelected(true);
		bt_contestLeaderboard.setSelected(false);
		bt_contestMyentry.setSelected(false);
		bt_contestFriend.setSelected(false);
		bt_contestLive.setOnClickListener(this);
		bt_contestLeaderboard.setOnClickListener(this);
		bt_contestMyentry.setOnClickListener(this);
		bt_contestFriend.setOnClickListener(this);
		ivBanner = (ImageView) findViewById(R.id.iv_banner);

		// Banner images fade in over 800 ms and are cached in memory and on disc. RGB_565 uses 2
		// bytes per pixel against 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.displayer(new FadeInBitmapDisplayer(800))
				.cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		fetchBanner();
	}

	/**
	 * Builds a drawable that shows idfilefocus while the view is pressed, focused or selected, and
	 * idfilenormal otherwise.
	 */
	public StateListDrawable createStateListDrawable(int idfilenormal,int idfilefocus){
		StateListDrawable states = new StateListDrawable();
		Drawable d_normal = getResources().getDrawable(idfilenormal);
		Drawable d_focuss = getResources().getDrawable(idfilefocus);
		states.addState(new int[] { android.R.attr.state_pressed }, d_focuss);
		states.addState(new int[] { android.R.attr.state_focused }, d_focuss);
		states.addState(new int[] { android.R.attr.state_selected }, d_focuss);
		// StateListDrawable uses the first state that matches. The empty set matches every state,
		// so it must be added last or it would hide the three entries above.
		states.addState(new int[] {}, d_normal);
		return states;
	}

	@Override
	public void onClick(View v) {
		// The tab buttons only move the pager; the page listener in onCreate then does the fetch
		// and the highlight.
		switch (v.getId()) {
		case R.id.bt_contest_info:
			startActivity(new Intent(this,AboutActivity.class));
			break;
		case R.id.bt_contest_camera:
			startCameraPreview();
			break;	
		case R.id.bt_contest_live:
			mPager.setCurrentItem(0);

			break;
		case R.id.bt_contest_leaderboard:
			mPager.setCurrentItem(1);

			break;
		case R.id.bt_contest_myentry:
			mPager.setCurrentItem(2);

			break;
		case R.id.bt_contest_friend:
			mPager.setCurrentItem(3);

			break;
		}
	}

	@Override
	protected void initController() {

	}

	@Override
	protected void initValue() {

	}

	@Override
	protected void cleanUp() {

	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.onStartLog(this);
		EasyTracker.getInstance(this).activityStart(this);
		NetworkUtility.startTrafficStats(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// interface 1 is mobile data, 2 is wifi
		TrafficRecord trMobile = NetworkUtility.getTrafficStatsByInterface(this,
				1);
		TrafficRecord trWifi = NetworkUtility.getTrafficStatsByInterface(this,
				2);
		// An interface with zero bytes both ways logs nothing. For example, 0 sent and 0 received
		// is skipped, while 0 sent and 512 received logs download_usage "512" and upload_usage
		// "0".
		if (trMobile != null
				&& (trMobile.sentBytes > 0 || trMobile.recievedBytes > 0)) {// edge/3g
			HashMap<String, String> paramsMobile = new HashMap<String, String>();
			paramsMobile.put("activity", "Contest");
			paramsMobile.put("type", "edge/3g");
			paramsMobile.put("download_usage", (trMobile.recievedBytes) + "");
			paramsMobile.put("upload_usage", (trMobile.sentBytes) + "");
			Logger.logEvent(this, "data_usage", paramsMobile);
		}

		if (trWifi != null
				&& (trWifi.sentBytes > 0 || trWifi.recievedBytes > 0)) {// wifi
			HashMap<String, String> paramsWifi = new HashMap<String, String>();
			paramsWifi.put("activity", "Contest");
			paramsWifi.put("type", "wifi");
			paramsWifi.put("download_usage", (trWifi.recievedBytes) + "");
			paramsWifi.put("upload_usage", (trWifi.sentBytes) + "");
			Logger.logEvent(this, "data_usage", paramsWifi);
		}
		NetworkUtility.endTrafficStats();
		EasyTracker.getInstance(this).activityStop(this);
		Logger.onStopLog(this);
	}

	private void fetchBanner() {
		// The timestamp query parameter gives each request a distinct URL.
		String urlCurrentContest = SharedInfo.URL_CURRENT_CONTEST
				+ "&timestamp=" + TimeUtility.getRequestTimestamp();
		connection = ContestParser.getConnectionInstance(this,
				new UtilHttpConnection.OnHttpListener() {
					@Override
					public void onHttpSuccess(final String data,
							String connection_key) {
						final CurrentContestData result = ContestParser
								.parseCurrentContest(data);
						// The click link is taken only when the response carries a banner image;
						// otherwise urlBanner keeps its earlier value.
						if (result.getBanner() != null) {
							urlBanner = result.getUrl();
						}
						// Stores the contest's launched flag in preferences for other screens to
						// read.
						SharedPrefs.setPreference(ContestMainFragmentActivity.this, "launched",result.isLaunched());
						// Views may only be touched on the UI thread, so the click listener and
						// image load are posted there.
						runOnUiThread(new Runnable() {
							public void run() {
								ivBanner.setOnClickListener(onclickBanner);
								imageLoader.displayImage(result.getBanner(),
										ivBanner, options);

							}
						});
					}

					@Override
					public void onHttpError(String msg) {

					}
				}, 60000);
		connection.setURL(urlCurrentContest, "LiveFeedOpen");
		connection.send(false, 1);

	}
	
	private void startCameraPreview() {
		Intent intentCamera1 = new Intent(ContestMainFragmentActivity.this,
				CameraPreviewActivity.class);
		// CLEAR_TOP and NEW_TASK, plus the "clear" extra, open the camera as a fresh start. This
		// screen then finishes, so back does not return to it.
		intentCamera1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		intentCamera1.putExtra("clear", true);
		startActivity(intentCamera1);
		finish();
	}

	@Override
	protected void onConfirmDialogResult(int requestCode, int resultCode) {
		super.onConfirmDialogResult(requestCode, resultCode);
		// result code 111 means the dialog was confirmed
		switch (requestCode) {
		// Dispatches on request code. Most cases act only on the confirmed result; the last two
		// refresh their fragment's report list whatever the result code.
		case 81:
			if (resultCode == 111) {
				myEntriesFragment.callDeleteMyImage();
			}
			break;
		case 603:
			if (resultCode == 111) {
				leaderboardFragment.callLeaderboardFeedService(username_contest,
						true, true);
			}
			break;
		case 250:
			if (resultCode == 111) {
				Intent intent = new Intent(
						Settings.ACTION_WIRELESS_SETTINGS);
				this.startActivity(intent);
			}

			break;
		case 600:
			liveFragment.refreshReportList();
			break;
		case 601:
			leaderboardFragment.refreshReportList();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Builds a CurrentContestData from the returned extras, with an empty third field, true
		// for the flag, and id 0 when the extra is absent, and hands it to the leaderboard.
		if (resultCode == RESULT_OK) {
			String current_contest_name = data
					.getStringExtra("current_contest_name");
			String current_contest_start_date = data
					.getStringExtra("current_contest_start_date");
			String current_contest_end_date = data
					.getStringExtra("current_contest_end_date");
			int current_contest_id = data.getIntExtra("current_contest_id", 0);
			String urlcontest = data.getStringExtra("current_contest_url");
			CurrentContestData currentContestData = new CurrentContestData(
					current_contest_id, current_contest_name, "",
					current_contest_start_date, current_contest_end_date, true,
					urlcontest);
			leaderboardFragment.updateLeaderBoardList(currentContestData);

		}

	}

	/**
	 * Reloads all three tabs, passing false where page selection passes true.
	 */
	public void recallAllTab() {
		liveFragment.callLiveFeedService(username_contest, false);
		leaderboardFragment.callLeaderboardFeedService(username_contest, false,
				false);
		myEntriesFragment.callMyEntryService(username_contest, false);
	}

	public class MyAdapter extends FragmentStatePagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside 0–2 fall back to the live feed fragment.
			Fragment resultFragment = liveFragment;
			switch (position) {
			case 0:
				resultFragment = liveFragment;
				break;
			case 1:
				resultFragment = leaderboardFragment;
				break;
			case 2:
				resultFragment = myEntriesFragment;
				break;
			}
			return resultFragment;
		}
	}
}
