/*
 * Stand-in for com.android.support:mediarouter-v7 25.3.1 (not served here):
 * android.support.v7.media.MediaRouteSelector, called members only.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
	private final List<String> controlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		this.controlCategories = Collections.unmodifiableList(new ArrayList<String>(controlCategories));
	}

	public List<String> getControlCategories() {
		return controlCategories;
	}

	public static final class Builder {
		private final ArrayList<String> controlCategories = new ArrayList<String>();

		public Builder() {}

		public Builder addControlCategory(String category) {
			if (category == null) throw new IllegalArgumentException("category must not be null");
			if (!controlCategories.contains(category)) controlCategories.add(category);
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(controlCategories);
		}
	}
}
