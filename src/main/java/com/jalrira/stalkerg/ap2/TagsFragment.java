/*
 * Lists a picture's tags as tappable rows, each showing the tag's name coloured by its type and
 * its count. Tapping a row reopens MainActivity with that tag name. bindTags uses rootView and
 * getContext, so it must run after onCreateView.
 */
package com.jalrira.stalkerg.ap2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsFragment extends Fragment {
    private View rootView;
    public boolean bindTags(JSONObject picInfo, final PictureActivity activity){
        try {
            TypedValue outValue = new TypedValue();
            // The theme's selectable-item background is resolved once and reused as the
            // pressed-state background of every row.
            getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground,
                    outValue, true);
            LinearLayout list = (LinearLayout) rootView.findViewById(R.id.picture_tags_linear_layout);
            LayoutInflater pictureActivityInflater = activity.getLayoutInflater();
            JSONArray arrayTags = picInfo.getJSONArray("tags_full");
            for (int n = 0; n < arrayTags.length(); n++) {
                JSONObject jsonTag = arrayTags.getJSONObject(n);
                int type = jsonTag.getInt("type");
                int count = jsonTag.getInt("num");
                // escaped, so the markup below shows the name as it is
                String title = TextUtils.htmlEncode(jsonTag.getString("name"));
                // Type 1 is blue, 3, 5 and 6 are green, and 4 is orange italic. Any other type
                // keeps the default text colour.
                if (type == 1) {
                    title = "<font color='#006699'>" + title + "</font>";
                } else if (type == 3 || type == 5 || type == 6) {
                    title = "<font color='green'>" + title + "</font>";
                } else if (type == 4) {
                    title = "<font color='#de6e00'><i>" + title + "</i></font>";
                }

                LinearLayout tag = (LinearLayout) pictureActivityInflater.inflate(R.layout.tag_list_item, null, false);
                tag.setClickable(true);
                tag.setBackgroundResource(outValue.resourceId);
                // This relies on the row layout's order: the name is the first child, the count
                // the second.
                TextView viewText = (TextView) tag.getChildAt(0);
                TextView viewCount = (TextView) tag.getChildAt(1);
                viewText.setText(Html.fromHtml(title));
                viewCount.setText("" + count);
                tag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinearLayout tagLayout = (LinearLayout)v;
                        TextView clickedTagText = (TextView)tagLayout.getChildAt(0);
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The displayed text, stripped of the colour markup, is sent as the tag
                        // name.
                        intent.putExtra("org.example.ap.tag_name", clickedTagText.getText().toString());
                        startActivity(intent);
                    }
                });
                // Rows are appended and the list is never cleared, so binding twice would show
                // every tag twice.
                list.addView(tag);
            }
        } catch (JSONException e) {
            // A bad tag stops the loop; rows added before it stay visible.
            e.printStackTrace();
        }
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_picture_tags, container, false);
        return rootView;
    }
}
