package com.nguyenhoanglam.imagepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nguyenhoanglam.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;

/**
 * Stand-in for the image picker library's activity (not served by any registry). It lists the
 * image files under the phone's Pictures and DCIM folders, ticks those handed in as
 * "selectedImages", lets the user tick up to "limit" of them and returns the ticked ones as
 * "selectedImages" with RESULT_OK. Back returns RESULT_CANCELED.
 */
public class ImagePickerActivity extends Activity {

    private final ArrayList<String> paths = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finds pictures by walking the public Pictures and DCIM folders and matching .jpg, .jpeg
        // or .png names, while the library queries the MediaStore for images.
        findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        ArrayList<Image> selected = getIntent().getParcelableArrayListExtra("selectedImages");
        if (selected != null) {
            for (Image image : selected) {
                int position = paths.indexOf(image.getPath());
                if (position >= 0) {
                    listView.setItemChecked(position, true);
                }
            }
        }
        final int limit = getIntent().getIntExtra("limit", Integer.MAX_VALUE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listView.getCheckedItemCount() > limit) {
                    listView.setItemChecked(position, false);
                }
            }
        });

        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Image> result = new ArrayList<>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < paths.size(); i++) {
                    if (checked.get(i)) {
                        File file = new File(paths.get(i));
                        // The id is the row position in this list here, not a MediaStore image id
                        // as the library gives.
                        result.add(new Image(i, file.getName(), file.getPath(), true));
                    }
                }
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("selectedImages", result));
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(done);
        layout.addView(listView);
        setContentView(layout);
    }

    private void findImages(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                findImages(file);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                paths.add(file.getPath());
            }
        }
    }
}
