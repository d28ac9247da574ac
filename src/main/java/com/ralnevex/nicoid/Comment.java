package com.ralnevex.nicoid;

public final class Comment {

	public Integer time;
	public String text;
	public String command;
	public String owner;
	public Integer commentNo;
	public String mail;
	public Integer userId;
	public Integer mailFlags;
	public Integer score;
	public Long threadId;

	public Integer viewCount;
	public Integer commentCount;
	public Integer mylistCount;
	public Integer length;

	public boolean isNg = false;
	public boolean isFromSearch = false;
	public boolean hasNoIds = false;
	public boolean isDeleted = false;

	public Comment(String t, Integer[] ints) {
		text = t;
		isFromSearch = true;
		setValues(ints);
	}

	public Comment(String c, String o, Integer[] ints) {
		text = c;
		owner = o;
		setValues(ints);
	}

	public Comment(String c, String o, String m, Long ti, Integer[] ints) {
		text = c;
		owner = o;
		mail = m;
		threadId = ti;
		setValues(ints);
	}

	public Comment(Integer[] ints) {
		setValues(ints);
	}

	/**
	 * ints is positional: 0 time, 1 commentNo, 2 userId, 3 score, 4 viewCount, 5 commentCount, 6
	 * mylistCount, 7 length. Missing positions stay null and extra ones are ignored.
	 */
	private void setValues(Integer[] ints) {
		for (int i = 0; i < ints.length; ++i) {
			switch (i) {
			case 0:
				time = ints[i];
				break;
			case 1:
				commentNo = ints[i];
				break;
			case 2:
				userId = ints[i];
				break;
			case 3:
				score = ints[i];
				break;
			case 4:
				viewCount = ints[i];
				break;
			case 5:
				commentCount = ints[i];
				break;
			case 6:
				mylistCount = ints[i];
				break;
			case 7:
				length = ints[i];
				break;
			}
		}
		// True when none of userId, viewCount or score was given, e.g. for an array of two values.
		hasNoIds = (userId == null && viewCount == null && score == null);
	}

	/**
	 * command, threadId, mailFlags and the boolean flags are left as they are.
	 */
	public final void reset() {
		text = null;
		owner = null;
		mail = null;
		time = null;
		commentNo = null;
		userId = null;
		score = null;
		viewCount = null;
		commentCount = null;
		mylistCount = null;
		length = null;
	}
}
