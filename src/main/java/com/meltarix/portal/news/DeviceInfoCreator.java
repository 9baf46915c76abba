/*
 * Builds a JSON string that describes the device, app build, network, screen size, user tier,
 * hashed account IDs and advertising ID. The constructor captures the display metrics, a
 * DeviceTargetingHelper and the application component. getDeviceInfosForNewsTab fills a fresh
 * JSONObject on every call, reading the current tier from the pay-mail manager and the current
 * account list from preferences. The result is logged and returned as text.
 */
package com.meltarix.portal.news;

import android.os.Build;
import android.util.DisplayMetrics;

import com.meltarix.portal.MailApplication;
import com.meltarix.portal.account.Account;
import com.meltarix.portal.ads.DeviceTargetingHelper;
import com.meltarix.portal.android.mail.operationqueue.helper.ConnectivityManagerWrapper;
import com.meltarix.portal.injection.ApplicationComponent;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.mail.BuildConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * This class creates device information for the news tab.
 */
public class DeviceInfoCreator {

    private final DeviceTargetingHelper deviceTargetingHelper;

    /**
     * Taken once from the application's resources in the constructor; widthPixels and heightPixels
     * are read from it on each call.
     */
    private final DisplayMetrics metrics;

    private final ApplicationComponent applicationComponent;

    private final MailApplication mailApplication;

    private static final String APILEVEL_INFO = "apilevel";

    private static final String APPVERS_INFO = "appvers";

    private static final String USER_LEVEL_INFO_PAY = "pay";

    private static final String USERLEVEL_INFO = "userlevel";

    private static final String USER_LEVEL_INFO_FREE = "free";

    private static final String NET_INFO = "net";

    private static final String SCREENSIZEWIDTH_INFO = "screensizewidth";

    private static final String SCREENSIZEHEIGHT_INFO = "screensizeheight";

    private static final String PLATFORM_INFO = "d";

    private static final String PLATFORM_VALUE = "android";

    private static final String DEVICE_INFO = "hw";

    private static final String ORIENTATION_INFO = "orientation";

    private static final String DEVICE_AD_ID = "device-idfa";

    private static final String HASHED_ACCOUNT_IDS = "hids";

    public DeviceInfoCreator(MailApplication mailApplication, ConnectivityManagerWrapper connectivityManagerWrapper) {
        this.metrics = mailApplication.getResources().getDisplayMetrics();
        this.deviceTargetingHelper = new DeviceTargetingHelper(mailApplication, connectivityManagerWrapper);
        applicationComponent = ComponentProvider.getApplicationComponent();
        this.mailApplication = mailApplication;
    }

    /**
     * Creates a json object with device information.
     * @return json as string.
     */
    public String getDeviceInfosForNewsTab() {
        JSONObject jsonObject = new JSONObject();

        // Called outside the try block, so an exception from it is not caught here and propagates
        // to the caller.
        boolean isAdFreeCustomer = applicationComponent.getPayMailManager().isAdFreeCustomer();

        // Keys are added one at a time; if a put throws JSONException, the keys already written
        // remain, and the partly filled object is still logged and returned.
        try {
            jsonObject.put(APILEVEL_INFO, Build.VERSION.SDK_INT);
            jsonObject.put(APPVERS_INFO, BuildConfig.VERSION_NAME);
            jsonObject.put(NET_INFO, deviceTargetingHelper.getActiveNetworkName());
            // Width and height are sent as strings, for example 1080 becomes "1080", while
            // apilevel stays a number.
            jsonObject.put(SCREENSIZEWIDTH_INFO, String.valueOf(metrics.widthPixels));
            jsonObject.put(SCREENSIZEHEIGHT_INFO, String.valueOf(metrics.heightPixels));
            jsonObject.put(PLATFORM_INFO, PLATFORM_VALUE);
            // Joins the three build fields with single spaces into one value.
            jsonObject.put(DEVICE_INFO, Build.DEVICE + " " + Build.MODEL + " " + Build.PRODUCT);
            jsonObject.put(ORIENTATION_INFO, deviceTargetingHelper.getOrientation());
            // True gives "pay" and false gives "free".
            jsonObject.put(USERLEVEL_INFO, isAdFreeCustomer ? USER_LEVEL_INFO_PAY : USER_LEVEL_INFO_FREE);
            // The array keeps the order of the stored account list; with no accounts it is an
            // empty array [].
            jsonObject.put(HASHED_ACCOUNT_IDS, new JSONArray(getHashedAccountIds()));
            // If the advertising ID is null, org.json's put removes the key, so "device-idfa" is
            // left out rather than written as null.
            jsonObject.put(DEVICE_AD_ID, mailApplication.getAdvertisingId());
        } catch (JSONException e) {
            Timber.e(e, "Error creating device info json");
        }

        Timber.v("Generated device infos: %s", jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * Adds one entry per stored account, in list order, without removing duplicates.
     */
    private List<String> getHashedAccountIds() {
        List<String> hashedAccountIds = new ArrayList<>();
        for (Account account : applicationComponent.getPreferences().getAccounts()) {
            hashedAccountIds.add(account.getHashedAccountId());
        }

        return hashedAccountIds;
    }
}
