/*
 * Posted to the manager's handler when a request gets no usable reply; it shows the
 * connection-failure toast and then hides the manager's loading view.
 */
package com.ralnevex.nicoid;

final class ConnectFailRunnable implements Runnable{

    private final MylistManager manager;

    ConnectFailRunnable(final MylistManager manager){
        this.manager = manager;
    }

    public void run(){
        NicoidUtils.showErrorToast(
                manager.activity.getString(R.string.videolistapiConnectFail), manager.activity);
        manager.loadingView.hide();
    }

}
