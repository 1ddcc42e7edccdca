/*
 * Lists NDEF messages kept in a local database and lets the user write one again or delete it.
 * onCreate loads every row into mNdefMessageList through LoadNdefMessage and binds that list to
 * NDEFListAdapter. The adapter's row buttons call back into LaunchNfcTagCreate and
 * DeleteNdefMessage. AddNdefMessage and DeleteNdefMessage change the list and the database
 * together, then rebind the adapter. Each database step opens a fresh NdefDbOpenHelper and closes
 * it before returning, so no connection stays open between calls.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class NfcDatasetActivity  extends BaseActivity implements View.OnClickListener {


    // set NDEF Message
    public ArrayList<NdefHistoryMessage> mNdefMessageList  = new ArrayList<NdefHistoryMessage>();

    //ADP for ndef message list view
    private NDEFListAdapter mAdapter;
    ListView mNDEFListView;

    private NdefDbOpenHelper mDbOpenHelper;
    int mNdefMsgCount = 0;
    /**
     * Highest message id seen so far; AddNdefMessage increments it to get the id for the next row.
     */
    int mNdefMsgNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfctag_dataset);
        Prepare_Nfc_Intent();

        mNDEFListView = (ListView) findViewById(R.id.main_listView);

        setMenuListener();

        mAdapter = new NDEFListAdapter (NfcDatasetActivity.this);

        mAdapter.setListener(new NDEFListAdapter.OnNdefMessageClickListener() {

            @Override
            public void onWriteButtonClick(int position) {
                NdefMessage msg = mNdefMessageList.get(position).getNdefMessage();
                LaunchNfcTagCreate(msg);
            }

            @Override
            public void onDeleteButtonClick(int position) {
                DeleteNdefMessage( position );
            }
        });


        // LoadNdefMessage only adds to the list, so clearing here keeps it to exactly the rows
        // read from the database.
        mNdefMessageList.clear();
        LoadNdefMessage();

        mAdapter.setData(mNdefMessageList);
        mNDEFListView.setAdapter(mAdapter);


    }

    /**
     * Stores the message in NfcTagCreateActivity's static state, with type 0 and empty type and
     * info strings, then opens that screen; a null message does nothing. Unlike the create
     * screens, no EXTRA_TAG is attached to this intent.
     */
    public void LaunchNfcTagCreate ( NdefMessage aMsg  )
    {
        if ( aMsg != null )
        {
            NfcTagCreateActivity.SetNdefMessage ( aMsg );
            NfcTagCreateActivity.SetMsgType(0);
            NfcTagCreateActivity.SetCurrentType("");
            NfcTagCreateActivity.SetCurrentInfo("");

            Intent intent = new Intent(this, NfcTagCreateActivity.class);

            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        }

    }

    public void LoadNdefMessage ( )
    {
        mDbOpenHelper = new NdefDbOpenHelper(this);
        mDbOpenHelper.open();
        String type = new String();
        String info = new String();


        final Cursor cursor = mDbOpenHelper.getAllColumns();
        mNdefMsgCount = 0;
        // Rows are inserted at index 0, so the list ends up in the reverse of the cursor order;
        // ids 1, 2, 3 returned in that order give a list reading 3, 2, 1.
        while(cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            byte[] NdefData = cursor.getBlob ( cursor.getColumnIndex("NdefData"));
            type = cursor.getString ( cursor.getColumnIndex( "NdefType"));
            info = cursor.getString ( cursor.getColumnIndex( "NdefInfo" ));
            // The maximum is taken before parsing, so a row whose blob fails to parse still
            // reserves its id.
            if (mNdefMsgNumber < id ) {
                mNdefMsgNumber = id ;
            }

            try {
                // mNdefMsgCount rises only after the NdefMessage constructor accepts the bytes, so
                // it counts loaded entries rather than database rows.
                mNdefMessageList.add(0, new NdefHistoryMessage ( id, new NdefMessage( NdefData ), type, info ));
                mNdefMsgCount++;
            } catch (Exception e) {
                // skip entries that do not hold a valid NDEF message
            }
        }

        cursor.close();
        mDbOpenHelper.close();
        mDbOpenHelper = null;

    }

    public void AddNdefMessage ( NdefMessage aMsg )
    {
        // Pre-incrementing gives an id one above the largest loaded or added id; after loading ids
        // 1 to 3 the new entry gets 4.
        mNdefMsgNumber++;

        mNdefMessageList.add(0, new NdefHistoryMessage ( mNdefMsgNumber, aMsg ));
        mNdefMsgCount = mNdefMessageList.size();

        // database
        mDbOpenHelper = new NdefDbOpenHelper(this);
        mDbOpenHelper.open();
        // This call passes only the id and the serialized bytes, with no type or info string.
        mDbOpenHelper.insertColumn( mNdefMsgNumber, aMsg.toByteArray());
        mDbOpenHelper.close();
        mDbOpenHelper = null;

        ViewNdefMessageList();
    }

    public void DeleteNdefMessage (  int position  )
    {
        // Positions outside 0 to size-1 are ignored, so a stale callback cannot index past the
        // list.
        if ( position < 0 ) return;

        if ( mNdefMessageList.size() <= position ) return;

        // The database id is read before the entry leaves the list; the row is deleted first, then
        // the list item.
        int delNum = mNdefMessageList.get(position).getmsgId();

        // database
        mDbOpenHelper = new NdefDbOpenHelper(this);
        mDbOpenHelper.open();
        mDbOpenHelper.deleteColumn(delNum);
        mDbOpenHelper.close();
        mDbOpenHelper = null;

        mNdefMessageList.remove( position );
        if ( mNdefMsgCount > 0 ) mNdefMsgCount--;

        ViewNdefMessageList ();
    }

    /**
     * Resets the adapter's data and reattaches it so the ListView shows the list as it is now.
     */
    public void ViewNdefMessageList()
    {
        mAdapter.setData(mNdefMessageList);
        mNDEFListView.setAdapter(mAdapter);
    }

}
