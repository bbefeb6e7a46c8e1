/*
 * Lists the GPS sources the user can pick: the on-board receiver, paired Bluetooth devices, and
 * attached or previously saved USB devices. The list is rebuilt once a second. Tapping an item
 * saves its id, type and name to AppConfig and sets autoConnect. On each rebuild the item matching
 * the saved id is marked selected, and while autoConnect is true its tracking is started through
 * LocationServiceManager, which clears autoConnect. Incoming positions or a location completion
 * call selectDevice, whose flag markSelected restores through selectedDevice after each rebuild.
 * The list must exist before any rebuild, so the timer starts in onViewCreated, and tracking stops
 * on pause.
 */
package com.lanleria.trawler.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.fragments.BaseFragment;
import com.lanleria.core.helpers.SnackbarHelper;
import com.lanleria.core.settings.AppConfig;
import com.lanleria.core.enums.ConnectionType;
import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.adapters.PreferenceListAdapter;
import com.lanleria.trawler.diff.CatchItemDiffCallback;
import com.lanleria.trawler.data.BluetoothItem;
import com.lanleria.trawler.data.GpsOnboardItem;
import com.lanleria.trawler.data.GpsTitleItem;
import com.lanleria.trawler.data.SelectableItem;
import com.lanleria.trawler.data.UsbDeviceItem;
import com.lanleria.trawler.forms2.LocationServiceHolder;
import com.lanleria.trawler.listeners.CompletionListener;
import com.lanleria.trawler.listeners.DataListener;
import com.lanleria.trawler.listeners.PositionListener;
import com.lanleria.trawler.listeners.StatusListener;
import com.lanleria.trawler.services.location.LocationServiceManager;
import com.lanleria.trawler.services.location.NmeaParser;
import com.lanleria.trawler.services.location.bluetooth.BluetoothGpsSource;
import com.lanleria.trawler.services.location.onboard.FusedLocationProviderService;
import com.lanleria.trawler.services.location.usb.UsbGpsConnection;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class GpsSettingsFragment extends BaseFragment {

    /**
     * Handles a tap on a list item, dispatching on its priority. An item with priority 40 is cast
     * to UsbDeviceItem, so every priority-40 item must be one.
     */
    private final DataListener deviceListener = new DataListener() {
        @Override
        public void onItemSelected(SelectableItem dataItem) {
            TrawlerActivity activity = (TrawlerActivity) getActivity();
            if( activity == null )
                return;

            // priority 30 = bluetooth, 40 = usb, everything else is the on-board gps
            switch(dataItem.getPriority()) {
                case 30:
                    saveSelection(dataItem, dataItem.getName(), ConnectionType.BLUETOOTH);
                    break;
                case 40:
                    saveSelection(dataItem, dataItem.getName(), ConnectionType.USB);
                    UsbDeviceItem usbItem = (UsbDeviceItem)dataItem;
                    UsbGpsConnection.requestPermission(GpsSettingsFragment.this.getActivity(), usbItem.getUsbDevice());
                    break;
                default:
                    saveSelection(dataItem, getString(R.string.on_board_gps), ConnectionType.ON_BOARD);
                    ensureLocationSettings();
            }

            // clearSelection drops the old flag and selectedDevice so the previous source is no
            // longer highlighted, then the rebuild selects items from the id just saved.
            clearSelection();
            refreshDeviceList();
            // Set after the rebuild, so tracking for the new choice starts on that rebuild only if
            // autoConnect was already true, and otherwise on the next timer tick at the latest.
            autoConnect = true;
        }

        // Reuses the shared service from LocationServiceHolder and creates it with the activity
        // only when none exists yet, then asks it to check the device's location settings.
        private void ensureLocationSettings() {
            FusedLocationProviderService locationProviderService = LocationServiceHolder.getService();
            if (locationProviderService == null) {
                locationProviderService = LocationServiceHolder.getOrCreateService(getActivity());
            }
            locationProviderService.checkLocationSettings();
        }

        // getDeviceId and getSavedUsbDevice read these values back on later rebuilds. The
        // parameter named mockParser is just the chosen item.
        private void saveSelection(SelectableItem mockParser, String system, ConnectionType connectionType) {
            AppConfig appConfig = AppConfigProvider.get();
            appConfig.saveGpsItemId(mockParser.getId());
            appConfig.saveGpsItemType(connectionType);
            appConfig.saveGpsItemName(system);
        }
    };

    /**
     * While true, the next rebuild starts tracking for the selected item. Each start*Tracking call
     * clears it so tracking is not restarted on every tick, and it is set again on resume and
     * after a tap.
     */
    private boolean autoConnect = true;
    /**
     * Created lazily by getBluetoothManager and passed to the Bluetooth source factory on every
     * rebuild.
     */
    private StatusListener bluetoothManager;
    private PreferenceListAdapter listAdapter;
    private Disposable refreshTimer;
    /**
     * Item confirmed by incoming data. Rebuilds create new item objects, so markSelected copies
     * the flag over by id.
     */
    private SelectableItem selectedDevice;

    /**
     * Fills the list at once instead of waiting a second for the first tick. onDestroy disposes
     * refreshTimer.
     */
    private void startRefreshTimer() {
        // Disposing an earlier subscription keeps two timers from both rebuilding the list if the
        // view is created again.
        if( refreshTimer != null ) {
            refreshTimer.dispose();
        }
        refreshDeviceList();
        // rebuild the device list once a second
        refreshTimer = io.reactivex.Observable
                .interval(1L, 1L, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), false, 100)
                .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) {
                                // Runs on the main thread because of observeOn, so the adapter is
                                // only touched from the UI thread.
                                refreshDeviceList();
                            }
                        });

    }


    /**
     * Returns false while the fragment has no context, which hides the on-board section.
     */
    private boolean hasGpsHardware() {
        if (getContext() == null) return false;

        PackageManager pm = getContext().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * On API 28 and above this checks the device-wide location switch; on older versions it checks
     * only the GPS provider.
     */
    private boolean isGpsEnabled() {
        if (getContext() == null) return false;

        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        } else {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
    }


    /**
     * The Bluetooth title row is added only when at least one bonded device exists. Once one
     * selected device starts tracking, autoConnect is false, so later devices in the set are not
     * started in the same pass.
     */
    private List<SelectableItem> buildBluetoothItems(BluetoothGpsSource bluetoothDataSource) {
        List<SelectableItem> items = new ArrayList<>();
        Set<BluetoothDevice> bonded = bluetoothDataSource.getPairedDevices();

        if( !bonded.isEmpty() ) {
            items.add(new GpsTitleItem(getString(R.string.bluetooth)));
        }

        SelectableItem selectableItem;
        for( BluetoothDevice bluetoothDevice : bonded ) {
            selectableItem = new BluetoothItem(bluetoothDevice);
            selectableItem.selectIfMatches(getDeviceId());
            markSelected(selectableItem);
            items.add(selectableItem);

            if( selectableItem.isSelected() && autoConnect && getActivity() instanceof TrawlerActivity ) {
                startBluetoothTracking(selectableItem, (TrawlerActivity) getActivity());
            }
        }

        return items;
    }

    private StatusListener getBluetoothManager() {
        if( bluetoothManager == null ) {
            bluetoothManager = BluetoothGpsSource.createCancelFlag();
        }
        return bluetoothManager;
    }

    /**
     * Returns the saved id. When the saved id is empty and the device has GPS hardware, it returns
     * "GPS_ONBOARD_ID" instead.
     */
    private String getDeviceId() {
        AppConfig appConfig = AppConfigProvider.get();
        String id = appConfig.getGpsItemId();
        String savedId = appConfig.getGpsItemId();
        if( savedId.equals("") && hasGpsHardware() ) {
            id = "GPS_ONBOARD_ID";
        }
        return id;
    }

    /**
     * Rebuilds an item from the saved name and id so a chosen USB device can still be listed while
     * unplugged. Returns null when the saved type is not USB.
     */
    private UsbDeviceItem getSavedUsbDevice() {
        AppConfig appConfig = AppConfigProvider.get();

        if( appConfig.getGpsItemType() != ConnectionType.USB ) {
            return null;
        }

        String deviceId = appConfig.getGpsItemId();
        String deviceName = appConfig.getGpsItemName();
        return new UsbDeviceItem(deviceName, deviceId);
    }

    /**
     * Returns an empty list, without a title, unless GPS hardware is present and location is
     * enabled.
     */
    private List<SelectableItem> buildOnBoardItems() {
        List<SelectableItem> items = new ArrayList<>();

        if( hasGpsHardware() ) {
            if( isGpsEnabled() ) {
                items.add(new GpsTitleItem(getString(R.string.system)));

                GpsOnboardItem onboardItem = new GpsOnboardItem(getString(R.string.on_board_gps));
                onboardItem.selectIfMatches(getDeviceId());

                markSelected(onboardItem);
                items.add(onboardItem);

                if( onboardItem.isSelected() && autoConnect ) {
                    startOnBoardTracking((TrawlerActivity) getActivity());
                }
            }
        }

        return items;
    }

    /**
     * The USB title is always added. The caller only calls this when there is a plugged device or
     * a saved one.
     */
    private List<SelectableItem> buildUsbItems(HashMap<String, UsbDevice> deviceList, UsbDeviceItem savedDevice) {
        List<SelectableItem> items = new ArrayList<>();
        items.add(new GpsTitleItem(getString(R.string.usb)));
        boolean savedFound = false;

        SelectableItem selectableItem;
        for( UsbDevice usbDevice : deviceList.values() ) {
            selectableItem = new UsbDeviceItem(getResources(), usbDevice);
            selectableItem.selectIfMatches(getDeviceId());
            markSelected(selectableItem);
            items.add(selectableItem);

            // A plugged device with the saved id is already in the list, so the saved copy is not
            // appended again.
            if( savedDevice != null && selectableItem.getId().equals(savedDevice.getId()) ) {
                savedFound = true;
            }

            if( selectableItem.isSelected() && autoConnect) {
                startUsbTracking(selectableItem, (TrawlerActivity) getActivity());
            }
        }

        // keep the saved device in the list even when it is not plugged in
        if(savedDevice != null && !savedFound) {
            savedDevice.setSelected(true);
            items.add(savedDevice);
        }

        return items;
    }


    /**
     * The factory may return null, in which case the Bluetooth section is left out of this
     * rebuild.
     */
    private void loadBluetoothDevices() {
        BluetoothGpsSource btSource = BluetoothGpsSource.InstanceFactory.obtainWithActivity(getBluetoothManager(), getActivity());
        if (btSource != null) {
            addBluetoothItems(btSource);
        }
    }

    private void addBluetoothItems(BluetoothGpsSource bluetoothDataSource) {
        if( bluetoothDataSource != null ) {
            addItems(buildBluetoothItems(bluetoothDataSource));
        }
    }

    /**
     * Empties the adapter, then appends the sections in a fixed order: on-board, Bluetooth, USB.
     * Each section is added with addItems onto whatever is already listed.
     */
    private void refreshDeviceList() {
        listAdapter.setItems(new ArrayList<>());

        addOnBoardItems();
        loadBluetoothDevices();
        addUsbItems();
    }

    private void addOnBoardItems() {
        addItems(buildOnBoardItems());
    }

    private void addUsbItems() {
        if( getActivity() == null ) return;

        UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);

        // Without a UsbManager an empty map is used, so only a saved device can produce a USB
        // section.
        HashMap<String, UsbDevice> deviceList = usbManager != null ? usbManager.getDeviceList() : new HashMap<String, UsbDevice>();
        UsbDeviceItem savedDevice = getSavedUsbDevice();

        if( !deviceList.isEmpty() || savedDevice != null ) {
            addItems(buildUsbItems(deviceList, savedDevice));
        }
    }


    /**
     * Flags the given item each time a position arrives from the started source.
     */
    private PositionListener createPositionListener(final SelectableItem selectableItem) {
        return new PositionListener() {
            @Override
            public void onPosition(NmeaParser.NmeaPosition position) {
                selectDevice(selectableItem);
            }
        };
    }

    public static Fragment newInstance() {
        return new GpsSettingsFragment();
    }

    /**
     * Clears every flag and selectedDevice, so markSelected will not restore the old highlight on
     * the next rebuild.
     */
    private void clearSelection() {
        selectedDevice = null;
        List<SelectableItem> selectableItems = listAdapter.getItems();
        for( SelectableItem item : selectableItems ) {
            item.setFlagged(false);
        }
        listAdapter.setItems(selectableItems);
    }

    /**
     * Matches by id because each rebuild creates new item objects.
     */
    private void markSelected(SelectableItem item) {
        if( selectedDevice != null && selectedDevice.getId().equals(item.getId()) ) {
            item.setFlagged(true);
        }
    }

    /**
     * Stops any running source first so only one source feeds positions, then routes positions to
     * a listener that flags this item.
     */
    private void startBluetoothTracking(SelectableItem selectableItem, TrawlerActivity parentActivity) {
        LocationServiceManager.stop(parentActivity);
        LocationServiceManager.getInstance().startBluetooth(parentActivity);
        parentActivity.setPositionListener(createPositionListener(selectableItem));
        autoConnect = false;
    }

    /**
     * When the location request completes, the first item with priority 10 is flagged. The request
     * runs asynchronously, so autoConnect is cleared right away.
     */
    private void startOnBoardTracking(TrawlerActivity parentActivity) {
        LocationServiceManager.stop(parentActivity);
        LocationServiceManager.requestLocation(parentActivity, new CompletionListener() {
            @Override
            public void onComplete() {
                List<SelectableItem> items = listAdapter.getItems();
                // priority 10 marks the on-board gps item
                for( SelectableItem item : items ) {
                    if( item.getPriority() == 10 ) {
                        selectDevice(item);
                        break;
                    }
                }
            }
        });

        autoConnect = false;
    }

    private void startUsbTracking(SelectableItem selectableItem, TrawlerActivity parentActivity) {
        LocationServiceManager.stop(parentActivity);

        LocationServiceManager.getInstance().startUsb(parentActivity);
        parentActivity.setPositionListener(createPositionListener(selectableItem));
        autoConnect = false;
    }

    /**
     * Appends to the adapter's current items and hands the combined list back to the adapter.
     */
    private void addItems(List<SelectableItem> selectableItems) {
        List<SelectableItem> items = listAdapter.getItems();

        items.addAll(selectableItems);

        listAdapter.setItems(items);
    }

    /**
     * Flags only items whose id equals the given one and clears all others. selectedDevice ends up
     * as the last match. notifyDataSetChanged redraws every row after the in-place flag changes.
     */
    private void selectDevice(SelectableItem dataItem) {
        List<SelectableItem> items = listAdapter.getItems();

        for( SelectableItem item : items ) {
            if( !item.getId().equals(dataItem.getId()) ) {
                item.setFlagged(false);
            } else {
                item.setFlagged(true);
                selectedDevice = item;
            }
        }

        listAdapter.setItems(items);
        listAdapter.notifyDataSetChanged();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the menu before inflating gps_menu so only this fragment's actions are shown.
        menu.clear();
        inflater.inflate(R.menu.gps_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gps_settings, container, false);
    }


    /**
     * Disposes the timer so ticks stop rebuilding the list after the fragment is destroyed.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if( !refreshTimer.isDisposed() ) {
            refreshTimer.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Opens the system Bluetooth settings for pairing. Newly bonded devices appear on
            // later ticks.
            case R.id.pair_bluetooth_devices:
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops tracking whenever the fragment leaves the foreground. onResume sets autoConnect
        // again, so the next tick restarts tracking for the saved item.
        LocationServiceManager.stop(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        autoConnect = true;
        SnackbarHelper.setActionBarState(getResources().getString(R.string.location_fragment_gps_devices),
                true, true, true, (AppCompatActivity) getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must be set before startRefreshTimer, because refreshDeviceList uses
        // listAdapter immediately.
        listAdapter = new PreferenceListAdapter(new CatchItemDiffCallback());
        listAdapter.setListener(deviceListener);

        RecyclerView recyclerView = view.findViewById(R.id.gps_fragment_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(listAdapter);
        // No item animator, so the once-a-second rebuilds do not animate rows.
        recyclerView.setItemAnimator(null);

        startRefreshTimer();
    }
}
