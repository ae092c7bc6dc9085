/*
 * Shows a group's upcoming events as a day-sectioned list, with the group's icon, name,
 * description and member count in a custom action bar header. onCreate wires the header to open
 * GroupProfileActivity, a tapped row to open GroupEventDetailsActivity, and both the empty-view
 * button and the footer action to addEvent. mMonitor refreshes the header while the activity is
 * resumed, and EventsListAdapter builds a sorted copy of the model's upcoming-event list and
 * groups it by day. A "Calendar" groupClearSplatGroup message is sent on create, resume and pause.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.analytics.EventTracker;
import com.torrotia.bbmds.util.ComputedList;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupEventsUpcoming;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.GroupedObservableListAdapter;
import com.torrotia.ui.InlineImageTextView;
import com.torrotia.ui.ListHeaderView;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Existence;
import com.google.zxing.client.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Presents an activity for displaying a Group Event List
 *
 */
public class GroupEventsActivity extends GroupChildActivity {
    private ObservingImageView mGroupIconView;
    private InlineImageTextView mGroupNameView;
    private InlineImageTextView mGroupDescriptionView;
    private ListView mEventListView;
    /**
     * Set in onCreate from Alaska.getGroupsModel() and read by the monitor, the adapter and every
     * model message.
     */
    protected GroupsModel mModel;
    private EventsListAdapter mAdapter;
    private TextView mMemberCountView;
    /**
     * Holds this activity so the adapter can inflate rows and format dates.
     */
    private Context mContext;
    private View mEmptyView;
    private FooterActionBar mFooterActionBar;

    private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {
        @Override
        public void onOverflowAction() {
        }

        @Override
        public void onBackAction() {
            goUp();
        }

        @Override
        public void onAction(final int id) {
            switch (id) {
            case 0:
                Ln.gesture("footer addevent onAction", GroupEventsActivity.class);
                addEvent();
                break;
            }
        }
    };

    public GroupEventsActivity() {
        super(MainActivity.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mModel = Alaska.getGroupsModel();

        Ln.lc("onCreate", GroupEventsActivity.class);

        setContentView(R.layout.group_eventlist_activity);
        // Activity Title bar
        final ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.group_profile_header);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mGroupIconView = (ObservingImageView) actionBar.getCustomView().findViewById(R.id.group_icon);
        mGroupNameView = (InlineImageTextView) actionBar.getCustomView().findViewById(R.id.group_name);
        mGroupDescriptionView = (InlineImageTextView) actionBar.getCustomView().findViewById(R.id.group_description);
        mMemberCountView = (TextView) actionBar.getCustomView().findViewById(R.id.group_member_count);

        actionBar.getCustomView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent i = new Intent(GroupEventsActivity.this, GroupProfileActivity.class);
                i.putExtra("groupUri", getGroupUri());
                startActivity(i);
            }
        });
        mEventListView = (ListView)findViewById(R.id.groups_quick_search);
        mEmptyView = findViewById(R.id.empty);

        findViewById(R.id.empty_add_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Ln.gesture("addEvent onClick", GroupEventsActivity.class);
                addEvent();
            }
        });

        mAdapter = new EventsListAdapter();

        mEventListView.setAdapter(mAdapter);

        mEventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                Ln.gesture("eventlistview onItemClick", GroupEventsActivity.class);
                final GroupEventsUpcoming currentItem = mAdapter.getItem(position);
                final String eventUri = currentItem.uri;
                final Intent intent = new Intent(GroupEventsActivity.this, GroupEventDetailsActivity.class);
                intent.putExtra("eventUri", eventUri);
                intent.putExtra("groupUri", getGroupUri());
                startActivity(intent);
            }
        });
        mFooterActionBar = (FooterActionBar) findViewById(R.id.footeractionbar);
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.ic_addcalendarseventbutton, R.string.add_event), 0);
        mFooterActionBar.setOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);
        mModel.send(GroupsModel.Msg.groupClearSplatGroup(getGroupUri(), "Calendar"));
    }

    @Override
    public void onResume() {
        super.onResume();
        Ln.lc("onResume", GroupEventsActivity.class);
        mMonitor.activate();
        mModel.send(GroupsModel.Msg.groupClearSplatGroup(getGroupUri(), "Calendar"));
    }

    @Override
    public void onPause() {
        // The monitor is disposed before super.onPause so the header is not refreshed once the
        // activity leaves the foreground.
        mMonitor.dispose();
        Ln.lc("onPause", GroupEventsActivity.class);
        Alaska.getInstance().getEventTracker().stopTimer(EventTracker.Property.TimeInGroupEvents);
        super.onPause();
        mModel.send(GroupsModel.Msg.groupClearSplatGroup(getGroupUri(), "Calendar"));
    }

    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            final Group group = mModel.getGroup(getGroupUri());
            // The header is left untouched unless the model reports the group as existing.
            if (group.exists == Existence.YES) {
                Drawable groupIcon = null;

                // A custom icon path is tried first; if it is empty or Drawable.createFromPath
                // returns null, the built-in group_icons array is indexed by group.icon.
                if (!group.customIcon.isEmpty()) {
                    groupIcon = Drawable.createFromPath(group.customIcon);
                }
                if (groupIcon == null) {
                    TypedArray groupIcons = getResources().obtainTypedArray(R.array.group_icons);

                    groupIcon = groupIcons.getDrawable((int)group.icon);

                    // The TypedArray is recycled right after its one drawable has been read.
                    groupIcons.recycle();
                }
                mGroupIconView.setImageDrawable(groupIcon);
                mGroupNameView.setText(group.name);
                mGroupDescriptionView.setText(group.description);
                mMemberCountView.setText(String.valueOf(mModel.getGroupMemberList(getGroupUri()).size()));
            }
        }
    };

    /**
     * Supplies the list contents through a ComputedList and tells the base adapter how to draw
     * rows, how to assign each event to a day section and how to label each section.
     */
    private class EventsListAdapter extends GroupedObservableListAdapter<GroupEventsUpcoming> {
        public EventsListAdapter() {
            super(new ComputedList<GroupEventsUpcoming>() {
                @Override
                protected List<GroupEventsUpcoming> compute() {
                    final List<GroupEventsUpcoming> result = new ArrayList<GroupEventsUpcoming>();
                    final StateAwareList<GroupEventsUpcoming> input = mModel.getGroupEventsUpcomingList(getGroupUri());
                    // While the model list is still pending, an empty result is returned and no
                    // empty view is attached.
                    if (!input.isPending()) {
                        // The empty view is attached only once, on the first computation after
                        // loading, so the no-events message cannot appear before the data has
                        // arrived.
                        if(mEventListView.getEmptyView() == null){
                            mEmptyView.setVisibility(View.VISIBLE);
                            mEventListView.setEmptyView(mEmptyView);
                        }
                        for (int i = 0; i < input.size(); i++) {
                            final GroupEventsUpcoming event = input.get(i);
                            result.add(event);
                        }
                        Collections.sort(result, new Comparator<GroupEventsUpcoming>() {
                            @Override
                            public int compare(final GroupEventsUpcoming left, final GroupEventsUpcoming right) {
                                // Sorts by ascending start time, with equal starts ordered by
                                // subject ignoring case; two events at the same start named "beta"
                                // and "Alpha" come out as Alpha, then beta.
                                return left.start > right.start ? 1 : left.start < right.start ?
                                        -1 : left.subject.compareToIgnoreCase(right.subject);
                            }
                        });
                    }
                    return result;
                }
            });

        }

        //Inflate a new view for the event
        @Override
        protected View createView(int position, View convertView, ViewGroup parent) {
            // Recycles the row view when the list hands one back and inflates a new row only when
            // it does not.
            return (convertView == null) ? LayoutInflater.from(mContext).inflate(R.layout.group_event_list_row, parent, false) : convertView;
        }

        //Populate it with the details of the event for the corresponding position
        @Override
        protected void updateView(int position, View view, GroupEventsUpcoming item) {
            final InlineImageTextView eventSubject = (InlineImageTextView) view.findViewById(R.id.event_subject);
            eventSubject.setText(item.subject);

            final TextView eventTimes = (TextView) view.findViewById(R.id.event_time);
            // All-day events show a fixed label instead of a time range.
            if (item.allDayEvent) {
                eventTimes.setText(R.string.all_day_string);
            } else {
                eventTimes.setText(DateUtil.absoluteGroupEventDateRange(mContext, item.start * 1000L, item.end * 1000L));
            }

            final TextView eventLocation = (TextView) view.findViewById(R.id.event_location);
            // The location line is hidden for an empty location so the row does not keep a blank
            // line.
            if (!TextUtils.isEmpty(item.location)) {
                eventLocation.setVisibility(View.VISIBLE);
                eventLocation.setText(item.location);
            } else {
                eventLocation.setVisibility(View.GONE);
            }

            final ImageView splat = (ImageView)view.findViewById(R.id.splat);
            // The unread marker is shown only for events flagged isUnread.
            splat.setVisibility(item.isUnread ? View.VISIBLE : View.GONE);
        }

        // get group event start day
        @Override
        protected int getSectionOrder(GroupEventsUpcoming item) {
            // Seconds become milliseconds, and timed events are moved by the local zone offset so
            // sections split at local midnight; all-day starts are not shifted.
            long sectionStartTimestamp = item.start * 1000L;
            if (!item.allDayEvent) {
                // apply time zone offset
                TimeZone tz = TimeZone.getDefault();
                sectionStartTimestamp += tz.getOffset(sectionStartTimestamp);
            }
            // For example, a start of 169,200 s (23:00 UTC) in a UTC+2 zone becomes 176,400 s and
            // lands in day 2, while without the offset it would be day 1.
            return (int)(sectionStartTimestamp / 1000L / 86400);
        }

        @Override
        protected ListHeaderView createHeaderView(ListHeaderView view, ViewGroup parent, int sectionOrder, List<GroupEventsUpcoming> sectionItems) {
            if (view == null) {
                view = new ListHeaderView(mContext);
            }
            return view;
        }

        @Override
        protected void updateHeaderView(ListHeaderView view, int sectionOrder, List<GroupEventsUpcoming> sectionItems) {
            // The label comes from the section's first event; because the list is sorted, that is
            // its earliest one.
            GroupEventsUpcoming item = sectionItems.get(0);
            if (item != null) {
                final String eventDate = DateUtil.absoluteGroupEventDateTime(mContext, item.start * 1000L , item.allDayEvent);
                view.setLabel(eventDate);
                view.setCount(sectionItems.size());
            }
        }

    }

    /**
     * Opens the add form for this group, with "newOrEdit" set to "new" so it creates an event
     * rather than editing one.
     */
    private void addEvent() {
        final Intent i = new Intent(GroupEventsActivity.this, GroupEventsAddActivity.class);
        i.putExtra("groupUri", getGroupUri());
        i.putExtra("newOrEdit", "new");
        startActivity(i);
    }
}
