/*
 * Hosts LocationPickerFragment in a container view and turns the location and address it reports
 * into an OK result, then closes. The close menu item ends the activity without setting any
 * result.
 */
package app.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.chat.ui.LocationPickerFragment;

/**
 * Activity for picking a location. Returns the selected location and
 * address back to the caller.
 */
public class LocationPickerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_location_picker);

        LocationPickerFragment fragment = LocationPickerFragment.newInstance();

        // commit only schedules the transaction, so the callback set below is already on this
        // fragment instance by the time it is attached.
        getSupportFragmentManager().beginTransaction()
                .add(ViewIds.fragment_container, fragment, fragment.getClass().getSimpleName())
                .commit();

        fragment.setCallback((location, address) -> returnResult(location, address));

        setTitle(StringIds.location_picker_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            // Clearing first keeps items from being added twice if the menu is built again.
            menu.clear();
        }
        getMenuInflater().inflate(MenuRes.location_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.action_close) {
            // No setResult call, so the caller receives RESULT_CANCELED with no data.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void returnResult(Location location, String address) {
        Intent result = new Intent();
        // Callers read these back under the keys "location" and "address"; Location is Parcelable,
        // so it can travel in the Intent.
        result.putExtra("location", location);
        result.putExtra("address", address);
        setResult(RESULT_OK, result);
        finish();
    }
}
