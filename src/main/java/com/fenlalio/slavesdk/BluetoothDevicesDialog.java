/*
 * Shows a dialog that searches for Bluetooth devices, lists those whose names match fixed
 * prefixes, and connects to one either automatically or when it is tapped. On construction it
 * reads the last connected device from the default shared preferences. If a serial number was
 * given or a device is stored, and nothing is connected yet, it shows a connecting view and arms a
 * timeout timer. SearchBluetoothDevices reports devices through onDeviceDiscovered, which may
 * start an auto-connection and appends each accepted device to two parallel lists that back the
 * ListView. connectToDevice runs ConnectBluetoothThread, whose callbacks post to the main looper
 * to either save the device and dismiss, or bring the list back.
 */
package com.fenlalio.slavesdk;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class BluetoothDevicesDialog extends AlertDialog implements AdapterView.OnItemClickListener, SearchBluetoothDevices.OnDeviceDiscoverListener {

    /**
     * Delay in milliseconds before startConnectTimer gives up on the automatic connection and
     * shows the manual list; 10000 is ten seconds.
     */
    private static final long CONNECT_LAST_DEVICE_TIMEOUT = 10000;

    private Context mContext;

    private TextView mSearchingText;
    private TextView mConnectingText;
    private ProgressBar mSearchingProgressBar;
    private ListView mDevicesListView;

    /**
     * Labels shown by mAdapter, parallel to mBluetoothDevices: entry i is the name of device i, or
     * its address if the name is null; both lists are appended together on the main thread and
     * cleared together by Refresh.
     */
    private ArrayList<String> mDeviceNamesList = new ArrayList<>();
    /**
     * onItemClick indexes this list with the ListView position, which only works while it stays
     * aligned with mDeviceNamesList.
     */
    private ArrayList<BluetoothDevice> mBluetoothDevices = new ArrayList<>();

    private BluetoothDevicesAdapter mAdapter;

    /**
     * The empty string means no stored target; init and onDeviceDiscovered test for it, and the
     * timeout resets it to empty to stop auto-connecting.
     */
    private String mLastConnectedDeviceAddress = "";
    private String mLastConnectedDeviceName = "";

    private SearchBluetoothDevices mSearchBluetoothDevices;
    private Timer mConnectLastTimer;

    /**
     * Starts true because init begins a search at once; it goes false when discovery finishes or a
     * connection fails, and Refresh does nothing while it is true.
     */
    private boolean isScanningOrConnecting = true;

    private View mProgressLayout;
    /**
     * Serial number to auto-connect to; when non-empty it takes priority over the stored device,
     * and a discovered device matches when its name contains it.
     */
    private String mDeviceSN = "";

    public BluetoothDevicesDialog(@NonNull Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public BluetoothDevicesDialog(@NonNull Context context, String deviceSN) {
        super(context);
        this.mContext = context;
        this.mDeviceSN = deviceSN;
        init();
    }

    /**
     * Builds the view, chooses between the auto-connect view and the plain list, wires the buttons
     * and listeners, and only then starts the search, so mAdapter already exists when discoveries
     * arrive.
     */
    private void init() {
        final View dialogLayout = getLayoutInflater().inflate(R.layout.bluetooth_devices_dialog, null);
        setView(dialogLayout);

        mSearchingProgressBar = dialogLayout.findViewById(R.id.searching);
        mSearchingText = dialogLayout.findViewById(R.id.searching_text);
        mConnectingText = dialogLayout.findViewById(R.id.connecting_text);
        mDevicesListView = dialogLayout.findViewById(R.id.devices_listview);
        mProgressLayout = dialogLayout.findViewById(R.id.progress_layout);

        getLastConnectedDevice();

        // Auto-connect mode needs a target and no current connection; e.g. with a stored address
        // and nothing connected, the list is hidden and "connecting to <stored name>..." is shown.
        if ((!mLastConnectedDeviceAddress.equalsIgnoreCase("") || !mDeviceSN.equalsIgnoreCase("")) && !POSHandler.getInstance().isConnected()) {
            mProgressLayout.setVisibility(View.VISIBLE);
            mDevicesListView.setVisibility(View.INVISIBLE);
            mSearchingText.setVisibility(View.GONE);
            mSearchingProgressBar.setVisibility(View.GONE);
            // The serial number wins over the stored device name, matching the order used in
            // onDeviceDiscovered.
            if (!mDeviceSN.equalsIgnoreCase("")) {
                mConnectingText.setText(mContext.getString(R.string.connecting_to) + " " + mDeviceSN + "...");
            } else {
                mConnectingText.setText(mContext.getString(R.string.connecting_to) + " " + mLastConnectedDeviceName + "...");
            }
            // Arms the fallback that gives up on auto-connecting if no connection attempt cancels
            // it first.
            startConnectTimer();
        }

        mAdapter = new BluetoothDevicesAdapter(getContext(), mDeviceNamesList);
        mDevicesListView.setAdapter(mAdapter);
        mDevicesListView.setOnItemClickListener(this);

        setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        // A null listener only creates the button; its real handler is attached in onShow through
        // getButton, because a listener set here would also dismiss the dialog on every click.
        setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.refresh), (OnClickListener) null);

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // With Bluetooth off the dialog ends at once; the timer is cancelled so its
                // timeout toast and UI reset do not run after dismissal.
                if (!getBluetoothAdapter().isEnabled()) {
                    Toast.makeText(getContext(), mContext.getString(R.string.bt_turned_off), Toast.LENGTH_SHORT).show();
                    if (mConnectLastTimer != null) {
                        mConnectLastTimer.cancel();
                    }
                    dismiss();
                    return;
                }
                getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores clicks while a search or connection is running, so discovery is
                        // never restarted on top of itself.
                        if (isScanningOrConnecting) return;
                        isScanningOrConnecting = true;
                        try {
                            // Clears both parallel lists together so positions stay aligned, then
                            // shows the searching indicators before discovery restarts.
                            mBluetoothDevices.clear();
                            mDeviceNamesList.clear();
                            mAdapter.notifyDataSetChanged();
                            mSearchingText.setVisibility(View.VISIBLE);
                            mSearchingProgressBar.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mSearchBluetoothDevices.startSearch();
                    }
                });
            }
        });

        // Runs on every way out, whether Cancel, a successful connection or Bluetooth being off,
        // so neither the timer nor discovery outlives the dialog.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mConnectLastTimer != null) {
                    mConnectLastTimer.cancel();
                }
                if (mSearchBluetoothDevices != null) {
                    mSearchBluetoothDevices.stopSearch();
                }
            }
        });

        // The dialog itself is the discovery listener, receiving onDeviceDiscovered and
        // onDiscoveryFinished.
        mSearchBluetoothDevices = new SearchBluetoothDevices(mContext, this);
        mSearchBluetoothDevices.startSearch();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mSearchingProgressBar.setVisibility(View.GONE);
        mConnectingText.setText(mContext.getString(R.string.connecting));
        mProgressLayout.setVisibility(View.VISIBLE);
        mDevicesListView.setVisibility(View.INVISIBLE);

        // The tapped position indexes mBluetoothDevices, since both lists grow in the same order.
        connectToDevice(mBluetoothDevices.get(position));
    }

    /**
     * The TimerTask fires once, after CONNECT_LAST_DEVICE_TIMEOUT, on the Timer's own thread, so
     * all view changes are posted to the main looper.
     */
    private void startConnectTimer() {
        mConnectLastTimer = new Timer();
        mConnectLastTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     try {
                                                                         if (!mDeviceSN.equalsIgnoreCase("")) {
                                                                             Toast.makeText(getContext(), mContext.getString(R.string.unable_to_connect_to) + " " + mDeviceSN, Toast.LENGTH_SHORT).show();
                                                                         } else {
                                                                             Toast.makeText(getContext(), mContext.getString(R.string.unable_to_connect_to) + " " + mLastConnectedDeviceName, Toast.LENGTH_SHORT).show();
                                                                         }
                                                                         // Clearing the targets stops later discoveries from
                                                                         // auto-connecting. The spinner shows while the search
                                                                         // runs, the searching text only while no device has
                                                                         // been found.
                                                                         mLastConnectedDeviceAddress = "";
                                                                         mLastConnectedDeviceName = "";
                                                                         mDeviceSN = "";
                                                                         mProgressLayout.setVisibility(View.GONE);
                                                                         mDevicesListView.setVisibility(View.VISIBLE);
                                                                         mSearchingProgressBar.setVisibility(isScanningOrConnecting ? View.VISIBLE : View.GONE);
                                                                         if (mBluetoothDevices.size() == 0)
                                                                             mSearchingText.setVisibility(View.VISIBLE);
                                                                     }catch (Exception e){
                                                                         e.printStackTrace();
                                                                     }
                                                                 }
                                                             }

                    );
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, CONNECT_LAST_DEVICE_TIMEOUT);
    }

    /**
     * Starts one connection attempt on a ConnectBluetoothThread; both callbacks post their UI
     * changes to the main looper.
     */
    private void connectToDevice(final BluetoothDevice deviceToConnect) {
        // Keeps Refresh blocked for the whole attempt; only onConnectFailed clears it, because
        // success dismisses the dialog.
        isScanningOrConnecting = true;

        // This is cancelled first so the timeout fallback cannot reset the UI during this attempt;
        // a failed attempt brings the list back itself.
        if (mConnectLastTimer != null)
            mConnectLastTimer.cancel();

        new ConnectBluetoothThread(deviceToConnect, new ConnectBluetoothThread.OnDeviceConnectedListener() {
            @Override
            public void onDeviceConnected(BluetoothDevice device) {
                try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // Stores the device so the next dialog built with no serial number
                            // auto-connects to it.
                            saveLastConnectedDevice(deviceToConnect);
                            mProgressLayout.setVisibility(View.GONE);
                            mDevicesListView.setVisibility(View.VISIBLE);
                            Toast.makeText(getContext(), mContext.getString(R.string.bt_device_has_been_connected), Toast.LENGTH_SHORT).show();
                            dismiss();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onConnectFailed(final BluetoothDevice device) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The list comes back, so another device can be picked or the search
                        // refreshed.
                        isScanningOrConnecting = false;
                        mProgressLayout.setVisibility(View.GONE);
                        mDevicesListView.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), mContext.getString(R.string.unable_to_connect_to) + " " + device.getName(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).

                start();
    }

    /**
     * Called for each discovered device: filters it, may start an auto-connection, then adds it to
     * the list on the main thread.
     */
    @Override
    public void onDeviceDiscovered(final BluetoothDevice device) {
        // Devices with no name or address are skipped, since the name prefix and address checks
        // below need both.
        if (device.getName() == null || device.getAddress() == null)
            return;

        // Case-insensitive prefix filter; e.g. "D210-1234" lowercases to "d210-1234" and passes,
        // while a name starting with none of the four prefixes is dropped.
        if (!device.getName().toLowerCase().startsWith("mypos") &&
                !device.getName().toLowerCase().startsWith("d200") &&
                !device.getName().toLowerCase().startsWith("d210") &&
                !device.getName().toLowerCase().startsWith("d220"))
            return;

        // The device that is already connected is left out of the list and never reconnected.
        if (POSHandler.getInstance().isConnected() && device.getAddress().equalsIgnoreCase(POSHandler.getInstance().getConnectedDevice().getAddress()))
            return;

        // With a serial number set, only a name containing it triggers a connection; without one,
        // the stored address decides, compared case-insensitively. Either way the device is still
        // added to the list below.
        if (!mDeviceSN.equalsIgnoreCase("") && device.getAddress() != null && device.getName().contains(mDeviceSN)) {
            connectToDevice(device);
        } else if (mDeviceSN.equalsIgnoreCase("") && device.getAddress() != null && mLastConnectedDeviceAddress != null && device.getAddress().equalsIgnoreCase(mLastConnectedDeviceAddress)) {
            connectToDevice(device);
        }

        try {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Adding on the main thread keeps the list changes and
                        // notifyDataSetChanged on the thread that owns the ListView.
                        mBluetoothDevices.add(device);
                        mDeviceNamesList.add(device.getName() == null ? device.getAddress() : device.getName());

                        mAdapter.notifyDataSetChanged();

                        mSearchingText.setVisibility(View.GONE);
                        // The spinner stays on because discovery continues; only the "searching"
                        // text goes once a device is listed.
                        mSearchingProgressBar.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the busy flag so Refresh works again, and hides the spinner, on the main thread.
     */
    @Override
    public void onDiscoveryFinished() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                isScanningOrConnecting = false;
                mSearchingProgressBar.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Both fields stay empty unless both address and name are stored, so a half-written entry
     * never triggers auto-connect.
     */
    private void getLastConnectedDevice() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String address = sharedPreferences.getString(Utils.PREFERENCES_LAST_CONNECTED_DEVICE_ADDRESS, null);
        String name = sharedPreferences.getString(Utils.PREFERENCES_LAST_CONNECTED_DEVICE_NAME, null);

        if (address == null || name == null)
            return;
        this.mLastConnectedDeviceAddress = address;
        this.mLastConnectedDeviceName = name;
    }

    /**
     * apply() writes in the background; getLastConnectedDevice reads these keys back the next time
     * a dialog is built.
     */
    private void saveLastConnectedDevice(BluetoothDevice bluetoothDevice) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(Utils.PREFERENCES_LAST_CONNECTED_DEVICE_ADDRESS, bluetoothDevice.getAddress());
        editor.putString(Utils.PREFERENCES_LAST_CONNECTED_DEVICE_NAME, bluetoothDevice.getName());
        editor.apply();
    }

    private BluetoothAdapter getBluetoothAdapter() {
        // Note: BluetoothManager is available from API 18
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            return bluetoothManager.getAdapter();
        } else {
            return BluetoothAdapter.getDefaultAdapter();
        }
    }

    /**
     * A null argument is ignored, so mDeviceSN never becomes null, which its equalsIgnoreCase
     * checks rely on.
     */
    void setDeviceSN(String deviceSN) {
        if (deviceSN != null)
            mDeviceSN = deviceSN;
    }
}
