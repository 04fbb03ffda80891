/*
 * Dialog that lets the user pick choices of one bundle option and, for some single-select choices,
 * type a quantity, then hands the result to a listener. setupData must run before the view is
 * created, because onCreateView reads the option and the selected-id set that setupData fills. The
 * list click handler edits that set and selectedQuantity. The use button turns the set back into
 * JCChoice objects and reports them with the quantity through didDone, while the back button
 * reports didCancel. Every closing path uses dismissAllowingStateLoss.
 */
package com.rendavio.jancartui4.Fragment.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavio.jancartapi.Model.JCBundleOption;
import com.rendavio.jancartapi.Model.JCChoice;
import com.rendavio.jancartui4.Adapter.BundleAdapter;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BundleDialog extends JCRootDialogFragment implements View.OnClickListener {
    private ViewHolder viewHolder;
    private JCBundleOption bundleOption;
    /**
     * Ids of the chosen choices. The list handler changes this set and the adapter is given it to
     * mark rows. In single-select mode, a tap on an unselected row leaves exactly that one id.
     */
    private Set<Integer> selectedChoiceIds;
    /**
     * Quantity reported by didDone. It comes from setupData, becomes 1 for a plain single-select
     * choice, -1 after the chosen single choice is tapped off, or the positive number typed in the
     * entry field.
     */
    private int selectedQuantity;
    private JCBundleListener listener;
    private boolean isEditQuantity;


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Back reports a cancel before closing.
                if (listener != null) {
                    listener.didCancel();
                }
                this.dismissAllowingStateLoss();
                break;
            // Reset closes without calling the listener, so the caller gets neither didDone nor
            // didCancel.
            case R.id.btn_reset:
                this.dismissAllowingStateLoss();
                break;
            case R.id.btn_use:
                // Walks the option's own choices rather than the id set, so the result comes out
                // in option order and ids not in the option are dropped. The contains check keeps
                // an equal choice listed twice in the option from being reported twice.
                ArrayList<JCChoice> selectedChoices = new ArrayList<>();
                for (JCChoice choice : bundleOption.choices) {
                    if (selectedChoiceIds.contains(choice.choiceId) && !selectedChoices.contains(choice)) {
                        selectedChoices.add(choice);
                    }
                }
                if (listener != null) {
                    listener.didDone(bundleOption, selectedChoices, selectedQuantity);
                }
                this.dismissAllowingStateLoss();
                break;
            case R.id.btn_done:
                // Done swaps the entry row for the display row showing the typed text, then hides
                // the keyboard.
                viewHolder.lo_quantity_enter.setVisibility(View.GONE);
                viewHolder.tv_quantity.setText(viewHolder.ed_quantity.getText().toString());
                viewHolder.lo_quantity_display.setVisibility(View.VISIBLE);
                int quantity;
                try {
                    quantity = Integer.parseInt(viewHolder.ed_quantity.getText().toString());
                } catch (NumberFormatException e) {
                    // empty or non-numeric input keeps the previous quantity
                    quantity = 0;
                }
                // Only a positive number replaces selectedQuantity. Typing 0 or -3 leaves the old
                // value, while the display still shows the typed text.
                if (quantity > 0) {
                    selectedQuantity = quantity;
                }
                // The keyboard can only be hidden through the activity's input service, so that
                // step is skipped once detached.
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewHolder.ed_quantity.getWindowToken(), 0);
                }
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on setupData having run, since bundleOption and selectedChoiceIds are read here.
        View view = inflater.inflate(R.layout.dialog_fragment_option, container, false);
        viewHolder = new ViewHolder();
        viewHolder.btn_done = (ViewGroup) view.findViewById(R.id.btn_done);
        viewHolder.btn_done.setOnClickListener(this);
        viewHolder.btn_use = (Button) view.findViewById(R.id.btn_use);
        viewHolder.btn_use.setOnClickListener(this);
        viewHolder.btn_reset = (Button) view.findViewById(R.id.btn_reset);
        viewHolder.btn_reset.setOnClickListener(this);
        viewHolder.btn_back = (ViewGroup) view.findViewById(R.id.btn_back);
        viewHolder.btn_back.setOnClickListener(this);
        viewHolder.tv_quantity = (TextView) view.findViewById(R.id.tv_quantity);
        viewHolder.lo_quantity_display = (ViewGroup) view.findViewById(R.id.lo_quantity_display);
        viewHolder.lo_quantity_enter = (ViewGroup) view.findViewById(R.id.lo_quantity_enter);
        viewHolder.ed_quantity = (EditText) view.findViewById(R.id.ed_quantity);
        viewHolder.optionTextView = (TextView) view.findViewById(R.id.actionbar_title);

        viewHolder.bundleOptionListView = (ListView) view.findViewById(R.id.list_view);
        // The adapter gets the option's full choice list, and the selected set decides which rows
        // show as chosen.
        viewHolder.bundleOptionAdapter = new BundleAdapter(getActivity().getApplicationContext(), bundleOption.choices);
        viewHolder.bundleOptionAdapter.setSelectedChoiceIds(selectedChoiceIds);
        viewHolder.bundleOptionListView.setAdapter(viewHolder.bundleOptionAdapter);
        viewHolder.bundleOptionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JCChoice choice = viewHolder.bundleOptionAdapter.getItem(position);
                // Multi-select just toggles the tapped id and leaves the quantity as it is.
                if (bundleOption.type.isMultipleSelect()) {
                    if (selectedChoiceIds.contains(choice.choiceId)) {
                        selectedChoiceIds.remove(choice.choiceId);
                    } else {
                        selectedChoiceIds.add(choice.choiceId);
                    }

                } else {
                    // Single-select: tapping the chosen row clears it and marks the quantity as
                    // -1.
                    if (selectedChoiceIds.contains(choice.choiceId)) {
                        selectedChoiceIds.remove(choice.choiceId);
                        selectedQuantity = -1;
                        isEditQuantity = false;
                    } else {
                        // Tapping another row replaces the selection. A quantity choice opens the
                        // entry row and keyboard and keeps the old quantity until done is pressed,
                        // while any other choice sets the quantity to 1.
                        selectedChoiceIds.clear();
                        selectedChoiceIds.add(choice.choiceId);
                        if (choice.isQuantity) {
                            viewHolder.lo_quantity_enter.setVisibility(View.VISIBLE);
                            viewHolder.ed_quantity.requestFocus();
                            // With no activity the handler returns here, so this tap is not
                            // redrawn in the list although the set has already changed.
                            if (getActivity() == null) {
                                return;
                            }
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(viewHolder.ed_quantity, InputMethodManager.SHOW_IMPLICIT);
                            isEditQuantity = true;
                        } else {
                            isEditQuantity = false;
                            selectedQuantity = 1;
                        }
                    }
                }
                // Sent again and redrawn after each tap so the row marks follow the set.
                viewHolder.bundleOptionAdapter.setSelectedChoiceIds(selectedChoiceIds);
                viewHolder.bundleOptionAdapter.notifyDataSetChanged();
            }
        });
        viewHolder.optionTextView.setText(bundleOption.name);
        return view;
    }

    /**
     * Fills a fresh set with the ids of the given choices, and null choices means nothing is
     * preselected. isEditQuantity ends false for multi-select. For single-select it is true unless
     * exactly one choice is given, in which case it follows that choice's isQuantity.
     */
    public void setupData(JCBundleOption bundleOption, ArrayList<JCChoice> choices, int quantity) {
        this.bundleOption = bundleOption;
        selectedQuantity = quantity;
        selectedChoiceIds = new HashSet<>();
        if (choices != null) {
            for (JCChoice choice : choices) {
                selectedChoiceIds.add(choice.choiceId);
            }
        }
        if (bundleOption.type.isMultipleSelect()) {
            isEditQuantity = false;
        } else {
            if (choices == null || choices.size() != 1) {
                isEditQuantity = true;
            } else {
                isEditQuantity = choices.get(0).isQuantity;
            }
        }

    }

    public void setListener(JCBundleListener listener) {
        this.listener = listener;
    }

    /**
     * didDone gets the choices in option order plus selectedQuantity, and didCancel comes only
     * from the back button.
     */
    public interface JCBundleListener {
        void didDone(JCBundleOption bundleOption, ArrayList<JCChoice> selectedChoices, int quantity);

        void didCancel();
    }

    /**
     * Views looked up once in onCreateView and reused by the click handlers.
     */
    class ViewHolder {
        public ViewGroup btn_back, btn_done, lo_quantity_enter, lo_quantity_display;
        public TextView optionTextView, tv_quantity;
        public Button btn_reset, btn_use;
        public EditText ed_quantity;

        public ListView bundleOptionListView;
        public BundleAdapter bundleOptionAdapter;
    }
}
