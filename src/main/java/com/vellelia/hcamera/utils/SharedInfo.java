package com.vellelia.hcamera.utils;

import com.facebook.model.GraphUser;
import com.vellelia.hcamera.datamodels.Frame;
import com.vellelia.hcamera.datamodels.Sticker;

import java.util.ArrayList;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

/**
 * State shared by the whole app, and the addresses of the servers it calls.
 */
public class SharedInfo {

    // ---- servers: one base address, from the system property hcamera.server ----
    public static final String SERVER = System.getProperty("hcamera.server", "http://localhost:8089");

    public static final String URL_CURRENT_CONTEST = SERVER + "/contest/current?app=hcamera";
    public static final String URL_CONTEST_MY_ENTRY = SERVER + "/contest/entries/mine|hcamera";
    public static final String URL_PROFILE = SERVER + "/profile";
    public static final String URL_REGISTER_CONTEST = SERVER + "/contest/register";
    public static final String URL_REPORT_API = SERVER + "/contest/report/%s";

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
}
