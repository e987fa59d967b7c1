package com.eldevio.masterkicauburungoffline;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by their titles and opens the one tapped. Every screen
 * names it as its parent through {@code R.array.activity_000_classes}.
 */
public class Activity000 extends ListActivity {

    static final Class<?>[] SCREENS = {
            Audio165359.class,
            Audio165361.class,
            Audio165363.class,
            Audio165368.class,
            Audio165373.class,
            Audio165375.class,
            Audio165376.class,
            Audio165377.class,
            Audio165379.class,
            Audio165380.class,
            Audio165381.class,
            Audio165385.class,
            Audio165386.class,
    };

    static final int[] TITLES = {
            R.string.Audio165359_activity_title,
            R.string.Audio165361_activity_title,
            R.string.Audio165363_activity_title,
            R.string.Audio165368_activity_title,
            R.string.Audio165373_activity_title,
            R.string.Audio165375_activity_title,
            R.string.Audio165376_activity_title,
            R.string.Audio165377_activity_title,
            R.string.Audio165379_activity_title,
            R.string.Audio165380_activity_title,
            R.string.Audio165381_activity_title,
            R.string.Audio165385_activity_title,
            R.string.Audio165386_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
