/*
 * Edits up to five emergency contacts, stored by the current user id and by the connected device's
 * address with colons removed. onCreate opens its own database helper and reads both keys;
 * initView then fills fixed name and phone slots 1 to 5 from the stored list. Saving writes each
 * slot back through updateContactInfo, shows a toast and closes the screen.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.EmergencyContact;

import java.util.ArrayList;

public class EmergencyContactActivity extends BleFragmentActivity implements View.OnClickListener {

    private LinearLayout save_layout;

    private ArrayList<EmergencyContact> emergencyContactArrayList;
    /**
     * Both keep their initial values when no user id is stored or the device address is null.
     */
    private String uid = "";
    private String macid = "";
    private TextView name1, name2, name3, name4, name5;
    private TextView phone1, phone2, phone3, phone4, phone5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_emergency_contact);
        bStopService = false;
        // Assigns a new helper for smartwristband3.db to the inherited field before any query on
        // this screen uses it.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(EmergencyContactActivity.this, "smartwristband3.db", null, 1);
        findViewById(R.id.llBack).setOnClickListener(this);
        save_layout = (LinearLayout) findViewById(R.id.save_layout);
        save_layout.setOnClickListener(this);
        uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
        BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);

        if (deviceItem.getBleDeviceAddress() != null) {
            // For example, AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
            macid = deviceItem.getBleDeviceAddress().replaceAll(":", "");
        }

        // initView must run after uid and macid are set, because it queries contacts by both.
        initView();
    }

    private void initView() {
        name1 = (TextView) findViewById(R.id.name1);
        name2 = (TextView) findViewById(R.id.name2);
        name3 = (TextView) findViewById(R.id.name3);
        name4 = (TextView) findViewById(R.id.name4);
        name5 = (TextView) findViewById(R.id.name5);
        phone1 = (TextView) findViewById(R.id.phone1);
        phone2 = (TextView) findViewById(R.id.phone2);
        phone3 = (TextView) findViewById(R.id.phone3);
        phone4 = (TextView) findViewById(R.id.phone4);
        phone5 = (TextView) findViewById(R.id.phone5);
        emergencyContactArrayList = IBraceletplusSQLiteHelper.getEmergencyContactInfos(iBraceletplusHelper, uid, macid);

        // With no stored contacts, every slot keeps the text from the layout.
        if (emergencyContactArrayList.size() == 0)
            return;
        for (int i = 0; i < emergencyContactArrayList.size(); i++) {
            EmergencyContact emergencyContact = emergencyContactArrayList.get(i);
            // serialnumber picks the slot; values outside 1 to 5 are ignored, and when two entries
            // share a number the later one in the list wins.
            switch (emergencyContact.serialnumber) {
                case 1:
                    name1.setText(emergencyContact.name);
                    phone1.setText(emergencyContact.phone);
                    break;
                case 2:
                    name2.setText(emergencyContact.name);
                    phone2.setText(emergencyContact.phone);
                    break;
                case 3:
                    name3.setText(emergencyContact.name);
                    phone3.setText(emergencyContact.phone);
                    break;
                case 4:
                    name4.setText(emergencyContact.name);
                    phone4.setText(emergencyContact.phone);
                    break;
                case 5:
                    name5.setText(emergencyContact.name);
                    phone5.setText(emergencyContact.phone);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llBack:
                finish();
                break;
            case R.id.save_layout:
                // All five slots are written on every save, whether or not they changed.
                updateContactInfo(1, name1, phone1);
                updateContactInfo(2, name2, phone2);
                updateContactInfo(3, name3, phone3);
                updateContactInfo(4, name4, phone4);
                updateContactInfo(5, name5, phone5);
                // The toast and finish follow without checking the results of the inserts or
                // deletes.
                Toast.makeText(EmergencyContactActivity.this, getResources().getString(R.string.save_tip), Toast.LENGTH_SHORT).show();
                EmergencyContactActivity.this.finish();
                break;
        }
    }

    /**
     * A non-empty phone stores the slot, even with an empty name; an empty phone deletes the
     * slot's stored entry, so clearing the phone is how a contact is removed.
     */
    private void updateContactInfo(int serialnumber, TextView name, TextView phone) {
        if (phone.getText().toString().length() > 0) {
            IBraceletplusSQLiteHelper.insertEmergencyContact(iBraceletplusHelper, uid, macid, serialnumber,
                    name.getText().toString(), phone.getText().toString());
        } else {
            IBraceletplusSQLiteHelper.deleteEmergencyContact(iBraceletplusHelper, uid, macid, serialnumber);
        }
    }
}
