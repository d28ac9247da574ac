/*
 * Turns headphone-unplug broadcasts and media-button key events into the app's common key codes
 * and forwards them to whichever player is active. The registered controller comes first, then the
 * running popup service, then a connected Chromecast sender service. lastKeyTime is static and
 * keeps the time of the last headset-hook press, so two quick presses can count as a double tap.
 */
package com.ralnevex.nicoid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.ralnevex.nicoid.callback.CastMessageListener;

public class NicoidMediaButtonReceiver extends BroadcastReceiver {
	private static long lastKeyTime = 0;
	static CastMessageListener controller;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
			// 3: 一時停止
			sendMediaKey(context, 3);

		} else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) return;
			boolean isOrderedBroadcast = isOrderedBroadcast();
			int keyCode = event.getKeyCode();
			int keyAction = event.getAction();
			long eventTime = event.getEventTime();
			int keyUnifiedCode = 0;
			
			// アプリ内共通コード: 1=停止 2=再生 3=一時停止 4=次へ 5=前へ 6=再生/一時停止切替
			switch (keyCode) {
				case KeyEvent.KEYCODE_HEADSETHOOK://79
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE://85
					keyUnifiedCode = 6;
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP://86
					keyUnifiedCode = 1;
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT://87
					keyUnifiedCode = 4;
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS://88
					keyUnifiedCode = 5;
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY://126
					keyUnifiedCode = 2;
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE://127
					keyUnifiedCode = 3;
					break;
			}
			// Only key-down events of mapped keys are handled; key-up events and unknown keys fall
			// through and the broadcast goes on to other receivers.
			if (keyUnifiedCode != 0 && keyAction == KeyEvent.ACTION_DOWN) {
				// Auto-repeat events send nothing but are still consumed below.
				if (event.getRepeatCount() == 0) {
					// Presses at 1000 ms and 1200 ms first send 6, then 4 because the gap is under
					// 300 ms; resetting lastKeyTime to 0 stops a third quick press from counting
					// as another double tap.
					if(keyCode == KeyEvent.KEYCODE_HEADSETHOOK //79
							&& eventTime - lastKeyTime < 300 
							){
						//ダブルタップ送信
						keyUnifiedCode = 4;
						lastKeyTime = 0;
					}else{
						lastKeyTime = eventTime;
					}
					sendMediaKey(context, keyUnifiedCode);
				}
				if (isOrderedBroadcast) {
					//ボタンイベントを消費
					abortBroadcast();
				}
				
				return;
			}
		}
	}

	/**
	 * With no controller, popup service or cast connection active, the code is dropped.
	 */
	private static void sendMediaKey(Context context, int keyCode) {
		//キーコード送信
		if(controller != null) {
			controller.onMediaButton(keyCode);
		} else if (NicoidPopupViewService.running) {
			Intent srvIntent = new Intent(context, NicoidPopupViewService.class);
			srvIntent.putExtra("MediaButtonCode", keyCode);
			context.startService(srvIntent);
		} else if (NicoidChormecastSenderService.connected) {
			Intent srvIntent = new Intent(context, NicoidChormecastSenderService.class);
			srvIntent.putExtra("MediaButtonCode", keyCode);
			context.startService(srvIntent);
		}
	}

}
