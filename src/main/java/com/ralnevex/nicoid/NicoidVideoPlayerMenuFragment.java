/*
 * Builds the player's side menu. It has a comment field edited through a pop-up dialog, a command
 * field, a post button and a column of action buttons. Every action is forwarded to menuCallback,
 * which VideoPagerAdapter.getItem assigns when it creates this fragment. menuCallback has to be
 * set before onCreateView runs, because the cache state is read from it while the view is built.
 * Any exception during setup is printed and the partly built view is still returned.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevex.nicoid.callback.PlayerEventListener2;

public class NicoidVideoPlayerMenuFragment extends Fragment
{
	private View view;
	PlayerEventListener2 menuCallback = null;
	Activity activity;

	/**
	 * Builds a full-width, wrap-height black text button; a null gravity means vertically centred
	 * and left-aligned.
	 */
	private Button createMenuButton(final String text, final Integer gravity)
	{
		final Button button = new Button(activity);
		button.setBackgroundResource(R.drawable.btn_default_holo_light);
		button.setCompoundDrawablePadding(10);
		button.setText(text);
	    button.setGravity(gravity == null ? Gravity.CENTER_VERTICAL | Gravity.LEFT : gravity);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		button.setTextColor(Color.BLACK);
		button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    return button;
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.videomenu_fragment, null);
		activity = getActivity();
		try
		{
			final EditText commentEdit = (EditText)view.findViewById(R.id.comment);
			commentEdit.setHint(activity.getString(R.string.comment));
			commentEdit.setText("");
			// Not focusable, so a touch opens the dialog below instead of the keyboard on the
			// field itself.
			commentEdit.setFocusable(false);
			// Editing happens in a dialog; the result is copied back into the touched field
			commentEdit.setOnTouchListener(new View.OnTouchListener()
			{
				// Holds the latest dialog created by this listener, so the editor-action callback
				// can dismiss it.
				private AlertDialog dialog = null;
				@Override
				public final boolean onTouch(final View v, final MotionEvent event)
				{
					// Only ACTION_UP opens the dialog; returning true for every action keeps the
					// field from handling the touch itself.
					switch (event.getAction())
					{
						case MotionEvent.ACTION_UP:
						{
							final View content = inflater.inflate(R.layout.comment_edit_layout, null);
							final EditText source = (EditText)v;
							final EditText editor = (EditText)content.findViewById(R.id.editText1);
							editor.setBackgroundResource(R.color.theme_dialog_background);
							editor.setHint(source.getHint());
							editor.setText(source.getText());
							editor.setInputType(InputType.TYPE_CLASS_TEXT);
							editor.requestFocus();
							final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							editor.setOnEditorActionListener(new TextView.OnEditorActionListener()
									{
										@Override
										public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
										{
											// The Done action or no action copies the text back
											// and closes the dialog; returning true consumes every
											// editor action.
											if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NONE)
											{
												source.setText(editor.getText().toString());
												if (dialog != null)
													dialog.dismiss();
											}
											return true;
										}
									});
							builder.setPositiveButton(activity.getString(R.string.done), new DialogInterface.OnClickListener()
							{
								public final void onClick(final DialogInterface dialog, final int which)
								{
									source.setText(editor.getText().toString());
								}
							});
							// Cancel copies nothing back, so the field keeps its previous text.
							builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								public final void onClick(final DialogInterface dialog, final int which)
								{
								}
							});
							builder.setView(content);
							dialog = builder.create();
							dialog.setCanceledOnTouchOutside(false);
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
							// setFlags with value 0 and mask FLAG_DIM_BEHIND clears the dim, so
							// the player stays visible behind the bottom-anchored dialog.
							dialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							dialog.getWindow().setGravity(Gravity.BOTTOM);
							dialog.show();
						}
					}
					return true;
				}
			});
			final EditText commandEdit = (EditText)view.findViewById(R.id.command);
			commandEdit.setHint(activity.getString(R.string.command));
			commandEdit.setText("");
			commandEdit.setFocusable(false);
			// The command field's touch handling comes from NicoidUtils instead of the dialog
			// above.
			commandEdit.setOnTouchListener(NicoidUtils.createCommentPickerListener(activity));
			final Button postButton = createMenuButton(activity.getString(R.string.playremenuCommentPost), Gravity.CENTER);
			postButton.setOnClickListener(new View.OnClickListener()
			{
				public final void onClick(final View v)
				{
					final String comment = commentEdit.getText().toString();
					final String command = commandEdit.getText().toString();
					// An empty comment only shows an error toast. Otherwise the field is cleared
					// before posting, and the command may be empty.
					if (comment.length() == 0)
						NicoidUtils.showErrorToast(activity.getString(R.string.playremenuCommentPostNoInput), activity);
					else
					{
						commentEdit.setText("");
						menuCallback.postComment(comment, command);
					}
				}
			});
			final LinearLayout commentLayout = (LinearLayout)view.findViewById(R.id.commentediterlay);
			commentLayout.setOrientation(LinearLayout.VERTICAL);
			commentLayout.addView(postButton);
			commentLayout.setGravity(Gravity.CENTER);
			commentLayout.setVisibility(View.VISIBLE);
			final LinearLayout listlay = (LinearLayout)view.findViewById(R.id.videomenulist);
			// Index 0 picks the background-cache label. Index 1 means caching is complete, so the
			// button shows the completed text and is disabled.
			final Boolean[] cacheFlags = menuCallback.getCacheState();
			final Button cacheButton = createMenuButton(cacheFlags[0] ? activity.getString(R.string.playremenuCacheBackground): activity.getString(R.string.playremenuCache), null);
			if (cacheFlags[1])
			{
				cacheButton.setText(activity.getString(R.string.cacheCompleted));
				cacheButton.setEnabled(false);
			}
			cacheButton.setOnClickListener(new View.OnClickListener()
			{
				public final void onClick(final View v)
				{
					menuCallback.startCache();
				}
			});
			// Buttons appear in the list in the order they are added here.
			listlay.addView(cacheButton);
			final Button playButton = createMenuButton(activity.getString(R.string.playremenuPlayBackground), null);
			playButton.setOnClickListener(new View.OnClickListener()
			{
				public final void onClick(final View v)
				{
					menuCallback.playBackground();
				}
			});
			listlay.addView(playButton);
			final Button popupButton = createMenuButton(activity.getString(R.string.playremenuPlayPopUp), null);
			popupButton.setOnClickListener(new View.OnClickListener()
			{
				public final void onClick(final View v)
				{
					menuCallback.playPopup();
				}
			});
			listlay.addView(popupButton);
			final Button listButton = createMenuButton(activity.getString(R.string.playremenuMyList), null);
			listButton.setOnClickListener(new View.OnClickListener()
			{
				public final void onClick(final View v)
				{
					menuCallback.addToMyList();
				}
			});
			listlay.addView(listButton);
			final Button vlistButton = createMenuButton(activity.getString(R.string.playremenuToriMylist), null);
			vlistButton.setOnClickListener(new View.OnClickListener()
			{
				public final void onClick(final View v)
				{
					menuCallback.addToToriMylist();
				}
			});
			listlay.addView(vlistButton);
			final Button shareButton = createMenuButton(activity.getString(R.string.playremenuShare), null);
			shareButton.setOnClickListener(new View.OnClickListener()
			{
				public final void onClick(final View v)
				{
					menuCallback.share();
				}
			});
			listlay.addView(shareButton);
			final Button copyButton = createMenuButton(activity.getString(R.string.playremenuInfoCopy), null);
			copyButton.setOnClickListener(new View.OnClickListener()
			{
				public final void onClick(final View v)
				{
					menuCallback.copyInfo();
				}
			});
			listlay.addView(copyButton);
			final Button appButton = createMenuButton(activity.getString(R.string.playremenuOtherApp), null);
			appButton.setOnClickListener(new View.OnClickListener()
			{
				public final void onClick(final View v)
				{
					menuCallback.openInOtherApp();
				}
			});
			listlay.addView(appButton);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return view;
	}
}
