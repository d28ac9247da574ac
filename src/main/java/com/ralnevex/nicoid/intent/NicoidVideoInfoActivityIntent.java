/*
 * Subclass of NicoidVideoInfoActivity that adds nothing and inherits all of its behaviour.
 */
package com.ralnevex.nicoid.intent;

import com.ralnevex.nicoid.NicoidVideoInfoActivity;

public class NicoidVideoInfoActivityIntent extends NicoidVideoInfoActivity {
	// dummy
}
