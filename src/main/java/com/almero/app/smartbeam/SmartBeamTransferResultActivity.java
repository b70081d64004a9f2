/*
 * Lists the stored transfer results newest first and opens a row's file when it is tapped. Tapping
 * OK cancels notification 301, deletes every result row, resets the success and failure counters
 * and finishes. When a row's file cannot be opened, that row is deleted and the list is queried
 * again. The cursor opened and the receiver registered in onCreate are released in onDestroy.
 */
package com.almero.app.smartbeam;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.FileNotFoundException;

public class SmartBeamTransferResultActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    public static final Uri filesUri = MediaStore.Files.getContentUri("external");

    private final String tag = "SmartBeamTransferResult";
    private Button okButton;
    private ListView listView;

    private ResultAdapter adapter;
    private Cursor cursor;
    private NotificationManager notificationManager;

    /**
     * Registered for "Notification_deleted" in onCreate and unregistered in onDestroy; it is given
     * this activity.
     */
    private final BroadcastReceiver resultReceiver = new NotificationDeleteReceiver(this);

    @Override
    public void onClick(View v) {
        notificationManager.cancel(301);
        // The clearing and resetting here match what SmartBeamReceiver does after File_Play.
        setResult(RESULT_OK);
        getContentResolver().delete(SmartBeamResultProvider.contentUri, null, null);
        SmartBeamUtil.putIntPref(getApplicationContext(), "pref_noti_success", 0);
        SmartBeamUtil.putIntPref(getApplicationContext(), "pref_noti_fail", 0);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_result);

        okButton = (Button) findViewById(R.id.result_ok);
        okButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.list);
        // Sorted by the time column, newest first. autoRequery true lets the adapter re-query this
        // cursor when the provider reports a change.
        cursor = getContentResolver().query(SmartBeamResultProvider.contentUri, null, null, null, "time DESC");
        adapter = new ResultAdapter(getApplicationContext(), cursor, true);
        listView.setAdapter(adapter);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        listView.setOnItemClickListener(this);
        registerReceiver(resultReceiver, new IntentFilter("Notification_deleted"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(resultReceiver);
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, final long id) {
        // For a CursorAdapter the id is the row's _id, so id 7 selects "_id = 7".
        final String selection = "_id = " + id;
        Cursor cursor = getContentResolver().query(SmartBeamResultProvider.contentUri, null, selection, null, null);
        ReceivedFile file = null;
        // An empty result leaves file null, so nothing opens and only the cursor is closed.
        if(cursor.moveToFirst())
        {
            try {
                file = new ReceivedFile(getApplicationContext(), cursor);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // 파일에 문제가 있으면 해당 항목을 지우고 목록을 갱신한다.
                getContentResolver().delete(SmartBeamResultProvider.contentUri, selection, null);
                // changeCursor closes the adapter's previous cursor; the local lookup cursor is
                // closed separately just before returning.
                adapter.changeCursor(getContentResolver().query(SmartBeamResultProvider.contentUri, null, null, null, null));
                adapter.notifyDataSetChanged();
                cursor.close();
                return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (file != null) {
            try {
                file.openFile();
            } catch (Exception e) {
                e.printStackTrace();
                // 파일에 문제가 있으면 해당 항목을 지우고 목록을 갱신한다.
                getContentResolver().delete(SmartBeamResultProvider.contentUri, selection, null);
                adapter.changeCursor(getContentResolver().query(SmartBeamResultProvider.contentUri, null, null, null, null));
                adapter.notifyDataSetChanged();
            }
        }
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces the visible rows to be rebound so bindView formats them again, for instance a
        // date that is no longer today.
        listView.invalidateViews();
    }
}
