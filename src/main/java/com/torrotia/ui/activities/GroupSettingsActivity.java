/*
 * Shows a group's admin settings, with content that depends on whether the current user is an
 * admin of the group. onCreate binds the views, titles the action bar and sets the footer back
 * action to finish. The edit and password buttons open their own screens, each passed the group
 * uri under "groupUri". The monitor is activated in onResume and disposed in onPause, and its run
 * method reads the group from groupsModel. For a non-admin it shows only the notice; for an admin
 * it shows the edit and password controls, the admin count and the allow-invite switch. Flipping
 * that switch sends a list-change request.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.groups.GroupMember;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.FooterActionBar;
import com.google.zxing.client.android.R;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupSettingsActivity extends GroupChildActivity {

    TextView learnMoreLink;
    TextView notAdminText;
    TextView adminEditText;
    TextView adminPasswordText;
    TextView isAdminText;
    Button editButton;
    Button createButton;
    private final GroupsModel groupsModel = Alaska.getGroupsModel();
    private final AppModel mModel = Alaska.getModel();

    private Switch mAllowInviteCheckbox;
    private FooterActionBar mFooterActionBar;


    /**
     * run uses the view fields bound in onCreate. That is satisfied because activate is only
     * called from onResume, which follows onCreate.
     */
    final ObservableMonitor obMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            if (!groupsModel.getGroup(getGroupUri()).isAdmin) {
                isAdminText.setText(R.string.group_settings_not_admin);
                notAdminText.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                createButton.setVisibility(View.GONE);
                adminEditText.setVisibility(View.GONE);
                adminPasswordText.setVisibility(View.GONE);
                mAllowInviteCheckbox.setVisibility(View.GONE);
            } else {
                isAdminText.setText(R.string.group_settings_admin_first);
                notAdminText.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
                createButton.setVisibility(View.VISIBLE);
                adminEditText.setVisibility(View.VISIBLE);
                adminPasswordText.setVisibility(View.VISIBLE);
                mAllowInviteCheckbox.setVisibility(View.VISIBLE);

                // Appends the number of members with isAdmin true, e.g. the edit label followed by
                // " (2)" when two members are admins.
                adminEditText.setText(getResources().getString(R.string.group_admin_edit_admin_btn) + " ("
                        + getAdminCount(groupsModel.getGroupMemberList(getGroupUri())) + ")");
                // A new object and list are created on each run and captured by this run's
                // listener. The listener clears the list before adding, so each request carries
                // exactly one object.
                final JSONObject groupAllowInvite = new JSONObject();
                final List<JSONObject> messageList = new LinkedList<JSONObject>();
                // The button text changes only when canRequestAdminByPassword is true; otherwise
                // the text from the layout stays.
                if (groupsModel.getGroup(getGroupUri()).canRequestAdminByPassword) {
                    createButton.setText(R.string.group_settings_change_password_btn);
                }

                mAllowInviteCheckbox.setVisibility(View.VISIBLE);
                boolean allowInvite = groupsModel.getGroup(getGroupUri()).allowNonAdminToInvite;
                // The switch is set to the model's value before the listener is attached. Any
                // earlier listener that fires then sees the value equal to the model and sends
                // nothing.
                mAllowInviteCheckbox.setChecked(allowInvite);
                mAllowInviteCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                        // A request is sent only when the new switch state differs from the
                        // group's current allowNonAdminToInvite value.
                        if (isChecked != groupsModel.getGroup(getGroupUri()).allowNonAdminToInvite) {
                            try {
                                messageList.clear();
                                // put returns the same object, so the captured object ends up as
                                // {"uri": group uri, "allowNonAdminToInvite": switch state} and is
                                // sent with type "group".
                                messageList.add(groupAllowInvite.put("uri", getGroupUri()).put("allowNonAdminToInvite",
                                        mAllowInviteCheckbox.isChecked()));
                                mModel.getGroups().send(
                                        GroupsModel.Msg.requestListChange(messageList, "group"));
                            } catch (JSONException e) {
                                // On a JSON failure the error is logged, nothing is sent and the
                                // switch keeps its toggled position.
                                Ln.e(e);
                            }
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_settings);
        Ln.lc("onCreate", GroupSettingsActivity.class);
        mAllowInviteCheckbox = (Switch) findViewById(R.id.group_settings_allow_invite);
        isAdminText = (TextView) findViewById(R.id.group_settings_isadmin);
        learnMoreLink = (TextView) findViewById(R.id.group_settings_learn_more);
        notAdminText = (TextView) findViewById(R.id.group_settings_not_admin_text);
        adminEditText = (TextView) findViewById(R.id.group_settings_admin_edit);
        adminPasswordText = (TextView) findViewById(R.id.group_settings_admin_password);
        editButton = (Button) findViewById(R.id.group_admin_edit_admin_btn);
        createButton = (Button) findViewById(R.id.group_admin_create_admin_password_btn);

        getActionBar().setCustomView(R.layout.actionbar_groupschat);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        TextView actionBarTitle = (TextView) getActionBar().getCustomView().findViewById(R.id.title);
        actionBarTitle.setText(R.string.group_settings_title);

        mFooterActionBar = (FooterActionBar) findViewById(R.id.footer_action_bar);
        // With overflow disabled, onOverflowAction is left empty; only the back action does
        // anything.
        mFooterActionBar.setOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(new FooterActionBar.FooterActionBarListener() {
            @Override
            public void onOverflowAction() {
                // overflow is disabled
            }

            @Override
            public void onBackAction() {
                finish();
            }

            @Override
            public void onAction(final int position) {
                // nothing to do
            }
        });

        learnMoreLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                adminDetails();
            }

        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent i = new Intent(GroupSettingsActivity.this, GroupAdminEditActivity.class);
                i.putExtra("groupUri", getGroupUri());
                startActivity(i);
            }

        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent i = new Intent(GroupSettingsActivity.this, GroupAdminPasswordActivity.class);
                i.putExtra("groupUri", getGroupUri());
                startActivity(i);
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", GroupSettingsActivity.class);
        // Starts the monitor, which fills in the admin-dependent views each time the screen
        // resumes.
        obMonitor.activate();
    }

    @Override
    protected void onPause() {
        // Disposed before super.onPause, so the monitor stops touching the views while the
        // activity is paused.
        obMonitor.dispose();
        Ln.lc("onPause", GroupSettingsActivity.class);
        super.onPause();
    }

    /**
     * Builds the dialog text as the heading, a blank line, then one "- item" line per array entry.
     * For entries A and B the text is "heading\n\n- A\n- B\n".
     */
    private void adminDetails() {
        StringBuilder msg = new StringBuilder();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.group_settings_admins));
        String[] actions = getResources().getStringArray(R.array.group_settings_admins_list_array);
        String line = "\n\n";
        msg.append(getResources().getString(R.string.group_settings_admin_actions) + line);
        for (String s : actions) {
            msg.append("- " + s + "\n");
        }
        builder.setMessage(msg.toString());
        builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Counts members with isAdmin true by index; an empty list gives 0.
     */
    private int getAdminCount(StateAwareList<GroupMember> gList) {
        int aCount = 0;
        for (int count = 0; count < gList.size(); count++) {
            if (gList.get(count).isAdmin) {
                aCount = aCount + 1;
            }
        }
        return aCount;
    }
}
