/*
 * Adapts a list of JCChoice options into rows that show each choice's name beside a tick box.
 * Whether a row is ticked comes from a set of selected choice ids, which the caller replaces
 * through setSelectedChoiceIds. getView looks up each row's choiceId in that set when the row is
 * drawn.
 */
package com.rendavio.jancartui4.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendavio.jancartapi.Model.JCChoice;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BundleAdapter extends ArrayAdapter<JCChoice> {
    /**
     * Starts empty, so no row is ticked until a set is supplied.
     */
    private Set<Integer> selectedChoiceIds = new HashSet<Integer>();

    public BundleAdapter(Context context, ArrayList<JCChoice> choiceArray) {
        super(context, R.layout.adapter_view_bundle_option, choiceArray);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; setupView overwrites both its title and box image, so no
        // state from an earlier choice remains.
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_view_bundle_option, parent, false);
        }

        JCChoice choice = getItem(position);
        // Membership is by choiceId. For example, with the set {3, 7}, only the choices whose id
        // is 3 or 7 show tickbox_on.
        this.setupView(view, choice, this.selectedChoiceIds.contains(choice.choiceId));

        return view;
    }

    protected void setupView(View view, JCChoice choice, boolean selected) {
        TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);
        titleTextView.setText(choice.name);
        titleTextView.setSelected(true);

        ImageView boxImageView = (ImageView) view.findViewById(R.id.box_image_view);
        if (selected) {
            boxImageView.setImageResource(R.drawable.tickbox_on);
        } else {
            boxImageView.setImageResource(R.drawable.tickbox);
        }
    }

    public void setSelectedChoiceIds(Set<Integer> selectedChoiceIds) {
        // The set is kept by reference, so changes the caller makes to it later appear the next
        // time rows are drawn.
        this.selectedChoiceIds = selectedChoiceIds;
    }
}
