/*
 * Lists the titles from launcher_titles and, when one is tapped, opens the entry at the same
 * position in launcher_classes. The two store-link names run their own intents, and every other
 * name is started as an activity in this package. The remaining overrides set up the base
 * activity: toolbar on, no parent screen, not a detail screen, and default window colours.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists its screens, store links and settings, and opens the chosen one. */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    private String[] classes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The click position indexes this array, so launcher_classes must have the same order and
        // at least as many entries as launcher_titles.
        classes = getResources().getStringArray(R.array.launcher_classes);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = classes[position];
        if ("Market209980".equals(name)) {
            new Market209980().runIntent(this);
        } else if ("Market248373".equals(name)) {
            new Market248373().runIntent(this);
        } else {
            // Names are relative to the package, so "Foo" opens the activity named by
            // getPackageName() + ".Foo".
            startActivity(new Intent().setClassName(this, getPackageName() + "." + name));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Top-level screen, so the array of parents is empty and isParentReachable is false.
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }
}
