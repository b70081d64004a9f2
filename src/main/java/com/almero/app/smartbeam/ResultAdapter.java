/*
 * Binds rows of the transfer result table to list items inflated from smartbeam_transfer_item,
 * showing each row's file name, completion time and size.
 */
package com.almero.app.smartbeam;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

public class ResultAdapter extends CursorAdapter {

    public ResultAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        RelativeLayout layoutView = (RelativeLayout) v;

        TextView transferTitle = (TextView) layoutView.findViewById(R.id.transfer_title);

        TextView completeText = (TextView) layoutView.findViewById(R.id.complete_text);
        TextView completeDate = (TextView) layoutView.findViewById(R.id.complete_date);
        
        // Column 1 holds a full path; only its last name segment is shown.
        String filePath = c.getString(1);
        transferTitle.setText(new File(filePath).getName());
        
        long time = c.getLong(4);
        Date date = new Date(time);
        
        // Column 4 is in epoch milliseconds. A time from today shows as a clock time and any other
        // day as a date, both in the device's locale format.
        String strTime = DateUtils.isToday(time) ? DateFormat.getTimeFormat(context).format(date) : DateFormat.getDateFormat(context).format(date);
        completeDate.setText(strTime);
        
        String textComplete = context.getResources().getString(R.string.receive_complete);
        long sizeLong = c.getLong(3);

        String size = Formatter.formatShortFileSize(context, sizeLong);
        // Column 3 is a byte count, shown in short form followed by one space and the
        // receive_complete string.
        completeText.setText(String.format("%s %s", size, textComplete));
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the AdapterView adds the returned view itself.
        View v = inflater.inflate(R.layout.smartbeam_transfer_item, parent, false);
        return v;
    }

}
