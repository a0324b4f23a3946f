/*
 * Edits search filters as a form and passes them to MainActivity as intent extras. loadIntent
 * reads the incoming extras into the radio groups, resolution fields and checkboxes, and the done
 * menu item writes the form back under the same keys, so the two mappings must stay in step.
 * onCreate registers the wallpapers and color checkbox listeners before calling loadIntent, so
 * setting those boxes from extras also runs their side effects. onNewIntent reloads the form from
 * a later intent.
 */
package com.jalrira.stalkerg.ap2;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.larswerkman.lobsterpicker.LobsterPicker;
import com.larswerkman.lobsterpicker.sliders.LobsterShadeSlider;

public class FiltersActivity extends AppCompatActivity {

    /**
     * Search tag carried through unchanged: read from the incoming intent and written back on
     * done, and null if that extra was absent.
     */
    private String tagName = "";

    private void loadIntent(Intent intent) {
        String sortBy;
        String recent;

        tagName = intent.getStringExtra("org.example.ap.tag_name");


        // Only known codes select a button; an unknown or missing value leaves the group's current
        // selection. The code "views" maps to the sort_by_downloads button.
        sortBy = intent.getStringExtra("org.example.ap.search_sort_by");
        if (sortBy != null) {
            RadioGroup sortBySelect = (RadioGroup) findViewById(R.id.sorted_by_group);

            if (sortBy.equals("date")) {
                sortBySelect.check(R.id.sort_by_date);
            } else if (sortBy.equals("date_r")) {
                sortBySelect.check(R.id.sort_by_date_revers);
            } else if (sortBy.equals("rating")) {
                sortBySelect.check(R.id.sort_by_rating);
            } else if (sortBy.equals("views")) {
                sortBySelect.check(R.id.sort_by_downloads);
            } else if (sortBy.equals("size")) {
                sortBySelect.check(R.id.sort_by_size);
            }
        }

        // Codes map to buttons as 0 anytime, 3 past day, 1 past week and 2 past month;
        // onOptionsItemSelected writes the same codes back.
        recent = intent.getStringExtra("org.example.ap.search_how_recent");
        if (recent != null) {
            RadioGroup recentSelect = (RadioGroup) findViewById(R.id.how_recent_group);
            if (recent.equals("0")) {
                recentSelect.check(R.id.recent_anytime);
            } else if (recent.equals("3")) {
                recentSelect.check(R.id.recent_past_day);
            } else if (recent.equals("1")) {
                recentSelect.check(R.id.recent_past_week);
            } else if (recent.equals("2")) {
                recentSelect.check(R.id.recent_past_month);
            }
        }
        String resX, resY;
        resX = intent.getStringExtra("org.example.ap.search_res_x");
        resY = intent.getStringExtra("org.example.ap.search_res_y");
        EditText editResX = (EditText) findViewById(R.id.resolution_width);
        EditText editResY = (EditText) findViewById(R.id.resolution_height);
        // A missing resolution extra leaves its field as it is, so on onNewIntent an earlier value
        // can remain.
        if (resX != null) {
            editResX.setText(resX);
        }
        if (resY != null) {
            editResY.setText(resY);
        }

        CheckBox wallpapers = (CheckBox) findViewById(R.id.wallpapers_search);
        // This runs after the resolution fields are set: if it changes the box to checked, the
        // listener from onCreate overwrites them with the screen size and disables them.
        // setChecked notifies only when the state changes, so a box that is already checked is not
        // refilled.
        wallpapers.setChecked(intent.getBooleanExtra("org.example.ap.wallpapers_search", false));
        // wait for onChecked event for wallpapers and disable Res X, Y
        // and set default resolution

        String ext_jpg, ext_png, ext_gif;
        ext_jpg = intent.getStringExtra("org.example.ap.search_ext_jpg");
        ext_png = intent.getStringExtra("org.example.ap.search_ext_png");
        ext_gif = intent.getStringExtra("org.example.ap.search_ext_gif");
        CheckBox checkJpg, checkPng, checkGif;
        checkJpg = (CheckBox) findViewById(R.id.ext_jpg);
        checkPng = (CheckBox) findViewById(R.id.ext_png);
        checkGif = (CheckBox) findViewById(R.id.ext_gif);
        // The presence of an extra, not its value, checks a box; without it the box is unchecked,
        // so on onNewIntent earlier checks don't remain.
        checkJpg.setChecked(ext_jpg != null);
        checkPng.setChecked(ext_png != null);
        checkGif.setChecked(ext_gif != null);

        String search_color;
        CheckBox color = (CheckBox) findViewById(R.id.color_search);
        search_color = intent.getStringExtra("org.example.ap.search_color");
        // The value is read as underscore-separated decimal parts with red, green and blue first,
        // and any later parts are ignored; for example, "255_128_0_150" gives
        // Color.rgb(255,128,0). Fewer than three parts or a non-numeric part throws here.
        if (search_color != null && !search_color.equals("")) {
            String[] color_split = search_color.split("_");
            int intColor = Color.rgb(Integer.parseInt(color_split[0]),
                    Integer.parseInt(color_split[1]),
                    Integer.parseInt(color_split[2]));
            LobsterPicker picker = (LobsterPicker) findViewById(R.id.picker);
            LobsterShadeSlider slider = (LobsterShadeSlider) findViewById(R.id.svbar);

            picker.setColor(intColor);
            picker.setHistory(intColor);
            // Visibility is set directly as well as through the color listener, because
            // setChecked(true) triggers that listener only when the box was unchecked before.
            picker.setVisibility(View.VISIBLE);
            slider.setVisibility(View.VISIBLE);
            color.setChecked(true);
        } else {
            // Unchecking hides the picker through the listener; the color set earlier is left in
            // the picker.
            color.setChecked(false);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);

        Intent intent = getIntent();

        // These listeners are registered before loadIntent runs, so state restored from an intent
        // drives the same enabling and visibility as a user's tap.
        final CheckBox wallpapers = (CheckBox) findViewById(R.id.wallpapers_search);
        final CheckBox color = (CheckBox) findViewById(R.id.color_search);
        wallpapers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                EditText editResX = (EditText) findViewById(R.id.resolution_width);
                EditText editResY = (EditText) findViewById(R.id.resolution_height);

                if (b) {
                    // wallpapers checked ->
                    //       get screen resolution
                    //       set it and disable edit
                    Display display = FiltersActivity.this.getWindowManager().getDefaultDisplay();
                    Point screenSize = new Point();
                    display.getSize(screenSize);
                    int width = screenSize.x;
                    int height = screenSize.y;

                    editResX.setText(Integer.toString(width));
                    editResY.setText(Integer.toString(height));
                    editResX.setEnabled(false);
                    editResY.setEnabled(false);
                } else {
                    // enable edit
                    editResX.setEnabled(true);
                    // Unchecking only re-enables the fields; the screen size filled in earlier
                    // stays as their text.
                    editResY.setEnabled(true);
                }
            }
        });

        LobsterPicker lobsterPicker = (LobsterPicker) findViewById(R.id.picker);
        LobsterShadeSlider lobsterShadeSlider = (LobsterShadeSlider) findViewById(R.id.svbar);
        // The shade slider is attached as a decorator of the picker, and the color checkbox shows
        // or hides both together.
        lobsterPicker.addDecorator(lobsterShadeSlider);
        lobsterPicker.setColorHistoryEnabled(true);

        color.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                LobsterPicker lobsterPicker = (LobsterPicker) findViewById(R.id.picker);
                LobsterShadeSlider lobsterShadeSlider = (LobsterShadeSlider) findViewById(R.id.svbar);

                // color search checked -> show the picker and shade slider
                if (checked) {
                    lobsterPicker.setVisibility(View.VISIBLE);
                    lobsterShadeSlider.setVisibility(View.VISIBLE);
                } else {
                    lobsterPicker.setVisibility(View.GONE);
                    lobsterShadeSlider.setVisibility(View.GONE);
                }
            }
        });

        loadIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filters_menu, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        loadIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.filters_action_done) {
            RadioGroup sortBy;
            sortBy = (RadioGroup) findViewById(R.id.sorted_by_group);
            RadioGroup recent;
            recent = (RadioGroup) findViewById(R.id.how_recent_group);
            // The checked button of each group decides the code by comparing its id with each
            // known button; a button outside this list adds no sort extra.
            RadioButton choice = (RadioButton) findViewById(sortBy.getCheckedRadioButtonId());

            Intent intent = new Intent(FiltersActivity.this, MainActivity.class);
            intent.putExtra("org.example.ap.tag_name", tagName);
            if (choice.getId() == R.id.sort_by_date) {
                intent.putExtra("org.example.ap.search_sort_by", "date");
            } else if (choice.getId() == R.id.sort_by_date_revers) {
                intent.putExtra("org.example.ap.search_sort_by", "date_r");
            } else if (choice.getId() == R.id.sort_by_rating) {
                intent.putExtra("org.example.ap.search_sort_by", "rating");
            } else if (choice.getId() == R.id.sort_by_downloads) {
                intent.putExtra("org.example.ap.search_sort_by", "views");
            } else if (choice.getId() == R.id.sort_by_size) {
                intent.putExtra("org.example.ap.search_sort_by", "size");
            }

            // The same lookup is done for the recency group, reusing choice.
            choice = (RadioButton) findViewById(recent.getCheckedRadioButtonId());

            if (choice.getId() == R.id.recent_anytime) {
                intent.putExtra("org.example.ap.search_how_recent", "0");
            } else if (choice.getId() == R.id.recent_past_day) {
                intent.putExtra("org.example.ap.search_how_recent", "3");
            } else if (choice.getId() == R.id.recent_past_week) {
                intent.putExtra("org.example.ap.search_how_recent", "1");
            } else if (choice.getId() == R.id.recent_past_month) {
                intent.putExtra("org.example.ap.search_how_recent", "2");
            }

            EditText editResX = (EditText) findViewById(R.id.resolution_width);
            EditText editResY = (EditText) findViewById(R.id.resolution_height);

            // Resolution text is sent even when empty, so MainActivity gets an empty string
            // instead of a missing extra.
            intent.putExtra("org.example.ap.search_res_x", editResX.getText().toString());
            intent.putExtra("org.example.ap.search_res_y", editResY.getText().toString());
            CheckBox wallpapers = (CheckBox) findViewById(R.id.wallpapers_search);
            intent.putExtra("org.example.ap.wallpapers_search", wallpapers.isChecked());

            CheckBox checkJpg, checkPng, checkGif;
            checkJpg = (CheckBox) findViewById(R.id.ext_jpg);
            checkPng = (CheckBox) findViewById(R.id.ext_png);
            checkGif = (CheckBox) findViewById(R.id.ext_gif);
            // Only checked formats get an extra; loadIntent treats the presence of the key as
            // checked and never reads these value strings back.
            if (checkJpg.isChecked())
                intent.putExtra("org.example.ap.search_ext_jpg", "jpg");
            if (checkPng.isChecked())
                intent.putExtra("org.example.ap.search_ext_png", "png");
            if (checkGif.isChecked())
                intent.putExtra("org.example.ap.search_ext_gif", "gif");

            CheckBox color = (CheckBox) findViewById(R.id.color_search);
            String formatColorUrl = null;
            if (color.isChecked()) {
                LobsterPicker picker = (LobsterPicker) findViewById(R.id.picker);
                int intColor = picker.getColor();

                // Encodes the picked color as red_green_blue followed by a fixed fourth part 150;
                // for example, pure red gives "255_0_0_150", and loadIntent reads back only the
                // first three parts.
                formatColorUrl = String.format("%d_%d_%d_150",
                        Color.red(intColor),
                        Color.green(intColor),
                        Color.blue(intColor));
                intent.putExtra("org.example.ap.search_color", formatColorUrl);
            }
            // The form is neither cleared nor finished after MainActivity is started.
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
