/*
 * Makes taps on links in a TextView open in-app screens chosen by the URL's path, while keeping
 * ScrollingMovementMethod's scrolling and adding D-pad stepping between clickable spans. Touch
 * events look up the URLSpan under the finger: ACTION_DOWN tints it with hoverSpan, and ACTION_UP
 * passes its URL to openUrl and strips the tint. openUrl tests URL patterns in order. It starts a
 * video activity, asks through a dialog whether to open list or user pages in a tab through
 * tabOpener or in their own activity, or hands any other URL to the system. Arrow keys go through
 * moveSelection, which moves the selection to a neighbouring visible ClickableSpan and falls back
 * to scrolling only when none is found.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnevex.nicoid.callback.PlayerEventListener2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
  * ScrollingMovementMethod をベースに、リンクのタップで URL に応じた画面を開くようにしたクラス<br>
  * マイリストやユーザーの URL では、タブで開くか新しい Activity で開くかをダイアログで選ばせる。
  */
public final class UrlClickMovementMethod extends ScrollingMovementMethod {
	
	/**
	 * Mode codes for the switch in moveSelection: CLICK activates the selected span, PREVIOUS_PAGE
	 * and NEXT_PAGE step the selection backward or forward.
	 */
	private final int CLICK       = 1;

	private final int PREVIOUS_PAGE = 2;

	private final int NEXT_PAGE     = 3;
	
	/**
	 * Light tint laid over a link while it is pressed. It is one shared span object, so setting it
	 * on another link moves it instead of adding a second tint.
	 */
	BackgroundColorSpan hoverSpan = new BackgroundColorSpan(Color.parseColor("#19000000"));
	
	BackgroundColorSpan transparentSpan = new BackgroundColorSpan(Color.alpha(0));
	
	private Activity activity;
	
	private PlayerEventListener2 tabOpener;
	
	/**
	 * Chooses the screen for watch URLs in openUrl: 1 opens NicoidVideoInfoActivity, while 0, 2
	 * and 3 open NicoidVideoActivity. Any other value starts nothing.
	 */
	private int targetKind = 0;
	
	/** コンストラクタ
	 * @param activity TextView が配置されている Activity
	 * @param tabOpener 非 null ならタブで開くか選ばせるダイアログを出す、null で普通に Activity 起動 */
	public UrlClickMovementMethod(Activity activity, PlayerEventListener2 tabOpener) {
		if (firstInstance == null) {
			firstInstance = this;
		}
		this.activity = activity;
		this.tabOpener = tabOpener;
	}
	
	/** コンストラクタ
	 * @param activity TextView が配置されている Activity
	 * @param tabOpener 非 null ならタブで開くか選ばせるダイアログを出す、null で普通に Activity 起動
	 * @param targetKind 1 なら動画詳細を開く、0, 2, 3 なら動画再生。 */
	public UrlClickMovementMethod(Activity activity, PlayerEventListener2 tabOpener, int targetKind) {
		if (firstInstance == null) {
			firstInstance = this;
		}
		this.targetKind = targetKind;
		this.activity = activity;
		this.tabOpener = tabOpener;
	}
	
	/**
	 * Finds the character range of the lines scrolled into view and the ClickableSpans inside it,
	 * then normalises the current selection before acting. A selection below the view becomes
	 * MAX_VALUE and one above it becomes -1, so stepping starts from the nearest edge of what is
	 * visible. Returns true only when the selection moved, which lets callers fall back to
	 * scrolling.
	 */
	private boolean moveSelection(int moveState, TextView widget, Spannable buffer) {
		final Layout layout = widget.getLayout();
		final int padding = widget.getTotalPaddingTop() + widget.getTotalPaddingBottom();
		final int topY = widget.getScrollY();
		final int bottomY = topY + widget.getHeight() - padding;
		final int topLine = layout.getLineForVertical(topY);
		final int bottomLine = layout.getLineForVertical(bottomY);
		final int visibleLeftIndex = layout.getLineStart(topLine);
		final int visibleRightIndex = layout.getLineEnd(bottomLine);
		final ClickableSpan[] visibleSpans = buffer.getSpans(visibleLeftIndex, visibleRightIndex, ClickableSpan.class);
		int selectStartIndex = Selection.getSelectionStart(buffer);
		int selectEndIndex = Selection.getSelectionEnd(buffer);
		int leftIndex = Math.min(selectStartIndex, selectEndIndex);
		int rightIndex = Math.max(selectStartIndex, selectEndIndex);
		// With no selection but selectionMarker present (focus arrived backward), the caret is
		// treated as being at the end of the text, so PREVIOUS_PAGE lands on the last visible
		// link.
		if (leftIndex < 0 && buffer.getSpanStart(selectionMarker) >= 0) {
			leftIndex = buffer.length();
			rightIndex = leftIndex;
		}
		if (leftIndex > visibleRightIndex) {
			leftIndex = Integer.MAX_VALUE;
			rightIndex = Integer.MAX_VALUE;
		}
		if (rightIndex < visibleLeftIndex) {
			leftIndex = -1;
			rightIndex = -1;
		}
		switch (moveState) {
		// Clicks only when the selection covers text and exactly one ClickableSpan. It returns
		// false even after clicking, so onKeyDown still passes the key to the superclass.
		case CLICK:
			if (leftIndex != rightIndex) {
				final ClickableSpan[] candidateSpans = buffer.getSpans(leftIndex, rightIndex, ClickableSpan.class);
				if (candidateSpans.length == 1) {
					candidateSpans[0].onClick(widget);
				}
			}
			return false;
		case PREVIOUS_PAGE:
			boolean leftMove = false;
			int leftStartIndex = -1;
			int leftEndIndex = -1;
			for (int i = 0; i < visibleSpans.length; i++) {
				final int tempRightIndex = buffer.getSpanEnd(visibleSpans[i]);
				// Keeps the visible span with the greatest end that lies before the selection's
				// right edge; with a caret (left == right) every span qualifies, so the last one
				// wins. E.g. spans ending at 10 and 25 with selection 20..25: only 10 < 25, so the
				// span ending at 10 is chosen.
				if ((tempRightIndex < rightIndex || leftIndex == rightIndex) && tempRightIndex > leftEndIndex) {
					leftEndIndex = tempRightIndex;
					leftStartIndex = buffer.getSpanStart(visibleSpans[i]);
				}
			}
			if (leftStartIndex >= 0) {
				// Anchor is the end and cursor the start; moveSelection reads the pair back
				// through min and max, so the order does not matter there.
				Selection.setSelection(buffer, leftEndIndex, leftStartIndex);
				leftMove = true;
			}
			return leftMove;
		case NEXT_PAGE:
			boolean rightMove = false;
			int rightStartIndex = Integer.MAX_VALUE;
			int rightEndIndex = Integer.MAX_VALUE;
			for (int i = 0; i < visibleSpans.length; i++) {
				final int tempRightIndex = buffer.getSpanStart(visibleSpans[i]);
				// Keeps the visible span with the smallest start after the selection's left edge;
				// with a caret every span qualifies, so the first one wins. E.g. selection 10..15
				// with spans starting at 10 and 30: 10 is not > 10, so the span at 30 is chosen.
				if ((tempRightIndex > leftIndex || leftIndex == rightIndex) && tempRightIndex < rightStartIndex) {
					rightStartIndex = tempRightIndex;
					rightEndIndex = buffer.getSpanEnd(visibleSpans[i]);
				}
			}
			// rightEndIndex is still MAX_VALUE only when no span matched.
			if (rightEndIndex < Integer.MAX_VALUE) {
				Selection.setSelection(buffer, rightStartIndex, rightEndIndex);
				rightMove = true;
			}
			return rightMove;
		default:
			return false;
		}
	}
	
	/**
	 * Patterns are tried in order and the first match decides. The user-video pattern must stay
	 * before the bare user pattern, which also matches it and would send it to
	 * NicoidUserVideoListActivity instead of NicoidVideoListActivity. The intents name explicit
	 * classes in this package, so matches open in-app screens.
	 */
	final void openUrl(String videoUrl) {
		Pattern p = Pattern.compile("^https?://(www|sp).nicovideo.jp/watch/");
		Matcher m = p.matcher(videoUrl);
		if (m.find()) {
			Uri uri = Uri.parse(videoUrl);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			switch (targetKind) {
			case 0:
			case 2:
			case 3:
				it.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoActivity");
				activity.startActivity(it);
				break;
			case 1:
				it.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoInfoActivity");
				activity.startActivity(it);
				break;
			}
			return;
		}
		p = Pattern.compile("^https?://(www|sp).nicovideo.jp/mylist/");
		m = p.matcher(videoUrl);
		if (m.find()) {
			if (tabOpener != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// The dialog shows the URL with scheme and host stripped. Positive opens it in a
				// tab through tabOpener with 0, and negative opens NicoidVideoListActivity.
				builder.setMessage(videoUrl.replaceAll("^https?://(www|sp).nicovideo.jp/", ""));
				builder.setPositiveButton(activity.getString(R.string.videoinfoInfoNewTab),
						new AlertDialog.OnClickListener(){
					public final void onClick(DialogInterface dialog, int which) {
						tabOpener.openTab(videoUrl, null, 0);
					}
				});
				builder.setNegativeButton(activity.getString(R.string.videoinfoInfoNewActivity),
						new AlertDialog.OnClickListener(){
					public final void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(videoUrl);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						it.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoListActivity");
						activity.startActivity(it);
					}
				});
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				// Flags 0 under mask FLAG_DIM_BEHIND clears dimming, so the screen behind the
				// dialog stays undimmed.
				alert.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				alert.show();
			} else {
				Uri uri = Uri.parse(videoUrl);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				it.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoListActivity");
				activity.startActivity(it);
			}
			return;
		}
		p = Pattern.compile("^https?://(www|sp).nicovideo.jp/user/[0-9]+/video");
		m = p.matcher(videoUrl);
		if (m.find()) {
			if (tabOpener != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(videoUrl.replaceAll("^https?://(www|sp).nicovideo.jp/", ""));
				builder.setPositiveButton(activity.getString(R.string.videoinfoInfoNewTab),
						new AlertDialog.OnClickListener(){
					public final void onClick(DialogInterface dialog, int which) {
						tabOpener.openTab(videoUrl, null, 0);
					}
				});
				builder.setNegativeButton(activity.getString(R.string.videoinfoInfoNewActivity),
						new AlertDialog.OnClickListener(){
					public final void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(videoUrl);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						it.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoListActivity");
						activity.startActivity(it);
					}
				});
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				alert.show();
			} else {
				Uri uri = Uri.parse(videoUrl);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				it.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoListActivity");
				activity.startActivity(it);
			}
			return;
		}
		p = Pattern.compile("^https?://(www|sp).nicovideo.jp/user/");
		m = p.matcher(videoUrl);
		if (m.find()) {
			if (tabOpener != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(videoUrl.replaceAll("^https?://(www|sp).nicovideo.jp/", ""));
				builder.setPositiveButton(activity.getString(R.string.videoinfoInfoNewTab),
						new AlertDialog.OnClickListener(){
					public final void onClick(DialogInterface dialog, int which) {
						// Plain user pages pass 2 to openTab, where list pages pass 0.
						tabOpener.openTab(videoUrl, null, 2);
					}
				});
				builder.setNegativeButton(activity.getString(R.string.videoinfoInfoNewActivity),
						new AlertDialog.OnClickListener(){
					public final void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(videoUrl);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						it.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidUserVideoListActivity");
						activity.startActivity(it);
					}
				});
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				alert.show();
			} else {
				if (videoUrl.startsWith("http")) {
					Uri uri = Uri.parse(videoUrl);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidUserVideoListActivity");
					activity.startActivity(it);
				}
			}
			return;
		}
		// Any other URL goes to whatever app handles ACTION_VIEW. If none does, the exception is
		// only printed and the tap has no effect.
		try {
			Uri uri = Uri.parse(videoUrl);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(it);
			return;
		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
		}
	}
	
	@Override
	protected final boolean down(TextView widget, Spannable buffer) {
		// Down and right step to the next link, and up and left to the previous one.
		// ScrollingMovementMethod scrolls only when moveSelection finds no link to move to.
		return moveSelection(NEXT_PAGE, widget, buffer) ? true : super.down(widget, buffer);
	}
	
	private UrlClickMovementMethod firstInstance;

	/**
	 * Zero-length marker set at offset 0 by onTakeFocus on backward focus; NoCopySpan keeps it out
	 * of copies of the text. moveSelection only checks whether it is present.
	 */
	private Object selectionMarker = new NoCopySpan.Concrete();

	/**
	 * Clears any selection and the marker when the text is attached, so link stepping starts with
	 * nothing selected.
	 */
	@Override
	public final void initialize(TextView widget, Spannable text) {
		Selection.removeSelection(text);
		text.removeSpan(selectionMarker);
	}
	
	@Override
	protected final boolean left(TextView widget, Spannable buffer) {
		return moveSelection(PREVIOUS_PAGE, widget, buffer) ? true : super.left(widget, buffer);
	}
	
	@Override
	public final boolean onKeyDown(
			TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// Only the first press is handled here; auto-repeats fall through to the superclass.
			if (event.getRepeatCount() == 0) {
				if (moveSelection(CLICK, widget, buffer)) {
					return true;
				}
			}
			break;
		}
		return super.onKeyDown(widget, buffer, keyCode, event);
	}

	@Override
	public final boolean onKeyUp(TextView widget, Spannable buffer,
			int keyCode, KeyEvent event) {
		// Key-ups are always reported as unhandled and skip the superclass.
		return false;
	}
	
	@Override
	public final void onTakeFocus(TextView widget, Spannable text, int direction) {
		Selection.removeSelection(text);
		
		// Backward focus marks the text so that stepping starts from the end; forward focus
		// removes the mark.
		if ((direction & View.FOCUS_BACKWARD) != 0) {
			text.setSpan(selectionMarker, 0, 0, Spannable.SPAN_POINT_POINT);
		} else {
			text.removeSpan(selectionMarker);
		}
	}
	
	@Override
	public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			// Converts the touch point to layout coordinates by subtracting padding and adding the
			// scroll offset. It then maps the point to a line and to the character offset nearest
			// x on that line. E.g. x=50 with 10 px left padding and scrollX 20 gives 60 px into
			// the layout.
			int x = (int) event.getX();
			int y = (int) event.getY();
			int padLeft = x - widget.getTotalPaddingLeft();
			int padTop = y - widget.getTotalPaddingTop();
			int scrollLeft = padLeft + widget.getScrollX();
			int scrollTop = padTop + widget.getScrollY();
			Layout layout = widget.getLayout();
			int vertTouchLine = layout.getLineForVertical(scrollTop);
			int horTouchIndex = layout.getOffsetForHorizontal(vertTouchLine, scrollLeft);
			URLSpan[] link = buffer.getSpans(horTouchIndex, horTouchIndex, URLSpan.class);
			if (link.length != 0) {
				// Only the first URLSpan at the offset is used. Returning true below keeps the
				// superclass from handling this event.
				if (action == MotionEvent.ACTION_UP) {
					openUrl(link[0].getURL());
					
					// Removes every BackgroundColorSpan in the text, not only hoverSpan.
					for (BackgroundColorSpan span : buffer.getSpans(0, buffer.length(), BackgroundColorSpan.class)) {
						buffer.removeSpan(span);
					}
				} else if (action == MotionEvent.ACTION_DOWN) {
					buffer.setSpan(hoverSpan, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
				}
				return true;
			} else {
				// A touch away from any link clears the selection and any tint, then lets the
				// superclass handle scrolling.
				Selection.removeSelection(buffer);
				
				for (BackgroundColorSpan span : buffer.getSpans(0, buffer.length(), BackgroundColorSpan.class)) {
					buffer.removeSpan(span);
				}
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			// A cancelled gesture removes the tint that ACTION_DOWN set.
			for (BackgroundColorSpan span : buffer.getSpans(0, buffer.length(), BackgroundColorSpan.class)) {
				buffer.removeSpan(span);
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
	
	@Override
	protected final boolean right(TextView widget, Spannable buffer) {
		return moveSelection(NEXT_PAGE, widget, buffer) ? true : super.right(widget, buffer);
	}
	
	@Override
	protected final boolean up(TextView widget, Spannable buffer) {
		return moveSelection(PREVIOUS_PAGE, widget, buffer) ? true : super.up(widget, buffer);
	}
	
}
