package com.vellelia.hcamera.parsers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.StandIn;
import com.vellelia.hcamera.activities.FeedbackActivity;
import com.vellelia.hcamera.datamodels.ContestDataInfo;
import com.vellelia.hcamera.utils.DeviceUtility;
import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The contest, shop and feedback jobs against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContestApiTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    private String register() throws Exception {
        String name = "fb" + System.nanoTime();
        assertEquals("registered", RegisterContestParser.registerContest(ctx, name, "Ann", "Lee", ""));
        return name;
    }

    @Test
    public void registeringStoresTheCredentialsThatAuthenticateContestCalls() throws Exception {
        String name = register();
        assertEquals(name, SharedInfo.USERContest);
        assertEquals(name, SharedPrefs.getPreferenceString(ctx, "username_contest", ""));
        assertEquals(SharedInfo.PSWContest, RegisterContestParser.readPassword(ctx, ""));
        // The stored credentials are accepted (no such entry); a wrong password is refused.
        assertEquals(404, DeleteImageContest.deleteImage(ctx, name, "999999"));
        SharedInfo.PSWContest = "wrong";
        assertEquals(401, DeleteImageContest.deleteImage(ctx, name, "999999"));
    }

    @Test
    public void submittedEntryShowsInTheFeedsUntilDeleted() throws Exception {
        String name = register();
        StandIn.wifi(true);
        shadowOf(ctx.getSystemService(TelephonyManager.class)).setNetworkOperatorName("TrueMove H");
        File photo = File.createTempFile("entry", ".jpg");
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        int contestId = ContestParser.getCurrentContest().getId();
        String caption = "sunset " + name;

        // Without a subscriber number at the carrier gate the entry is refused.
        StandIn.setSubscriber("");
        assertEquals("n/a", NetworkUtility.getMSISDNMobileIfPossible(ctx));
        assertEquals(1004, submit("66800000000", name, caption, photo, contestId));

        StandIn.setSubscriber("66812345678");
        assertEquals("66812345678", NetworkUtility.getMSISDNMobileIfPossible(ctx));
        String msisdn = SharedPrefs.getPreferenceString(ctx, "msisdn", "");
        assertEquals(1002, submit(msisdn, name, caption, photo, contestId));

        ContestDataInfo live = find(ContestParser.parseContestLiveFeedInfo(
                StandIn.call("/contest/entries/live%7Chcamera?contest_id=" + contestId, null), 1), caption);
        String mine = SharedInfo.URL_CONTEST_MY_ENTRY.replace("|", "%7C").substring(SharedInfo.SERVER.length())
                + "?username=" + name;
        ContestDataInfo entry = find(ContestParser.parseContestLiveFeedInfo(StandIn.call(mine, null), 3), caption);
        assertEquals(live.getId(), entry.getId());
        assertEquals("Ann Lee", entry.getDisplay_name());

        assertEquals(200, DeleteImageContest.deleteImage(ctx, name, entry.getId()));
        assertNull(find(ContestParser.parseContestLiveFeedInfo(StandIn.call(mine, null), 3), caption));
    }

    private int submit(String msisdn, String name, String caption, File photo, int contestId) throws Exception {
        final List<Integer> results = new ArrayList<Integer>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.what);
            }
        };
        SubmitContestParser.postShareSocial("13.75", "100.5", "Bangkok, Thailand", msisdn,
                DeviceUtility.getCarrierName(ctx), name, caption, photo, handler, contestId);
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(0);
    }

    private static ContestDataInfo find(List<ContestDataInfo> entries, String caption) {
        for (ContestDataInfo entry : entries) {
            if (entry.getCaption().equals(caption)) {
                return entry;
            }
        }
        return null;
    }

    @Test
    public void feedbackIsAnsweredWithCode200() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FeedbackActivity act = Robolectric.setupActivity(FeedbackActivity.class);
        ((EditText) act.findViewById(R.id.et_feedback_message)).setText("The frames are great");
        act.findViewById(R.id.bt_feedback_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(act.getString(R.string.feedback_send_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
