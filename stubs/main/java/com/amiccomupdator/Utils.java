/*
 * Stand-in for the AMICCOM BLE OTA updater library (com.amiccomupdator), which no package
 * registry serves: the update commands written to the band. The library's own byte layout is
 * not public, so these are this stand-in's own short commands in the same roles: one command
 * byte 0x09 with a sub-command for the OTA command characteristic, and a start request for the
 * 3-byte and 7-byte code-update services.
 */
package com.amiccomupdator;

public class Utils {

    /** Asks the band for its customer version; the first step of an update. */
    public static byte[] Request_Customer_Version() {
        return new byte[] {0x09, 0x00};
    }

    /** Asks the band to restart into its updater. */
    public static byte[] Request_Update_Start() {
        return new byte[] {0x09, 0x01};
    }

    /** Tells the band that the update is abandoned. */
    public static byte[] Request_Abort_Alert() {
        return new byte[] {0x09, 0x02};
    }

    public static byte[] Update_Code_Start_Request_Command_3Bytes() {
        return new byte[] {0x01, 0x00, 0x00};
    }

    /** codeType, the two bytes of the image's line count, and its flags, as read from the image header. */
    public static byte[] Update_Code_Start_Request_Command_7Bytes(byte codeType, byte[] totalLine, byte flags) {
        return new byte[] {0x02, codeType, totalLine[0], totalLine[1], flags, 0x00, 0x00};
    }

    /** The bytes as upper-case hex pairs separated by spaces, e.g. "0A 1B". */
    public static String byteArray2String(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }
}
