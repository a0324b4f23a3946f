// Small replacement for the directory chooser library's screen: lists the folders under the
// current one (".." goes up), lets the user go into one, make the new folder and pick the current
// folder. Returns RESULT_CODE_DIR_SELECTED (1) with the path in "selected_dir".
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirectoryChooserActivity extends Activity {
    public static final int RESULT_CODE_DIR_SELECTED = 1;

    private DirectoryChooserConfig config;
    private File current;
    private TextView pathView;
    private EditText nameEdit;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no "config" extra, this stub fails with a NullPointerException at the first use of
        // config, while the library's screen refuses to start with an IllegalArgumentException.
        config = (DirectoryChooserConfig) getIntent().getSerializableExtra("config");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        nameEdit = new EditText(this);
        nameEdit.setText(config.newDirectoryName);
        nameEdit.setEnabled(config.allowNewDirectoryNameModification);
        Button newButton = new Button(this);
        newButton.setText("New folder");
        Button selectButton = new Button(this);
        selectButton.setText("Select");
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        root.addView(pathView);
        root.addView(nameEdit);
        root.addView(newButton);
        root.addView(selectButton);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                show("..".equals(name) ? current.getParentFile() : new File(current, name));
            }
        });
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File dir = new File(current, nameEdit.getText().toString());
                if (dir.isDirectory() || dir.mkdirs()) {
                    show(dir);
                } else {
                    Toast.makeText(DirectoryChooserActivity.this, "Can't create the folder", Toast.LENGTH_SHORT).show();
                }
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!current.canWrite() && !config.allowReadOnlyDirectory) {
                    Toast.makeText(DirectoryChooserActivity.this, "The folder is read-only", Toast.LENGTH_SHORT).show();
                    return;
                }
                setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra("selected_dir", current.getAbsolutePath()));
                finish();
            }
        });
        File initial = new File(config.initialDirectory);
        // When the initial path is not a folder, this stub opens the app's private files folder,
        // while the library falls back to the external storage folder.
        show(initial.isDirectory() ? initial : getFilesDir());
    }

    /** Shows the folders under dir. */
    void show(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        current = dir;
        pathView.setText(dir.getAbsolutePath());
        List<String> names = new ArrayList<String>();
        if (dir.getParentFile() != null) {
            names.add("..");
        }
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    names.add(child.getName());
                }
            }
        }
        adapter.clear();
        adapter.addAll(names);
    }
}
