package com.belvaren.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.obvavik.utils.Logger;
import com.belvaren.data.util.ZoneDbUtil;
import com.belvaren.data.util.exception.ZoneDbUtilException;
import com.belvaren.demo.R;
import com.belvaren.map.adapter.ZoneRowAdapter;
import com.belvaren.map.zone.Zone;
import com.belvaren.map.zone.ZoneInfo;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Lists the zones passed to newInstance and lets the user hide each one. On dismiss, the remaining
 * zones go back to the host.
 */
public class ZoneDetailsFragment extends android.support.v4.app.DialogFragment implements DialogInterface.OnClickListener, ZoneRowAdapter.OnHideZoneListener {

    public final static String DIALOG_TAG = "dialog_zones_details";
    private static final String ZONES_LIST_KEY = "zones_list";
    private static final String MAP_VIEW_KEY = "map_view";

    private ZoneDetailsListener listener;
    private String selectedZoneId;
    /**
     * Static fields are shared by every instance and set only by newInstance. A recreated instance
     * sees whatever was set last in this process.
     */
    private static MapView mapView;
    private ZoneRowAdapter zoneAdapter;

    private static final String TAG = ZoneDetailsFragment.class.getName();
    private static List<Zone> zones = new ArrayList<Zone>();

    public static ZoneDetailsFragment newInstance(MapView mapView, List<Zone> zones) {
        ZoneDetailsFragment fragment = new ZoneDetailsFragment();
        // Keeps the caller's list object, not a copy. removeZone therefore shrinks the caller's
        // list too.
        ZoneDetailsFragment.zones = zones;
        ZoneDetailsFragment.mapView = mapView;
        return fragment;
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.zone_details_dialog_title);
        // A null listener means OK only dismisses; onDismiss then reports the zones back.
        builder.setPositiveButton(R.string.ok_dialog, null);

        /** Create the dialog from builder **/
        final AlertDialog dialog = builder.create();

        View view = getActivity().getLayoutInflater().inflate(R.layout.map_zone_list, null);

        // Add the new view to the dialog
        dialog.setView(view);

        /** Object used in order to adjust the height of the list **/
        ListView zoneList = (ListView) view.findViewById(R.id.zoneListView);
        ViewGroup.LayoutParams params = zoneList.getLayoutParams();

        /** Adjusts the height of the list only if there is more than one zone **/
        if (zones.size() > 1) {
            /** Set the height of the widget manually to 350 pixels **/
            params.height = 350;
            // Only with two or more zones is the list fixed at 350 px. A single zone keeps the
            // layout's height.
            zoneList.setLayoutParams(params);
        }

        /** Initializing the zone list adapter that will populate the listView **/
        zoneAdapter = new ZoneRowAdapter(getActivity(), zones, this);
        /** Setting the adapter to the list in the layout **/
        zoneList.setAdapter(zoneAdapter);

        /** Sets the dialog gravity to bottom **/
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        /** Sets the center of the map to just above the dialog when it pops up **/
        // A dialog that the system restores in a new process has no map to move.
        if (mapView != null) {
            // Finding x coordinate of the new center
            int x = mapView.getWidth() / 2;

            // Finding y coordinate for the new center
            int y = mapView.getHeight() * 2 / 3;

            // Finding the geoPoint of coordinates
            GeoPoint center = (GeoPoint) mapView.getProjection().fromPixels(x, y);

            /** Centering the map to the calculated GeoPoint **/
            mapView.getController().setCenter(center);
        }

        // Before this, the map was recentred on the pixel at half width and two-thirds height. For
        // a 1080 x 1920 view that is (540, 1280).
        return dialog;
    }

    /**
     * The hosting activity must implement {@link ZoneDetailsListener}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast on attach, so listener is non-null while attached.
        if (activity instanceof ZoneDetailsListener) {
            this.listener = (ZoneDetailsListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnZoneDetailsFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a dismiss arriving after detach skips the callback.
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        /* On dismiss, pass back the list of zones that have not been hidden */
        if (listener != null) {
            // zones no longer holds any zone hidden in this dialog.
            listener.onZoneDetailsDismissed(zones);
        }
    }

    public interface ZoneDetailsListener {
        int removePolygons(String zoneId);

        void onZoneDetailsDismissed(List<Zone> zones);
    }

    @Override
    public void onHideZone(String zoneId) {
        // The confirm answer arrives later, so setting the id after showing still comes before
        // onClick. Only the most recent zone id is kept.
        showHideZoneConfirm(zoneId);
        selectedZoneId = zoneId;
    }

    /**
     * Displays Ok or Cancel dialog when user pressed the hide button in list
     */
    private void showHideZoneConfirm(String zoneId) {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Remove the last hide zone dialog and call with new zoneId
        Fragment prev = fm.findFragmentByTag("dialog_hide_zone");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        ConfirmDialogFragment newFragment = new ConfirmDialogFragment(getString(R.string.dialog_hide_zone_confirm), getString(R.string.dialog_hide_zone_btn), this);
        // Shown with this fragment as listener, so the answer comes back to onClick here.
        newFragment.show(ft, "dialog_hide_zone");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (selectedZoneId != null) {
                    hideZone(mapView, selectedZoneId);
                    // Cleared so a repeated positive answer hides nothing more.
                    selectedZoneId = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hide(not displaying) zone from map display, this is only for user to hide zones they don't want to display
     */
    private void hideZone(MapView mapView, String zoneId) {

        // Order is database, then map polygons, then local list. A ZoneDbUtilException from
        // setZoneDisplayed skips the rest and leaves map and list unchanged.
        try {
            //Hide zone to the zoneList column
    	    ZoneDbUtil.setZoneDisplayed(zoneId, false);

            // Removing the polygons from the map
            int polygnesRemoved = this.listener.removePolygons(zoneId);
            Logger.debug(TAG, "Nb of polygons removed: " + polygnesRemoved);

            // Also need to update our local list since this fragment might be called again
            removeZone(zoneId);

            // Looked up only for the log and the toast; a null result skips both.
            ZoneInfo zone = ZoneDbUtil.getZone(zoneId);

            if (zone != null) {

                Logger.logMapping(Logger.LogCategory.ZONE, "Hide " + zone.toString());

                //Display for development alternate message of the toast with zone Id
                boolean isDev = getResources().getBoolean(R.bool.isDevelopment);
                // Development builds add the zone id to the toast.
                if (isDev) {
                    Toast.makeText(getActivity(), "Zone " + zone.getZoneName() + " ( Id : " + zoneId + ") is hidden", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "Zone " + zone.getZoneName() + " is hidden", Toast.LENGTH_LONG).show();
                }
            }
        } catch (ZoneDbUtilException e) {
            Logger.errorWithStackTrace(TAG, e.getMessage(), e);
        }
    }

    private void removeZone(String zoneId) {
        if (zones == null || zoneId == null) {
            return;
        }

        for (Zone z : zones) {
            if (z.getId().equals(zoneId)) {
                // Removing inside the for-each is only valid because the loop breaks right after.
                // Only the first zone with this id is removed.
                zones.remove(z);
                // An empty list dismisses the dialog, which hands the empty list back through
                // onDismiss.
                if (zones.size() == 0) {
                    // Closing dialog as there is no zones left
                    dismiss();
                } else {
                    // Updating adapter to reflect correct zones list
                    zoneAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }
}
