/*
 * Phone number field whose end icon starts a contact pick. A tap that ends over the right padding
 * asks for the contacts permission through the enclosing fragment, or starts the phone picker
 * through it. The screen must pass its activity and permission results to handleActivityResult and
 * handlePermissionsResult, which match them by the two request codes. A permission grant starts
 * the picker again.
 */
package ru.lanmezo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.content.Context;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Phone number field; a tap on its end icon picks the number from the contacts.
 * The screen hands its activity and permission results on to it.
 */
public class PhoneEdit extends AppCompatEditText {
    static final int PICK_CONTACT = 0x5101;
    static final int DO_PERMISSION = 0x5102;

    public PhoneEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_stat_phone, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getTotalPaddingRight()) {
            pickContact();
            return true;
        }
        return super.onTouchEvent(event);
    }

    void pickContact() {
        // The field must sit inside a fragment's view, because findFragment throws when it has
        // none.
        Fragment fragment = FragmentManager.findFragment(this);
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Returns without picking; handlePermissionsResult restarts pickContact once the
            // permission is granted.
            fragment.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, DO_PERMISSION);
            return;
        }
        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_CONTACT);
    }

    /**
     * Returns true for any PICK_CONTACT result, cancelled ones included, so the caller knows the
     * result was consumed.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_CONTACT)
            return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Cursor cursor = getContext().getContentResolver().query(data.getData(),
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null) {
                // Keeps only '+' and digits, so "+7 (912) 345-67-89" becomes "+79123456789".
                if (cursor.moveToFirst())
                    setText(cursor.getString(0).replaceAll("[^+0-9]", ""));
                cursor.close();
            }
        }
        return true;
    }

    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, since pickContact asks for a single permission.
        if (requestCode == DO_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            pickContact();
    }
}
