/*
 * Shows comments in a list, leaving out NG ones and own posts, under a header button that asks
 * playerListener to open the NG settings tab. onCreateView fills the list straight away when
 * commentSource is ready, so commentSource must be set before the view is created. setComments can
 * be called again later to refresh the same adapter. It also hands the adapter and list to
 * ngManager, which must be set first, and a long press on a row opens ngManager's NG dialog for
 * that comment.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevex.nicoid.callback.PlayerEventListener2;

import java.util.ArrayList;

public class NicoidCommentListFragment extends Fragment {
	/*
	 * listViewにコメントを一覧としてリスト表示する
	 */
	NgManager ngManager;
	public PlayerEventListener2 playerListener=null;

	Activity activity;
	private View rootView;
	private ListView listView;
	private CommentAdapter adapter;

	CommentPanel commentSource;

	public ArrayList<Comment> comments=new ArrayList<Comment>();

	private View headerView;
	private Handler handler=new Handler();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// レイアウトファイル comment_list.xmlからViewを作成する
		rootView = inflater.inflate(R.layout.comment_list, null);
		activity = getActivity();

		if (commentSource.isReady()) setComments(commentSource.getComments());

		return rootView;
	}

	@SuppressWarnings("unchecked")
	public void setComments(ArrayList<Comment> commentsrc){
		// comments is cleared and refilled in place, and the one adapter over it is kept, so an
		// adapter already attached to the list is notified of the current contents.
		comments.clear();
		// Filters a shallow copy of the source and leaves the caller's list unchanged; for
		// example, five comments with one NG and one own post leave three rows.
		ArrayList<Comment> sourcecomment = (ArrayList<Comment>)commentsrc.clone();
		for (Comment c : sourcecomment){
			if (!c.isNg && !c.isOwnPost) comments.add(c);
		}

		if (adapter == null) adapter = new CommentAdapter(activity,comments);


		listView = (ListView) rootView.findViewById(R.id.listView1);
		//ヘッダ追加
		if (listView.getAdapter() == null){
			if (headerView == null) {
				headerView = activity.getLayoutInflater().inflate(R.layout.comment_list_header, null);
				((Button) headerView.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (playerListener!= null) playerListener.openTab("", activity.getString(R.string.ngapiNGSetting),3);
					}
				});
				((Button)headerView.findViewById(R.id.button1)).setText(R.string.ngapiNGSetting);
			}
			listView.addHeaderView(headerView);
		}

		listView.setFastScrollEnabled(true);

		TextView notice = (TextView) rootView.findViewById(R.id.comment_message);

		// An empty filtered list shows the noComments notice, including one where every comment
		// was NG or an own post.
		if (comments.size() <= 0){
			notice.setVisibility(View.VISIBLE);
			notice.setText(activity.getString(R.string.noComments));
		} else {
			notice.setVisibility(View.GONE);
		}

		ngManager.feedAdapter = adapter;
		ngManager.feedListView = listView;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//ヘッダをクリックしてもなにもしない
				if (view == headerView) return;
				TextView title = (TextView)view.findViewById(R.id.title);
				title.setSingleLine(false);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				//ヘッダにはコメントが無い
				if (view == headerView) return false;
				// position counts the header row, so the row id is used as the index into comments
				// instead.
				ngManager.showNgDialog(comments.get((int)id),null);
				return true;
			}
		});


		// ListViewにadapterをセットする
		if (listView.getAdapter() == null) listView.setAdapter(adapter);
		else adapter.notifyDataSetChanged();
	}


	@Override
	public void onDestroyView() {
		// Detaching the adapter lets the next view's list receive the header and adapter afresh
		// from setComments.
		if (listView != null) listView.setAdapter(null);
		super.onDestroyView();
	}

}
