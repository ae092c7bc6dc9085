/*
 * Holds the bbmds and groups models in final fields; Alaska builds it once in onCreate and exposes
 * it through static getters.
 */
package com.torrotia;

import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.groups.GroupsModel;

/**
 * Holds the business data models, BbmdsModel and GroupsModel.
 */
public class AppModel {
    private final BbmdsModel bbmds;
    private final GroupsModel groups;

    public AppModel(
            BbmdsModel bbmds,
            GroupsModel groups) {
        this.bbmds = bbmds;
        this.groups = groups;
    }

    public BbmdsModel getBbmds() { return bbmds; }
    public GroupsModel getGroups() {
        return groups;
    }
}
