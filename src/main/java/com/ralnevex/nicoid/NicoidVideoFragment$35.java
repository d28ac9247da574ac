package com.ralnevex.nicoid;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Post button of the comment dialog, reading the comment and mail fields.
 */
final class NicoidVideoFragment$35 implements DialogInterface.OnClickListener {
	final NicoidVideoFragment fragment;
	final EditText commentEditText;
	final EditText mailEditText;
	
	NicoidVideoFragment$35(final NicoidVideoFragment fragment,final EditText commentEditText,final EditText mailEditText) {
		this.fragment = fragment;
		this.commentEditText = commentEditText;
		this.mailEditText = mailEditText;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final String some = commentEditText.getText().toString();
		final String mail =  mailEditText.getText().toString();
		// Empty input shows an error toast and posts nothing. Otherwise only the comment field is
		// cleared before posting; the mail text stays.
		if(some.length()==0) {
			NicoidUtils.showErrorToast(fragment.activity.getString(R.string.playremenuCommentPostNoInput), fragment.activity);
		}else {
			commentEditText.setText("");
			fragment.postComment(some, mail);
		}
	}
}
