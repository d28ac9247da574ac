package com.ralnevex.nicoid;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnevex.nicoid.callback.CommentListener;
import com.ralnevex.nicoid.callback.CommentPlayer;

import java.util.ArrayList;

//コメントビュー用のUIラッパークラス
public final class CommentPanel {
	public String videoId;
	public boolean hasVideo;
	public String videoUrl;
	public String postTime;
	public String videoInfo;
	public String videoTitle;
	public String videoLength;

	public boolean useModernView;
	public boolean useDarkTheme;
	public View view;

	public NgManager callback;
	
	CommentPlayer player;

	public CommentPanel(Context context, NgManager callback) {
		// Only SDK version 18 gets CommentView2. Every other version, older or newer, gets
		// CommentView, and useModernView records which one was built.
		if(NicoidUtils.getSdkVersion() == 18) {
			useModernView = true;
			view = new CommentView2(context, CommentPanel.this);
			// player is the same object as view, cast to its player interface, so calls through
			// either field reach one widget.
			player = (CommentView2) view;
		} else {
			useModernView = false;
			view = new CommentView(context, CommentPanel.this);
			player = (CommentView) view;
		}
		this.callback = callback;
	}

	public CommentPanel(Context context, NgManager callback, Float density, LinearLayout container) {
		if(NicoidUtils.getSdkVersion() == 18) {
			useModernView = true;
			view = new CommentView2(context, density, CommentPanel.this);
			player = (CommentView2) view;
		} else {
			useModernView = false;
			view = new CommentView(context, density, CommentPanel.this);
			player = (CommentView) view;
		}
		// Unlike the two-argument constructor, this one attaches the view to container itself.
		container.addView(view);
		this.callback = callback;
	}

	public final Boolean setPlaying(boolean playing) {
		return player.toggleHidden(playing);
	}

	public final void setListener(CommentListener listener) {
		player.setListener(listener);
	}

	public final void setLayoutParams(LinearLayout.LayoutParams params) {
		view.setLayoutParams(params);
	}

	//動画関連情報の複製（コメントビューは流用する）
	public final void copyFrom(CommentPanel source) {
		// This panel keeps its own view and passes the source view to setRyuuyou. hasVideo is not
		// copied.
		videoId = source.videoId;
		player.setRyuuyou(source.view);
		videoUrl = source.videoUrl;
		postTime = source.postTime;
		videoInfo = source.videoInfo;
		videoTitle = source.videoTitle;
		videoLength = source.videoLength;
	}

	public final boolean load(NicoPlayer xmlSource, boolean gainLock) {
		return player.attachPlayer(xmlSource, gainLock);
	}

	public final boolean isReady() {
		return player.hasComments();
	}

	public final void reset() {
		player.requestSeek();
	}

	public final void clear() {
		// Only videoId is reset here. The other video fields keep their values.
		videoId = null;
		player.finish();
	}

	public final void stop() {
		player.pause();
	}

	public final ArrayList<Comment> getComments() {
		return player.getCommentList();
	}
}
