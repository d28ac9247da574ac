/*
 * Opens the sender's RFCOMM link on its own thread and puts the socket and both streams into
 * fields of NicoidCastClientService. It then passes each received line to the service's
 * handleReceivedJson until the link ends. When reading stops for any reason the service's
 * connecting flag is cleared, and unless cancel was called the user sees the not-connected
 * message.
 */
package com.ralnevex.nicoid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * The sender's link: connects to the receiver's RFCOMM service, hands the streams to the service,
 * then reads the receiver's newline-ended JSON messages until the link drops.
 */
final class ConnectThread extends Thread {
    /** The one service record of nicoidcast, listened on by BluetoothConnectThread. */
    static final UUID SERVICE_UUID = UUID.fromString("6b1f3e2a-4c5d-4e8f-9a0b-1c2d3e4f5a6b");
    private final NicoidCastClientService service;
    private final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private String statusMessage;
    private volatile boolean cancelled = false;

    ConnectThread(NicoidCastClientService service, BluetoothDevice device, BluetoothAdapter adapter){
        this.service = service;
        this.device = device;
        this.adapter = adapter;
    }

    void setStatusMessage(String message){
        statusMessage = message;
    }

    @Override
    public void run(){
        // A running scan slows the connection down.
        adapter.cancelDiscovery();
        try{
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
            // Stored before connect so cancel can close it and end a blocking connect.
            service.socket = socket;
            socket.connect();
            service.inputStream = socket.getInputStream();
            service.outputStream = socket.getOutputStream();
            // The streams are set first so whatever onConnected starts can already write.
            service.onConnected();
            BufferedReader reader = new BufferedReader(new InputStreamReader(service.inputStream, "UTF-8"));
            String line;
            while(!cancelled && (line = reader.readLine()) != null){
                service.handleReceivedJson(line);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // A failed or dropped link ends the service (showMessage stops it).
        service.connecting = false;
        if(!cancelled){
            service.showMessage(service.getString(R.string.nicoidcastNotConnected));
        }
    }

    void cancel(){
        cancelled = true;
        // Closing the socket is what ends a blocked readLine; the flag alone only stops the loop
        // between lines, and the interrupt ends the send thread's wait on its queue.
        try{ service.socket.close(); }catch(Exception e){}
        if(service.sendThread != null) service.sendThread.interrupt();
    }
}
