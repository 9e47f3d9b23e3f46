/*
 * Feeds song history rows into a ListView from a list its caller owns. SongHistoryContentFragment
 * refills that same list in place and calls notifyDataSetChanged, so the adapter reads the current
 * contents. Rows are inflated only when no recycled view is given, then filled with title, artist
 * and time, and the image URL is passed to ImageLoader.
 */
package com.ralrator.radio2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {

  Context ctx;
  LayoutInflater lInflater;
  /**
   * The same instance as the caller's list, not a copy.
   */
  ArrayList<Song> objects;

  public ImageLoader imageLoader;

  SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
    ctx = context;
    objects = songs;
    lInflater = (LayoutInflater) ctx
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    this.imageLoader=new ImageLoader();
    // Each new adapter starts with the loader's cache cleared.
    this.imageLoader.clearCache();
  }

  @Override
  public int getCount() {
    return objects.size();
  }

  @Override
  public Object getItem(int position) {
    return objects.get(position);
  }


  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so ids change when the list is refilled.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    // Recycled rows are reused as they are, and every field is set again below so that earlier
    // data does not stay.
    if (view == null) {
      view = lInflater.inflate(R.layout.song_item, parent, false);
    }

    if (position < getCount()) {

      Song song = getSong(position);

      if (song != null) {
        ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
        ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
        ((TextView) view.findViewById(R.id.songTime)).setText(song.time);

        // History entries read while not live have an empty URL here, and R.drawable.avatar goes
        // in with it.
        this.imageLoader.DisplayImage(song.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
    }
    }
    return view;
  }


  Song getSong(int position) {
    return (Song) getItem(position);
  }

}
