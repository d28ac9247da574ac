package com.ralnevex.nicoid;

import java.util.TimerTask;

//	別スレッドからUIを更新
final class NicoidVideoFragment$31 extends TimerTask {
	/**
	 * Timer tick. It reads the position on the timer thread and posts UI updates to mainHandler,
	 * skipping both while the user is seeking.
	 */
	final NicoidVideoFragment fragment;
	int currentPosition;
	
	NicoidVideoFragment$31(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
		// -1 means no position to show; it is set whenever the controls are hidden.
		this.currentPosition = -1;
	}
	
	@Override
	public final void run() {
		if(!fragment.isUserSeeking) {
			if(fragment.controlsVisible) {
				this.currentPosition = fragment.mediaPlayer.getCurrentPosition();
			}else {
				this.currentPosition = -1;
			}
			if(fragment.mainHandler != null)
			fragment.mainHandler.post(new Runnable(){
				@Override
				public void run() {
					try {
						int nowTimer =  (int) System.currentTimeMillis();
						final int idleTiming = nowTimer-fragment.lastInteraction;
						// Each tick raises the idle count. Above 2, while playing, the controls
						// switch to state 1.
						fragment.controlIdleCount++;
						if(fragment.cacheTask!=null) {
							// Buffered share in ms. For example, a 200000 ms video with 30 of 100
							// units cached gives 60000.
							int cachemsec = (int)(fragment.videoDuration*fragment.cacheTask.getWrittenBytes()/fragment.cacheTask.getTotalBytes());
							fragment.seekBar.setSecondaryProgress(cachemsec);
						}
						if(currentPosition!=-1) {
							fragment.positionText.setText(NicoidVideoFragment.formatTime(currentPosition/1000, false));
							fragment.seekBar.setProgress(currentPosition);
							if(fragment.controlIdleCount>2&&fragment.mediaPlayer.isPlaying())
								fragment.setControlsState(1);
						}
						// onCacheReady requires more than 2 idle ticks, over 1000 ms since the last
						// interaction, and no display cutout.
						if(
								fragment.controlIdleCount>2&&(fragment.mediaPlayer.isPlaying()||!fragment.controlsVisible)
										&& idleTiming > 1000 && !fragment.hasDisplayCutout) {
							fragment.onCacheReady();
						}

					}catch(final Exception e) {
					}
				}
			});
		}
	}
}
