/*
 * Drives a two-level drawer. The outer adapter maps each header to a list of organizations, and
 * each organization row is itself a CustomExpandableListView with one group, the organization,
 * whose children are its repositories. Every getChildView call gives the row a fresh
 * OrganizationAdapter and click listener, even when the view is reused. Ids are plain positions
 * and hasStableIds is false. The header, map and icon lists are held as passed in, not copied.
 */
package com.draleto.xray.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.draleto.xray.MainActivity;
import com.draleto.xray.R;
import com.draleto.xray.data.RepositoryData;
import com.draleto.xray.views.CustomExpandableListView;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Backs the drawer menu. Each header is a group; a group's children are organizations, each a
 * list of repositories shown as a nested list whose group is the organization ("Global" for
 * global repositories) and whose rows are its repositories. Picking a repository hands it to the
 * delegate.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final MainActivity.IDelegate delegate;
    private final List<String> headers;
    private final LinkedHashMap<String, List<List<RepositoryData>>> children;
    private final List<Integer> icons;

    public ExpandableListAdapter(Context context, MainActivity.IDelegate delegate, List<String> headers,
                                 LinkedHashMap<String, List<List<RepositoryData>>> children, List<Integer> icons) {
        this.context = context;
        this.delegate = delegate;
        this.headers = headers;
        this.children = children;
        this.icons = icons;
    }

    private List<List<RepositoryData>> getOrganizations(int groupPosition) {
        // A header with no entry in the map gives an empty organization list, so its group shows
        // no rows instead of failing.
        List<List<RepositoryData>> organizations = children.get(headers.get(groupPosition));
        return organizations != null ? organizations : Collections.emptyList();
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getOrganizations(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public List<RepositoryData> getChild(int groupPosition, int childPosition) {
        return getOrganizations(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The group layout's root must be a TextView for this cast, and a recycled convertView is
        // reused as it is.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.drawer_group_item, parent, false));
        view.setText(getGroup(groupPosition));
        // Icons are matched to headers by position. A null or too-short icon list gives 0, which
        // sets no start drawable.
        int icon = icons != null && groupPosition < icons.size() ? icons.get(groupPosition) : 0;
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled row is reused only if it is a CustomExpandableListView; its adapter and
        // listener are replaced in either case.
        CustomExpandableListView view = convertView instanceof CustomExpandableListView
                ? (CustomExpandableListView) convertView : new CustomExpandableListView(context);
        view.setAdapter(new OrganizationAdapter(getChild(groupPosition, childPosition)));
        view.setOnChildClickListener((list, v, group, child, id) -> {
            // The organization is looked up again at click time from the positions captured here,
            // and child is the repository's index within that organization. Returning true marks
            // the click as handled.
            delegate.afterSelectedRepository(getChild(groupPosition, childPosition).get(child));
            return true;
        });
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * One organization: a single group holding its repositories.
     */
    private class OrganizationAdapter extends BaseExpandableListAdapter {

        private final List<RepositoryData> repositories;

        OrganizationAdapter(List<RepositoryData> repositories) {
            this.repositories = repositories;
        }

        @Override
        public int getGroupCount() {
            // There is always exactly one group, so the groupPosition arguments below are always 0
            // and are ignored.
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return repositories.size();
        }

        /**
         * Named as MainActivity groups the repositories.
         */
        @Override
        public String getGroup(int groupPosition) {
            RepositoryData first = repositories.isEmpty() ? null : repositories.get(0);
            if (first == null)
                return "";
            // The first repository names the whole group: an isGlobal of true gives "Global",
            // while false or null gives its organization name. An empty organization is titled "".
            return first.isGlobal() != null && first.isGlobal() ? "Global" : first.getOrganizationName();
        }

        @Override
        public RepositoryData getChild(int groupPosition, int childPosition) {
            return repositories.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // The organization and repository layouts also need a TextView root for these casts.
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.drawer_organization_item, parent, false));
            view.setText(getGroup(groupPosition));
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.drawer_repository_item, parent, false));
            view.setText(getChild(groupPosition, childPosition).getName());
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
