/*
 * Keeps a Bluetooth connection to one chosen device inside a foreground service and sends it JSON
 * commands. onStartCommand does the main work: the first intent puts up the ongoing notification,
 * an intent carrying "address" starts a ConnectThread, and after onConnected creates the
 * SendThread, later intents are routed to it by their "mode" extra. Playback state lives in static
 * fields, which handleReceivedJson updates from the device's replies and onDestroy resets. Toasts
 * and notification rebuilds are posted to the handler, so calls made from worker threads run on
 * the thread that created it.
 */
package com.ralnevex.nicoid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class NicoidCastClientService extends Service {

    NotificationManager notificationManager;
    Notification notification;
    /**
     * The same id is used for notify and startForeground, so one cancel in onDestroy removes the
     * notification.
     */
    int notificationId = 25253;
    private boolean serviceStarted = false;
    /**
     * Set when a mode-1 command sends a payload, and cleared when the device replies with mode 1.
     * While it is set, commands that arrive after a connection exists get only an error toast.
     */
    boolean transmitting = false;
    /**
     * Set before ConnectThread starts and cleared in onConnected, so an intent arriving during the
     * attempt does not start a second connection.
     */
    boolean connecting = false;
    Handler handler = new Handler();
    private String videoTitle = "";
    Context context;
    /**
     * Being static, these fields outlive a single service instance; onDestroy puts most of them
     * back to their empty values.
     */
    static String videoId = "";
    static Bundle extras;
    static boolean connected = false;
    static int duration = 0;
    static int position = 0;
    /**
     * System.currentTimeMillis() from the moment duration and position were last taken from a
     * reply, or 0 after a reset.
     */
    static long positionTimestamp = 0L;
    static boolean playing = false;
    static boolean commentsEnabled = false;
    BluetoothDevice device;
    BluetoothSocket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    private ConnectThread connectThread;
    SendThread sendThread;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Holds the latest "sendjson" extra across intents, so an intent without one sends the
     * previous payload again.
     */
    String sendJson;
    /**
     * buildNotification reads this field, so it has to be replaced before the notification is
     * rebuilt, as mode 1 does.
     */
    PendingIntent pendingIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts an error toast and, once the service has started, stops the service. A missing address
     * therefore ends the service too.
     */
    final void showMessage(String message){
        if(context != null){
            handler.post(new ShowMessageRunnable(this, message));
            if(serviceStarted){
                stopService(new Intent(this, NicoidCastClientService.class));
            }
        }
    }

    final void updateNotification(String title, String contentText){
        handler.post(new UpdateNotificationRunnable(this, title, contentText));
    }

    // Handles a JSON message received from the connected device
    void handleReceivedJson(String json){
        try {
            JSONObject object = new JSONObject(json);
            // The (Integer) cast throws on a non-integer mode; the outer catch only prints it.
            // Modes other than 1 and 2 are ignored.
            switch ((Integer) object.get("mode")) {
                case 1:
                    transmitting = false;
                    break;
                case 2:
                    // Fields are read in order. If "isplay" is missing, duration and position keep
                    // their new values while playing, commentsEnabled and the timestamp keep their
                    // old ones.
                    try {
                        duration = object.getInt("duration");
                        position = object.getInt("position");
                        playing = object.getBoolean("isplay");
                        commentsEnabled = object.getBoolean("iscomment");
                        positionTimestamp = System.currentTimeMillis();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    void onConnected(){
        // Called once the link is up. It creates and starts the SendThread and sends any payload
        // that arrived while connecting.
        String message = getString(R.string.nicoidcastConnectionCompletion);
        if(context != null){
            handler.post(new ShowMessageRunnable(this, message));
        }
        // The device name goes into the format string of the "transmitting" text.
        updateNotification("nicoidcast\u3000", String.format(getString(R.string.nicoidcastTransmittingDevice), device.getName()));
        sendThread = new SendThread(this);
        sendThread.start();
        if(sendJson != null){
            sendThread.send(sendJson);
        }
        // Both flags change only after sendThread exists, so the connected branch of
        // onStartCommand finds a SendThread to send through.
        connecting = false;
        connected = true;
    }

    private void startTransmitting(){
        transmitting = true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Puts the static state back to empty and cancels the connection thread. Everything sits
        // in one try with an empty catch, so an exception stops the remaining steps;
        // notificationManager, for example, is null if no intent was ever handled.
        try {
            videoId = "";
            extras = null;
            connected = false;
            duration = 0;
            position = 0;
            positionTimestamp = 0L;
            playing = false;
            stopForeground(true);
            notificationManager.cancel(notificationId);
            serviceStarted = false;
            if(connectThread != null){
                connectThread.cancel();
            }
        }
        catch(Exception e){
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent skips all the work but still returns START_NOT_STICKY.
        if (intent != null) {
            // One-time setup runs on the first intent: foreground notification with a placeholder
            // content intent.
            if (!serviceStarted) {
                serviceStarted = true;
                context = getApplicationContext();
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
                notification = buildNotification(getString(R.string.nicoidcast), "");
                notificationManager.notify(notificationId, notification);
                startForeground(notificationId, notification);
            }
            // The payload is stored before the connection checks, so a command sent while
            // connecting is delivered later by onConnected.
            if(intent.hasExtra("sendjson")){
                sendJson = intent.getStringExtra("sendjson");
            }
            // The mode defaults to 0 when the extra is absent, and 0 matches no case below.
            int mode = intent.getIntExtra("mode",0);
            if(!connected && !connecting){
                if(!intent.hasExtra("address")){
                    // No address means there is no device to connect to; showMessage toasts and
                    // stops the service.
                    showMessage(getString(R.string.nicoidcastConnectDeviceWaiting));
                }
                else{
                    String address = intent.getStringExtra("address");
                    connecting = true;
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    device = bluetoothAdapter.getRemoteDevice(address);
                    updateNotification("nicoidcast", String.format(getString(R.string.nicoidcastConnectDeviceStart), device.getName()));
                    connectThread = new ConnectThread(this, device, bluetoothAdapter);
                    // ConnectThread is given the completion text to show when the connection
                    // succeeds.
                    connectThread.setStatusMessage(getString(R.string.nicoidcastConnectionCompletion));
                    connectThread.start();
                }
            }
            else{
                if(transmitting){
                    NicoidUtils.showErrorToast(getString(R.string.nicoidcastTransmitting), context);
                }
                else{
                    if(connected){
                        switch (mode) {
                            // Mode 1 switches to a new video. It resets the playback fields,
                            // points the notification at NicoidVideoActivity for the video id, and
                            // sends the payload while marking the link as transmitting.
                            case 1:
                                if(intent.hasExtra("videoid")){
                                    videoId = intent.getStringExtra("videoid");
                                }
                                if(intent.hasExtra("videotitle")){
                                    videoTitle = intent.getStringExtra("videotitle");
                                }
                                duration = 0;
                                position = 0;
                                positionTimestamp = 0L;
                                playing = false;
                                // Without a "videoid" extra, the static videoId from the previous
                                // command is reused in this URI.
                                Uri uri = Uri.parse("http://www.nicovideo.jp/watch/" + videoId);
                                Intent appInfo = new Intent(Intent.ACTION_VIEW, uri);
                                appInfo.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoActivity");
                                pendingIntent = PendingIntent.getActivity(context, 0, appInfo, 0);
                                notification = buildNotification("nicoidcast "+device.getName(), videoTitle);
                                notificationManager.notify(notificationId, notification);
                                if(sendJson != null){
                                    startTransmitting();
                                    sendThread.send(sendJson);
                                }
                                break;
                            case 2:
                                if(sendJson != null){
                                    sendThread.send(sendJson);
                                }
                                break;
                            case 3:
                                // Mode 3 always sends the fixed message {"mode":3} and ignores
                                // sendJson.
                                sendThread.send("{\"mode\":3}");
                                break;
                            case 4:
                                if(sendJson != null){
                                    sendThread.send(sendJson);
                                }
                                break;
                        }
                    }
                    else if(connecting){
                        // The command itself is not sent, but its payload was stored above and
                        // goes out when the connection completes.
                        NicoidUtils.showErrorToast(getString(R.string.nicoidcastNotConnected), context);
                    }
                }
            }
        }
        // The service is not recreated with a null intent if the system kills it.
        return START_NOT_STICKY;
    }

    final Notification buildNotification(String title, String text){
        // The notification is ongoing, so the user cannot swipe it away, and its tap target is
        // whatever pendingIntent holds at build time.
        return new NotificationCompat.Builder(this).setSmallIcon(R.drawable.notify_bgplay).setContentTitle(title)
                .setContentText(text).setContentIntent(pendingIntent).setOngoing(true).build();
    }

    static final class ShowMessageRunnable implements Runnable {
        final NicoidCastClientService owner;
        final String message;
        ShowMessageRunnable(NicoidCastClientService owner, String message){ this.owner = owner; this.message = message; }
        /**
         * Uses the application context set in onStartCommand, not the service instance.
         */
        public void run(){ NicoidUtils.showErrorToast(message, owner.context); }
    }

    static final class UpdateNotificationRunnable implements Runnable {
        final NicoidCastClientService owner;
        final String title, text;
        UpdateNotificationRunnable(NicoidCastClientService owner, String title, String text){ this.owner = owner; this.title = title; this.text = text; }
        public void run(){
            // Rebuilding with the same id replaces the visible notification instead of adding a
            // second one.
            owner.notification = owner.buildNotification(title, text);
            owner.notificationManager.notify(owner.notificationId, owner.notification);
        }
    }
}
