/*
 * Collects usage statistics in memory and sends them to Mixpanel as one "Daily Event". The
 * start/stop timer pairs measure whole seconds and add them to per-screen totals through
 * trackTime, while the creation, file-transfer and message calls bump counters and running
 * averages. flush packs every total into one JSON object keyed by the Property labels, tracks it,
 * uploads it and then zeroes all state. Each flush therefore reports only what happened since the
 * previous flush.
 */
package com.torrotia.analytics;

import android.content.Context;
import android.os.SystemClock;

import com.torrotia.Ln;
import com.torrotia.bbmds.Message;
import com.torrotia.util.Existence;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {
    /**
     * Start times in seconds of uptime, kept apart so an activity-level interval and a
     * fragment-level interval can be measured at the same time.
     */
    private long mResumeTime;
    private long mFragmentResumeTime;
    /**
     * Accumulated seconds per screen, filled only by trackTime and reported by flush.
     */
    private int timeInApp = 0;
    private int timeInChatsTab = 0;
    private int timeInContactsTab = 0;
    private int timeInGroupsTab = 0;
    private int timeInRecentUpdatesTab = 0;
    private int timeInGroupLobby = 0;
    private int timeInGroupDiscussion = 0;
    private int timeInGroupPhoto = 0;
    private int timeInGroupEvents = 0;
    private int timeInGroupLists = 0;

    private int nbChatOneOnOneStarted = 0;
    /**
     * Participant count per multi-chat id; a repeated id overwrites the earlier count, so each
     * chat is counted once.
     */
    private final HashMap<String, Integer> multiChatList = new HashMap<String, Integer>();
    private int nbGroupChatStarted = 0;
    private int nbFileTransferSent = 0;
    private long sentFileTransferTotalSize = 0;
    /**
     * Integer average recomputed on every send, so it truncates (sizes 100 and 51 give 151 / 2 =
     * 75).
     */
    private long sentFileTransferAverageSize = 0;

    /**
     * Delivery-to-now delay statistics in seconds, fed by messageWithRState.
     */
    private long messageDToRAverageTime = 0;
    private long messageDToRSumTime = 0;
    private int messageDToRCount = 0;

    private final MixpanelAPI mMixpanel;

    /**
     * Events type
     */
    public enum EventType {
        /**
         * The label is the event name passed to Mixpanel's track call.
         */
        DailyEvent("Daily Event");

        private String type;

        EventType(String type) {
            this.type = type;
        }

        public String getType() {
            return this.type;
        }

        @Override
        public String toString() {
            return this.getType();
        }
    }

    /**
     * Event properties
     */
    public enum Property {
        StartChatOneOnOne("New 1:1 Chats"),
        StartMultiChat("New Multi Chats - Count of Participants"),
        StartGroupChat("New Group Chats"),
        MultiChatParticipantSum("New Multi Chats - Sum of Participants"),
        MultiChatParticipantAverage("New Multi Chats - Average Participants"),
        TimeInApp("Total Time in Application"),
        TimeInChatsTab("Time in Chats Tab"),
        TimeInContactsTab("Time in Contacts Tab"),
        TimeInGroupsTab("Time in Groups Tab"),
        TimeInRecentUpdatesTab("Time in Recent Updates Tab"),
        TimeInGroupLobby("Time in Group Lobby"),
        TimeInGroupDiscussion("Time in Group Discussion"),
        TimeInGroupPhoto("Time in Group Photo"),
        TimeInGroupEvents("Time in Group Event"),
        TimeInGroupLists("Time in Group Lists"),
        FileTransfertSent("File Transfers - Number of Transfers"),
        FileTransfertSentTotalSize("File Transfers - Total Size"),
        FileTransfertSentAverageSize("File Transfers - Average Size"),
        DToRSumTime("D to R Time - Sum"),
        DToRAverageTime("D to R Time - Average"),
        DToRCount("D to R Time - Count");

        /**
         * The label, returned by toString, is the JSON key each value is sent under.
         */
        private String label;

        Property(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    public EventTracker(Context context) {
        this.mMixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    }

    /*
     * Identifies a user: all the event tracked after the identification
     * will be associated to the user identified.
     */
    public void identifyUser(String pin) {
        mMixpanel.getPeople().identify(pin);
    }

    public void startTimer() {
        // Dividing by 1000 keeps whole seconds; uptime does not advance during deep sleep, so that
        // time is not counted.
        mResumeTime = SystemClock.uptimeMillis() / 1000;
    }

    public void startFragmentTimer() {
        mFragmentResumeTime = SystemClock.uptimeMillis() / 1000;
    }

    public void stopTimer(Property prop) {
        long end = SystemClock.uptimeMillis() / 1000;
        // Measures from the most recent startTimer call, so startTimer has to run before each
        // stopTimer for the interval to be meaningful.
        final int time = (int)(end - mResumeTime);
        trackTime(prop, time);
    }

    public void stopFragmentTimer(Property prop) {
        long end = SystemClock.uptimeMillis() / 1000;
        final int time = (int)(end - mFragmentResumeTime);
        // Uses the separate fragment start time, so stopping a fragment interval does not disturb
        // the activity interval.
        trackTime(prop, time);
    }

    public void oneOnOneChatCreated() {
        this.nbChatOneOnOneStarted++;
    }

    public void multiChatCreated(String chatId, int participants) {
        // Keyed by chat id, so calling this twice for one chat replaces the participant count
        // instead of adding a second chat.
        multiChatList.put(chatId, participants);
    }

    public void groupChatCreated() {
        this.nbGroupChatStarted++;
    }

    public void fileTransferSent(long size) {
        nbFileTransferSent++;
        sentFileTransferTotalSize += size;
        // Runs after the increment, so the divisor is never zero here.
        sentFileTransferAverageSize = sentFileTransferTotalSize / nbFileTransferSent;
    }

    /**
     * Calculate the delta: D to R
     */
    public void messageWithRState(Message messageAdapterItem) {
        // Only messages whose existence is YES are measured; null or other states leave the
        // statistics unchanged.
        if (messageAdapterItem == null || messageAdapterItem.exists != Existence.YES) {
            return;
        }

        //time when the message adapter item was delivered
        Date currentDate = new Date(messageAdapterItem.timestamp * 1000L);
        // current time
        Date currentTimePlusOneSec = new Date(System.currentTimeMillis());

        // A timestamp at or after the current time is skipped, so the count, sum and average never
        // take a zero or negative delay.
        if (currentTimePlusOneSec.after(currentDate)) {
            long diff = currentTimePlusOneSec.getTime() - currentDate.getTime();
            // Truncates to whole seconds: delivered at 100 s and now 102500 ms gives a diff of
            // 2500 ms and adds 2 seconds.
            final long diffInSeconds = diff / 1000;
            messageDToRCount++;
            messageDToRSumTime += diffInSeconds;
            // Integer average over all measured messages since the last reset; count is at least 1
            // here.
            messageDToRAverageTime = messageDToRSumTime / messageDToRCount;
        }
    }

    /**
     * Tracks an event along with its properties and sends the data to MixPanels.
     * Because we have only one type of event for now, All data sent to MixPannel
     * are set in one event.
     *
     * The event tracked is called DailyEvent.
     */
    public void flush() {
        try {
            // Prepares the json object with all information to be tracked.
            JSONObject eventProperties = new JSONObject();
            // Each value is sent under its Property label.
            eventProperties.put(Property.TimeInApp.toString(), timeInApp);
            eventProperties.put(Property.TimeInChatsTab.toString(), timeInChatsTab);
            eventProperties.put(Property.TimeInContactsTab.toString(), timeInContactsTab);
            eventProperties.put(Property.TimeInGroupsTab.toString(), timeInGroupsTab);
            eventProperties.put(Property.TimeInRecentUpdatesTab.toString(), timeInRecentUpdatesTab);
            eventProperties.put(Property.TimeInGroupLobby.toString(), timeInGroupLobby);
            eventProperties.put(Property.TimeInGroupDiscussion.toString(), timeInGroupDiscussion);
            eventProperties.put(Property.TimeInGroupPhoto.toString(), timeInGroupPhoto);
            eventProperties.put(Property.TimeInGroupEvents.toString(), timeInGroupEvents);
            eventProperties.put(Property.TimeInGroupLists.toString(), timeInGroupLists);
            eventProperties.put(Property.StartChatOneOnOne.toString(), nbChatOneOnOneStarted);
            eventProperties.put(Property.StartMultiChat.toString(), multiChatList.size());
            // The average divides by the map size, so the empty case is handled separately with
            // zeros.
            if(multiChatList.size() > 0) {
                int sumOfParticipants = 0;
                for(String chatId : multiChatList.keySet()) {
                    sumOfParticipants += multiChatList.get(chatId);
                }
                eventProperties.put(Property.StartMultiChat.toString(), multiChatList.size());
                eventProperties.put(Property.MultiChatParticipantSum.toString(), sumOfParticipants);
                // Integer division: chats with 3 and 4 participants give a sum of 7 and an average
                // of 3.
                eventProperties.put(Property.MultiChatParticipantAverage.toString(), sumOfParticipants/multiChatList.size());
            } else {
                eventProperties.put(Property.StartMultiChat.toString(), 0);
                eventProperties.put(Property.MultiChatParticipantSum.toString(), 0);
                eventProperties.put(Property.MultiChatParticipantAverage.toString(), 0);
            }
            eventProperties.put(Property.StartGroupChat.toString(), nbGroupChatStarted);
            eventProperties.put(Property.FileTransfertSent.toString(), nbFileTransferSent);
            eventProperties.put(Property.FileTransfertSentTotalSize.toString(), sentFileTransferTotalSize);
            eventProperties.put(Property.FileTransfertSentAverageSize.toString(), sentFileTransferAverageSize);
            eventProperties.put(Property.DToRAverageTime.toString(),messageDToRAverageTime);
            eventProperties.put(Property.DToRSumTime.toString(),messageDToRSumTime);
            eventProperties.put(Property.DToRCount.toString(), messageDToRCount);

            // Tracks the event.
            mMixpanel.track(EventType.DailyEvent.toString(), eventProperties);
        } catch (JSONException e) {
            // If building the properties fails, the event is not tracked, but the upload and reset
            // below still run, so that period's totals are dropped.
            Ln.e("EventTracker.flush JSONException -", e.getMessage());
        }

        // Sends all data along with previously tracked events to the server.
        mMixpanel.flush();

        // Reset data
        reset();
    }

    /**
     * Resets all data previously tracked.
     */
    private void reset() {
        // Clears every statistic that flush sends, including the multi-chat map.
        timeInApp = 0;
        timeInChatsTab = 0;
        timeInContactsTab = 0;
        timeInGroupsTab = 0;
        timeInRecentUpdatesTab = 0;
        timeInGroupLobby = 0;
        timeInGroupDiscussion = 0;
        timeInGroupPhoto = 0;
        timeInGroupEvents = 0;
        timeInGroupLists = 0;

        nbChatOneOnOneStarted = 0;
        multiChatList.clear();
        nbGroupChatStarted = 0;
        nbFileTransferSent = 0;
        sentFileTransferTotalSize = 0;
        sentFileTransferAverageSize = 0;

        messageDToRAverageTime = 0;
        messageDToRSumTime = 0;
        messageDToRCount = 0;
    }

    /**
     * Adds seconds to the total matching the property and is also callable directly with a
     * precomputed duration.
     */
    public void trackTime(Property prop, int time) {
        switch(prop) {
            case TimeInApp:
                timeInApp += time;
                break;
            case TimeInChatsTab:
                timeInChatsTab += time;
                break;
            case TimeInContactsTab:
                timeInContactsTab += time;
                break;
            case TimeInGroupsTab:
                timeInGroupsTab += time;
                break;
            case TimeInRecentUpdatesTab:
                timeInRecentUpdatesTab += time;
                break;
            case TimeInGroupLobby:
                timeInGroupLobby += time;
                break;
            case TimeInGroupDiscussion:
                timeInGroupDiscussion += time;
                break;
            case TimeInGroupPhoto:
                timeInGroupPhoto += time;
                break;
            case TimeInGroupEvents:
                timeInGroupEvents += time;
                break;
            case TimeInGroupLists:
                timeInGroupLists += time;
                break;
            // Properties that are not time totals change nothing; the assertion only fires when
            // assertions are enabled.
            default:
                assert(false);
                break;
        }
    }
}
