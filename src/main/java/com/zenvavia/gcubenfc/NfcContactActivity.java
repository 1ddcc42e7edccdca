/*
 * Collects a contact's name, phone, email, postal address and website in edit fields and writes
 * them as vCard 2.1 text inside a one-record NDEF MIME message. On create, createNdefMessage
 * copies the fields into the string members, and export2VCard builds _vcardString from them. The
 * result goes to NfcTagCreateActivity through its static setters, with type code 2 and a display
 * label. When onActivityResult gets a PICK_CONTACT_REQUEST result, the retrieveContact methods
 * fill the same edit fields from the picked contact. Each of them looks up the contact id again
 * and stores it in the shared contactID field. The get-contact button only shows a notice.
 */
package com.zenvavia.gcubenfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.nio.charset.Charset;

public class NfcContactActivity extends BaseActivity implements View.OnClickListener {

    ImageView mCreate = null;

    // Variables for Contact
    EditText nameText, numberText, EmailText, AddressText, WebSiteText;
    /**
     * Filled from the edit fields by createNdefMessage; export2VCard reads them, so they must be
     * set before it runs.
     */
    public String _Vcard, _FormatedName, _Name, _NickName, _Number, _Photo, _Email, _SPAddr, _WebSiteAddr;
    private boolean exportPhoto;
    private String contactID;
    public Uri uriContact;

    Context fragmentContext = null;

    /**
     * Holds the last vCard built; empty means no name was entered, and then no message is made.
     */
    String _vcardString = "";

    Button mGetcontact;
    /**
     * Matched in onActivityResult to tell the contact-pick result apart from other results.
     */
    static final int PICK_CONTACT_REQUEST = 1; // The request code

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfctag_contact);

        Prepare_Nfc_Intent();

        mCreate = (ImageView) findViewById(R.id.imageView_Create);
        mCreate.setOnClickListener(this);

        mGetcontact = (Button) findViewById(R.id.ib_getcontact);
        mGetcontact.setOnClickListener(this);

        nameText = (EditText) findViewById(R.id.view_name);
        numberText = (EditText) findViewById(R.id.view_phone);
        EmailText = (EditText) findViewById(R.id.view_email);
        AddressText = (EditText) findViewById(R.id.view_address);
        WebSiteText = (EditText) findViewById(R.id.view_website);

        setMenuListener();

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case (PICK_CONTACT_REQUEST):
                if (resultCode == Activity.RESULT_OK) {
                    // The returned URI points at the chosen contact, and every retrieve method
                    // below queries it again.
                    uriContact = data.getData();

                    // Each call overwrites its edit field and clears it when the contact has no
                    // matching data, so values from an earlier pick do not remain.
                    retrieveContactName();
                    retrieveContactNumber();
                    retrieveContactEmail();
                    retrieveContactStructurePostAddr();
                    retrieveContactWebSite();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_Create: {
                // Null when the name field is empty, in which case nothing is started.
                NdefMessage mNdefMsg = createNdefMessage();

                if (mNdefMsg != null) {
                    NfcTagCreateActivity.SetNdefMessage(mNdefMsg);
                    NfcTagCreateActivity.SetMsgType(2);
                    NfcTagCreateActivity.SetCurrentType("Contact");

                    // The label for the entry prefers the name, then the number, and falls back to
                    // "Unknown".
                    if(!_Name.isEmpty())
                        NfcTagCreateActivity.SetCurrentInfo(_Name);
                    else if(!_Number.isEmpty())
                        NfcTagCreateActivity.SetCurrentInfo(_Number);
                    else
                        NfcTagCreateActivity.SetCurrentInfo("Unknown");

                    Intent i = new Intent(this, NfcTagCreateActivity.class);

                    // Forwards the tag held by the base activity, if any, under the standard NFC
                    // tag extra key.
                    if (mtag != null) {
                        i.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                    }
                    startActivity(i);

                }
                break;
            }
            case R.id.ib_getcontact: {
                // This button does not open the contact picker; it only shows a notice.
                showToast("We have restricted the ability to import contacts. Enter these fields manually.");
                break;
            }
            default:
                break;
        }

    }

    public NdefMessage createNdefMessage() {
        NdefMessage mNdefMessage = null;
        NdefRecord mRecord = null;

        // This is one way of getting the message from the Edittext
        _Name = nameText.getText().toString();
        // The fields are reread on every create, so edits made after a contact pick are included.
        _Number = numberText.getText().toString();
        _Email = EmailText.getText().toString();
        _SPAddr = AddressText.getText().toString();
        _WebSiteAddr = WebSiteText.getText().toString();
        export2VCard();

        if (!_vcardString.isEmpty()) {
            // The vCard is UTF-8 encoded so non-ASCII text is kept. The MIME type text/x-vCard
            // goes in the record type, and the id is empty.
            mRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                    "text/x-vCard".getBytes(), new byte[0],
                    _vcardString.getBytes(Charset.forName("UTF-8")));

            mNdefMessage = new NdefMessage(new NdefRecord[]{mRecord});
        }

        return mNdefMessage;

    }

    public void export2VCard() {

        String vfile = "", NewLine = "\n";

        // A name is required: without it no vCard is built and createNdefMessage returns null.
        if (_Name.isEmpty()) {
            _vcardString = "";
        } else {
            //Base Setting
            vfile = "BEGIN:VCARD" + NewLine;
            vfile += "VERSION:2.1" + NewLine;
            //Name
            vfile += "N:;" + _Name + ";;;" + NewLine;
            vfile += "FN:" + _Name + NewLine;
            //Email
            if (!_Email.isEmpty()) {
                // Optional lines are added only for non-empty fields, in the order email, address,
                // phone, website.
                vfile += "EMAIL;WORK:" + _Email + NewLine;
            }
            //Address
            if (!_SPAddr.isEmpty()) {
                // The whole address text goes into the first ADR component, followed by empty
                // components.
                vfile += "ADR:" + _SPAddr + ";;;;;;;" + NewLine;
            }
            //Number
            if (!_Number.isEmpty()) {
                vfile += "TEL;CELL:" + _Number + NewLine;
            }

            //URL/Website
            if (!_WebSiteAddr.isEmpty()) {
                vfile += "URL:" + _WebSiteAddr + NewLine;
            }

            vfile += "END:VCARD";
            _vcardString = vfile;
        }
    }

    // *************************************************************
    // Selection of Number From Built in Contact Source.
    // *************************************************************
    public void retrieveContactName() {
        // querying contact data store
        Cursor cursor = getContentResolver().query(uriContact, null, null,
                null, null);
        // Stays empty when the cursor has no row, which clears the name field below; only the
        // first row's display name is used.
        String contactName = "";

        if (cursor.moveToFirst()) {
            // DISPLAY_NAME = The display name for the contact.
            contactName = cursor
                    .getString(cursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }

        cursor.close();

        if (contactName != null && !contactName.isEmpty()) {
            nameText.setText(contactName);
        } else {
            nameText.setText("");
        }
    }

    // tricky part - retrieving phone number
    public void retrieveContactNumber() {

        // Looks up the contact's _ID from the picked URI and stores it in contactID, which is
        // shared by all retrieve methods and keys the phone query below.
        Cursor cursorID = getContentResolver().query(uriContact,
                new String[]{ContactsContract.Contacts._ID}, null, null, null);

        if (cursorID.moveToFirst()) {
            contactID = cursorID.getString(cursorID
                    .getColumnIndex(ContactsContract.Contacts._ID));
        }
        cursorID.close();

        // "ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE" - 2
        // "ContactsContract.CommonDataKinds.Phone.TYPE_HOME" - 1
        Cursor cursorPhone = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                new String[]{contactID}, null);

        // Only mobile-type numbers match the query, and only the first one is used; a contact with
        // just a home number leaves the field empty.
        String contactPhone = "";

        if (cursorPhone.moveToFirst()) {
            contactPhone = cursorPhone
                    .getString(cursorPhone
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }

        if (contactPhone != null && !contactPhone.isEmpty()) {
            numberText.setText(contactPhone);
        } else {
            numberText.setText("");
        }

        cursorPhone.close();
    }

    public void retrieveContactEmail() {
        Cursor cursorID = getContentResolver().query(uriContact,
                new String[]{ContactsContract.Contacts._ID}, null, null, null);

        if (cursorID.moveToFirst()) {
            contactID = cursorID.getString(cursorID
                    .getColumnIndex(ContactsContract.Contacts._ID));
        }
        cursorID.close();

        // Email rows of any type match here, and the first row returned fills the field.
        Cursor cursorEmail = getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ? ",
                new String[]{contactID}, null);

        String contactEmail = "";

        if (cursorEmail.moveToFirst()) {
            contactEmail = cursorEmail
                    .getString(cursorEmail
                            .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        }

        if (contactEmail != null && !contactEmail.isEmpty()) {
            EmailText.setText(contactEmail);
        } else {
            EmailText.setText("");
        }

        cursorEmail.close();
    }

    public void retrieveContactWebSite() {
        String Website = "/";

        Cursor cursorID = getContentResolver().query(uriContact,
                new String[]{ContactsContract.Contacts._ID}, null, null, null);

        if (cursorID.moveToFirst()) {
            contactID = cursorID.getString(cursorID
                    .getColumnIndex(ContactsContract.Contacts._ID));
        }
        cursorID.close();

        // Any exception here is caught and logged, for example when no website row exists. The
        // website field is then cleared.
        try {
            // The selection puts contactID inline and matches Data rows whose MIME type is the
            // website item type.
            Cursor cursorWebsite = this
                    .getContentResolver()
                    .query(ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Website.DATA},

                            ContactsContract.Data.CONTACT_ID
                                    + " = "
                                    + contactID
                                    + " AND " + ContactsContract.Data.MIMETYPE + " = 'vnd.android.cursor.item/website'",
                            null, null);

            // On a fresh cursor, moveToNext lands on the first row, the same as moveToFirst.
            cursorWebsite.moveToNext();
            Website = cursorWebsite
                    .getString(cursorWebsite
                            .getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA));

            if (Website != null && !Website.isEmpty()) {
                WebSiteText.setText(Website);
            } else {
                WebSiteText.setText("");
            }

            cursorWebsite.close();
        } catch (Exception e) {
            WebSiteText.setText("");
            System.out.println("this website isnull");
            System.out.println("this exception in website" + e);
        }
    }

    public void retrieveContactStructurePostAddr() {

        String address = "";

        Cursor cursorID = getContentResolver().query(uriContact,
                new String[]{ContactsContract.Contacts._ID}, null, null, null);

        if (cursorID.moveToFirst()) {
            contactID = cursorID.getString(cursorID
                    .getColumnIndex(ContactsContract.Contacts._ID));
        }
        cursorID.close();

        // Reads the formatted address of the first postal-address row for the contact; a contact
        // without one leaves the address field empty.
        Cursor cursorPostalAddr = getContentResolver()
                .query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,

                        new String[]{ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS},

                        ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
                                + " = ? ", new String[]{contactID}, null);

        if (cursorPostalAddr.moveToFirst()) {
            address = cursorPostalAddr
                    .getString(cursorPostalAddr
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
        }

        cursorPostalAddr.close();

        if (address != null && !address.isEmpty()) {
            AddressText.setText(address);
        } else {
            AddressText.setText("");
        }

    }
    // *************************************************************
    // Selection of Number From Built in Contact Source - End.
    // *************************************************************
}
