/*
 * Finishes itself in onCreate, so it never displays anything of its own.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.os.Bundle;

public class NicoidActivityFinish extends Activity
{

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    finish();
  }

}
