package com.ralnevex.nicoid;

import android.view.MotionEvent;
import android.view.View;

//tap
final class NicoidVideoFragment$5  implements View.OnTouchListener {
	/**
	 * Turns horizontal drags on the video into seeks.
	 */
	final NicoidVideoFragment fragment;
	private float downX = 0.0f;
	private float seekTarget = 0.0f;
	private float seekStartPosition = 0.0f;
	/**
	 * 1.0f marks both values as unset. They are filled on the first ACTION_DOWN and then kept.
	 */
	private float maxDragRange = 1.0f;
	private float pixelsPerCm = 1.0f;
	private boolean wasPlaying = false;
	private boolean isSeeking = false;
	
	NicoidVideoFragment$5(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override  public final boolean onTouch(View v, MotionEvent event) {
		// When commentPanel.hasVideo is set, the touch is passed on; every other touch is
		// consumed.
		if(fragment.commentPanel.hasVideo) return false;
		try {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				fragment.markUiInteraction(false);
			}
			// Seeking works only in playState 2 with a player and a comment layer.
			if(fragment.playState == 2&&fragment.mediaPlayer!=null&&fragment.commentPanel != null) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					if(fragment.mediaPlayer!=null) {
						wasPlaying = fragment.mediaPlayer.isPlaying();
					}
					if(maxDragRange==1.0f) maxDragRange = fragment.displayHeight>fragment.displayWidth?fragment.displayHeight:fragment.displayWidth;
					// densityDpi / 2.54 gives pixels per cm. For example, 480 dpi gives about 189.
					if(pixelsPerCm==1.0f) pixelsPerCm = (float)(fragment.activity.getResources().getDisplayMetrics().densityDpi/ 2.54);
					return true;
				case MotionEvent.ACTION_MOVE:
					// Drag distance converted to ms: 1 cm equals 10000 ms times the longer display
					// side over displayWidth. For example, 1080 wide and 1920 high gives about
					// 17800 ms per cm.
					float dX = (event.getX() - downX) / pixelsPerCm * 10000 * (maxDragRange / fragment.displayWidth);
				    // Seeking starts only past 5000 ms worth of drag. downX is reset so the offset
				    // counts from that point, and the player is paused.
				    if (!isSeeking && (dX > 5000 || dX < -5000)) {
				        downX = event.getX();
				        isSeeking = true;
				        fragment.isUserSeeking = true;
				        if(fragment.mediaPlayer!=null) {
				        	seekStartPosition = fragment.mediaPlayer.getCurrentPosition();
				        }
				        if(!fragment.controlsVisible)fragment.setControlsState(5);
				        // 4 is View.INVISIBLE.
				        fragment.playPauseButton.setVisibility(4);
						fragment.nextButton.setVisibility(4);
						fragment.prevButton.setVisibility(4);
						if(fragment.mediaPlayer!=null)fragment.mediaPlayer.pause();
				    } else if (isSeeking) {
				        // The target is clamped to the range 0 to videoDuration.
				        seekTarget = dX + seekStartPosition;
				        if (seekTarget < 0) {
				        	seekTarget = 0;
				        } else if (fragment.videoDuration < seekTarget) {
				        	seekTarget = fragment.videoDuration;
				        }
				        StringBuilder sb = new StringBuilder();
				        sb.append(NicoidVideoFragment.formatTime((int)(seekTarget/1000), false));
				        final String[] timeString = new String[2];
				        timeString[0] = sb.toString();
				        sb = new StringBuilder();
				        sb.append("[").append(NicoidVideoFragment.formatTime((int)(seekTarget/1000) - (int)(seekStartPosition/1000), true)).append("]");
				        timeString[1] = sb.toString();
				        fragment.commentPanel.player.setSeekTimeText(timeString);
				        if(fragment.seekBar!=null&&fragment.videoDuration>seekTarget)
				        	fragment.seekBar.setProgress((int)seekTarget);
				    }
				    return true;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					if(isSeeking&&fragment.mediaPlayer!=null) {
						// Playback resumes before the seek if it was playing at touch down.
						if(wasPlaying&&fragment.mediaPlayer!=null) fragment.mediaPlayer.start();
						int target = (int)seekTarget;
						// Seeks only if the whole-second value changed; otherwise playback
						// continues where it was.
						if (((int)(seekTarget/1000.0f)) - ((int)(seekStartPosition/1000.0f)) != 0) {
								if(target>0) {
									if(fragment.mediaPlayer!=null)fragment.mediaPlayer.seekTo(target);
								} else {
									if(fragment.videoDuration<target){
										if(fragment.mediaPlayer!=null)fragment.mediaPlayer.seekTo(fragment.videoDuration);
									}else{
										if(fragment.mediaPlayer!=null)fragment.mediaPlayer.seekTo(0);
									}
								}
						}
						fragment.commentPanel.player.hideSeekText();
					    fragment.playPauseButton.setVisibility(View.VISIBLE);
						if(fragment.playlistItems!=null) {
							fragment.nextButton.setVisibility(View.VISIBLE);
							fragment.prevButton.setVisibility(View.VISIBLE);
						}
						if(fragment.controlsVisible) {
							fragment.setControlsState(4);
							// Starting the idle count at 1 lets the timer hide the controls after
							// two ticks instead of three.
							fragment.controlIdleCount = 1;
						}
						isSeeking = false;
						fragment.isUserSeeking = false;
						downX = 0.0f;
						seekTarget = 0.0f;
					}
					break;
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
