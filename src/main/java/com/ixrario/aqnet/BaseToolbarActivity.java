/*
 * Gives activities a toolbar that serves as the support action bar, with the app name as title, a
 * navigation icon, and menu item clicks sent to onMenuItemClick. setupToolbar must run after the
 * layout holding R.id.toolbar is set. The title, logo and subtitle setters and setBackNavigation
 * need it to have run first, because until then the toolbar field is null.
 */
package com.ixrario.aqnet;

import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

public abstract class BaseToolbarActivity extends ActionBarActivity implements Toolbar.OnMenuItemClickListener {
    private Toolbar toolbar;

    public void setupToolbar(int icon) {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(icon);
    }

    public void setToolbarTitle(String title)
    {
      getToolbar().setTitle(title);
    }

    public void setToolbarLogo(int icon)
    {
      getToolbar().setLogo(icon);
    }

    public void setToolbarSubtitle(String subtitle)
    {
      getToolbar().setSubtitle(subtitle);
    }

    public Toolbar getToolbar()
    {
      return toolbar;
    }

    public void setBackNavigation() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returning false reports the click as not handled; subclasses override this to act on
        // their own items.
        return false;
    }
}
