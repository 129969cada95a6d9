/*
 * onCreate starts the SDK, marks the app active and creates the logger. The three logging methods
 * check for that logger and, when it is missing, drop their event with a log line; the logger
 * stays missing after a failed start. A purchase turns its numeric currency code into a Currency
 * and its amount into a BigDecimal. An event with parameters copies each JSON value into a Bundle
 * as a string.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Iterator;

/**
 * Facebook SDK behind INuoFacebookApi. The application id comes from the manifest meta-data
 * com.facebook.sdk.ApplicationId. Events are logged only after onCreate has started the SDK.
 */
public class NuoFacebookApiImpl implements INuoFacebookApi {
    /**
     * Non-null only after onCreate has succeeded; the null check at the top of each logging method
     * relies on this.
     */
    private AppEventsLogger mLogger = null;

    @Override
    public void onCreate(Activity activity) {
        try {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
            AppEventsLogger.activateApp(activity.getApplication());
            mLogger = AppEventsLogger.newLogger(activity);
        } catch (FacebookException e) {
            NuoLog.reportError("Unable to start the Facebook SDK", e);
        }
    }

    @Override
    public void trackPurchaseEvent(float costPaid, int currencyId) {
        if (mLogger == null) {
            NuoLog.log("NuoFacebookApiImpl: SDK not started, purchase dropped");
            return;
        }

        // currencyId is the ISO 4217 numeric code of the currency paid in.
        Currency currency = null;
        // A linear search over all available currencies on every call; for example, 840 matches
        // USD and 978 matches EUR.
        for (Currency c : Currency.getAvailableCurrencies()) {
            if (c.getNumericCode() == currencyId) {
                currency = c;
                break;
            }
        }
        if (currency == null) {
            // An unknown code is reported without an exception, and the purchase is not logged.
            NuoLog.reportError("NuoFacebookApiImpl: unknown currency id " + currencyId, null);
            return;
        }

        // Float.toString keeps the amount as written (0.99, not 0.9900000095...).
        mLogger.logPurchase(new BigDecimal(Float.toString(costPaid)), currency);
    }

    @Override
    public void customEvent(String eventId) {
        if (mLogger == null) {
            NuoLog.log("NuoFacebookApiImpl: SDK not started, event dropped");
            return;
        }
        mLogger.logEvent(eventId);
    }

    @Override
    public void customEvent(String eventId, JSONObject parameters) {
        if (mLogger == null) {
            NuoLog.log("NuoFacebookApiImpl: SDK not started, event dropped");
            return;
        }

        Bundle bundle = new Bundle();
        try {
            // getString returns numbers and booleans as text, so the bundle holds only strings;
            // for example, {"level": 3} becomes level = "3".
            Iterator<String> keys = parameters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                bundle.putString(key, parameters.getString(key));
            }
        } catch (JSONException e) {
            NuoLog.reportError("NuoFacebookApiImpl: cannot convert parameters of " + eventId, e);
            // Any conversion failure drops the whole event; no part of it is logged.
            return;
        }
        mLogger.logEvent(eventId, bundle);
    }
}
