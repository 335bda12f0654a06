/*
 * Static state for the whole app: server endpoints derived from one base address, keys, sign-in
 * and device values set elsewhere, and the sticker and frame catalogues. initStickers and
 * initFrames scan the folders in PATH_STICKERS, PATH_FRAMES, PATH_FRAMES_11 and PATH_FRAMES_43, so
 * those paths must be set first. Both build new lists and only then replace the public fields. The
 * private helpers sort set folders so bundled sets come before shop downloads, and derive display
 * names from folder and file names.
 */
package com.vellelia.hcamera.utils;

import android.content.Context;

import com.facebook.model.GraphUser;
import com.vellelia.hcamera.datamodels.Frame;
import com.vellelia.hcamera.datamodels.Sticker;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

/**
 * State shared by the whole app, and the addresses of the servers it calls.
 */
public class SharedInfo {

    // ---- servers: one base address, from the system property hcamera.server ----
    public static final String SERVER = System.getProperty("hcamera.server", "http://localhost:8089");

    /**
     * Every endpoint is fixed at class load from SERVER, so the hcamera.server property must be
     * set before SharedInfo is first touched.
     */
    public static final String URL_CURRENT_CONTEST = SERVER + "/contest/current?app=hcamera";
    public static final String URL_CONTEST_LIST = SERVER + "/contest/list?app=hcamera";
    /** Live feed and leaderboard read the query parameter contest_id (the current contest when absent). */
    public static final String URL_CONTEST_LIVE_FEED = SERVER + "/contest/entries/live|hcamera";
    public static final String URL_CONTEST_LEADERBOARD = SERVER + "/contest/entries/top|hcamera";
    public static final String URL_CONTEST_MY_ENTRY = SERVER + "/contest/entries/mine|hcamera";
    public static final String URL_PROFILE = SERVER + "/profile";
    public static final String URL_REGISTER_CONTEST = SERVER + "/contest/register";
    /**
     * Holds a %s slot to be filled with String.format.
     */
    public static final String URL_REPORT_API = SERVER + "/contest/report/%s";
    public static final String URL_CONTEST_SUBMIT = SERVER + "/contest/submit";
    public static final String URL_CONTEST_DELETE = SERVER + "/contest/delete";
    public static final String URL_FEEDBACK = SERVER + "/feedback";
    public static final String URL_FORCE_UPDATE = SERVER + "/update?platform=android";
    /**
     * Ends in type=, so the caller appends the item type.
     */
    public static final String URL_SHOP_ITEMS = SERVER + "/shop/items?type=";
    /** MyLife's REST API: share_photo (POST) and get_social_connection. */
    public static final String URL_MYLIFE_API = SERVER + "/rest/";
    public static final String URL_SHARE_SOCIAL = SERVER + "/social/share";
    /** The carrier's MSISDN lookup and the stat log of MSISDNs. */
    public static final String URL_MSISDN = SERVER + "/msisdn";
    public static final String URL_STAT_LOG = SERVER + "/stat/msisdn";

    static {
        // twitter4j takes its OAuth addresses from these properties when it first configures itself.
        System.setProperty("twitter4j.oauth.requestTokenURL", SERVER + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.accessTokenURL", SERVER + "/oauth/access_token");
        System.setProperty("twitter4j.oauth.authenticationURL", SERVER + "/oauth/authenticate");
    }

    // ---- application keys ----
    public static final String FB_APP_ID = "hcamera-facebook-app";
    public static final String FLURRY_API_KEY = "hcamera-flurry";
    public static final String TWITTER_CONSUMER_KEY = "hcamera-twitter-key";
    public static final String TWITTER_CONSUMER_SECRET = "hcamera-twitter-secret";
    public static final String TWITTER_CALLBACK = "hcamera://twitter";

    // ---- preference keys ----
    public static final String IS_FIRST_OPEN_APP = "is_first_open_app";
    public static final String FLAG_REG = "flag_reg";
    public static final String state_contest = "state_contest";
    public static final String state_facebook = "state_facebook";
    public static final String state_mylife = "state_mylife";

    /**
     * Starts with &, so it goes after an address that already has a query string.
     */
    public static final String PARAM_NOCACHE = "&nocache=";
    public static String cacheRandom = "";

    // ---- sign-in state ----
    public static String ACCESS_TOKEN = "";
    public static String SSO_ID = "";
    /** 0 none or invalid, 1 valid, 2 to be checked again. */
    public static int TOKEN_STATUS = 0;
    public static String USERContest = "";
    public static String PSWContest = "";
    public static GraphUser graphUser;
    public static Twitter mTwitter;
    public static RequestToken requestToken;
    public static boolean is_restoreTwitterSession = false;
    public static boolean isFacebookConnected = false;
    public static boolean isTwitterConnected = false;

    // ---- device ----
    public static float APP_VERSION = 1.0f;
    public static String CURRENT_LOCALE = "en";
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    public static float SCREEN_DENSITY = 1f;
    public static int SCREEN_ORIENTATION = 0;
    public static float focusPositionX;
    public static float focusPositionY;

    public static int amountOfContests;

    // ---- stickers and frames ----
    public static String PATH_STICKERS;
    public static String PATH_FRAMES;
    public static String PATH_FRAMES_11;
    public static String PATH_FRAMES_43;
    public static ArrayList<Frame> frameItems;
    public static ArrayList<Frame> frameItems11;
    public static ArrayList<Frame> frameItems43;
    public static ArrayList<Sticker> stickerItems;

    /**
     * Lists every sticker: the sets extracted from stickers.zip (PATH_STICKERS/<set>/*.png), then
     * the shop downloads (PATH_STICKERS/<time>-<title>/*.png), oldest first.
     */
    public static void initStickers() {
        ArrayList<Sticker> items = new ArrayList<Sticker>();
        // An absent or unreadable folder gives no sets, so the sticker list comes out empty rather
        // than failing.
        for (File set : listSets(new File(PATH_STICKERS))) {
            for (File png : listPngs(set)) {
                // Each sticker keeps its file path, the display name of its set and its file name
                // without .png.
                items.add(new Sticker(png.getPath(), setName(set), itemName(png)));
            }
        }
        stickerItems = items;
    }

    /**
     * Lists the frames of each ratio: entry 0 is "no frame" (no image, its picker thumbnail is
     * thumb/none.png of the bundled set), then the set extracted from
     * frames.zip (PATH_FRAMES_11, PATH_FRAMES_43), then the shop downloads
     * (PATH_FRAMES/<time>-<title>/Frame_1x1 and Frame_4x3), each frame with its thumb/ copy.
     * frameItems keeps pointing at the list of the same ratio.
     */
    public static void initFrames() {
        ArrayList<Frame> items11 = new ArrayList<Frame>();
        ArrayList<Frame> items43 = new ArrayList<Frame>();
        // Type 3 marks 1:1 frames and 4 marks 4:3 throughout; the none entry has an empty image
        // path.
        items11.add(new Frame("", PATH_FRAMES_11 + "/thumb/none.png", 3, "", "none"));
        items43.add(new Frame("", PATH_FRAMES_43 + "/thumb/none.png", 4, "", "none"));
        // Bundled frames go right after none, ahead of every download of the same ratio.
        addFrames(items11, new File(PATH_FRAMES_11), 3);
        addFrames(items43, new File(PATH_FRAMES_43), 4);
        // Only downloaded sets hold ratio folders of their own.
        for (File set : listSets(new File(PATH_FRAMES))) {
            addFrames(items11, new File(set, "Frame_1x1"), 3);
            addFrames(items43, new File(set, "Frame_4x3"), 4);
        }
        // Keeps the caller's ratio choice across a rescan. If frameItems was the old 4:3 list, it
        // moves to the new one; otherwise, including the first call when it is null, it points at
        // the 1:1 list. The test must run before frameItems43 is replaced, since it compares
        // against the old list.
        frameItems = (frameItems != null && frameItems == frameItems43) ? items43 : items11;
        frameItems11 = items11;
        frameItems43 = items43;
    }

    private static void addFrames(ArrayList<Frame> items, File ratioFolder, int type) {
        for (File png : listPngs(ratioFolder)) {
            // listPngs takes files only, so the thumb sub-folder is never listed as a frame; a
            // frame without a thumb copy uses its own image as its thumbnail.
            File thumb = new File(new File(ratioFolder, "thumb"), png.getName());
            // The set name comes from the folder above the ratio folder: the download folder for
            // shop sets, and the parent of PATH_FRAMES_11 or PATH_FRAMES_43 for the bundled ones.
            items.add(new Frame(png.getPath(), (thumb.exists() ? thumb : png).getPath(), type,
                    setName(ratioFolder.getParentFile()), itemName(png)));
        }
    }

    /** Sub-folders, those extracted from the zips by name, then shop downloads by time. */
    private static File[] listSets(File folder) {
        File[] sets = folder.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory();
            }
        });
        // listFiles returns null for a missing folder or a read error; an empty array lets callers
        // loop without a check.
        if (sets == null) return new File[0];
        Arrays.sort(sets, new Comparator<File>() {
            public int compare(File a, File b) {
                return sortKey(a).compareTo(sortKey(b));
            }
        });
        return sets;
    }

    private static String sortKey(File set) {
        // The prefix 0 for plain names and 1 for time-dash names puts bundled sets first.
        // Downloads then compare as text, e.g. 0Animals < 11400000-Hats, so times with the same
        // number of digits sort oldest first.
        return (set.getName().matches("\\d+-.*") ? "1" : "0") + set.getName();
    }

    /** PNG files by name, leaving out "._" resource forks. */
    private static File[] listPngs(File folder) {
        File[] pngs = folder.listFiles(new FileFilter() {
            public boolean accept(File f) {
                String name = f.getName().toLowerCase();
                // Lower-casing lets .PNG match too.
                return f.isFile() && name.endsWith(".png") && !name.contains("._");
            }
        });
        if (pngs == null) return new File[0];
        Arrays.sort(pngs);
        return pngs;
    }

    /** The shop title of a downloaded set (the decoded text after the time), else the folder name. */
    private static String setName(File set) {
        String name = set.getName();
        try {
            // Without a dash, indexOf gives -1 and the whole name is decoded. Example:
            // 1400000-Party%20Hats gives Party Hats; URLDecoder also turns + into a space.
            return URLDecoder.decode(name.substring(name.indexOf("-") + 1), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return name;
        }
    }

    private static String itemName(File png) {
        String name = png.getName();
        // Every listed file ends in .png, so the dot is always found.
        return name.substring(0, name.lastIndexOf('.'));
    }

    /** The default avatar URL kept for a contest username ("fb<id>" or "ml<sso id>"), or "". */
    public static String getProfileDefault(Context context, String contestUsername) {
        // One preference per contest username, so accounts on the same device keep separate
        // avatars.
        return SharedPrefs.getPreferenceString(context, "profile_default_" + contestUsername, "");
    }

    public static void setProfileDefault(Context context, String contestUsername, String url) {
        SharedPrefs.setPreference(context, "profile_default_" + contestUsername, url);
    }

    private static final Random random = new Random();

    public static int getRandomIntForCache() {
        // The bound Integer.MAX_VALUE keeps the value non-negative, from 0 to 2147483646.
        return random.nextInt(Integer.MAX_VALUE);
    }

    /** The device's first IPv4 address that is not a loopback one, or "". */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // A 4-byte address is IPv4; interfaces and addresses are tried in the order
                    // the system lists them.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }
}
