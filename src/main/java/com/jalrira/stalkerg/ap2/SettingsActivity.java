/*
 * Lets the user choose how and where downloads are saved. A checkbox picks between the directory
 * chooser library and the system document tree picker, one button launches the matching picker and
 * another forgets the folder. onActivityResult stores whatever folder is picked. Every change is
 * committed and then shown again through showSaveDirectory, which always reads the stored value
 * back instead of keeping a copy.
 */
package com.jalrira.stalkerg.ap2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

/**
 * Edits the download settings in "SettingsFile" that PictureActivity reads: "download_system_old"
 * and the fixed download folder "save_directory_3". The folder is a plain path when the directory
 * chooser is used, otherwise a document tree URI string.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * The two codes let onActivityResult tell which picker replied; they only need to differ from
     * each other.
     */
    private static final int dirChooserRequestCode = 51;
    private static final int treeRequestCode = 52;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);
        setTitle(R.string.Settings);

        final SharedPreferences settings = getSharedPreferences("SettingsFile", Context.MODE_PRIVATE);

        // The state is restored before the listener is set, so restoring it keeps the folder.
        final CheckBox useChooser = (CheckBox) findViewById(R.id.settings_download_old);
        // The default false means the tree picker is used on KitKat and later until the box is
        // checked.
        useChooser.setChecked(settings.getBoolean("download_system_old", false));
        useChooser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The stored folder's kind depends on this setting, so it is dropped too.
                settings.edit()
                        .putBoolean("download_system_old", checked)
                        .remove("save_directory_3")
                        .commit();
                showSaveDirectory();
            }
        });

        Button chooseButton = (Button) findViewById(R.id.settings_choose_folder);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same test as PictureActivity uses to read the stored folder as a plain path.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || useChooser.isChecked()) {
                    DirectoryChooserConfig dirConfig = DirectoryChooserConfig.builder()
                            .newDirectoryName("gallery")
                            .allowReadOnlyDirectory(false)
                            .initialDirectory(PictureActivity.getSaveDirectory(SettingsActivity.this))
                            .allowNewDirectoryNameModification(true)
                            .build();
                    Intent intent = new Intent(SettingsActivity.this, DirectoryChooserActivity.class);
                    intent.putExtra("config", dirConfig);
                    startActivityForResult(intent, dirChooserRequestCode);
                } else {
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), treeRequestCode);
                }
            }
        });

        Button forgetButton = (Button) findViewById(R.id.settings_forget_folder);
        forgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.edit().remove("save_directory_3").commit();
                showSaveDirectory();
            }
        });

        // Runs once at start so the label matches what is already stored.
        showSaveDirectory();
    }

    /**
     * Shows the stored folder, or the Ask_each_time label when none is stored.
     */
    private void showSaveDirectory() {
        String dir = getSharedPreferences("SettingsFile", Context.MODE_PRIVATE).getString("save_directory_3", null);
        TextView dirView = (TextView) findViewById(R.id.settings_save_directory);
        if (dir == null) {
            dirView.setText(R.string.Ask_each_time);
        } else {
            dirView.setText(dir);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker can return no data; the stored folder is then left as it was.
        if (data == null) {
            return;
        }
        String dir = null;
        // The chooser reports success with its own result code, not RESULT_OK, so each request
        // code is matched with its own success value.
        if (requestCode == dirChooserRequestCode && resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
            dir = data.getStringExtra("selected_dir");
        } else if (requestCode == treeRequestCode && resultCode == RESULT_OK) {
            Uri treeUri = data.getData();
            try {
                // Keeps write access to the tree after a restart.
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            // The URI is stored even when the permission call throws, since that exception is only
            // printed.
            dir = treeUri.toString();
        }
        // Any other code or result leaves dir null, so a failed pick never erases a folder that is
        // already stored.
        if (dir != null) {
            // commit writes synchronously, so showSaveDirectory reads the new value right away.
            getSharedPreferences("SettingsFile", Context.MODE_PRIVATE).edit().putString("save_directory_3", dir).commit();
            showSaveDirectory();
        }
    }
}
