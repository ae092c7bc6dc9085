/*
 * Mirrors the groups model into the device calendar through two chains of observable lists. The
 * model's group list is cached, and each change to it is diffed by group uri so a calendar is
 * created for each added group and removed for each dropped one. The same cached group list is
 * also converted into one appointment list per group, each appointment wrapped with its group's
 * uri, then flattened and cached again. Diffs of that list by appointment uri create, remove or
 * edit calendar events. All lists and observers are wired up in the constructor.
 */
package com.torrotia.providers;

import android.accounts.Account;
import android.content.ContentResolver;
import android.util.Log;

import com.torrotia.Alaska;
import com.torrotia.bbmds.util.CachedObservableList;
import com.torrotia.bbmds.util.ConcatenatedList;
import com.torrotia.bbmds.util.ConvertedList;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupCalendarAppointment;
import com.torrotia.groups.GroupCalendarManager;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableValue;
import com.torrotia.observers.StateAwareList;
import com.torrotia.util.ListUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the calendars and calendar events of the {@link Group}s in sync with the groups and their appointments.
 */
public class GroupsCalendarProvider {
	/**
	 * Field initializers run before the constructor body, so the model is already set when the
	 * constructor asks it for the group list.
	 */
	private final GroupsModel mModel = Alaska.getGroupsModel();
	private final GroupCalendarManager mCalendarManager;
	/**
	 * Kept so the appointment observer can check isPending before acting on a diff.
	 */
	StateAwareList<Group> mGroupList;
	
	private final CachedObservableList<Group> mCachedGroupList;
	private final GroupCachedObserver mGroupCachedObserver;	

	/**
	 * Maps each group to an observable list of its wrapped appointments, looked up through
	 * getAppointmentsForGroup.
	 */
	private final ConvertedList<Group, ObservableValue<List<AugmentedGroupCalendarAppointment>>> mAppointmentsList;
	private final ConcatenatedList<AugmentedGroupCalendarAppointment> mConcatenatedList;
	/**
	 * Caching layer whose observer is handed the old and new appointment collections on each
	 * change.
	 */
	private final CachedObservableList<AugmentedGroupCalendarAppointment> mCachedGroupCalendarAppointmentList;
	private final GroupAppointmentCachedObserver mGroupAppointmentCachedObserver;
	
	/**
	 * Class to strap together the {@link GroupCalendarAppointment} to the uri of the {@link Group} that owns it.
	 */
	public class AugmentedGroupCalendarAppointment {
		public final GroupCalendarAppointment groupCalendarAppointment;
		public final String groupUri;
		public AugmentedGroupCalendarAppointment(
                GroupCalendarAppointment groupCalendarAppointment,
                String groupUri) {
			this.groupCalendarAppointment = groupCalendarAppointment;
			this.groupUri = groupUri;
		}
		/**
		 * Two wrappers are equal only when both the group uri and the wrapped appointment are
		 * equal; this side's groupUri must be non-null or equals throws.
		 */
		@Override
		public boolean equals(Object obj)
		{
			boolean result = true;
			if (this == obj) {
				result = true;
			} else if (obj == null) {
				result = false;
			} else if (getClass() != obj.getClass()) {
				result = false;
			}else{
				AugmentedGroupCalendarAppointment other = (AugmentedGroupCalendarAppointment) obj;
				if(!groupUri.equals(other.groupUri) || !groupCalendarAppointment.equals(other.groupCalendarAppointment))
					result = false;
			}			
			return result;
		}
		
		@Override
		public int hashCode()
		{
			// Hashes only the appointment uri, so the same appointment wrapped under two groups
			// lands in the same bucket but is still unequal; the uri must be non-null here.
			return groupCalendarAppointment.uri.hashCode();
		}		
	}

	/**
	 * Builds the group chain and its observer first, then the appointment chain that reads from
	 * the same cached group list.
	 */
	public GroupsCalendarProvider(ContentResolver contentResolver,
	        Account account) {
		Log.d("GroupsCalendarProvider","constructor");
		mCalendarManager = new GroupCalendarManager(contentResolver, account);
		mGroupList = mModel.getGroupList();
		mCachedGroupList = new CachedObservableList<Group>(mGroupList);
		mGroupCachedObserver = new GroupCachedObserver();
		mCachedGroupList.addCachedObserver(mGroupCachedObserver);
		// Conversion goes through getAppointmentsForGroup, so a group seen again with the same uri
		// yields the same list object rather than a new one.
		mAppointmentsList = new ConvertedList<Group, ObservableValue<List<AugmentedGroupCalendarAppointment>>>(mCachedGroupList){
			@Override
            public ObservableValue<List<AugmentedGroupCalendarAppointment>> convert(Group g) {
				return getAppointmentsForGroup(g.uri);
			}
			
		};
		// Flattens the per-group appointment lists into one list for the cache below.
		mConcatenatedList = new ConcatenatedList<AugmentedGroupCalendarAppointment>(mAppointmentsList);
		mCachedGroupCalendarAppointmentList = new CachedObservableList<AugmentedGroupCalendarAppointment>(mConcatenatedList);
		mGroupAppointmentCachedObserver = new GroupAppointmentCachedObserver();
		mCachedGroupCalendarAppointmentList.addCachedObserver(mGroupAppointmentCachedObserver);				
    }
	
	/**
	 * Keyed by group uri; this class only adds entries, in getAppointmentsForGroup.
	 */
	HashMap<String,ConvertedList<GroupCalendarAppointment,AugmentedGroupCalendarAppointment>> appointmentCache = 
	        new HashMap<String, ConvertedList<GroupCalendarAppointment,AugmentedGroupCalendarAppointment>>();
		
	/**
	 * Returns the cached list for the uri, or builds one over the model's appointment list for
	 * that group, stores it and returns it. For example, a first call with uri g1 creates and
	 * stores a list, and a second call with g1 returns that same instance. groupUri is final so
	 * the anonymous converter can capture it.
	 */
	ObservableValue<List<AugmentedGroupCalendarAppointment>> getAppointmentsForGroup(final String groupUri) {
		ConvertedList<GroupCalendarAppointment,AugmentedGroupCalendarAppointment> appointments = appointmentCache.get(groupUri);
		// Logged on every call, cache hits included.
		Log.d("getAppointmentsForGroup:","got appointments for groupUri: " + groupUri);
		if(appointments != null){
			return appointments;
		}else{
			ConvertedList<GroupCalendarAppointment,AugmentedGroupCalendarAppointment> appointments2 = 
					new ConvertedList<GroupCalendarAppointment,AugmentedGroupCalendarAppointment>(mModel.getGroupCalendarAppointmentList(groupUri)){
				@Override
                public AugmentedGroupCalendarAppointment convert(
                        GroupCalendarAppointment appointment) {
					return new AugmentedGroupCalendarAppointment(appointment, groupUri);
				}
			};
			appointmentCache.put(groupUri, appointments2);
			return appointments2;
		}
	}
		
	/**
	 * Observer for the {@link Group} list that we need to 
	 * observe to get access to their {@link GroupCalendarAppointment} objects.
	 */
	public class GroupCachedObserver implements
	        CachedObservableList.ICachedObserver<Group> {

		@Override
		public void changed(Collection<Group> oldItem,
		        Collection<Group> newItem) {
			// Both lists are compared by group uri via getGroupUri, so a null uri counts as the
			// key "".
			ListUtils.ChangedPrimaryKeyElements<Group> changedPkeyElements = ListUtils.getChangedElementsByPrimaryKey(oldItem, newItem, getGroupUri );
			executeGroupCalendarAction(changedPkeyElements.addedElements, GroupCalendarAction.ActionAdded);
			executeGroupCalendarAction(changedPkeyElements.removedElements, GroupCalendarAction.ActionRemoved);
			executeGroupCalendarAction(changedPkeyElements.changedElements, GroupCalendarAction.ActionChanged);
		}
		
		/**
		 * Execute the appropriate action on the calendars of the {@link Group}s passed to it.
		 * @param list
		 * @param action
		 */
		private void executeGroupCalendarAction(Collection<Group> list ,GroupCalendarAction action ){
			// ActionChanged falls through to the default case, so a group that changed but kept
			// its uri leaves its calendar untouched.
			for(Group group : list){
				switch(action){
					case ActionAdded:
						mCalendarManager.getOrCreateGroupCalendar(group.uri);
						break;
					case ActionRemoved:
						mCalendarManager.removeGroupCalendar(group.uri);
						break;
					default:
						break;
				}
			}		
		}
	}
	
	/**
	 * Observer for the {@link AugmentedGroupCalendarAppointment} Collection  that we need to 
	 * observe to update the calendar provider
	 */
	public class GroupAppointmentCachedObserver implements
	        CachedObservableList.ICachedObserver<AugmentedGroupCalendarAppointment> {

		@Override
		public void changed(Collection<AugmentedGroupCalendarAppointment> oldItem,
		        Collection<AugmentedGroupCalendarAppointment> newItem) {
			// While the group list is pending, this method drops the diff entirely; nothing is
			// queued here for a later change.
			if(!mGroupList.isPending()){
				// Compared by appointment uri via getAppointmentUri, not by equals.
				ListUtils.ChangedPrimaryKeyElements<AugmentedGroupCalendarAppointment> changedPkeyElements = ListUtils.getChangedElementsByPrimaryKey(oldItem, newItem, getAppointmentUri);
				executeGroupCalendarAction(changedPkeyElements.addedElements, GroupCalendarAction.ActionAdded);
				executeGroupCalendarAction(changedPkeyElements.removedElements, GroupCalendarAction.ActionRemoved);
				executeGroupCalendarAction(changedPkeyElements.changedElements, GroupCalendarAction.ActionChanged);
			}
		}		
		/**
		 * Execute the appropriate calendar action to the {@link AugmentedGroupCalendarAppointment}s passed to it.
		 * @param list
		 * @param action
		 */
		private void executeGroupCalendarAction(Collection<AugmentedGroupCalendarAppointment> list, GroupCalendarAction action ){
			for(AugmentedGroupCalendarAppointment appointment : list){
				switch(action){
					case ActionAdded:
						// Creation and editing get the whole wrapper, so the calendar manager also
						// sees which group the appointment belongs to.
						mCalendarManager.createCalendarEvent(appointment);
						break;
					case ActionRemoved:
						// Removal needs only the appointment uri.
						mCalendarManager.removeGroupCalendarEvent(appointment.groupCalendarAppointment.uri);
						break;
					case ActionChanged:
						mCalendarManager.editGroupCalendarEvent(appointment);
						break;
					default:
						break;
				}
			}		
		}
	}

	/**
	 * Appointment key is its uri, with null mapped to "", so every appointment without a uri
	 * shares that one key in the diff.
	 */
	ListUtils.PrimaryKeyFetcher<AugmentedGroupCalendarAppointment> getAppointmentUri = new ListUtils.PrimaryKeyFetcher<AugmentedGroupCalendarAppointment>() {

		@Override
		public String getPrimaryKey(
				AugmentedGroupCalendarAppointment key) {
			String result = "";
			if(key.groupCalendarAppointment.uri != null)
				result = key.groupCalendarAppointment.uri;
			return result;
		}
	};
	
	/**
	 * Same rule for groups: the key is the group uri, and a null uri becomes "".
	 */
	ListUtils.PrimaryKeyFetcher<Group> getGroupUri = new ListUtils.PrimaryKeyFetcher<Group>() {

		@Override
		public String getPrimaryKey(
				Group group) {
			String result = "";
			if(group.uri != null)
				result = group.uri;
			return result;
		}
	};
	
	/**
	 * Enum to indicate what action to perform on the {@link GroupCalendarAppointment}. 
	 */
	public enum GroupCalendarAction{
		ActionAdded,
		ActionRemoved,
		/**
		 * Only the appointment observer acts on ActionChanged; the group observer ignores it.
		 */
		ActionChanged
		
	}	
}
