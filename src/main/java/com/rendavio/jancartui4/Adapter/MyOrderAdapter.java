/*
 * Shows a customer's orders one per row with code, time and status, recycling rows through a
 * ViewHolder tag. It asks MyOrderActivity for the next page while the list is scrolled. The
 * displayed time passes through getTimeInDevice, which adds a fixed offset to the stored time
 * text.
 */
package com.rendavio.jancartui4.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rendavio.jancartapi.Model.JCOrder;
import com.rendavio.jancartui4.Activity.ActionBarRootActivity;
import com.rendavio.jancartui4.Activity.MyOrderActivity;
import com.rendavio.jancartui4.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyOrderAdapter extends ArrayAdapter<JCOrder> {

    MyOrderActivity activity;

    public MyOrderAdapter(Context context, List<JCOrder> objects, MyOrderActivity act) {
        super(context, R.layout.adapter_my_order, objects);
        this.activity = act;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if(convertView == null){
            vh = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_my_order, parent, false);
            vh.tv_order_code = (TextView) convertView.findViewById(R.id.tv_order_code);
            vh.tv_order_date = (TextView) convertView.findViewById(R.id.tv_order_date);
            vh.tv_order_status = (TextView) convertView.findViewById(R.id.tv_order_status);

            convertView.setTag(vh);
        }else{
            vh = (ViewHolder) convertView.getTag();
        }

        setupView(position, vh);

        // Load the next page shortly before the end of the list
        if(position == getCount() - 3){
            activity.getOrderData(ActionBarRootActivity.JCRefreshType.kRefreshType_GetMore);
        }

        return convertView;
    }

    private void setupView(int position, ViewHolder vh){
        vh.tv_order_code.setText(getItem(position).incrementId);
        vh.tv_order_date.setText(getTimeInDevice(getItem(position).time));
        vh.tv_order_status.setText(getItem(position).status);
    }

    // Shifts the given time by 8 hours
    public static String getTimeInDevice(String time){
        // The pattern has no zone field, so parsing and formatting both use the device's default
        // zone. Only the added 28,800,000 ms (8 × 3600 × 1000) changes the value; for example,
        // 17:30:00 becomes 01:30:00 of the next day.
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateObj;
        try {
            dateObj = curFormater.parse(time);
            long addTime = dateObj.getTime() + 28800000;
            dateObj.setTime(addTime);
            time = curFormater.format(dateObj);
        } catch (ParseException e) {
            // For text that does not match the pattern, the stack trace is printed and the
            // original string is returned unchanged.
            e.printStackTrace();
        }
        return  time;
    }

    private class ViewHolder{
        TextView tv_order_code, tv_order_date, tv_order_status;
    }
}
