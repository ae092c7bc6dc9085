/*
 * Builds a screen of link buttons from two parallel string arrays, one of labels and one of URLs.
 * Each button stores its URL as its tag, and one shared click listener opens that tag with
 * ACTION_VIEW. The action bar shows a custom title view. The footer has overflow turned off, and
 * its back action calls goUp.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotia.Ln;
import com.torrotia.ui.FooterActionBar;

public class LegalActivity extends ChildActivity {

    public LegalActivity() {
        super(SettingsActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2130903071);

        Ln.lc("onCreate", LegalActivity.class);

        // Get Text from strings to initialize button text and id
        String[] buttonLabels = getResources().getStringArray(2131165196);
        String[] buttonUrl = getResources().getStringArray(2131165197);

        LinearLayout layout = (LinearLayout) findViewById(2131361987);
        // Set Text and Listener for each button and add to linear layout
        if (buttonLabels != null && buttonUrl != null) {
            // Labels and URLs pair by index. Labels beyond the URL count get no button; for
            // example, 4 labels with 3 URLs give 3 buttons.
            if (buttonLabels.length > 0 && buttonUrl.length > 0) {
                for (int i = 0; i < buttonLabels.length; i++) {
                    if (i < buttonUrl.length) {
                        // inflate legal button layout and add
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // With a null root, the layout attributes on the item's root view are not
                        // applied; addView then uses the LinearLayout's default layout params.
                        LinearLayout buttonLayout = (LinearLayout) inflater.inflate(2130903196, null);
                        Button button = (Button) buttonLayout.findViewById(2131362386);

                        button.setText(buttonLabels[i]);
                        // mOnClickListener reads this tag back as the URL to open.
                        button.setTag(buttonUrl[i]);
                        button.setOnClickListener(mOnClickListener);

                        layout.addView(buttonLayout);
                    }
                }
            }
        }

        ActionBar actionBar = getActionBar();

        actionBar.setCustomView(2130903191);

        TextView title = (TextView) actionBar.getCustomView().findViewById(2131362339);
        title.setText(getResources().getString(2131428015));

        // Setting only DISPLAY_SHOW_CUSTOM clears the other display options, so the custom view
        // alone is shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        FooterActionBar footerActionBar = (FooterActionBar) findViewById(2131361818);
        // With overflow off, back is the only footer action this listener handles.
        footerActionBar.setOverflowEnabled(false);
        footerActionBar.setFooterActionBarListener(new FooterActionBar.FooterActionBarListener() {

            @Override
            public void onOverflowAction() {
            }

            @Override
            public void onBackAction() {
                goUp();
            }

            @Override
            public void onAction(int actionId) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", LegalActivity.class);
    }

    @Override
    protected void onPause() {
        Ln.lc("onPause", LegalActivity.class);
        super.onPause();
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only Button views are handled. The tag is cast to String, so every button added
            // above carries its URL there.
            if (view != null && view instanceof Button) {
                Button clicked = (Button) view;
                String url = (String) clicked.getTag();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        }
    };
}
