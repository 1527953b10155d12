package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists its screens, store links and settings, and opens the chosen one. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] classes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classes = getResources().getStringArray(R.array.launcher_classes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = classes[position];
        if ("Market209980".equals(name)) {
            new Market209980().runIntent(this);
        } else if ("Market248373".equals(name)) {
            new Market248373().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, getPackageName() + "." + name));
        }
    }
}
