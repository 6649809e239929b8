/*
 * Opens the system contact-insert screen, prefilled with the phone number and name from the
 * "phnno" and "name" keys of the JSON parameter.
 */
package com.evratia.mplanet.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AddContact {
    private Activity activity = null;
    private String phnNo = null;
    private String psnNm = null;

    public AddContact(Activity activity) {
        this.activity = activity;
    }

    @SuppressLint("InlinedApi")
	public void execute(JSONObject parameter) {
        try {
            this.phnNo = parameter.getString("phnno");
            this.psnNm = parameter.getString("name");

            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

            intent.putExtra(ContactsContract.Intents.Insert.PHONE, this.phnNo);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, this.psnNm);

            this.activity.startActivity(intent);
        } catch (JSONException e) {
            Log.e(this.getClass().getName(), "JSONException : " + e.getMessage());
        }
    }
}
