package com.ralrator.radio2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
*  Фрагмент истории воспроизведения. При каждом возобновлении фрагмента в отдельном
* потоке запрашивает у APIManager историю композиций, заполняет список Song и обновляет
* SongHistoryListAdapter в потоке интерфейса.
*
*/
public class SongHistoryContentFragment extends Fragment{

    View v;
    Activity activity;
    SongHistoryListAdapter songHistoryListAdapter;
    ArrayList<Song> songs = new ArrayList<Song>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return v;
    }

    /**
     * History is fetched again on every resume, not only when the view is created.
     */
    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        getHistory();
        super.onResume();
    }

    private void initListView(){
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), this.songs);

        ListView lvMain = v.findViewById(R.id.lvMain);
        lvMain.setAdapter(this.songHistoryListAdapter);
    }

    private void getHistory(){
        // The network call and reading the tracks run on a background thread. The list is refilled
        // and notifyDataSetChanged called back on the UI thread.
        new Thread(){
            public void run() {
                JSONObject json = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();

                if (json != null) {
                    try {
                        JSONArray tracks = json.getJSONArray("tracks");

                        // The tracks are read into a new list. The list backing the adapter is
                        // cleared and refilled in place from it on the UI thread, so the existing
                        // adapter sees the new content without being recreated.
                        final ArrayList<Song> fetched = new ArrayList<Song>();

                        for (int i = 0; i < tracks.length(); i++) {
                            JSONObject obj = tracks.getJSONObject(i);

                            String title;
                            String artist;

                            // Same split at the first " - " as the now-playing updater: the left
                            // part is the artist, the rest the title.
                            if (obj.getString("title").contains(" - ") == false) {
                                title = obj.getString("title");
                                artist = "";
                            } else {
                                String[] separated = obj.getString("title").split(" - ", 2);
                                title = separated[1];
                                artist = separated[0];
                            }

                            // Artwork URLs are kept only for a live stream. Otherwise the image
                            // URL is empty.
                            if (config.getLive()) {
                                fetched.add(new Song(title, artist, obj.getString("artwork_url"), "", ""));
                            } else {
                                fetched.add(new Song(title, artist, "", "", ""));
                            }
                        }

                        // activity is set in onAttach only when the context is an Activity.
                        activity.runOnUiThread(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       songs.clear();
                                                       songs.addAll(fetched);
                                                       songHistoryListAdapter.notifyDataSetChanged();
                                                   }
                                               }
                        );

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
