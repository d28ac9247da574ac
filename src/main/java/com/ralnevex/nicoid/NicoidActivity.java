/*
 * Base activity that wraps each subclass layout in a navigation drawer, applies a stored language
 * preference on creation, and adds search and settings items to the options menu. The drawer, its
 * toggle and the action bar are built in setContentView(View). onPostCreate,
 * onConfigurationChanged and onOptionsItemSelected use that toggle, so a subclass must set its
 * content before those callbacks run. The toggle's open and close callbacks keep drawerOpen
 * current. The back key and onPause read it to close an open drawer. While the static cast
 * connection flag is set, volume keys are forwarded to the cast sender service instead of changing
 * local volume.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Locale;

public class NicoidActivity extends ActionBarActivity
{

  /**
   * setContentView(View) builds the drawer wrapper only while this is false.
   */
  public boolean contentSet = false;
  public ActionBar actionBar;
  private DrawerLayout drawerLayout;
  private ActionBarDrawerToggle drawerToggle;
  /**
   * Written by the drawer toggle's open and close callbacks; read by onKeyDown and onPause.
   */
  private boolean drawerOpen = false;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    applyLocale(this, null);
  }
  /**
   * Maps the "app_lang" preference to a locale: "0" gives Japan, "1" gives US and "2" gives
   * Taiwan. Any other value keeps the current default. A missing key falls back to a string
   * resource, and null prefs fall back to the default shared preferences.
   */
  public static void applyLocale(Activity activity, SharedPreferences prefs)
  {

    if (prefs == null)
    {
      prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    String settingValue = prefs.getString("app_lang", activity.getString(R.string.settingDefaultCommentLanguage));

    Locale appLocale;
    if (settingValue.equals("0"))
    {
      appLocale = Locale.JAPAN;
    }
    else if (settingValue.equals("1"))
    {
      appLocale = Locale.US;
    }
    else if (settingValue.equals("2"))
    {
      appLocale = Locale.TAIWAN;
    }
    else
    {
      appLocale = Locale.getDefault();
    }

    // This is a reference comparison, so the else branch, which returns the current default
    // object, never triggers an update. An equal locale held in a different object would still be
    // reapplied.
    if (Locale.getDefault() != appLocale)
    {
      Locale.setDefault(appLocale);
      Configuration config = new Configuration();
      config.locale = appLocale;
      // After this, resources read through this context resolve strings against appLocale. That is
      // why onCreate calls it right after super.onCreate.
      activity.getBaseContext().getResources().updateConfiguration(config, null);
    }
  }

  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // Aligns the drawer indicator with the restored drawer state. drawerToggle is non-null only
    // after setContentView(View) has run.
    drawerToggle.syncState();
  }

  public void onConfigurationChanged(Configuration newConfig)
  {

    super.onConfigurationChanged(newConfig);

    this.drawerToggle.onConfigurationChanged(newConfig);
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {

    // The search item uses the searchoptionLengthLong string id as its item id, which
    // onOptionsItemSelected matches to open the search dialog.
    if (menu.findItem(R.string.search) == null)
    {
      MenuItem searchItem = menu.add(0, R.string.searchoptionLengthLong, 0, this.getString(R.string.search));
      MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
      searchItem.setIcon(R.drawable.abc_ic_search_api_material);
    }
    // The settings item is added unconditionally on each call.
    menu.add(0, R.string.setting, 0, this.getString(R.string.setting));

    return super.onCreateOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean returnValue = true;
    // The toggle consumes home-button taps to open or close the drawer. Only items it did not
    // consume reach the switch and super.
    boolean consumed = this.drawerToggle.onOptionsItemSelected(item);

    if (!consumed)
    {
      switch (item.getItemId())
      {
        case R.string.searchoptionLengthLong:
          NicoidUtils.showSearchDialog(NicoidActivity.this, null);
          break;

        case R.string.setting:
          Intent intent = new Intent("android.intent.action.VIEW");
          // Launches the settings screen by explicit package and class name, so it does not depend
          // on intent filters.
          intent.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidSetting");
          NicoidActivity.this.startActivity(intent);
          break;

        default:
          break;
      }
      returnValue = super.onOptionsItemSelected(item);
    }

    return returnValue;
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back closes an open drawer first and consumes the key. With the drawer closed, it falls
    // through to super.
    if (keyCode == KeyEvent.KEYCODE_BACK )
    {
      if ( (drawerLayout != null) && drawerOpen )
      {
        drawerLayout.closeDrawers();
        return true;
      }
    }
    else if ( NicoidChormecastSenderService.connected )
    {
      // Volume keys are consumed here, so local volume is left unchanged while casting.
      if ( (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) )
      {
        Intent intent = new Intent(NicoidActivity.this, NicoidChormecastSenderService.class);
        intent.putExtra("url", NicoidChormecastSenderService.videoId);
        if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP )
        {
          // volume up on the cast device
          intent.putExtra("type", 7);
        }
        else if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
        {
          // volume down on the cast device
          intent.putExtra("type", 8);
        }
        startService(intent);
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  public void onPause()
  {
    super.onPause();
    // Closes the drawer so it is not left open when the activity is shown again.
    if ( (drawerLayout != null) && drawerOpen )
    {
      drawerLayout.closeDrawers();
    }
  }

  public boolean onKeyLongPress(int keyCode, KeyEvent event)
  {
    // A long-press on back asks whether to return to the top activity.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
    {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setMessage(getString(R.string.backTop));
      alertDialogBuilder.setPositiveButton(getString(R.string.yes),
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            Intent intent = new Intent(NicoidActivity.this, NicoidTopActivity.class);
            // CLEAR_TOP finishes the activities above an existing NicoidTopActivity in this task
            // rather than stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            NicoidActivity.this.startActivity(intent);
          }
        });
      alertDialogBuilder.setNegativeButton(getString(R.string.no),
        new DialogInterface.OnClickListener()
        {
          // Does nothing, so the button only dismisses the dialog.
          public void onClick(DialogInterface dialog, int which)
          {

          }
        });

      AlertDialog alertDialog = alertDialogBuilder.create();
      alertDialog.setCanceledOnTouchOutside(true);
      alertDialog.show();
      return true;
    }
    return super.onKeyLongPress(keyCode, event);

  }
  /**
   * Inflates with no parent and routes the result through the View overload, so resource layouts
   * are wrapped too.
   */
  public void setContentView(int layoutResId)
  {
    LayoutInflater inflater =
        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    setContentView(inflater.inflate(layoutResId, null));
  }
  public void setContentView(final View view)
  {
    if(!contentSet)
    {
      LayoutInflater inflater =
          (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      final View baseLayout = inflater.inflate(R.layout.base_layout, null);
      LinearLayout leftDraw = (LinearLayout)baseLayout.findViewById(R.id.left_draw);
      // The subclass view goes inside the left_draw container of the base layout.
      leftDraw.addView(view);
      
      super.setContentView(baseLayout);
      
      // Runs after super.setContentView, because findViewById searches only the installed layout.
      NicoidTopActivity.bindMenuList(this, (ListView)findViewById(R.id.menu_listview));

      
      this.drawerLayout = ((DrawerLayout)findViewById(R.id.drawer_layout));
      // Passing 0 for both description string resources means no accessibility descriptions are
      // supplied.
      this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, 0, 0)
      {
        public void onDrawerOpened(View drawerView)
        {
          super.onDrawerOpened(drawerView);
          NicoidActivity.this.drawerOpen = true;
        }
        
        public void onDrawerClosed(View drawerView)
        {
          super.onDrawerClosed(drawerView);
          NicoidActivity.this.drawerOpen = false;
        }
        
        public void onDrawerSlide(View drawerView, float slideOffset)
        {
          super.onDrawerSlide(drawerView, slideOffset);
        }
      };
      drawerLayout.setDrawerListener(this.drawerToggle);
      actionBar = NicoidUtils.prepareActionBar(getSupportActionBar());
      // Showing and enabling the home button lets its taps reach the toggle through
      // onOptionsItemSelected.
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }
  }
}
