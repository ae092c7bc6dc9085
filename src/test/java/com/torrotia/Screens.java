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
            if (find(menu.getAdapter().getView(i, null, menu), label) != null) {
                menu.performItemClick(null, i, i);
                app.settle();
                return;
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    /** Lays the current screen out on a 480x800 display, as drawing it would, and follows the app. */
    static void draw(StartApp app) throws Exception {
        StartApp.layOut(app.current().getWindow().getDecorView());
        app.settle();
    }

    /** Taps the first row of the list that shows the text. */
    static void tapRow(StartApp app, ListView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null) {
                row.performClick();
                app.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The view, or first of its children, that shows the text, shown or not; null if none. */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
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
