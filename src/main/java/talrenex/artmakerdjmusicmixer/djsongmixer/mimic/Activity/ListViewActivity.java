/*
 * Builds the picker in one pass in onCreate: findSongs walks the storage tree depth first and
 * fills songs, that list is sorted, and a names list copied in the same order backs the adapter.
 * Because the two lists share one order, the row position that onItemClick receives indexes songs
 * directly and becomes the returned path.
 */
package talrenex.artmakerdjmusicmixer.djsongmixer.mimic.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the songs found under external storage, its folders included, by file name in name order.
 * A tap returns that song's path under "url" and finishes. Back returns no data.
 */
public class ListViewActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Compared against the lower-cased file name, so "Mix.MP3" is found by ".mp3"; a file with
     * none of these endings is left out.
     */
    static final String[] SONG_TYPES = {".mp3", ".wav", ".ogg", ".m4a"};
    List<File> songs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findSongs(Environment.getExternalStorageDirectory());
        Collections.sort(songs, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        // Built only after sorting; built earlier, a row's position would point at a different
        // file in songs.
        List<String> names = new ArrayList<>();
        for (File song : songs) {
            names.add(song.getName());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    private void findSongs(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null for a folder that cannot be read, so that folder is skipped while
        // the rest of the walk goes on.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                findSongs(file);
                continue;
            }
            String name = file.getName().toLowerCase(Locale.US);
            for (String type : SONG_TYPES) {
                if (name.endsWith(type)) {
                    songs.add(file);
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("url", songs.get(position).getAbsolutePath()));
        finish();
    }
}
