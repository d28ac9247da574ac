/*
 * Contract for a comment overlay driven by a NicoPlayer. Setters attach the player, views, time
 * texts, comment lists and a CommentListener; getters report the held comments; event methods ask
 * for a redraw, seek, pause, finish or hiding.
 */
package com.ralnevex.nicoid.callback;

import android.view.View;

import com.ralnevex.nicoid.Comment;
import com.ralnevex.nicoid.NicoPlayer;

import java.util.ArrayList;
import java.util.EventListener;

public interface CommentPlayer extends EventListener {
	
	// Setter
	public boolean attachPlayer(NicoPlayer player, boolean shouldStart);
	public void setRyuuyou(View ryuuyou);
	/**
	 * Size, location and color are boxed Integers, so a caller can pass null for any of them,
	 * while time is a primitive int and always has a value.
	 */
	public void addComment(String commentString,
			Integer size, Integer location, Integer color, int time);
	public void setSeekTimeText(String[] timeTextArray);
	public void setcomm(ArrayList<Comment> comments);
	public void setfork(ArrayList<Comment> comments);
	public void settoucomm(ArrayList<Comment> comments);
	public void setListener(CommentListener listener);
	
	// Getter
	public ArrayList<Comment> getCommentList();
	public boolean hasComments();

	// Event
	public void requestRedraw();
	public void hideSeekText();
	public void finish();
	public void pause();
	public void requestSeek();
	/**
	 * Returns a boxed Boolean, so implementations may return null.
	 */
	public Boolean toggleHidden(boolean check);
}
