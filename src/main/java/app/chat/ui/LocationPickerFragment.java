/*
 * Shows the device's location on a map with a resolved address. Fixes come from three sources: the
 * last known GPS or network fix in onStart, LocationManager updates, and the fused provider's last
 * location once the Google API client connects. Each goes through updateLocation, which shows the
 * coordinates, stores lastLocation and, after a 500 ms debounce, starts the address service. The
 * service answers through AddressResultReceiver on the main-thread handler, and the address is
 * shown only if it still matches lastLocation. onStart and onStop pair the map, the location
 * updates and the API client.
 */
package app.chat.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.garrivex.widget.FetchAddressIntentService;

import app.core.IMKit;

import app.ui.LayoutRes;
import app.ui.PickerOptions;
import app.ui.StringIds;
import app.ui.ViewIds;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationPickerFragment extends Fragment implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public MapView mapView;
    public View rootView;
    public GoogleMap map;
    public GoogleApiClient apiClient;
    /**
     * Set only from a non-null fix in updateLocation; the address request sends it and the result
     * check compares against it.
     */
    public Location lastLocation;

    public TextView addressText;
    public AppCompatImageButton locateButton;
    public AppCompatImageView pinIcon;
    /**
     * Last address the receiver accepted.
     */
    public String address;
    public Handler handler;

    public AddressResultReceiver addressReceiver;

    public LocationCallback callback;


    public interface LocationCallback {
        void onLocationPicked(Location location, String address);
    }

    /**
     * A ResultReceiver built with a handler runs onReceiveResult on that handler, here the main
     * looper, so it may touch the views.
     */
    public class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler h) {
            super(h);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            IMKit.logDebug("IMLocationPicker", "onReceiveResult: " + resultData);
            String addr = resultData.getString("com.garrivex.locationaddress.RESULT_DATA_KEY");
            IMKit.logDebug("IMLocationPicker", "address=" + addr);
            Location loc = resultData.getParcelable("com.garrivex.locationaddress.LOCATION_DATA_EXTRA");
            // Needs result code 0, a non-empty address and a location, and drops the result if
            // lastLocation is now 10 m or more from the location the address was found for; e.g.
            // 9.5 m apart is shown, 12 m is not.
            if (resultCode == 0 && !TextUtils.isEmpty(addr) && loc != null && lastLocation != null) {
                if (loc.distanceTo(lastLocation) < 10.0f) { // 10 meter
                    address = addr;
                    if (!TextUtils.isEmpty(addr) && lastLocation != null) {
                        // The address goes above lastLocation's coordinates, each with %f's six
                        // decimals, e.g. "addr\n25.033000, 121.565000".
                        addressText.setText(String.format("%s\n%f, %f", addr, lastLocation.getLatitude(), lastLocation.getLongitude()));
                    }
                }
            }
        }
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of this fragment.
     */
    public static LocationPickerFragment newInstance() {
        Bundle args = new Bundle();

        LocationPickerFragment fragment = new LocationPickerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client is built once per fragment instance with this fragment as both connection
        // listeners; onStart registers them again before each connect.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        handler = new Handler(Looper.getMainLooper());
        // Results come back through this main-looper handler, which also runs the delayed address
        // fetch.
        addressReceiver = new AddressResultReceiver(handler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.locationPickerFragment, container, false);
        rootView = view;

        addressText = view.findViewById(ViewIds.locationAddressText);
        locateButton = view.findViewById(ViewIds.locationButton);
        mapView = view.findViewById(ViewIds.locationMapView);
        pinIcon = view.findViewById(ViewIds.locationPinIcon);

        PickerOptions options = PickerOptions.getInstance();
        int accentColor = options.getAccentColor();

        // The button and pin are used without null checks, so the layout must contain them.
        locateButton.setColorFilter(accentColor);
        pinIcon.setColorFilter(accentColor);

        locateButton.setOnClickListener(new LocationClickListener(this));

        // The map view gets no saved state, even when the fragment is restored.
        mapView.onCreate(null);
        // Until map is set, moveCamera does nothing.
        mapView.getMapAsync(new MapReadyListener(this));

        try {
            MapsInitializer.initialize(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    /**
     * MapView needs the host's lifecycle calls passed on; this override, the next three, onStart
     * and onStop each do so.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        IMKit.logDebug("IMLocationPicker", "onStart");
        super.onStart();

        // Without fine location permission it asks for it and returns, so this start reads no fix,
        // registers no updates, starts no map and does not connect.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("IMLocationPicker", "location permission is not granted");
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1291);
            return;
        }
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        // The GPS provider's last fix comes first, the network provider's is the fallback, and
        // null from both reaches updateLocation, which shows the unavailable text.
        Location lastKnownLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        IMKit.logDebug("IMLocationPicker", "lastKnownLoc = " + lastKnownLoc);
        if (lastKnownLoc == null) {
            lastKnownLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            IMKit.logDebug("IMLocationPicker", "lastKno`wnLoc = " + lastKnownLoc);
        }
        updateLocation(lastKnownLoc);


        // Both providers report at most every 1000 ms and 100 m; the matching removeUpdates is in
        // onStop.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, this);
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100, this);

        mapView.onStart();

        // Callbacks are registered before connecting; onStop disconnects and unregisters them.
        apiClient.registerConnectionCallbacks(this);
        apiClient.registerConnectionFailedListener(this);
        apiClient.connect();
    }

    @Override
    public void onStop() {
        IMKit.logDebug("IMLocationPicker", "onStop");
        super.onStop();
        mapView.onStop();

        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // One listener serves both providers, so a single removeUpdates stops the updates onStart
        // registered.
        lm.removeUpdates(this);

        // Disconnecting and unregistering undo onStart's connect and registrations, so the next
        // start connects afresh.
        apiClient.disconnect();

        apiClient.unregisterConnectionCallbacks(this);
        apiClient.unregisterConnectionFailedListener(this);
    }

    public final void updateLocation(Location lastKnownLoc) {
        // A null location leaves the previous lastLocation in place; with none yet, it shows the
        // unavailable text and disables the locate button.
        if (lastKnownLoc == null) {
            if (lastLocation == null) {
                addressText.setText(StringIds.locationUnavailable);
                locateButton.setEnabled(false);
            }
            return;
        }
        // Coordinates show first with six decimals each; an accepted address later replaces this
        // text.
        addressText.setText(String.format("%f, %f", lastKnownLoc.getLatitude(), lastKnownLoc.getLongitude()));

        this.lastLocation = lastKnownLoc;

        locateButton.setEnabled(true);
        // Removing before posting restarts the 500 ms wait, so a burst of fixes leads to one fetch
        // for the last of them; e.g. fixes at 0 and 300 ms fetch once, at 800 ms.
        handler.removeCallbacks(fetchAddressRunnable);
        handler.postDelayed(fetchAddressRunnable, 500);
    }

    public final void moveCamera(Location location) {
        if (map != null && location != null) {
            // Moves without animation, centred on the fix at zoom 13.
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13);
            map.moveCamera(cu);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        IMKit.logDebug("IMLocationPicker", "onLocationChanged: " + location);
        // Updates after the first fix are ignored, so the shown location and camera stay put
        // unless onConnected supplies another fix.
        if (lastLocation == null) {
            updateLocation(location);
            moveCamera(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        IMKit.logDebug("IMLocationPicker", "onStatusChanged: " + provider + ": " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        IMKit.logDebug("IMLocationPicker", "onProviderEnabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        IMKit.logDebug("IMLocationPicker", "onProviderDisabled: " + provider);
    }

    @Override
    public void onConnected(Bundle bundle) {
        IMKit.logDebug("IMLocationPicker", "GoogleClientAPI oConnected");
        // Either fine or coarse permission allows reading the fused last location, which may be
        // null; moveCamera skips null and updateLocation keeps any earlier fix.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location lastLoc = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            IMKit.logDebug("IMLocationPicker", "lastLoc from google location service: " + lastLoc);
            updateLocation(lastLoc);
            moveCamera(lastLoc);
        }
    }

    @Override
    public void onConnectionSuspended(int type) {
        Log.w("IMLocationPicker", "GoogleClientAPI onConnectionSuspended");

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("IMLocationPicker", "GoogleClientAPI onConnectionFailed: " + connectionResult);
    }

    /**
     * Sends lastLocation and addressReceiver to the address service; its answer arrives in
     * onReceiveResult.
     */
    public void startFetchAddressService() {
        IMKit.logDebug("IMLocationPicker", "startFetchAddressIntentService");

        // Returns early when getActivity() is null, since both the intent and the service start need it.
        if (getActivity() == null) {
            Log.e("IMLocationPicker", "Fragment is gone");
            return;
        }
        if (apiClient.isConnected()) {
            Intent intent = new Intent(getActivity(), FetchAddressIntentService.class);
            intent.putExtra("com.garrivex.locationaddress.RECEIVER", addressReceiver);
            intent.putExtra("com.garrivex.locationaddress.LOCATION_DATA_EXTRA", lastLocation);
            getActivity().startService(intent);
        } else {
            Log.e("IMLocationPicker", "google api client is not connected");
        }
    }

    /**
     * Runs on the handler after the debounce; with the client disconnected the fetch is skipped
     * and not retried.
     */
    public Runnable fetchAddressRunnable = new Runnable() {
        @Override
        public void run() {
            if (apiClient.isConnected()) {
                startFetchAddressService();
            }
        }
    };
}
