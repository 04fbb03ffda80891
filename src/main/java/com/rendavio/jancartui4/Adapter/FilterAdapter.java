/*
 * Feeds an expandable list of product filters: each group is a JCFilter, and its children are the
 * options found in a map under the group's attribute label. Groups whose filter_type is "price"
 * show a range seek bar bounded by the child's from and to, and other groups show one checkbox per
 * option, keeping at most one checked per group. The selection state lives in dictionaries and a
 * list owned by the caller, which the adapter changes in place: the chosen child per group, the
 * expanded groups, a saved "from,to" range string per group, and the checked CheckBox views. Every
 * change is reported through OnChangeListener, and the constructor reports the initial range of
 * each price group at once.
 */
package com.rendavio.jancartui4.Adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.rendavio.jancartapi.Model.JCFilter;
import com.rendavio.jancartapi.Model.JCFilterOption;
import com.rendavio.jancartui4.Helper.JCCurrencyHelper;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.View.RangeSeekBar;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;

public class FilterAdapter extends BaseExpandableListAdapter {
    public final static String seekbarTag = "seekbar";
    private Context _context;
    private List<JCFilter> _listDataHeader; // header titles
    // child options keyed by header title
    private HashMap<String, ArrayList<JCFilterOption>> _listDataChild;
    /**
     * These hold the last parsed or dragged price range and are shared by all price groups; when
     * both are 0 this means no range, and the option's own bounds are used instead.
     */
    private int from;
    private int to;
    OnChangeListener listener;
    /**
     * Maps a group position to its chosen child index, and only checkbox groups are written here.
     */
    private Dictionary<Integer, Integer> selected_position;
    private Dictionary<Integer, Boolean> expanded_position;
    /**
     * Maps a group position to a saved range string such as "100,500", which convertRangeData
     * parses.
     */
    private Dictionary<Integer, String> range_positon;
    /**
     * This flag is raised just before the adapter unchecks a box itself, so the resulting
     * unchecked event keeps the selection instead of treating it as a user deselect; because it is
     * static, all instances share it.
     */
    public static boolean codeSet = false;
    /**
     * Holds the currently checked CheckBox views, each tagged with its group position, and is
     * searched to find a group's earlier box.
     */
    private ArrayList<Object> referenceSaved;

    public FilterAdapter(Context context, List<JCFilter> listDataHeader,
                         HashMap<String, ArrayList<JCFilterOption>> listChildData,
                         OnChangeListener listener,
                         Dictionary<Integer, Integer> selected_position,
                         Dictionary<Integer, Boolean> expanded_position,
                         Dictionary<Integer, String> range_positon,
                         ArrayList<Object> referenceSaved) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.listener = listener;
        this.selected_position = selected_position;
        this.expanded_position = expanded_position;
        this.range_positon = range_positon;
        this.referenceSaved = referenceSaved;

        // Each price group's range is reported before any row is shown. A saved "100,500" reports
        // 100 and 500, while with nothing saved and from and to both still 0 the first option's
        // from and to are reported.
        for (int i = 0; i < getGroupCount(); i++) {
            Object group = getGroup(i);
            if (((JCFilter) group).filter_type.equals("price")) {
                JCFilterOption options = (JCFilterOption) getChild(i, 0);
                convertRangeData(i);
                if (from == 0 && to ==0) {
                    listener.onDataSelected(options.from,
                            options.to, selected_position, referenceSaved, i);
                } else {
                    listener.onDataSelected(from,
                            to, selected_position, referenceSaved, i);
                }
            }
        }

    }

    // Parses the stored "from,to" range of the group into from and to
    private void convertRangeData(int groupPostion) {
        // With no saved string, from and to keep their earlier values. Otherwise the string splits
        // on the comma, so "100,500" gives from 100 and to 500; a string with no comma or with
        // non-integer parts throws.
        if (range_positon.get(groupPostion) !=null ) {
            String rangeStr = range_positon.get(groupPostion);
            String[] rangeArr = rangeStr.split(",");
            from = Integer.parseInt(rangeArr[0]);
            to = Integer.parseInt(rangeArr[1]);
        }
    }

    /**
     * Observers are never stored, so data-set change notifications from this adapter reach no
     * list.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader != null ? this._listDataHeader.size() : 0 ;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null header list or map counts as zero children, but a label missing from the map
        // yields null and size() then throws NullPointerException.
        return this._listDataHeader != null && this._listDataChild != null ? this._listDataChild
                .get(this._listDataHeader.get(groupPosition).attribute_label).size() : 0 ;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).attribute_label)
                .get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // IDs are plain positions, and returning false from hasStableIds tells the list that they
        // may change.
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
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = ((JCFilter) getGroup(groupPosition)).attribute_label;

        // Group rows reuse convertView when one is given, and only the title text changes.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.adapter_view_filter_group, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.tv_group_title);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final JCFilterOption child = (JCFilterOption) getChild(groupPosition, childPosition);
        // Child rows ignore convertView and inflate a new view on every call, so each bind builds
        // a new seek bar or checkbox and attaches new listeners.
        LayoutInflater infalInflater = (LayoutInflater) this._context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = infalInflater.inflate(R.layout.adapter_view_filter_child, null);

        final TextView txtListChild = (TextView) view.findViewById(R.id.tv_child_title);
        final TextView tv_rangeSeekBar_start = (TextView)view.findViewById(R.id.tv_rangeSeekBar_start);
        final TextView tv_rangeSeekBar_end = (TextView)view.findViewById(R.id.tv_rangeSeekBar_end);

        final CheckBox checkbox = (CheckBox) view
                .findViewById(R.id.checkbox_title);
        final View view_underline = view.findViewById(R.id.view_underline);
        final ViewGroup lo_rangeSeekBar = (ViewGroup) view
                .findViewById(R.id.lo_rangeSeekBar);
        final ViewGroup lo_rangeSeekBar_outter = (ViewGroup) view
                .findViewById(R.id.lo_rangeSeekBar_outter);
        // The tag stores the group so that a later check can find this box in referenceSaved and
        // replace it.
        checkbox.setTag(groupPosition);
        checkbox.setClickable(false);
        JCFilter family = (JCFilter) getGroup(groupPosition);
        // A price row hides the checkbox and title and builds a seek bar whose bounds are this
        // child's from and to.
        if (family.filter_type.equals("price")) {
            checkbox.setVisibility(View.GONE);
            txtListChild.setVisibility(View.GONE);

//             Setup the new range seek bar
            final RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(child.from, child.to, _context);
            // This reloads from and to from the saved string if the group has one; otherwise they
            // keep the last dragged or parsed values.
            convertRangeData(groupPosition);
//          set selected range from the previous range, or the full range when none is stored
            seekBar.setSelectedMinValue(from == 0 && to == 0 ? child.from : from);
            seekBar.setSelectedMaxValue(from == 0 && to == 0 ? child.to : to);
            // Labels multiply the raw values by the currency ratio and round them with %.0f, so
            // 250 with a ratio of 1.5 shows "375". The listener still gets unconverted values, and
            // every bind reports the range again.
            if (from == 0 && to == 0) {
                tv_rangeSeekBar_start.setText(String.format("%.0f",
                        child.from * JCCurrencyHelper.getInstance().getRatio()));
                tv_rangeSeekBar_end.setText(String.format("%.0f",
                        child.to * JCCurrencyHelper.getInstance().getRatio()));
                listener.onDataSelected(child.from,
                        child.to, selected_position, referenceSaved, groupPosition);
            } else {
                tv_rangeSeekBar_start.setText(String.format("%.0f",
                        from * JCCurrencyHelper.getInstance().getRatio()));
                tv_rangeSeekBar_end.setText(String.format("%.0f",
                        to * JCCurrencyHelper.getInstance().getRatio()));
                listener.onDataSelected(from,
                        to,selected_position, referenceSaved,  groupPosition);
            }

            // Set the change listener for the range seek bar
            seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                    // Dragging updates the shared from and to, so a later rebind keeps the dragged
                    // range when the group has no saved string.
                    from = minValue.intValue();
                    to = maxValue.intValue();
                    tv_rangeSeekBar_start.setText(String.format("%.0f",minValue * JCCurrencyHelper.getInstance().getRatio()));
                    tv_rangeSeekBar_end.setText(String.format("%.0f",maxValue * JCCurrencyHelper.getInstance().getRatio()));

                    // Log for testing
                    Log.i("TAG ROWAN", "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);
                    listener.onDataSelected(minValue.intValue(), maxValue.intValue(),
                            selected_position, referenceSaved, groupPosition);
                }
            });

//             Add the newly created seek bar to the layout
            lo_rangeSeekBar.addView(seekBar);
        } else {
            // A checkbox row hides the whole seek bar area.
            lo_rangeSeekBar_outter.setVisibility(View.GONE);
            txtListChild.setVisibility(View.VISIBLE);
            checkbox.setVisibility(View.VISIBLE);
            // On a rebind the box is checked only when this child is the group's stored choice;
            // the Integer is unboxed for the comparison.
            if (selected_position != null && selected_position.get(groupPosition) != null) {
                if (selected_position.get(groupPosition) == childPosition) {
                    checkbox.setChecked(true);
                }
            }

            // The listener is attached after the stored state is restored, so restoring does not
            // fire it.
            checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {

                        // Checking a box records the choice, then unchecks the group's earlier box
                        // with codeSet raised. That unchecked event removes the earlier box from
                        // referenceSaved and lowers the flag, and then the new box is added. For
                        // example, with child 0 of group 2 checked and child 3 then checked, the
                        // map ends as {2:3} and the list holds only the new box for group 2.
                        selected_position.put(groupPosition, childPosition);
                        for (int i = 0; i < referenceSaved.size(); i++){
                            CheckBox value = (CheckBox)referenceSaved.get(i);
                            int groupP = (Integer) value.getTag();
                            if (groupP == groupPosition) {
                                codeSet = true;
                                value.setChecked(false);
                                break;
                            }
                        }
                        referenceSaved.add(buttonView);
                        listener.changed(expanded_position, groupPosition);
                        // Checkbox changes report -1 for both bounds, while price changes report
                        // real bounds.
                        listener.onDataSelected(-1, -1, selected_position, referenceSaved, groupPosition);

                    } else {
                        // Unchecking removes the first box tagged with this group from
                        // referenceSaved.
                        for (int i = 0; i < referenceSaved.size(); i++){
                            CheckBox value = (CheckBox)referenceSaved.get(i);
                            int groupP = (Integer) value.getTag();
                            if (groupP == groupPosition) {
                                referenceSaved.remove(i);
                                break;
                            }
                        }
                        // A raised flag means the uncheck came from the replace step above, so the
                        // flag is cleared and the new selection is kept; otherwise the user
                        // deselected, and the group's choice is dropped and reported.
                        if (codeSet) {
                            codeSet = false;
                        } else {
                            selected_position.remove(groupPosition);
                            listener.changed(expanded_position, groupPosition);
                            listener.onDataSelected(-1, -1, selected_position, referenceSaved, groupPosition);
                        }
                    }
                }
            });
            txtListChild.setText(child.option_title);
        }

        // The underline shows only under the last child of each group except the last group; with
        // 3 groups, it appears in groups 0 and 1 but not in group 2.
        if (this.getChildrenCount(groupPosition) != 0 && childPosition ==  this.getChildrenCount(groupPosition) - 1) {
            if (this.getGroupCount() != 0 && groupPosition != this.getGroupCount() - 1)
                view_underline.setVisibility(View.VISIBLE);
        }

        return view;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Expanded groups are stored as true and removed on collapse, and this map is passed to
        // changed after each checkbox change.
        expanded_position.put(groupPosition, true);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        expanded_position.remove(groupPosition);
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    /**
     * changed receives the expansion map after a checkbox selection changes, and onDataSelected
     * receives the bounds (or -1 and -1), the selection map, the checked boxes and the group.
     */
    public interface OnChangeListener {
        void changed(Dictionary<Integer, Boolean> expanded_position, int groupPosition);

        void onDataSelected(int lowerValue, int upperValue, Dictionary<Integer, Integer> selected_family,
                            ArrayList<Object> referenceSaved, int groupPosition);
    }

}
