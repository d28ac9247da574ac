/*
 * Keeps an ordered list of page descriptions for a ViewPager and its tab strip. It creates each
 * page's fragment from the stored class name and arguments only when the pager asks for it. Before
 * a page is returned, the fragment is matched against known classes and given its shared objects.
 * References to the info and comment list pages are kept for outside use.
 */
package com.ralnevex.nicoid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.ralnevex.nicoid.callback.PlayerEventListener2;

import java.util.ArrayList;

/**
 * Pager adapter whose pages are described by PageInfo entries and created on demand.
 * playerListener and commentPanel are injected into each page as it is created.
 */
public final class VideoPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
{
	private final Context context;
	private final ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	public NicoidVideoInfoFragment videoInfoFragment;
	public NicoidCommentListFragment commentListFragment;
	public CommentPanel commentPanel;
	public View headerView;
	public int infoPageIndex;
	public final ArrayList<PageInfo> pages = new ArrayList<PageInfo>();
	PlayerEventListener2 playerListener = null;
	private boolean viewPagerAttached = false;

	/**
	 * Binds itself to the ViewPager at once; the tab strip is attached later, on the first addPage
	 * call.
	 */
	public VideoPagerAdapter(final FragmentActivity activity, final ViewPager viewPager, final PagerSlidingTabStrip tabStrip,
			final CommentPanel commentPanel, final View headerView)
	{
		super(activity.getSupportFragmentManager());
		context = activity;
		this.viewPager = viewPager;
		this.viewPager.setAdapter(this);
		this.tabStrip = tabStrip;
		this.commentPanel = commentPanel;
		this.headerView = headerView;
	}

	@Override
	public final int getCount()
	{
		return pages.size();
	}

	/**
	 * The pager calls this when it needs a new fragment for a position. Only fragments created
	 * here get the listener and panel injected.
	 */
	@Override
	public final Fragment getItem(final int position)
	{
		final PageInfo info = pages.get(position);
		final Fragment f;
		if (context == null)
			f = new Fragment();
		else
		{
			// Recreates the fragment from the class name and the Bundle stored in PageInfo.
			f = Fragment.instantiate(context, info.fragmentClass.getName(), info.args);
			try
			{
				// Hand the shared player objects to the page that was just created
				final Class<? extends Fragment> cls = f.getClass();
				final ClassLoader loader = getClass().getClassLoader();
				// Compares exact classes loaded by name, so a subclass of any listed fragment is
				// not matched and gets nothing injected.
				if (cls == loader.loadClass("com.ralnevex.nicoid.NicoidVideoPlayerMenuFragment"))
					((NicoidVideoPlayerMenuFragment)f).menuCallback = playerListener;
				else if (cls == loader.loadClass("com.ralnevex.nicoid.NicoidVideoInfoFragment"))
				{
					// Records which position holds the info page, e.g. 1 if it was the second page
					// added.
					infoPageIndex = position;
					videoInfoFragment = (NicoidVideoInfoFragment)f;
					videoInfoFragment.infoView = headerView;
					videoInfoFragment.listener = playerListener;
				}
				else if (cls == loader.loadClass("com.ralnevex.nicoid.NicoidVideoListFragment"))
					((NicoidVideoListFragment)f).linkHandler = playerListener;
				else if (cls == loader.loadClass("com.ralnevex.nicoid.NicoidUserVideoListFragment"))
					((NicoidUserVideoListFragment)f).playerListener = playerListener;
				else if (cls == loader.loadClass("com.ralnevex.nicoid.NicoidCommentListFragment"))
				{
					commentListFragment = (NicoidCommentListFragment)f;
					commentListFragment.playerListener = playerListener;
					commentListFragment.commentSource = commentPanel;
					// commentPanel must be non-null whenever a comment list or NG list page is
					// created.
					commentListFragment.ngManager = commentPanel.ngManager;
				}
				else if (cls == loader.loadClass("com.ralnevex.nicoid.NicoidNGListFragment"))
				{
					((NicoidNGListFragment)f).callback = playerListener;
					((NicoidNGListFragment)f).panel = commentPanel;
					((NicoidNGListFragment)f).ngManager = commentPanel.ngManager;
				}
			}
			catch (final ClassNotFoundException e)
			{
				// If a name fails to load, the fragment is still returned, but without any of its
				// injected references.
				e.printStackTrace();
			}
		}
		return f;
	}

	/**
	 * Thin wrapper that moves the pager to pageIndex, animated if smoothScroll is true.
	 */
	public final void selectPage(final int pageIndex, final boolean smoothScroll)
	{
		viewPager.setCurrentItem(pageIndex, smoothScroll);
	}

	public final void addPage(final Class<?> fragmentClass, final Bundle args, final String title)
	{
		final PageInfo info = new PageInfo(fragmentClass, args, title);
		pages.add(info);
		// The first added page attaches the strip to the pager; later pages only ask the strip to
		// refresh its tabs.
		if (!viewPagerAttached)
		{
			tabStrip.setViewPager(viewPager);
			viewPagerAttached = true;
		}
		else
		{
			tabStrip.notifyDataSetChanged();
		}
		// Notify the registered observers that the page set changed
		notifyDataSetChanged();
	}

	@Override
	public final CharSequence getPageTitle(final int position)
	{
		// Titles come straight from PageInfo, in the order pages were added.
		return pages.get(position).title;
	}

	/**
	 * Immutable description of one page: fragment class, arguments Bundle and tab title.
	 */
	public final static class PageInfo
	{
		public final Class<?> fragmentClass;
		public final Bundle args;
		public final String title;

		PageInfo(final Class<?> _cls, final Bundle _args, final String _title)
		{
			fragmentClass = _cls;
			args = _args;
			title = _title;
		}
	}

	@Override
	public final void finishUpdate(ViewGroup container)
	{
		super.finishUpdate(container);
	}
}
