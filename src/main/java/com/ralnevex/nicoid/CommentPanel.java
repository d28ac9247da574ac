/*
 * Wraps a comment-rendering view and the per-video fields needed to fetch comments, and forwards
 * playback calls to that view through the CommentPlayer interface. Each constructor picks
 * CommentView2 when the SDK version is exactly 18 and CommentView otherwise. The same object is
 * kept both as view and as player, so the two fields always refer to one instance. Callers attach
 * a NicoPlayer with load, pass the playing state with setPlaying, and use copyFrom to carry video
 * details to another panel while reusing the source's view.
 */
package com.ralnevex.nicoid;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnevex.nicoid.callback.CommentListener;
import com.ralnevex.nicoid.callback.CommentPlayer;

import java.util.ArrayList;

//コメントビュー用のUIラッパークラス
public final class CommentPanel {
	public String commentXml;
	public boolean hasVideo;
	public String messageServer;
	public String threadId;
	public String lastRes;
	public String chatAttributes;
	public String acceptLanguage;

	public boolean useModernView;
	public boolean official;
	public View view;

	public NgManager ngManager;
	
	/**
	 * Same object as view, held through the interface; every delegating method below goes through
	 * it.
	 */
	CommentPlayer player;

	public CommentPanel(Context context, NgManager ngManager) {
		if(NicoidUtils.getSdkVersion() == 18) {
			useModernView = true;
			view = new CommentView2(context, CommentPanel.this);
			player = (CommentView2) view;
		} else {
			useModernView = false;
			view = new CommentView(context, CommentPanel.this);
			player = (CommentView) view;
		}
		this.ngManager = ngManager;
	}

	/**
	 * Variant that also passes density to the view and adds the new view to container before
	 * ngManager is stored.
	 */
	public CommentPanel(Context context, NgManager ngManager, Float density, LinearLayout container) {
		if(NicoidUtils.getSdkVersion() == 18) {
			useModernView = true;
			view = new CommentView2(context, density, CommentPanel.this);
			player = (CommentView2) view;
		} else {
			useModernView = false;
			view = new CommentView(context, density, CommentPanel.this);
			player = (CommentView) view;
		}
		container.addView(view);
		this.ngManager = ngManager;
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
		commentXml = source.commentXml;
		// setRyuuyou receives the source's view; hasVideo, useModernView and official are not
		// copied.
		player.setRyuuyou(source.view);
		messageServer = source.messageServer;
		threadId = source.threadId;
		lastRes = source.lastRes;
		chatAttributes = source.chatAttributes;
		acceptLanguage = source.acceptLanguage;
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
		// Only commentXml is reset here. The other video fields keep their values.
		commentXml = null;
		player.finish();
	}

	public final void stop() {
		player.pause();
	}

	public final ArrayList<Comment> getComments() {
		return player.getCommentList();
	}
}
