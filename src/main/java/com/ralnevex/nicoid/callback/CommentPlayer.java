package com.ralnevex.nicoid.callback;

import android.view.View;

import com.ralnevex.nicoid.Comment;
import com.ralnevex.nicoid.NicoPlayer;

import java.util.ArrayList;
import java.util.EventListener;

/**
 * Contract for the comment overlay bound to a NicoPlayer. Setters feed comments, and the event
 * methods drive playback.
 */
public interface CommentPlayer extends EventListener {
	
	// Setter
	public boolean attach(NicoPlayer player, boolean again);
	public void setRyuuyou(View ryuuyou);
	public void addComment(String commentString,
			Integer leftMargin, Integer topMargin, Integer textSize, int color);
	public void setSeekTimeText(String[] timeTextArray);
	public void setcomm(ArrayList<Comment> comments);
	public void setfork(ArrayList<Comment> comments);
	public void settoucomm(ArrayList<Comment> comments);
	public void setListener(CommentListener listener);
	
	// Getter
	public ArrayList<Comment> getCommentList();

	// Event
	public void play();
	public void pause();
	public void stop();
	public void clear();
	public void reload();
	/**
	 * Returns a boxed Boolean, unlike isPlaying, so implementations may return null.
	 */
	public Boolean setPlaying(boolean flag);
	public boolean isPlaying();
}
