/*
 * Compares two File objects by last-modified time with the right argument first, so larger
 * timestamps sort earlier; any other argument type throws ClassCastException.
 */
package com.ralnevex.nicoid;

import java.io.File;
import java.util.Comparator;

// Orders files newest first
final class FileDateComparator implements Comparator
{
	@Override
	public final int compare(final Object l, final Object r)
	{
		return Long.valueOf(((File)r).lastModified()).compareTo(Long.valueOf(((File)l).lastModified()));
	}
}
