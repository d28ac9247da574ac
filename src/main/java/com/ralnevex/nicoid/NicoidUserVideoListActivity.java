/*
 * Hosts NicoidUserVideoListFragment for the user whose page address arrives as the Intent's data
 * string. It loads the theme, orientation and banner ad, hides the layout's own video list panel,
 * and exposes the action bar so the fragment can set its title. The fragment is added in a posted
 * Runnable after onCreate returns, and the ad is paused, resumed and destroyed along with the
 * activity.
 */
package com.ralnevex.nicoid;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

public class NicoidUserVideoListActivity extends NicoidActivity
{
	private NicoidUserVideoListFragment listFragment;
	private LinearLayout fragmentContainer;
	private String url;
	private RelativeLayout videoListLayout;
	
	private AdView adView;
	/**
	 * Public because the fragment writes the "user/<id>" title here when it detects that this
	 * activity is its host.
	 */
	public ActionBar actionBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Passing null discards the saved state, so no earlier fragment is restored and the posted
		// Runnable always adds a fresh list fragment.
		super.onCreate(null);
		
		setTheme( NicoidUtils.getTheme() );
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setRequestedOrientation( NicoidUtils.mapDisplayOption(prefs.getString( "main_rotation", "1" ) ) );
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.fragment_layout);
		
		// The data string is passed on unchanged as the fragment's "url" argument; the fragment's
		// onCreateView extracts the user ID from it.
		url = getIntent().getDataString();
		
		adView = NicoidUtils.loadBannerAd(this, (LinearLayout)findViewById( R.id.adLayout ), prefs);
		actionBar = NicoidUtils.prepareActionBar(getSupportActionBar());
		fragmentContainer = (LinearLayout)findViewById( R.id.videofragment );
		videoListLayout = (RelativeLayout)findViewById( R.id.videolistlay );
		// The built-in list panel is hidden so only the fragment's content is shown.
		videoListLayout.setVisibility( View.GONE );
		
		fragmentContainer.post( new Runnable() {
			@Override
			public void run() {
				Bundle arguments = new Bundle();
				arguments.putString("url", url);
				
				listFragment = new NicoidUserVideoListFragment();
				listFragment.setArguments( arguments );
				android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add( R.id.videofragment, listFragment );
				ft.commit();
			}
		} );
		
	}

	@Override
	public void onPause() {
		if( adView != null ) {
			adView.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if( adView != null ) {
			adView.resume();
		}
	}
	
	@Override
	public void onDestroy() {
		if( adView != null ) {
			adView.destroy();
		}
		super.onDestroy();
	}
}
