/*
 * Feeds the grid with one ImageView per post in the public posts list, which the caller fills and
 * then refreshes through the adapter. Each cell takes its size from the static
 * MainActivity.itemWidth and itemHeight, so those must be set before the grid first asks for
 * views. Picasso loads each post's small_preview URL into the cell under one shared tag, so all
 * pending loads can be paused or resumed together.
 */
package com.jalrira.stalkerg.ap2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Grid adapter over one page of posts: each cell shows the post's thumbnail, sized
 * MainActivity.itemWidth by itemHeight and loaded with the tag the pager pauses while scrolling.
 */
public class ImageAdapter extends BaseAdapter {
    public ArrayList<JSONObject> posts = new ArrayList<>();
    private final Context context;
    private final Picasso picasso;

    public ImageAdapter(Context context, GridView gridView, Picasso picasso) {
        this.context = context;
        this.picasso = picasso;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the post's "id" when present, otherwise the position; for example a post without
        // "id" at position 3 gets id 3.
        return posts.get(position).optLong("id", position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is, keeping its layout params and scale type, so only a new
        // cell needs them set.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(MainActivity.itemWidth, MainActivity.itemHeight));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Every call starts a new load into the cell, so a reused cell gets the current post's
        // image; a post with no small_preview gives an empty string to load.
        picasso.load(posts.get(position).optString("small_preview"))
                .resize(MainActivity.itemWidth, MainActivity.itemHeight)
                .centerCrop()
                .tag("image_adapter_list")
                .into(imageView);
        // The returned view is the same object whether recycled or new.
        return imageView;
    }
}
