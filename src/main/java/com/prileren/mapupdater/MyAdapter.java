/*
 * Binds a list of Movie items to list rows. getCount and getItem read the list passed in. getView
 * inflates list_item only when no row view is offered for reuse, caches its two text views in a
 * ViewHolder tag, and styles them by the movie's type.
 */
package com.prileren.mapupdater;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

///
/// The adapter binding the data and the view
///
public class MyAdapter extends BaseAdapter {

    String TAG = "MyAdapter";
    private LayoutInflater myInflater;
    private List<Movie> movies;

    public MyAdapter(Context context, List<Movie> movie) {
        this.myInflater = LayoutInflater.from(context);
        this.movies = movie;
    }

    @Override
    public int getCount() {
        return movies.size();
    }

    @Override
    public Object getItem(int position) {

        Log.v(TAG, "getItem:" + position);

        return movies.get(position);
    }

    @Override
    public long getItemId(int position) {

        Log.v(TAG, "getItemId:" + position);

        // Returns the first index of an equal element, which is the position itself unless an
        // equal element comes earlier.
        return movies.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // A null convertView means there is no row to reuse, so one is inflated and its holder is
        // stored as the tag. Reused rows fetch the holder back instead of searching their views
        // again.
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.list_item, null);
            holder = new ViewHolder(convertView.findViewById(R.id.title), convertView.findViewById(R.id.time));
            convertView.setTag(holder);

            Log.v(TAG, "getView(null), position=" + position);
        } else {
            Log.v(TAG, "getView(), position=" + position);
            holder = (ViewHolder) convertView.getTag();
        }

        Movie movie = (Movie)getItem(position);

        int type_num = movie.getType();
        // Style tables indexed by type. 0 gives white on black, 1 gives white on blue with the
        // time hidden, and 2 gives yellow on black. Any other type throws
        // ArrayIndexOutOfBoundsException.
        int[] colors = {Color.WHITE, Color.WHITE, Color.YELLOW};
        int[] bgs = {Color.BLACK, Color.BLUE, Color.BLACK};
        int[] visibility = {View.VISIBLE, View.GONE, View.VISIBLE};

        holder.txtTitle.setText(movie.getName());
        holder.txtTitle.setTextColor(colors[type_num]);
        holder.txtTitle.setBackgroundColor(bgs[type_num]);
        holder.txtTime.setText(movie.getTime());
        holder.txtTime.setTextColor(colors[type_num]);
        holder.txtTime.setVisibility(visibility[type_num]);

        return convertView;
    }

    /**
     *  Inner Class: ViewHolder
     */
    private class ViewHolder {
        TextView txtTitle;
        TextView txtTime;

        public ViewHolder(TextView txtTitle, TextView txtTime) {
            this.txtTitle = txtTitle;
            this.txtTime = txtTime;
        }
    }
}
