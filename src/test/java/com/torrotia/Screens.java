package com.torrotia;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.activities.ChildActivity;

import java.util.ArrayList;
import java.util.List;

/** Taps on the app's own widgets (footer action bars, the right-hand slide menu) as a person would. */
final class Screens {
    private Screens() {
    }

    /** Taps the n-th action (from 0, the back action not counted) of a footer action bar. */
    static void tapFooterAction(StartApp app, View bar, int n) throws Exception {
        actions(bar, new ArrayList<View>()).get(n).performClick();
        app.settle();
    }

    /** Taps the row of the current screen's left-hand slide menu that shows the label. */
    static void tapLeftMenu(StartApp app, String label) throws Exception {
        tapMenu(app, ((ChildActivity) app.current()).getSlideMenuFragment(), label);
    }

    /** Taps the row of the current screen's right-hand slide menu that shows the label. */
    static void tapRightMenu(StartApp app, String label) throws Exception {
        tapMenu(app, ((ChildActivity) app.current()).getSecondarySlideMenuFragment(), label);
    }

    private static void tapMenu(StartApp app, Fragment fragment, String label) throws Exception {
        ListView menu = (ListView) fragment.getView().findViewById(R.id.actionbar_dropdown_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (texts(menu.getAdapter().getView(i, null, menu), new ArrayList<String>()).contains(label)) {
                menu.performItemClick(null, i, i);
                app.settle();
                return;
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    /** Lays the current screen out on a 480x800 display, as drawing it would, and follows the app. */
    static void draw(StartApp app) throws Exception {
        View root = app.current().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        app.settle();
    }

    /** Taps the first row of the list that shows the text. */
    static void tapRow(StartApp app, ListView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row, new ArrayList<String>()).contains(text)) {
                row.performClick();
                app.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts of a view and its children, shown or not. */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static List<View> actions(View view, List<View> out) {
        if (view instanceof ActionBarItem && view.getId() != R.id.fab_back_action) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                actions(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
