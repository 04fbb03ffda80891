/*
 * Shows a list of strings and passes each tap to a listener. The static factories turn countries,
 * regions or sort names into that list in their original order, so the reported position indexes
 * back into the caller's own list. A dialog made with the empty constructor has no listener, and
 * onCreateView returns closeRestoredCopy() instead of a list.
 */
package com.rendavio.jancartui4.Fragment.Dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rendavio.jancartapi.Model.JCCountry;
import com.rendavio.jancartapi.Model.JCRegion;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;

/**
 * Pick-one list; a tap is reported at once and the caller dismisses the dialog. Each row is a
 * TextView.
 */
public class SelectPopUpDialog extends JCRootDialogFragment {

    public interface SelectPopUpDialogItemClickListener {
        void onItemClickListener(AdapterView<?> parent, View view, int position, long id);
    }

    private ArrayList<String> items;
    private SelectPopUpDialogItemClickListener listener;

    public SelectPopUpDialog() {
    }

    /**
     * Items are kept as given; the sort factory passes the caller's own list straight through.
     */
    public SelectPopUpDialog(ArrayList<String> items, SelectPopUpDialogItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Lists the countries' names; a null list gives an empty dialog.
     */
    public static SelectPopUpDialog createSelectPopUpDialogCountry(ArrayList<JCCountry> countries, SelectPopUpDialogItemClickListener listener) {
        ArrayList<String> names = new ArrayList<>();
        if (countries != null) {
            for (JCCountry country : countries)
                names.add(country.name);
        }
        return new SelectPopUpDialog(names, listener);
    }

    /**
     * Needs a non-null list, since the loop reads it without a check; an empty list gives an empty
     * dialog.
     */
    public static SelectPopUpDialog createSelectPopUpDialogRegion(ArrayList<JCRegion> regions, SelectPopUpDialogItemClickListener listener) {
        ArrayList<String> names = new ArrayList<>();
        for (JCRegion region : regions)
            names.add(region.name);
        return new SelectPopUpDialog(names, listener);
    }

    public static SelectPopUpDialog createSelectPopUpDialogSort(ArrayList<String> sortTypes, SelectPopUpDialogItemClickListener listener) {
        return new SelectPopUpDialog(sortTypes, listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A copy the platform restored has no items or listener: it closes.
        if (listener == null)
            return closeRestoredCopy();
        View view = inflater.inflate(R.layout.dialog_select_popup, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        // ArrayAdapter with a single layout id needs that layout's root to be a TextView, which is
        // why each row is one.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_select_popup, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The arguments pass through unchanged; the id comes from ArrayAdapter, which
                // returns the position as the id.
                if (listener != null)
                    listener.onItemClickListener(parent, view, position, id);
            }
        });
        return view;
    }
}
