/*
 * Plain holder whose three public fields are set by the constructor and can still be changed
 * directly by any caller.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

/** An emergency contact in slot serialnumber (1 to 5). */
public class EmergencyContact {

    public int serialnumber;
    public String name;
    public String phone;

    public EmergencyContact(int serialnumber, String name, String phone) {
        this.serialnumber = serialnumber;
        this.name = name;
        this.phone = phone;
    }
}
