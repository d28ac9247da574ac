/*
 * Callbacks telling a listener that the comment list has loaded and that playback has started.
 */
package com.ralnevex.nicoid.callback;

import com.ralnevex.nicoid.Comment;

import java.util.ArrayList;
import java.util.EventListener;

public interface CommentListener extends EventListener {
	public void onCommentListLoaded(ArrayList<Comment> commentList);
	public void onPlaybackStart();
}
