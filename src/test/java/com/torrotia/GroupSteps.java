package com.torrotia;

import static com.torrotia.Screens.find;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.torrotia.groups.GroupsModel;

import org.json.JSONObject;

import java.util.Collections;

/** The steps the group tests take as a user would: make a group, open it, tap a text, the menu key. */
final class GroupSteps {
    private GroupSteps() {
    }

    /** From the main screen: Groups, New group, a name, Create; returns the new group's uri. */
    static String createGroup(StartApp app, String name) throws Exception {
        app.tap(R.id.groups_tab);
        Activity form = app.tap(R.id.new_group_button);
        ((EditText) form.findViewById(R.id.newgroup_name_text)).setText(name);
        app.tap(R.id.chat_header_action_bar_positive_button);
        for (com.torrotia.groups.Group group : Alaska.getGroupsModel().getGroupList().get()) {
            if (group.name.equals(name)) {
                return group.uri;
            }
        }
        throw new AssertionError("no group " + name);
    }

    /** From the main screen's Groups section: opens the group shown at the position (its lobby). */
    static Activity openGroup(StartApp app, int position) throws Exception {
        ((GridView) app.current().findViewById(R.id.grouplist)).performItemClick(null, position, position);
        return app.settle();
    }

    /** Someone joins the group, as the core reports a new member (there is no remote peer here). */
    static void addMember(StartApp app, String groupUri, String name) throws Exception {
        String uri = "bbmpim://user/" + name.toLowerCase();
        Alaska.getGroupsModel().send(GroupsModel.Msg.requestListAdd(Collections.singletonList(new JSONObject()
                .put("uri", uri).put("displayName", name).put("pin", name.toUpperCase() + "0000")), "groupContact"));
        Alaska.getGroupsModel().send(GroupsModel.Msg.requestListAdd(Collections.singletonList(new JSONObject()
                .put("uri", uri).put("isAdmin", false)), "groupMember").id(groupUri));
        app.settle();
    }

    /** Presses the menu key on the current screen. */
    static Activity pressMenu(StartApp app) throws Exception {
        app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        return app.settle();
    }

    /** Taps the text on the current screen, or the row of a list that shows it (scrolled to if need be). */
    static Activity tapText(StartApp app, String text) throws Exception {
        return tapText(app, app.current().getWindow().getDecorView(), text);
    }

    static Activity tapText(StartApp app, View root, String text) throws Exception {
        View view = find(root, text);
        if (view == null) {
            return tapRow(app, findList(root, text), text);
        }
        while (!view.isClickable()) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                return tapRow(app, (AdapterView<?>) parent, text);
            }
            view = parent;
        }
        view.performClick();
        return app.settle();
    }

    /** Taps the row of the list whose view, as the list's adapter makes it now, shows the text. */
    private static Activity tapRow(StartApp app, AdapterView<?> list, String text) throws Exception {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return app.settle();
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Long-presses the row of the list that shows the text. */
    static Activity longPressText(StartApp app, int listId, String text) throws Exception {
        AdapterView<?> list = (AdapterView<?>) app.current().findViewById(listId);
        View row = find(list, text);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        return app.settle();
    }

    private static AdapterView<?> findList(View view, String text) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (find(list.getAdapter().getView(i, null, list), text) != null) {
                    return list;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> found = findList(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
