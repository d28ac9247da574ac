/*
 * Extends MediaPlayer so that pause, start, seekTo, stop and release run in call order on one
 * background thread, while flags such as playing and prepared change at once on the calling
 * thread. isPlaying and isLooping report these flags instead of querying the underlying player.
 * Start and pause notify the listener on the handler's thread through PlayStartNotifier and
 * PlayPauseNotifier.
 */
package com.ralnevex.nicoid;

import android.media.MediaPlayer;
import android.os.Handler;

import com.ralnevex.nicoid.callback.PlayerEventListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NicoPlayer extends MediaPlayer {
	private ExecutorService executor = null;
	public PlayerEventListener listener;
	//再生中か？
	public boolean playing = false;
	//準備できたか？
	public boolean prepared = false;
	//trueの間はシークを無視する
	public boolean seekLocked = false;
	//リピートするか？
	public boolean looping = false;
	public boolean started = false;

	/**
	 * Created with the constructing thread's looper, so the notifier callbacks run on that thread.
	 */
	private Handler handler = new Handler();

	//MediaPlayerの操作は単一スレッドで順に実行する
	private synchronized void runAsync(Runnable runnable) {
		// After release has shut the executor down, the next call starts a fresh single-thread
		// executor.
		if(executor == null || executor.isShutdown())
			executor = Executors.newSingleThreadExecutor();
		executor.execute(runnable);
	}
	
	@Override public boolean isLooping() {
		return looping;
	}

	@Override public boolean isPlaying() {
		return playing;
	}
	
	public void setSeekLocked(boolean lock) {
		started = true;
		seekLocked = lock;
	}
	
	@Override public void pause() {
		if(prepared) {
			playing = false;
			runAsync(new Runnable() {
					@Override public void run() {
						if(listener != null) handler.post(new PlayPauseNotifier(NicoPlayer.this));
						NicoPlayer.super.pause();
					}
				});
		}
	}

	@Override public void release() {
		runAsync(new Runnable() {
				@Override public void run() {
					NicoPlayer.super.release();
					synchronized(NicoPlayer.this) {
						// Runs inside the queued release task, so work queued before release has
						// already run by this point.
						executor.shutdown();
					}
				}
			});
	}
	
	@Override public void seekTo(final int sec) {
		// Seeks are dropped, not queued, when the player is unprepared or while
		// setSeekLocked(true) is in effect.
		if(prepared && !seekLocked) {
			runAsync(new Runnable() {
					@Override public void run() {
						NicoPlayer.super.seekTo(sec);
					}
				});
		}
	}
	
	@Override public void setLooping(boolean loop) {
		looping = loop;
	}
	
	@Override public void start() {
		if(prepared) {
			playing = started = prepared = true;
			runAsync(new Runnable() {
					@Override public void run() {
						prepared = started = true;
								try {
						NicoPlayer.super.start();
						if(listener != null) handler.post(new PlayStartNotifier(NicoPlayer.this));
								} catch(Exception e) {
									// If the underlying start throws, playing is cleared and no
									// start notification is posted.
									playing = false;
									e.printStackTrace();
								}
					}
				});
		}
	}

	@Override public void stop() {
		playing = false;
		runAsync(new Runnable() {
				@Override public void run() {
					NicoPlayer.super.stop();
				}
			});
	}
}
