/*
 * Turns an incoming link into a bare video id and starts NicoidPopupViewService with it, finishing
 * at once so no screen shows.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NicoidPopupViewActivity extends Activity
{
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.finish();
        
        // nico.ms short links become watch URLs so the id pattern applies; with no data URI the id
        // falls back to "sm9".
        String url = getIntent().getDataString() == null ? null : getIntent().getDataString().replaceAll("http://nico.ms/", "http://www.nicovideo.jp/watch/");
        
        String videoId = url == null ? "sm9" : url.replaceAll(
            "^.*?/watch/(nm|sm|so|)([0-9]+).*?$",
            "$1$2"
        );
        // An unchanged string means the pattern did not match, so an error toast is shown instead.
        if (videoId.equals(url)) {
            NicoidUtils.showErrorToast(getString(R.string.invalidURL), this);
            this.finish();
            return;
        }
        
        Intent intent = new Intent(this, NicoidPopupViewService.class);
        intent.putExtra("url", videoId);
        startService(intent);
    }
}
