/*
 * Hosts the status screen: a map child fragment with a collapsible device list below it, and a
 * bound service that updates device positions. The service is bound in onCreate and unbound and
 * stopped in onDestroy. Between those calls, updates start on resume or when the fragment is
 * shown, and stop on pause or when it is hidden, and each resume or pause also broadcasts a paused
 * flag. Checked devices reported by the list drive what the map draws and which buttons it shows.
 * Touching the map collapses the list and turns on the toolbar Up button, and pressing Up expands
 * the list again.
 */
package vn.com.torbero.smartbike.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.util.UpdateDevicesService;

public class FragmentStatus extends FragmentDebugLog implements FragmentDevices.OnCheckedItemsChangedListenter, FragmentMap.OnMapTouchListener {

    @BindView(R.id.section_list_devices)
    View mFrameLayoutDevices;
    @BindView(R.id.iv_divider)
    View mIvDivider;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.tv_toolbar_title)
    TextView mTvToolbarTitle;
    private FragmentDevices mFragmentDevices;
    private FragmentMap mFragmentMap;
    /**
     * Null until onServiceConnected runs and again after a disconnect, so every use is
     * null-checked.
     */
    private UpdateDevicesService mUpdateService;
    /**
     * Selection size that last triggered a map refocus. It is not reset when the selection becomes
     * empty.
     */
    private int mLatestNumberOfIds = 0;
    /**
     * Counts non-forced redraws and is never reset, so only the first two non-empty selection
     * updates redraw without the force flag.
     */
    private int mRedrawCount = 0;
    public ServiceConnection mUpdateDevicesServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mUpdateService = null;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder comes from the same process, so it can be cast to the service's binder
            // class to reach the service object directly.
            mUpdateService = ((UpdateDevicesService.ServiceBinder) service).getService();


        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bind the service that updates device positions
        Intent intent = new Intent(getActivity(), UpdateDevicesService.class);
        // Paired with unbindService in onDestroy. BIND_AUTO_CREATE creates the service if it is
        // not already running.
        getActivity().bindService(intent, mUpdateDevicesServiceConnection, Context.BIND_AUTO_CREATE);

        // On re-creation the field stays null, so onCreateView adds no second copy and the
        // restored child is left to the child fragment manager.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putBoolean(FragmentDevices.ARG_SHOW_SELECTION_BUTTONS, true);
            args.putBoolean(FragmentDevices.ARG_SELECT_MULTIPLE, true);
            mFragmentDevices = (FragmentDevices) Fragment.instantiate(
                    getActivity(), FragmentDevices.class.getName(), args);
            // The listener is set before the child is added, so the first selection callback
            // already reaches this fragment.
            mFragmentDevices.setOnCheckedItemsChanged(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        // Must run before any annotated view field is read below.
        ButterKnife.bind(this, view);
        ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
        mTvToolbarTitle.setText(getString(R.string.title_status));

        // The map is declared in the layout, so it is looked up rather than added. If it is
        // missing, map callbacks are skipped.
        mFragmentMap = (FragmentMap) getChildFragmentManager().findFragmentById(R.id.section_map);
        if (mFragmentMap != null) {
            mFragmentMap.setOnMapTouchListener(this);
        }

        // Add FragmentDevices into its container
        if (getChildFragmentManager() != null) {
            if (mFragmentDevices != null) {
                getChildFragmentManager()
                        .beginTransaction()
                        .add(R.id.section_list_devices, mFragmentDevices)
                        .commit();

            }
        }
        // Show the devices list
        showList(true);
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // The connection may not exist yet on the first resume. onServiceConnected only stores the
        // reference, so updates then begin on a later resume or show.
        if (mUpdateService != null) {
            // Buffered data from before the pause is dropped before updates restart.
            mUpdateService.clearBuffered();
            mUpdateService.startUpdateDevice();
        }

        // Broadcast that the activity is no longer paused
        Intent intent = new Intent();
        intent.setAction(Constants.ACTION_ACTIVITY_PAUSE);
        // The action string doubles as the extra key. Receivers read false here and true in
        // onPause.
        intent.putExtra(Constants.ACTION_ACTIVITY_PAUSE, false);
        getActivity().sendBroadcast(intent);
        // Clear the action bar title
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("");

    }

    @Override
    public void onPause() {
        // Broadcast that the activity is paused
        Intent intent = new Intent();
        intent.setAction(Constants.ACTION_ACTIVITY_PAUSE);
        intent.putExtra(Constants.ACTION_ACTIVITY_PAUSE, true);
        getActivity().sendBroadcast(intent);

        if (mUpdateService != null) {
            // Updates stop after the pause broadcast and before super.onPause.
            mUpdateService.stopUpdateDevices();
        }
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mUpdateService != null) {
            // Hiding and showing through a fragment transaction does not pause the fragment, so
            // updates are toggled here as well.
            if (hidden) {
                mUpdateService.stopUpdateDevices();
            } else {
                mUpdateService.startUpdateDevice();
            }
        }

    }

    @Override
    public void onDestroy() {
        // Unbinding alone would leave a started service running, so stopService is also requested.
        getActivity().unbindService(mUpdateDevicesServiceConnection);
        Intent intent = new Intent(getActivity(), UpdateDevicesService.class);
        getActivity().stopService(intent);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                showList(true);
                // Disable when home button (Up in toolbar is pressed)
                if (((MainActivity) getActivity()).getSupportActionBar() != null) {
                    ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
                    ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
                break;

        }
        // The Up case falls through to the default handling, so the host still sees the item as
        // well.
        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    public void onCheckedItemsChanged(Object source, String[] ids, boolean force) {
        // Selection changes are ignored when the layout has no map fragment.
        if (mFragmentMap != null) {
            if (ids != null && ids.length > 0) {
                // For example, selecting 1 device and then 3 refocuses twice. Going from 3 to 0
                // and back to 3 does not refocus, because 3 is still stored.
                if (mLatestNumberOfIds != ids.length) {
                    // Refocus the map when the number of selected devices changes
                    mFragmentMap.setFocusToDevices(true);
                    mLatestNumberOfIds = ids.length;
                }

                // Redraw the devices only when forced or for the first two updates
                if (force || mRedrawCount < 2) {
                    mFragmentMap.showDevicesOnMap(ids);
                    mRedrawCount++;
                }
                mFragmentMap.showReportButton(true);
                // A route can be shown only for a single device.
                mFragmentMap.showRouteButton(ids.length == 1);

            } else {
                mFragmentMap.showRouteButton(false);
                mFragmentMap.showReportButton(false);
            }
        }
    }

    @Override
    public void onMapTouchListener() {
        // Hide the list devices
        showList(false);
        // Enable Up button in toolbar
        if (((MainActivity) getActivity()).getSupportActionBar() != null) {
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void showList(boolean show) {
        // Acting only on a change of visibility makes repeated calls harmless and avoids replaying
        // the animation.
        if (show && mFrameLayoutDevices.getVisibility() != View.VISIBLE) {
            // Show up
            mIvDivider.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
            mFrameLayoutDevices.setVisibility(View.VISIBLE);
            mFrameLayoutDevices.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_up_show));
        } else if (!show && mFrameLayoutDevices.getVisibility() == View.VISIBLE) {
            // Go down
            mIvDivider.setVisibility(View.GONE);
            ((MainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            // The slide-down animation is started before the view becomes GONE.
            mFrameLayoutDevices.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_down_hide));
            mFrameLayoutDevices.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards to the map and does nothing when there is no map.
     */
    public void showRouteTimeOptionCustomPopup(boolean show) {
        if (mFragmentMap != null) {
            mFragmentMap.showRouteTimeOptionCustomPopup(show);
        }
    }

}
