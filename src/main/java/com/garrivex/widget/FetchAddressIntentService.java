/*
 * Turns a Location into a readable address on the IntentService worker thread and reports the
 * outcome through a ResultReceiver passed in the Intent. onHandleIntent asks Geocoder for at most
 * one address and maps each failure to a message. It then calls deliverResultToReceiver with code
 * 0 and the joined address lines, or code 1 and the error text. The receiver field carries the
 * caller's callback from onHandleIntent into deliverResultToReceiver.
 */
package com.garrivex.widget;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import app.core.IMKit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Set from the Intent on each onHandleIntent call. It stays null if the caller sent no
     * receiver, and then results are only logged.
     */
    public ResultReceiver receiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    /**
     * Sends the message and the original location in one Bundle, so the caller can match the text
     * to the coordinates it asked about.
     */
    public final void deliverResultToReceiver(int resultCode, Location location, String message) {
        IMKit.logDebug("FetchAddressService", "deliverResultToReceiver: " + message);
        Bundle bundle = new Bundle();
        bundle.putString("com.garrivex.locationaddress.RESULT_DATA_KEY", message);
        bundle.putParcelable("com.garrivex.locationaddress.LOCATION_DATA_EXTRA", location);
        if (receiver != null)
            receiver.send(resultCode, bundle);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        IMKit.logDebug("FetchAddressService", "onHandleIntent");

        // An empty string means no error was recorded. The no-address branch below checks this
        // before falling back to its own message.
        String errorMessage = "";

        Geocoder geocoder;
        List<Address> addresses = null;

        geocoder = new Geocoder(this, Locale.getDefault());

        Location location= intent.getParcelableExtra("com.garrivex.locationaddress.LOCATION_DATA_EXTRA");

        receiver = intent.getParcelableExtra("com.garrivex.locationaddress.RECEIVER");

        IMKit.logDebug("FetchAddressService", "location=" + location);

        try {
            // The last argument caps the result list at one address, so only the best match is
            // used.
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    // Get just a single address.
                    1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = "service not available";
            Log.e("FetchAddressService", errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = "invalid coodinate";
            Log.e("FetchAddressService", "invalid coordinate. Latitude = "
                    + location.getLatitude() + ", Longitude = " +
                    location.getLongitude(), illegalArgumentException);
        } catch (Exception ex) {
            // For any other exception, errorMessage stays empty and addresses stays null, so the
            // branch below reports "No address found" with code 1.
            ex.printStackTrace();
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size()  == 0) {
            // If an IOException already set "service not available", that text is kept instead of
            // being overwritten.
            if (errorMessage.isEmpty()) {
                errorMessage = "No address found";
                Log.e("FetchAddressService", errorMessage);
            }
            deliverResultToReceiver(1, location, errorMessage);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            // Fetch the address lines using getAddressLine,
            // join them, and send them to the receiver.
            for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }
            IMKit.logDebug("FetchAddressService", "Address found");
            // Lines are joined with the platform line separator, so a two-line address arrives as
            // one string broken across two lines.
            deliverResultToReceiver(0, location,
                    TextUtils.join(System.getProperty("line.separator"), addressFragments));
        }
    }
}
