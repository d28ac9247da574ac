/*
 * A dialog click listener whose click does nothing; it keeps the given manager but never reads it.
 */
package com.ralnevex.nicoid;

import android.content.DialogInterface;

final class NoopDialogListener implements DialogInterface.OnClickListener{

    private final MylistManager manager;

    NoopDialogListener(final MylistManager manager){
        this.manager = manager;
    }

    public void onClick(final DialogInterface dialog, final int which){
    }
}
