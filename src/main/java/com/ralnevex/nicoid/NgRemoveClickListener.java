/*
 * Handles confirmation of deleting one NG entry. When the manager is not logged in it shows an
 * offline error toast; otherwise it queues the removal on the manager's background thread.
 */
package com.ralnevex.nicoid;

import android.content.DialogInterface;

final class NgRemoveClickListener implements DialogInterface.OnClickListener {
	final NgManager manager;
	final NgEntry entry;
	
	NgRemoveClickListener(NgManager _manager, NgEntry _entry) {
		manager = _manager;
		entry = _entry;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (!manager.loggedIn)
			NicoidUtils.showErrorToast(manager.context.getString(R.string.playerOffline), manager.context);
		else
			manager.removeNgInBackground(entry);
	}
}
