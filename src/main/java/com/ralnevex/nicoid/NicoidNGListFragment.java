/*
 * Shows the NG entries in a list fragment whose header holds an add button; the creator must set
 * panel and ngManager before the view is built. The fragment copies the NG list into items, builds
 * an NgAdapter on it and registers that adapter and the ListView with ngManager. Tapping a row
 * opens the NG dialog for that entry, and a long press asks before removing it through
 * NgRemoveClickListener.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ralnevex.nicoid.callback.PlayerEventListener2;

import java.util.ArrayList;

/*
 * NGコメント一覧を表示します
 */
public class NicoidNGListFragment extends Fragment{
    private View rootView;
    CommentPanel panel;
    NgManager ngManager;

    public ArrayList<NgEntry> items;
    private Activity activity;
    View headerView;

    private ListView listView;
    private NgAdapter adapter;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		rootView = inflater.inflate(R.layout.comment_list, null);
        activity=getActivity();

		// panel and ngManager must be assigned before the view is created. If the panel is not
		// ready, a bare view with no list is returned.
		if (!panel.isReady()) return rootView;

        // The clone is a shallow copy, so adding or removing entries in the shared list later does
        // not change items, while the entries themselves are shared.
        items=(ArrayList<NgEntry>)NgManager.getNgList().clone();

		adapter = new NgAdapter(
				activity, items);

		listView = (ListView)this.rootView.findViewById(R.id.listView1);

		final ListView listview=listView;

        // the header is created again when it still sits in the list of an earlier view
        if (headerView==null || headerView.getParent()!=null){
            headerView=activity.getLayoutInflater().inflate(R.layout.comment_list_header, null);
            Button btnAddNg=(Button)headerView.findViewById(R.id.button1);
            btnAddNg.setOnClickListener(new View.OnClickListener(){
                @Override
                public final void onClick(View v) {
                	ngManager.showNgDialog(null, null);
                }
            });
        }
        // Looks the button up again because a reused header skips the branch above; the add
        // listener attached when the header was first inflated stays in place.
        final Button btnRem=(Button)headerView.findViewById(R.id.button1);
		btnRem.setText(R.string.ngapiAdd);

		listview.addHeaderView(headerView);

		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(true);
        // ngManager gets this adapter and list, so its own add and remove operations can update
        // what the fragment shows.
        ngManager.ngAdapter=adapter;
        ngManager.ngListView=listview;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public final void onItemClick(
					AdapterView<?> parent,
					View mainView,
					final int listindex,
					final long viewindex) {
				// The adapter row id, not the list position, selects the entry; the position
				// counts the header row, so the first entry sits at position 1.
				final int index=(int)viewindex;
				if (mainView==headerView) return;

				ngManager.showNgDialog(null, items.get(index));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public final boolean onItemLongClick(
					AdapterView<?> parent,
					View mainView,
					final int listindex,
					final long viewindex) {
				final int index=(int)viewindex;
				// Returning false for the header leaves the long press unconsumed, so it can still
				// reach the normal click handling.
				if (mainView==headerView) return false;
				NgEntry entry=items.get(index);
				AlertDialog.Builder builder = new AlertDialog.Builder(ngManager.context);
				builder.setMessage(ngManager.context.getString(R.string.ngapiDeleteMess));
				builder.setPositiveButton(ngManager.context.getString(R.string.ngapiDelete), new NgRemoveClickListener(ngManager, entry));
				builder.setNegativeButton(ngManager.context.getString(R.string.cancel), new NgCancelClickListener(ngManager));
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				// Clears FLAG_DIM_BEHIND so the list stays undimmed behind the confirmation.
				alert.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				alert.show();
				return true;
			}
		});

		return rootView;
	}

    private Handler handler=new Handler();

    PlayerEventListener2 callback=null;
}
