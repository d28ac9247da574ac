/*
 * Lists Bluetooth devices and starts NicoidCastClientService with the address of the row the user
 * taps. onCreate builds the list and toolbar, then takes one of three paths: it finishes when
 * there is no adapter, asks the user to turn Bluetooth on and loads bonded devices in
 * onActivityResult, or loads them at once. Rows are HashMaps made by deviceRow and held in
 * deviceList, which TextListAdapter shows. The scan button runs startDiscovery, whose
 * DiscoveryReceiver feeds found devices back through addDevice, the same path bonded devices take.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class NicoidCastClientActivity extends NicoidActivity {

    /**
     * The adapter holds this same list, so it has to be changed in place and followed by
     * notifyDataSetChanged; click positions index straight into it.
     */
    ArrayList deviceList = new ArrayList();
    BluetoothAdapter bluetoothAdapter;
    private TextListAdapter adapter;
    Activity activity;
    private View rootView;
    private LayoutInflater inflater;
    private ListView listView;
    Button scanButton;
    /** The request code of the Bluetooth-enable request that onCreate starts. */
    private int enableBluetoothRequest = 0;

    /**
     * One receiver object lives for the whole activity, so onDestroy can unregister the same
     * instance that startDiscovery registers.
     */
    final BroadcastReceiver discoveryReceiver = new DiscoveryReceiver(this);

    /**
     * Adds a row unless one with the same address ("subtitle") is already listed. A duplicate is
     * dropped rather than merged, so a device found again by a scan, or renamed, keeps the row and
     * title it was first added with.
     */
    private void addDevice(HashMap item){
        boolean already = false;
        for(HashMap listItem : (ArrayList<HashMap>)deviceList){
            if(((String)item.get("subtitle")).equals((String)listItem.get("subtitle"))){
                already = true;
            }
        }
        if(!already){
            deviceList.add(item);
        }
        // The list is re-sorted by title and the adapter notified on every call, even when nothing
        // was added, so row positions can shift after any add.
        Collections.sort(deviceList, new DeviceSortComparator(this));
        adapter.notifyDataSetChanged();
    }

    private Button createButton(String title){
        Button ret = new Button(activity);
        ret.setBackgroundResource(R.drawable.btn_toolbar);
        ret.setText(title);
        ret.setTextColor(Color.BLACK);
        // Fill-parent size with weight 1.0 makes the toolbar split its width evenly between the
        // scan and finish buttons.
        ret.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
        return ret;
    }

    // Registers the discovery receiver and (re)starts a Bluetooth device scan
    private void startDiscovery(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, filter);
        // A scan already in progress is cancelled first, so each press of the scan button begins a
        // fresh discovery.
        if(bluetoothAdapter.isDiscovering()){
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    /** A device's row for the list (TextListAdapter). */
    static HashMap deviceRow(BluetoothDevice device){
        HashMap item = new HashMap();
        // The name can be null when the device has not reported one yet; DeviceSortComparator then
        // sorts it as the text "null".
        item.put("title", device.getName());
        item.put("subtitle", device.getAddress());
        // Bond state is stored as the platform's integer constant.
        item.put("status", device.getBondState());
        item.put("islabel", false);
        item.put("type", 4);
        return item;
    }

    private void loadBondedDevices(){
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if (bondedDevices.size() > 0) {
            for(BluetoothDevice device : bondedDevices){
                addDevice(deviceRow(device));
            }
        }
        // The size check only guards the loop; the adapter is notified even when there are no
        // bonded devices.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the enable request is handled here. If the user declines to turn Bluetooth on, the
        // activity closes because it has nothing to list.
        if(requestCode == enableBluetoothRequest) {
            if (resultCode == RESULT_OK) {
                loadBondedDevices();
            }
            else{
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(NicoidUtils.getTheme());
        // The "main_rotation" preference defaults to "1" when it is unset; NicoidUtils maps the
        // stored string to an orientation constant.
        setRequestedOrientation(NicoidUtils.mapDisplayOption(PreferenceManager.getDefaultSharedPreferences(this).getString("main_rotation", "1")));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        activity = this;
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.video_list, null);
        rootView.setBackgroundColor(Color.WHITE);
        // The adapter gets deviceList itself, not a copy, so rows added later appear after
        // notifyDataSetChanged.
        adapter = new TextListAdapter(activity, deviceList, 1);
        NicoidUtils.loadBannerAd(this, (LinearLayout) rootView.findViewById(R.id.adLayout), null);
        listView = (ListView) rootView.findViewById(R.id.listView1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new DeviceItemClickListener(this));
        scanButton = createButton(getString(R.string.nicoidcastScan));
        scanButton.setOnClickListener(new ScanClickListener(this));

        Button finishButton = createButton(getString(R.string.finish));
        finishButton.setOnClickListener(new FinishClickListener(this));
        ((LinearLayout) rootView.findViewById(R.id.toolbar)).addView(scanButton);
        ((LinearLayout) rootView.findViewById(R.id.toolbar)).addView(finishButton);
        ((LinearLayout) rootView.findViewById(R.id.subtoolbar)).setVisibility(View.GONE);
        ((LinearLayout) rootView.findViewById(R.id.toolbarlay)).setVisibility(View.VISIBLE);
        setContentView(rootView);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // finish does not return from onCreate, but nothing later in the method uses the null
        // adapter.
        if (bluetoothAdapter == null) {
            NicoidUtils.showErrorToast(getString(R.string.nicoidcastNotSupportBluetooth), this);
            finish();
        }
        else if(!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The bonded devices are loaded later, in onActivityResult, once the user has answered
            // the enable request.
            startActivityForResult(enableBtIntent, enableBluetoothRequest);
        }
        else{
            loadBondedDevices();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Unregistering throws if startDiscovery never ran, because the receiver was then never
        // registered; that exception is swallowed.
        try{unregisterReceiver(discoveryReceiver);}catch(Exception e){}
    }

    // A found (or renamed) device becomes a row; the scan button is off while a scan runs.
    static final class DiscoveryReceiver extends BroadcastReceiver {
        final NicoidCastClientActivity owner;
        DiscoveryReceiver(NicoidCastClientActivity owner){ this.owner = owner; }
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // Enabled is true only for the finished action, so the scan button stays disabled
            // while a scan is running.
            if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action) || BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                owner.scanButton.setEnabled(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action));
                return;
            }
            // The remaining actions (found and name changed) carry the device extra. A name change
            // for an address already listed adds nothing, because addDevice drops duplicates.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            owner.addDevice(deviceRow(device));
        }
    }

    static final class DeviceSortComparator implements Comparator<HashMap> {
        /**
         * The owner argument is ignored; the comparison needs only the two rows.
         */
        DeviceSortComparator(NicoidCastClientActivity owner){}
        public int compare(HashMap a, HashMap b){
            // String.valueOf turns a missing title into "null". compareTo is case-sensitive, so
            // for example "Z" sorts before "a".
            return String.valueOf(a.get("title")).compareTo(String.valueOf(b.get("title")));
        }
    }

    static final class DeviceItemClickListener implements AdapterView.OnItemClickListener {
        final NicoidCastClientActivity owner;
        DeviceItemClickListener(NicoidCastClientActivity owner){ this.owner = owner; }
        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            Intent intent = new Intent(owner, NicoidCastClientService.class);
            // The row is read at click time, so the lookup stays correct even after a re-sort. The
            // service connects to this address only if it is neither connected nor connecting.
            intent.putExtra("address", (String) ((HashMap) owner.deviceList.get(position)).get("subtitle"));
            owner.startService(intent);
        }
    }

    static final class ScanClickListener implements View.OnClickListener {
        final NicoidCastClientActivity owner;
        ScanClickListener(NicoidCastClientActivity owner){ this.owner = owner; }
        public void onClick(View v){ owner.startDiscovery(); }
    }

    static final class FinishClickListener implements View.OnClickListener {
        final NicoidCastClientActivity owner;
        FinishClickListener(NicoidCastClientActivity owner){ this.owner = owner; }
        public void onClick(View v){ owner.finish(); }
    }
}
