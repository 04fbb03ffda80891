/*
 * Shows saved addresses in a list and passes the tapped one to a listener. Each row is the first
 * and last name on one line, then the street string and city. The three-argument constructor
 * supplies the context, list and listener. The empty constructor leaves them null, and
 * onCreateView then returns closeRestoredCopy() without building the list.
 */
package com.rendavio.jancartui4.Fragment.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rendavio.jancartapi.Model.JCAddress;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;

/**
 * The saved addresses, one row each (name, street, city); a tap hands the address to the listener,
 * which dismisses the dialog.
 */
public class AddressDialog extends JCRootDialogFragment {

    public interface AddressListener {
        void onAddressClickListener(JCAddress address);
    }

    /**
     * Used only as the context of the row adapter; the layout itself comes from the inflater
     * handed to onCreateView.
     */
    private Context context;
    private ArrayList<JCAddress> addresses;
    private AddressListener listener;

    public AddressDialog() {
    }

    public AddressDialog(Context context, ArrayList<JCAddress> addresses, AddressListener listener) {
        this.context = context;
        this.addresses = addresses;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A copy the platform restored has no addresses or listener: it closes.
        if (listener == null)
            return closeRestoredCopy();
        View view = inflater.inflate(R.layout.dialog_address, container, false);
        // Rows are built in the same order as addresses, so the position tapped in the click
        // handler picks the matching address.
        ArrayList<String> rows = new ArrayList<>();
        for (JCAddress address : addresses)
            rows.add(address.firstName + " " + address.lastName + "\n" + address.getStreetInString() + ", " + address.city);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<String>(context, R.layout.item_select_popup, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only reports the choice; this method does not dismiss the dialog itself.
                if (listener != null)
                    listener.onAddressClickListener(addresses.get(position));
            }
        });
        return view;
    }
}
