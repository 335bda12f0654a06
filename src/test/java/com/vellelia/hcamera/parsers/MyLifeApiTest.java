package com.vellelia.hcamera.parsers;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.vellelia.hcamera.StandIn;
import com.vellelia.hcamera.datamodels.LoginInfo;
import com.vellelia.hcamera.datamodels.ProfileInfo;
import com.vellelia.hcamera.datamodels.UserInfo;
import com.vellelia.hcamera.utils.NetworkUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MyLife sign-in and sharing, and the contest profile, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyLifeApiTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    /** What the MyLife login page hands the app after the user signs in. */
    private static LoginInfo login(String name) throws Exception {
        return LoginParser.parserLoginInfo(StandIn.call("/accounts/login", "username=" + name));
    }

    @Test
    public void tokenCheckKnowsOnlyIssuedTokens() throws Exception {
        LoginInfo info = login("Ann");
        assertEquals(1, ProfileParser.checkToken(info.getAccessToken()));
        assertEquals(0, ProfileParser.checkToken("not-issued"));
        final ProfileInfo[] received = new ProfileInfo[1];
        final int[] error = new int[1];
        GetProfileMylifeParser.GetProfileMylifeListener listener = new GetProfileMylifeParser.GetProfileMylifeListener() {
            @Override
            public void dataReceived(int status, ProfileInfo profile) {
                received[0] = profile;
            }

            @Override
            public void dataError(int status) {
                error[0] = status;
            }
        };
        GetProfileMylifeParser.GetProfileParser(ctx, info.getAccessToken(), listener);
        assertEquals("Ann", received[0].getDisplayName());
        GetProfileMylifeParser.GetProfileParser(ctx, "not-issued", listener);
        assertEquals(400, error[0]);
    }

    @Test
    public void myLifeShareWithoutMsisdnIsAnswered401() throws Exception {
        StandIn.wifi(true);
        LoginInfo info = login("Ben");
        String image = Base64.encodeToString(new byte[] {(byte) 0xFF, (byte) 0xD8, 7}, Base64.DEFAULT);

        StandIn.setSubscriber("");
        String msisdn = NetworkUtility.getMSISDNMobileIfPossible(ctx);
        assertEquals(401, ShareParser.postShareMyLife("share_photo", image, msisdn, "".equals(msisdn) ? "" : "TRUEH",
                "trans", info.getSsoId(), info.getAccessToken(), "hi via HCamera+", "", "json").getStatusCode());

        StandIn.setSubscriber("66811111111");
        msisdn = NetworkUtility.getMSISDNMobileIfPossible(ctx);
        assertEquals(200, ShareParser.postShareMyLife("share_photo", image, msisdn, "TRUEH",
                "trans", info.getSsoId(), info.getAccessToken(), "hi via HCamera+", "", "json").getStatusCode());
    }

    @Test
    public void postedProfileIsReadBack() throws Exception {
        String name = "ml" + System.nanoTime();
        RegisterContestParser.registerContest(ctx, name, "Cat", "", "");
        File picture = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        InfoParser.postUserInfo(name, "Catherine", picture);
        UserInfo read = InfoParser.getProfileInfo(name);
        assertEquals("Catherine", read.getDisplay_name());
        try (InputStream in = new URL(read.getDisplay_picture()).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }
}
