package com.ralnevex.nicoid;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class NicoidCastClientActivity extends NicoidActivity {

    ArrayList deviceList = new ArrayList();
    BluetoothAdapter bluetoothAdapter;
    private DeviceListAdapter adapter;
    Activity activity;
    private View rootView;
    private LayoutInflater inflater;
    private ListView listView;
    Button scanButton;
    /**
     * Must match the request code passed to startActivityForResult in onCreate, which is the
     * literal 0.
     */
    private int requestCode = 0;

    final BroadcastReceiver discoveryReceiver = new DiscoveryReceiver(this);

    /**
     * Entries are keyed by "subtitle", the device address, so a device found again adds nothing.
     * The list is still re-sorted and refreshed even when nothing was added.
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
        Collections.sort(deviceList, new DeviceSortComparator(this));
        adapter.notifyDataSetChanged();
    }

    private Button createButton(String title){
        Button ret = new Button(activity);
        ret.setBackgroundResource(R.drawable.btn_toolbar);
        ret.setText(title);
        ret.setTextColor(0xFF000000);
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
        // Cancelling first makes a scan that is already running start over from the beginning.
        if(bluetoothAdapter.isDiscovering()){
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    private void loadBondedDevices(){
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        // With no bonded devices nothing is added, but the list is still refreshed.
        if (bondedDevices.size() > 0) {
            for(BluetoothDevice device : bondedDevices){
                HashMap item = new HashMap();
                item.put("title", device.getName());
                item.put("subtitle", device.getAddress());
                item.put("status", device.getBondState());
                item.put("islabel", false);
                item.put("type", 4);
                addDevice(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int resid, int resultCode, Intent data){
        // Only the Bluetooth-enable request is handled here. If the user declines, the activity
        // closes, because the list is useless without Bluetooth.
        if(resid == requestCode) {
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
        setTheme(DeviceUtils.getThemeResId());
        setRequestedOrientation(DeviceUtils.getOrientation(PreferenceManager.getDefaultSharedPreferences(this).getString("main_rotation", "1")));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        activity = this;
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.video_list, null);
        rootView.setBackgroundColor(0xFFFFFFFF);
        adapter = new DeviceListAdapter(activity, deviceList, 1);
        DeviceUtils.loadAd(this, (LinearLayout) rootView.findViewById(R.id.adLayout));
        DeviceUtils.initAds(getAdTarget());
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
        // With no adapter, the activity finishes after its layout has already been set.
        if (bluetoothAdapter == null) {
            DeviceUtils.showToast(getString(R.string.nicoidcastNotSupportBluetooth), this);
            finish();
        }
        else if(!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 0);
        }
        else{
            loadBondedDevices();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The receiver is registered only when a scan starts. Unregistering one that was never
        // registered throws, and that exception is swallowed here.
        try{unregisterReceiver(discoveryReceiver);}catch(Exception e){}
    }
}
