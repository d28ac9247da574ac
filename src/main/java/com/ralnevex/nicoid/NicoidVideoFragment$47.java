package com.ralnevex.nicoid;

import android.view.SurfaceHolder;

/**
 * Surface callback with empty bodies; creating, changing or destroying the surface triggers
 * nothing here.
 */
final class NicoidVideoFragment$47 implements SurfaceHolder.Callback {
	final NicoidVideoFragment fragment;
	NicoidVideoFragment$47(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {}
	@Override
	public final void surfaceCreated(final SurfaceHolder holder) {
    }
	@Override
	public final void surfaceDestroyed(final SurfaceHolder holder) {}
}
