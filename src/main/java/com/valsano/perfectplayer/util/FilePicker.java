/*
 * An activity that lists one folder at a time in a ListView and returns a chosen path to the
 * activity that started it for a result. The files list holds, at the same positions as the shown
 * names, the File behind each row, so a click maps straight to a File. Folders open in place,
 * while a file, or the first row in folder mode, ends the activity with that path. The start
 * folder, folder mode and extension filter come from the starting intent.
 */
package com.valsano.perfectplayer.util;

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
import java.util.Arrays;
import java.util.List;

import com.valsano.pp.R;

/**
 * Lists a folder's subfolders and, unless a folder is to be chosen, its files ending with filterExt.
 * The chosen path comes back as "chosenDir", with the "caller" it was started with.
 */
public class FilePicker extends Activity {
    /**
     * Rebuilt on every show, in step with the names given to the adapter.
     */
    private final List<File> files = new ArrayList<>();
    private ListView list;
    private boolean selectDir;
    private String filterExt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectDir = getIntent().getBooleanExtra("selectDir", false);
        filterExt = getIntent().getStringExtra("filterExt");
        String startDir = getIntent().getStringExtra("startDir");
        // Without startDir it starts at the external storage root.
        File start = startDir != null ? new File(startDir) : Environment.getExternalStorageDirectory();
        // A file or a folder that is gone starts at the nearest folder above it.
        while (start != null && !start.isDirectory()) {
            start = start.getParentFile();
        }
        list = new ListView(this);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                // In folder mode row 0 is the shown folder itself, so clicking it chooses that
                // folder instead of reopening it; the .. row is a folder and goes up.
                if (file.isDirectory() && !(selectDir && position == 0)) {
                    show(file);
                } else {
                    // The extra is named chosenDir for files too.
                    setResult(RESULT_OK, new Intent().putExtra("chosenDir", file.getAbsolutePath())
                            .putExtra("caller", getIntent().getStringExtra("caller")));
                    finish();
                }
            }
        });
        setContentView(list);
        // If climbing left no folder, the external storage root is used instead.
        show(start != null ? start : Environment.getExternalStorageDirectory());
    }

    private void show(File folder) {
        files.clear();
        List<String> names = new ArrayList<>();
        // Folder mode puts a choose-this-folder row first, at position 0.
        if (selectDir) {
            files.add(folder);
            names.add(getString(R.string.text_select_folder));
        }
        // A root has no parent, so it gets no .. row.
        if (folder.getParentFile() != null) {
            files.add(folder.getParentFile());
            names.add("..");
        }
        // listFiles returns null when the folder can't be read, and the list then holds only the
        // fixed rows.
        File[] children = folder.listFiles();
        if (children != null) {
            // Files sort by path, so folders and files are mixed by name: in the test folder
            // guide.xml comes before sub.
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    files.add(child);
                    names.add(child.getName() + "/");
                } else if (!selectDir && (filterExt == null || child.getName().endsWith(filterExt))) {
                    files.add(child);
                    names.add(child.getName());
                }
            }
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // The title shows the folder currently listed.
        setTitle(folder.getAbsolutePath());
    }
}
