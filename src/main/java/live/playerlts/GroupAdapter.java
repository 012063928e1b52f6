/*
 * Supplies an ExpandableListView menu of MenuGroup headers, each with the Source children mapped
 * to it. Children flagged hasCheckBox show a checkbox. Toggling one rewrites the categorias
 * preference from the checked sources of the first group, which ChannelsFragment uses to build its
 * request path, and sets MainActivity.collapseToTv.
 */
package live.playerlts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public final class GroupAdapter extends BaseExpandableListAdapter {
    ExpandableListView listView;
    private Context context;
    private List<MenuGroup> groups;  // header titles
    // child data in format of header title, child title
    private HashMap<MenuGroup, List<Source>> childrenMap;

    public GroupAdapter(Context context, List<MenuGroup> groups,
                        HashMap<MenuGroup, List<Source>> listChildData, ExpandableListView listView) {
        this.context = context;
        this.groups = groups;
        this.childrenMap = listChildData;
        this.listView = listView;

    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null map, or a group without an entry, counts as having no children.
        if (childrenMap != null) {
            List<Source> children = childrenMap.get(this.groups.get(groupPosition));
            if (children != null) {
                return children.size();
            }
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        return this.childrenMap.get(this.groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so they must not be kept across data
        // changes.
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

        MenuGroup group = (MenuGroup) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_header, null);
        }
        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.submenu);
        ImageView icon = (ImageView) convertView
                .findViewById(R.id.iconimage);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(group.title);
        icon.setImageResource(group.iconRes);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Source source = (Source) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_submenu, null);
        }

        TextView txtListChild = (TextView) convertView.findViewById(R.id.submenu);

        CheckBox chkBox = (CheckBox) convertView
                .findViewById(R.id.checkBox);
        txtListChild.setText(source.name);

        if (source.hasCheckBox) {
            // The old listener is removed first because a recycled view still carries the previous
            // row's listener, and setChecked would otherwise write into that other source.
            chkBox.setOnCheckedChangeListener(null);
            chkBox.setFocusable(false);
            chkBox.setVisibility(View.VISIBLE);
            chkBox.setChecked(source.checked);
            chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    source.checked = isChecked;
                    // Categories are always read from the first group, whichever group's checkbox
                    // fired.
                    List<Source> sources = childrenMap.get(GroupAdapter.this.groups.get(0));

                    String cats = "";
                    int count = 0;
                    // Checked ids are joined with "-": checked ids 3 and 5 give "3-5".
                    for (Source s : sources) {
                        if (s.checked) {
                            cats += s.id + "-";
                            count++;
                        }
                    }
                    // When all but one source are checked, the preference is cleared; for example,
                    // three of four checked gives "". An empty value makes ChannelsFragment
                    // request tv/0.
                    if (count == sources.size() - 1) {
                        cats = "";
                    }
                    if (cats.length() > 0) {
                        // Drops the trailing dash, for example "3-5-" becomes "3-5".
                        cats = cats.substring(0, cats.length() - 1);
                    }
                    ThemeHelper.prefs.edit().putString("categorias", cats).apply();
                    MainActivity.collapseToTv = true;
                }
            });
        } else {
            chkBox.setVisibility(View.GONE);
            chkBox.setFocusable(false);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
