/*
 * Walks one contest entry through the contest screen against StandIn's server. First it submits
 * entries directly through SubmitContestParser. It then opens ContestMainFragmentActivity and
 * drives its banner, live feed, leaderboard and my-entries lists by clicks. Results are checked
 * both in list rows, found by caption through row(), and by querying the server with StandIn.call.
 * AsyncTasks run inline and the main looper is idled so that answers arrive before assertions.
 * Each section relies on the entry as the previous section left it, so the order of the sections
 * matters.
 */
package com.vellelia.hcamera.activities;

import static com.vellelia.hcamera.StandIn.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.StandIn;
import com.vellelia.hcamera.parsers.ContestParser;
import com.vellelia.hcamera.parsers.RegisterContestParser;
import com.vellelia.hcamera.parsers.SubmitContestParser;
import com.vellelia.hcamera.utils.DeviceUtility;
import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The contest screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContestScreenTest {

    /**
     * The application context, used for parsers and system services outside any activity.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The row of the list whose caption is the given one, as the list shows it; null when none. */
    static View row(ListView list, String caption) {
        // The adapter is read on every call, so a polling await sees it as it is after a reload;
        // while none is set, the loop ends at once and null is returned.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows are built from the adapter rather than taken from the ListView's children, so
            // positions not laid out on screen are searched too.
            View row = adapter.getView(i, null, list);
            TextView text = row.findViewById(R.id.contest_item_caption);
            // A row without the caption view is skipped rather than failing.
            if (text != null && caption.equals(text.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    @Before
    public void freshProcess() {
        StandIn.freshProcess();
    }

    @Test
    public void contestScreen() throws Exception {
        StandIn.wifi(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every paused AsyncTask's background work runs on the calling thread, so a task's work is
        // done inside the call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Sets the operator name that TelephonyManager reports, which DeviceUtility.getCarrierName
        // reads below.
        shadowOf(ctx.getSystemService(TelephonyManager.class)).setNetworkOperatorName("TrueMove H");
        // The launcher counts the contests; a contest account is registered as LoginContestController does.
        Robolectric.buildActivity(CheckSystemActivity.class).create();
        // Runs what the launcher posted to the main looper before the parsers are called directly.
        shadowOf(Looper.getMainLooper()).idle();
        // nanoTime makes the username, and so the caption, new on each run, so entries left on the
        // server by an earlier run cannot match.
        String name = "fb" + System.nanoTime();
        RegisterContestParser.registerContest(ctx, name, "Ann", "Lee", SharedInfo.SERVER + "/7/picture?type=large");
        File photo = File.createTempFile("entry", ".jpg");
        // A three-byte file serves as the entry photo; its content is never checked.
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 9});
        String caption = "night market " + name;
        List<Integer> answers = new ArrayList<Integer>();
        // Each answer a submission posts is recorded by its what code, in the order it arrives.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> answers.add(msg.what));
        int contest = ContestParser.getCurrentContest().getId();
        // The carrier gate knows no number of this line: the entry is refused (1004); with one it is taken (1002).
        assertEquals("n/a", NetworkUtility.getMSISDNMobileIfPossible(ctx));
        SubmitContestParser.postShareSocial("13.75", "100.5", "Bangkok", "66800000000",
                DeviceUtility.getCarrierName(ctx), name, caption, photo, handler, contest);
        // After setSubscriber, getMSISDNMobileIfPossible returns a number, which the second
        // submission passes in place of the fixed one.
        StandIn.setSubscriber("66811112222");
        SubmitContestParser.postShareSocial("13.75", "100.5", "Bangkok", NetworkUtility.getMSISDNMobileIfPossible(ctx),
                DeviceUtility.getCarrierName(ctx), name, caption, photo, handler, contest);
        // The handler's messages are delivered only when the main looper is idled, so the answer
        // list is checked after this.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1004, 1002), answers);

        // The controller is kept so the screen can be paused and stopped at the end.
        ActivityController<ContestMainFragmentActivity> screen = Robolectric.buildActivity(ContestMainFragmentActivity.class).setup();
        ContestMainFragmentActivity act = screen.get();
        // Banner: a tap opens the current contest's page.
        await(() -> { act.ivBanner.performClick(); return shadowOf(act).peekNextStartedActivity() != null; });
        // The await above clicks the banner on each poll until a start is recorded; taking the
        // Intent here consumes it, so later checks see only later starts.
        assertEquals(SharedInfo.SERVER + "/contest/page/2", shadowOf(act).getNextStartedActivity().getDataString());

        // Live feed: the entry shows and is reported (dialog 600, then the feed reloads).
        ListView live = act.liveFragment.getListView();
        // The live list fills later, so await polls row() until the caption appears.
        await(() -> row(live, caption) != null);
        row(live, caption).findViewById(R.id.bt_contest_edit_image).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Thank you, this entry has been reported.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The server must then record one report against the entry.
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        // %7C is an encoded vertical bar; (?s) lets the pattern span lines, and [^}]* cannot cross
        // a closing brace, so reports:1 must be in the same JSON object as the caption.
        assertTrue(StandIn.call("/contest/entries/live%7Chcamera", null).matches(
                "(?s).*\"caption\":\"" + caption + "\"[^}]*\"reports\":1.*"));

        // Leaderboard: another contest chosen in SelectContestActivity has no entries (603), OK goes back.
        act.findViewById(R.id.bt_contest_leaderboard).performClick();
        ListView board = act.leaderboardFragment.getListView();
        await(() -> row(board, caption) != null);
        // Position 0 of the leaderboard adapter is a header, which must be enabled because
        // clicking it opens the contest picker.
        View header = board.getAdapter().getView(0, null, board);
        assertTrue(header.isEnabled());
        header.performClick();
        // The picker is started for a result; its Intent is kept so the result can be matched to
        // it below.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        SelectContestActivity select = Robolectric.buildActivity(SelectContestActivity.class, pick).setup().get();
        // Both contests must be listed before position 1, the second, is chosen.
        await(() -> select.lvSelectContest.getAdapter().getCount() == 2);
        // getItemId(1) is passed as the id, as a real tap would pass it.
        select.lvSelectContest.performItemClick(null, 1, select.lvSelectContest.getAdapter().getItemId(1));
        assertTrue(select.isFinishing());
        assertEquals("Songkran Splash", shadowOf(select).getResultIntent().getStringExtra("current_contest_name"));
        // The picker's result code and Intent are handed back to the contest screen, which then
        // loads the chosen contest's board.
        shadowOf(act).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // The alert must name the chosen contest, since an older alert could still be the latest
        // one.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("Songkran"));
        // While the empty contest is shown, the entry has no row.
        assertNull(row(board, caption));
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        // After OK, the board shows the current contest with the entry again.
        await(() -> row(board, caption) != null);

        // My entries: delete through dialog 81; the entry leaves the lists and the stand-in.
        act.findViewById(R.id.bt_contest_myentry).performClick();
        ListView mine = act.myEntriesFragment.getListView();
        await(() -> row(mine, caption) != null);
        // The same button id that reported an entry in the live feed deletes it here.
        row(mine, caption).findViewById(R.id.bt_contest_edit_image).performClick();
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        // Both lists must drop the entry, so deleting also refreshes the live feed.
        await(() -> row(mine, caption) == null && row(live, caption) == null);
        // The server's list of this username's entries must no longer hold the caption.
        assertFalse(StandIn.call("/contest/entries/mine%7Chcamera?username=" + name, null).contains(caption));

        // The camera button replaces this screen with the camera.
        act.findViewById(R.id.bt_contest_camera).performClick();
        assertEquals(CameraPreviewActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
        // Leaving ends each analytics session that the screen began.
        screen.pause().stop();
        // Start and stop lines logged under the AnalyticsStandIn tag are counted and must match
        // once the screen is paused and stopped.
        List<String> tracked = new ArrayList<String>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("AnalyticsStandIn")) tracked.add(log.msg);
        assertEquals(Collections.frequency(tracked, "activity start ContestMainFragmentActivity"),
                Collections.frequency(tracked, "activity stop ContestMainFragmentActivity"));
    }
}
