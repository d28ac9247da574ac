package com.ralnevex.nicoid;

public final class Comment {

	public Integer time;
	public String text;
	public String command;
	public String mail;
	public Integer commentNo;
	public String userId;
	public Integer color;
	public Integer mailFlags;
	public Integer size;
	public Long date;

	public Integer location;
	public Integer duration;
	public Integer scriptType;
	public Integer jumpTo;

	public boolean isNg = false;
	public boolean isOwnPost = false;
	public boolean hasNoIds = false;
	public boolean isDeleted = false;

	public Comment(String t, Integer[] ints) {
		text = t;
		isOwnPost = true;
		setValues(ints);
	}

	public Comment(String c, String m, Integer[] ints) {
		text = c;
		mail = m;
		setValues(ints);
	}

	public Comment(String c, String m, String u, Long d, Integer[] ints) {
		text = c;
		mail = m;
		userId = u;
		date = d;
		setValues(ints);
	}

	public Comment(Integer[] ints) {
		setValues(ints);
	}

	/**
	 * ints is positional: 0 time, 1 commentNo, 2 color, 3 size, 4 location, 5 duration, 6
	 * scriptType, 7 jumpTo. Missing positions stay null and extra ones are ignored.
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
				color = ints[i];
				break;
			case 3:
				size = ints[i];
				break;
			case 4:
				location = ints[i];
				break;
			case 5:
				duration = ints[i];
				break;
			case 6:
				scriptType = ints[i];
				break;
			case 7:
				jumpTo = ints[i];
				break;
			}
		}
		// True when none of color, location or size was given, e.g. for an array of two values.
		hasNoIds = (color == null && location == null && size == null);
	}

	/**
	 * command, date, mailFlags and the boolean flags are left as they are.
	 */
	public final void reset() {
		text = null;
		mail = null;
		userId = null;
		time = null;
		commentNo = null;
		color = null;
		size = null;
		location = null;
		duration = null;
		scriptType = null;
		jumpTo = null;
	}
}
