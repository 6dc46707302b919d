/*
 * Shows twelve fixed Movie entries in a list view. onCreate sets the layout, then init fills
 * movie_list and binds it through MyAdapter, which styles each row by type.
 */
package com.prileren.mapupdater;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class LayoutActivity extends AppCompatActivity {

    private MyAdapter adapter;
    private ListView listV;
    String[] mobileArray = {"Android","IPhone","WindowsMobile","Blackberry","WebOS","Ubuntu", "Windows7","Max OS X"};

    List<Movie> movie_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout);

        init();

    }

    private void init() {
        initMovieList();
    }

    /**
     * Alternative binding that shows mobileArray as plain strings, through an ArrayAdapter using
     * the activity_listview layout, on the same list view.
     */
    private void initComponents() {

        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.activity_listview, mobileArray);

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);

    }

    private void initMovieList() {

        // Each group starts with an entry whose first argument is 1 and whose third is empty,
        // followed by three timed entries. MyAdapter indexes three-element style arrays by each
        // item's type, so types outside 0 to 2 would throw.
        movie_list.add(new Movie(1, "HBO電影台", ""));
        movie_list.add(new Movie(0, "綠光戰警", "7:00"));
        movie_list.add(new Movie(2, "鋼鐵人", "9:00"));
        movie_list.add(new Movie(0, "蝙蝠俠:開戰時刻", "11:00"));
        movie_list.add(new Movie(1, "衛視電影台", ""));
        movie_list.add(new Movie(0, "海角七號", "7:00"));
        movie_list.add(new Movie(2, "陣頭", "9:00"));
        movie_list.add(new Movie(0, "星空", "11:00"));
        movie_list.add(new Movie(1, "FOX1", ""));
        movie_list.add(new Movie(0, "FOX2", "7:00"));
        movie_list.add(new Movie(2, "FOX3", "9:00"));
        movie_list.add(new Movie(0, "FOX4", "11:00"));

        adapter = new MyAdapter(this, movie_list);

        final ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);

    }

}
