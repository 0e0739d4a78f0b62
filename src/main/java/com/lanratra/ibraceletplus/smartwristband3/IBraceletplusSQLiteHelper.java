/*
 * Keeps the app's local records in one SQLite database and offers them as static calls that
 * screens and server jobs make without holding a helper of their own. Every call goes through
 * db(), which uses the helper passed in or lazily builds the shared one on the context set by
 * init, so init must run before the first call with a null helper. Writes upsert where a row has a
 * natural key (running data, sport records, contacts, sync key) and insert otherwise. Reads turn
 * cursors into bean lists and close the cursor in a finally block. Because times are fixed-width
 * text, range filters and orderings are plain string comparisons.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.lanratra.ibraceletplus.smartwristband3.bean.Bar;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItems;
import com.lanratra.ibraceletplus.smartwristband3.bean.BloodPressureItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.DownloadInfoItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.EmergencyContact;
import com.lanratra.ibraceletplus.smartwristband3.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportHistoryItems;
import com.lanratra.ibraceletplus.smartwristband3.bean.UploadSport;
import com.lanratra.ibraceletplus.smartwristband3.bean.heartMaxMinItem;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The app's database "smartwristband3.db": running data (key/value), the bound band, sport and
 * health history, emergency contacts, the server sync key and the history download tasks.
 * The data methods are static and take the helper first; a null helper (and the methods without
 * one) use one shared helper opened on the application context.
 * Times are stored as "yyyy-MM-dd HH:mm:ss", so they compare as text.
 */
public class IBraceletplusSQLiteHelper extends SQLiteOpenHelper {

    /**
     * Set by init. The shared helper is built on it, so it must be set before any call that passes
     * a null helper.
     */
    private static Context appContext;
    /**
     * Built lazily by db(), and closed and dropped by init so that the next call reopens it on the
     * new context.
     */
    private static IBraceletplusSQLiteHelper sharedHelper;

    public IBraceletplusSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /** The context the shared helper opens on; handed in by the Application (once per process). */
    public static synchronized void init(Context context) {
        // Keeping the application context rather than the caller's means the shared helper never
        // holds an Activity alive.
        appContext = context.getApplicationContext();
        // Closing the old shared helper makes the next db() call rebuild it on the new context
        // instead of reusing the old one.
        if (sharedHelper != null) {
            sharedHelper.close();
            sharedHelper = null;
        }
    }

    /**
     * Synchronized on the class so that two threads arriving first together build only one shared
     * helper. getWritableDatabase opens the file, creating it through onCreate on first use, and
     * SQLiteOpenHelper caches the open handle, so repeated calls reuse it.
     */
    private static synchronized SQLiteDatabase db(IBraceletplusSQLiteHelper helper) {
        if (helper == null) {
            if (sharedHelper == null) {
                // Version 1 matches the schema in onCreate; raising it would call onUpgrade, which
                // changes nothing.
                sharedHelper = new IBraceletplusSQLiteHelper(appContext, "smartwristband3.db", null, 1);
            }
            helper = sharedHelper;
        }
        return helper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file is first created. Making name the primary key lets
        // addRunningData replace a value just by inserting it.
        db.execSQL("CREATE TABLE running_data (name TEXT PRIMARY KEY, value TEXT)");
        // The AUTOINCREMENT id gives binding order, and getBleDeviceInfo takes the highest id.
        db.execSQL("CREATE TABLE device_info (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT,"
                + " type TEXT)");
        // The upload and googlefit columns default to 0, so every new record is returned by
        // getNotUploaded until setFlag marks it.
        db.execSQL("CREATE TABLE sport_history (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, macid TEXT,"
                + " step INTEGER, distance INTEGER, calorie INTEGER, heartrate INTEGER, timezone TEXT,"
                + " timestamp INTEGER, type INTEGER, duration INTEGER, adddate TEXT,"
                + " upload INTEGER DEFAULT 0, googlefit INTEGER DEFAULT 0)");
        // The index serves the uid/macid/adddate filters of getSportHistory and the update lookup
        // in addSportHistoryData.
        db.execSQL("CREATE INDEX sport_history_time ON sport_history (uid, macid, adddate)");
        // shrinkvalue holds the second number of a reading, which the blood-pressure statistics
        // read alongside value.
        db.execSQL("CREATE TABLE health_data_history (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT,"
                + " macid TEXT, type INTEGER, value REAL, shrinkvalue REAL, adddate TEXT)");
        // The composite key allows one contact per slot per user and band; insertEmergencyContact
        // relies on it to replace a contact.
        db.execSQL("CREATE TABLE emergency_contact (uid TEXT, macid TEXT, serialnumber INTEGER, name TEXT,"
                + " phone TEXT, PRIMARY KEY (uid, macid, serialnumber))");
        // One sync key per user, so insertServerDataKey overwrites it.
        db.execSQL("CREATE TABLE server_data_key (uid TEXT PRIMARY KEY, synckey INTEGER)");
        // A task counts as unfinished while currentkey < targetkey, which is the filter
        // getDownloadData applies.
        db.execSQL("CREATE TABLE download_task (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT,"
                + " currentkey INTEGER, targetkey INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only version.
    }

    /**
     * Current time in the device's default time zone, in the stored text format.
     */
    private static String now() {
        return format(System.currentTimeMillis());
    }

    /**
     * A new SimpleDateFormat is made on each call because one instance is not safe to share across
     * threads. The fixed-width, zero-padded fields make text order equal time order.
     */
    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    // ---- running data: a key/value store ----

    public static String getRunningData(IBraceletplusSQLiteHelper helper, String key, String defaultValue) {
        // Both a missing row and a NULL value yield defaultValue.
        Cursor c = db(helper).rawQuery("SELECT value FROM running_data WHERE name = ?", new String[] {key});
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : defaultValue;
        } finally {
            c.close();
        }
    }

    public static void addRunningData(IBraceletplusSQLiteHelper helper, String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("name", key);
        cv.put("value", value);
        // CONFLICT_REPLACE on the name primary key turns the insert into an upsert: the old row is
        // deleted and the new one written.
        db(helper).insertWithOnConflict("running_data", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---- the bound band (one at a time) ----

    /** Binds the band: it replaces the one bound before. */
    public static void insertDeviceInfoData(IBraceletplusSQLiteHelper helper, String deviceName, String address,
            String deviceType) {
        SQLiteDatabase db = db(helper);
        // The delete and the insert run in one transaction, so a reader never sees the gap between
        // them, and a failed insert keeps the old binding.
        db.beginTransaction();
        try {
            db.delete("device_info", null, null);
            ContentValues cv = new ContentValues();
            cv.put("name", deviceName);
            cv.put("address", address);
            cv.put("type", deviceType);
            db.insert("device_info", null, cv);
            // Without this mark, endTransaction rolls back both the delete and the insert.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Unbinds the band with this address; an empty address unbinds any. */
    public static void deleteDeviceInfoData(IBraceletplusSQLiteHelper helper, String address) {
        // A null or empty address clears the whole table.
        if (address == null || address.length() == 0) {
            db(helper).delete("device_info", null, null);
        } else {
            db(helper).delete("device_info", "address = ?", new String[] {address});
        }
    }

    public static BleDeviceItems getBindedDevices(IBraceletplusSQLiteHelper helper) {
        BleDeviceItems items = new BleDeviceItems();
        // Rows come in id order, i.e. binding order. Since insertDeviceInfoData keeps a single
        // row, the map normally holds one entry, keyed by that row's id.
        Cursor c = db(helper).rawQuery("SELECT id, name, address FROM device_info ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                // Only name and address come from the table; the remaining constructor arguments
                // are fixed constants.
                items.getAllItems().put(c.getInt(0), new BleDeviceItem(c.getString(1), c.getString(2), "", "", 0,
                        "power watch"));
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** The bound band; never null: with none bound, its name and address are null. */
    public static BleDeviceItem getBleDeviceInfo(IBraceletplusSQLiteHelper helper) {
        // Highest id first with LIMIT 1, so if more than one row exists the latest binding wins.
        Cursor c = db(helper).rawQuery("SELECT name, address FROM device_info ORDER BY id DESC LIMIT 1", null);
        try {
            if (c.moveToFirst()) {
                return new BleDeviceItem(c.getString(0), c.getString(1), "", "", 0, "power watch");
            }
            // Callers test for the null address to learn that no band is bound.
            return new BleDeviceItem(null, null, "", "", 0, "power watch");
        } finally {
            c.close();
        }
    }

    // ---- sport history: step, sport and sleep records (type 12 = sleep, step = its level) ----

    /**
     * Stores a record (from the band or the server). A record of the same user, band, type and
     * time is updated in place, keeping its upload flags.
     */
    public static void addSportHistoryData(IBraceletplusSQLiteHelper helper, String uid, String macid, int step,
            int distance, int calorie, int heartrate, String timezone, long timestamp, int type, int duration,
            String adddate) {
        // cv holds only the measured fields at first, so the update leaves uid, macid, type,
        // adddate and both upload flags unchanged.
        ContentValues cv = new ContentValues();
        cv.put("step", step);
        cv.put("distance", distance);
        cv.put("calorie", calorie);
        cv.put("heartrate", heartrate);
        cv.put("timezone", timezone);
        cv.put("timestamp", timestamp);
        cv.put("duration", duration);
        SQLiteDatabase db = db(helper);
        String[] key = {uid, macid, String.valueOf(type), adddate};
        // update returns the number of rows changed. A result of 0 means no record has this key,
        // so the key columns are added and a new row is inserted, with its upload flags defaulting
        // to 0. For example, receiving the same step record twice updates one row instead of
        // adding a second.
        if (db.update("sport_history", cv, "uid = ? AND macid = ? AND type = ? AND adddate = ?", key) == 0) {
            cv.put("uid", uid);
            cv.put("macid", macid);
            cv.put("type", type);
            cv.put("adddate", adddate);
            db.insert("sport_history", null, cv);
        }
    }

    public static SportHistoryItems getSportHistory(IBraceletplusSQLiteHelper helper, String table, String uid,
            String macid, int type, String begin, String end) {
        return getSportHistory(helper, table, uid, macid, new int[] {type}, begin, end);
    }

    /** Records from begin to end (both included); an empty types array means every type. */
    public static SportHistoryItems getSportHistory(IBraceletplusSQLiteHelper helper, String table, String uid,
            String macid, int[] types, String begin, String end) {
        // Both bounds are inclusive text comparisons, so an end of the form "yyyy-MM-dd 23:59:59"
        // covers the whole day.
        StringBuilder where = new StringBuilder("uid = ? AND macid = ? AND adddate >= ? AND adddate <= ?");
        // Four fixed arguments come first, followed by one per type.
        String[] args = new String[4 + types.length];
        args[0] = uid;
        args[1] = macid;
        args[2] = begin;
        args[3] = end;
        // Adds one placeholder per type. For types {1, 12} the clause ends " AND type IN (?, ?)"
        // with args[4] = "1" and args[5] = "12".
        for (int i = 0; i < types.length; i++) {
            where.append(i == 0 ? " AND type IN (?" : ", ?");
            args[4 + i] = String.valueOf(types[i]);
        }
        // The closing parenthesis is added only if the loop opened one. An empty array adds no
        // type filter.
        if (types.length > 0) {
            where.append(")");
        }
        SportHistoryItems items = new SportHistoryItems();
        // table is placed into the SQL as a name, not bound as an argument. Sorting by adddate
        // then type keeps equal times together and in type order.
        Cursor c = db(helper).query(table, new String[] {"adddate", "type", "step", "distance", "calorie",
                "heartrate"}, where.toString(), args, null, null, "adddate, type");
        try {
            while (c.moveToNext()) {
                String time = c.getString(0);
                // The map is keyed by time. A later record at the same time gets its type appended
                // so it does not overwrite the first: rows at time T with types 1 and 12 are keyed
                // "T" and "T 12".
                if (items.getAlHistoryItem().containsKey(time)) {
                    time = time + " " + c.getInt(1);
                }
                items.getAlHistoryItem().put(time, new SportHistoryItem(c.getInt(1), c.getInt(2), c.getInt(3),
                        c.getInt(4), c.getInt(5)));
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** The day's ("yyyy-MM-dd") sums of one type's records. */
    public static SportHistoryItem getSportHistoryByDate(IBraceletplusSQLiteHelper helper, String uid,
            String macid, String date, int type) {
        // substr(adddate, 1, 10) takes the date part. TOTAL gives 0.0 rather than NULL when
        // nothing matches, so an empty day sums to 0. MAX gives NULL in that case, which getInt
        // reads as 0.
        Cursor c = db(helper).rawQuery("SELECT TOTAL(step), TOTAL(distance), TOTAL(calorie), MAX(heartrate)"
                + " FROM sport_history WHERE uid = ? AND macid = ? AND type = ? AND substr(adddate, 1, 10) = ?",
                new String[] {uid, macid, String.valueOf(type), date});
        try {
            // An aggregate query with no GROUP BY always returns one row, so moveToFirst succeeds
            // even when no record matches.
            c.moveToFirst();
            return new SportHistoryItem(type, c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3));
        } finally {
            c.close();
        }
    }

    /** Records of this user and band not yet uploaded to the member server. */
    public static ArrayList<UploadSport> getNoUploadData(String uid, String macid) {
        return getNotUploaded("upload", uid, macid);
    }

    /** Records of this user and band not yet uploaded to Google Fit. */
    public static ArrayList<UploadSport> getNoUploadDataToGoogleFit(String uid, String macid) {
        return getNotUploaded("googlefit", uid, macid);
    }

    private static ArrayList<UploadSport> getNotUploaded(String flag, String uid, String macid) {
        ArrayList<UploadSport> list = new ArrayList<UploadSport>();
        // flag is one of two column names fixed by the callers and joined into the SQL.
        // substr(adddate, 1, 16) cuts the time to "yyyy-MM-dd HH:mm" for upload. This query always
        // runs on the shared helper.
        Cursor c = db(null).rawQuery("SELECT id, substr(adddate, 1, 16), timestamp, step, calorie, heartrate,"
                + " distance, type FROM sport_history WHERE " + flag + " = 0 AND uid = ? AND macid = ?"
                + " ORDER BY adddate", new String[] {uid, macid});
        try {
            while (c.moveToNext()) {
                list.add(new UploadSport(c.getInt(0), c.getString(1), c.getLong(2), c.getInt(3), c.getInt(4),
                        c.getInt(5), c.getInt(6), c.getInt(7)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Sets the member-server upload flag of record id (1 = uploaded). */
    public static void updateSportHistoryId(IBraceletplusSQLiteHelper helper, String table, int id, int flag) {
        setFlag(helper, table, "upload", id, flag);
    }

    /** Sets the Google Fit upload flag of record id (1 = uploaded). */
    public static void updateSportHistoryGoogleFitById(IBraceletplusSQLiteHelper helper, String table, int id,
            int flag) {
        setFlag(helper, table, "googlefit", id, flag);
    }

    private static void setFlag(IBraceletplusSQLiteHelper helper, String table, String flag, int id, int value) {
        ContentValues cv = new ContentValues();
        cv.put(flag, value);
        // The matching row is found by id alone, in whichever table the caller names.
        db(helper).update(table, cv, "id = ?", new String[] {String.valueOf(id)});
    }

    // ---- health history: type 1 heart rate, 4 blood pressure, 20 weight ----

    /** Stores a reading taken now. */
    public static void insertHealthDataHistoryInfo(IBraceletplusSQLiteHelper helper, int value, int shrinkvalue,
            int type, String uid, String macid) {
        // The reading is stamped with the current time, not the time it was measured.
        insertHealth(helper, uid, macid, type, value, shrinkvalue, now());
    }

    /** Stores a weight (kg) of the user, with no band, at the given time. */
    public static void insertHealthDataHistoryInfoByUserWeight(IBraceletplusSQLiteHelper helper, float value,
            float shrinkvalue, long timeMillis, int type, String uid) {
        // macid is stored as "", so these rows match only queries that filter on uid alone, such
        // as getWeightDataHistoryInfos, or that pass a macid of "".
        insertHealth(helper, uid, "", type, value, shrinkvalue, format(timeMillis));
    }

    private static void insertHealth(IBraceletplusSQLiteHelper helper, String uid, String macid, int type,
            float value, float shrinkvalue, String adddate) {
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("macid", macid);
        cv.put("type", type);
        // int readings passed in by insertHealthDataHistoryInfo arrive widened to float and are
        // stored as REAL.
        cv.put("value", value);
        cv.put("shrinkvalue", shrinkvalue);
        cv.put("adddate", adddate);
        db(helper).insert("health_data_history", null, cv);
    }

    /** All readings of a type, newest first. */
    public static ArrayList<HealthDataHistoryInfoItem> getHealthDataHistoryInfos(IBraceletplusSQLiteHelper helper,
            int type, String uid, String macid) {
        // id DESC breaks ties between readings stored within the same second.
        return getHealth(helper, "uid = ? AND macid = ? AND type = ?", new String[] {uid, macid,
                String.valueOf(type)}, "adddate DESC, id DESC");
    }

    /** The readings of a type from begin to end, oldest first (the last is the newest). */
    public static ArrayList<HealthDataHistoryInfoItem> getHealthDataHistoryInfosRecent(
            IBraceletplusSQLiteHelper helper, int type, String uid, String macid, String begin, String end) {
        return getHealth(helper, "uid = ? AND macid = ? AND type = ? AND adddate >= ? AND adddate <= ?",
                new String[] {uid, macid, String.valueOf(type), begin, end}, "adddate, id");
    }

    private static ArrayList<HealthDataHistoryInfoItem> getHealth(IBraceletplusSQLiteHelper helper, String where,
            String[] args, String order) {
        ArrayList<HealthDataHistoryInfoItem> list = new ArrayList<HealthDataHistoryInfoItem>();
        // The column order here fixes the getFloat/getString indexes used below.
        Cursor c = db(helper).query("health_data_history", new String[] {"value", "shrinkvalue", "adddate"}, where,
                args, null, null, order);
        try {
            while (c.moveToNext()) {
                list.add(new HealthDataHistoryInfoItem(c.getFloat(0), c.getFloat(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Average, minimum and maximum of the readings (above 0) of a type from begin to end. */
    public static heartMaxMinItem getHealthDataHistoryInfosByDay(IBraceletplusSQLiteHelper helper, int type,
            String uid, String macid, String begin, String end) {
        heartMaxMinItem item = new heartMaxMinItem();
        // With no matching readings, AVG, MIN and MAX are NULL and getInt reads them as 0. ROUND
        // runs before getInt truncates: readings 70 and 71 average 70.5, which rounds to 71.
        Cursor c = healthStatistics(helper, "ROUND(AVG(value)), MIN(value), MAX(value)", type, uid, macid, begin,
                end);
        try {
            if (c.moveToFirst()) {
                item.average = c.getInt(0);
                item.min = c.getInt(1);
                item.max = c.getInt(2);
            }
        } finally {
            c.close();
        }
        return item;
    }

    /** Highest and lowest systolic and diastolic readings of a type from begin to end. */
    public static BloodPressureItem getHealthDataBloodPressureHistoryInfosByDay(IBraceletplusSQLiteHelper helper,
            int type, String uid, String macid, String begin, String end) {
        BloodPressureItem item = new BloodPressureItem();
        // All four aggregates come from the same filtered rows, so a reading with shrinkvalue but
        // value 0 is excluded from both pairs.
        Cursor c = healthStatistics(helper, "MAX(value), MIN(value), MAX(shrinkvalue), MIN(shrinkvalue)", type,
                uid, macid, begin, end);
        try {
            if (c.moveToFirst()) {
                item.valueMax = c.getInt(0);
                item.valueMin = c.getInt(1);
                item.shrinkvalueMax = c.getInt(2);
                item.shrinkvalueMin = c.getInt(3);
            }
        } finally {
            c.close();
        }
        return item;
    }

    private static Cursor healthStatistics(IBraceletplusSQLiteHelper helper, String columns, int type, String uid,
            String macid, String begin, String end) {
        // value > 0 drops readings stored as 0 so they do not pull down the minimum or the
        // average. For example, readings 0, 70 and 80 give a minimum of 70 and an average of 75.
        return db(helper).rawQuery("SELECT " + columns + " FROM health_data_history WHERE uid = ? AND macid = ?"
                + " AND type = ? AND value > 0 AND adddate >= ? AND adddate <= ?",
                new String[] {uid, macid, String.valueOf(type), begin, end});
    }

    /** The user's weights (kg), newest first. */
    public static ArrayList<Bar> getWeightDataHistoryInfos(IBraceletplusSQLiteHelper helper, int type, String uid) {
        ArrayList<Bar> list = new ArrayList<Bar>();
        // The filter uses only type and uid, so weights stored under any macid are returned,
        // including the "" rows from insertHealthDataHistoryInfoByUserWeight.
        Cursor c = db(helper).rawQuery("SELECT id, value, adddate FROM health_data_history WHERE type = ?"
                + " AND uid = ? ORDER BY adddate DESC, id DESC", new String[] {String.valueOf(type), uid});
        try {
            while (c.moveToNext()) {
                // The row id is carried in the Bar so that deleteWeightDataHistoryInfos can later
                // remove exactly this reading.
                list.add(new Bar(c.getInt(0), c.getFloat(1), c.getString(2), 0xFFFFFFFF));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static void deleteWeightDataHistoryInfos(IBraceletplusSQLiteHelper helper, int id, int type, String uid) {
        // The type and uid conditions mean an id belonging to another user or another type deletes
        // nothing.
        db(helper).delete("health_data_history", "id = ? AND type = ? AND uid = ?", new String[] {
                String.valueOf(id), String.valueOf(type), uid});
    }

    // ---- emergency contacts: slots 1 to 5 per user and band ----

    /** Stores the contact in its slot, replacing the one there. */
    public static void insertEmergencyContact(IBraceletplusSQLiteHelper helper, String uid, String macid,
            int serialnumber, String name, String phone) {
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("macid", macid);
        cv.put("serialnumber", serialnumber);
        cv.put("name", name);
        cv.put("phone", phone);
        // Replacing on the (uid, macid, serialnumber) key overwrites the contact already in that
        // slot.
        db(helper).insertWithOnConflict("emergency_contact", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static ArrayList<EmergencyContact> getEmergencyContactInfos(IBraceletplusSQLiteHelper helper, String uid,
            String macid) {
        ArrayList<EmergencyContact> list = new ArrayList<EmergencyContact>();
        // Ordered by slot number, so empty slots simply leave gaps in the list.
        Cursor c = db(helper).rawQuery("SELECT serialnumber, name, phone FROM emergency_contact WHERE uid = ?"
                + " AND macid = ? ORDER BY serialnumber", new String[] {uid, macid});
        try {
            while (c.moveToNext()) {
                list.add(new EmergencyContact(c.getInt(0), c.getString(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static void deleteEmergencyContact(IBraceletplusSQLiteHelper helper, String uid, String macid,
            int serialnumber) {
        db(helper).delete("emergency_contact", "uid = ? AND macid = ? AND serialnumber = ?", new String[] {uid,
                macid, String.valueOf(serialnumber)});
    }

    // ---- server sync key and history download tasks ----

    /** The user's server sync key that the local data has reached; 0 before any. */
    public static int getServerDataDownKey(IBraceletplusSQLiteHelper helper, String uid) {
        // A user with no stored key gets 0.
        Cursor c = db(helper).rawQuery("SELECT synckey FROM server_data_key WHERE uid = ?", new String[] {uid});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public static void insertServerDataKey(IBraceletplusSQLiteHelper helper, String uid, int key) {
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("synckey", key);
        // Replacing on the uid primary key keeps a single key per user.
        db(helper).insertWithOnConflict("server_data_key", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void insertDownloadTask(String uid, int currentkey, int targetkey) {
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("currentkey", currentkey);
        cv.put("targetkey", targetkey);
        // Always uses the shared helper and adds a new row on every call; nothing merges tasks for
        // the same range.
        db(null).insert("download_task", null, cv);
    }

    /** The user's download tasks not yet finished. */
    public static ArrayList<DownloadInfoItem> getDownloadData(String uid) {
        ArrayList<DownloadInfoItem> list = new ArrayList<DownloadInfoItem>();
        // currentkey < targetkey leaves out finished tasks, so a task drops out once
        // updateDownloadTask raises its currentkey to the target.
        Cursor c = db(null).rawQuery("SELECT id, currentkey, targetkey FROM download_task WHERE uid = ?"
                + " AND currentkey < targetkey ORDER BY id", new String[] {uid});
        try {
            while (c.moveToNext()) {
                list.add(new DownloadInfoItem(c.getInt(0), c.getInt(1), c.getInt(2)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Records how far task taskId has downloaded. */
    public static void updateDownloadTask(String uid, int taskId, int syncKey) {
        ContentValues cv = new ContentValues();
        cv.put("currentkey", syncKey);
        // Matching on uid as well means a task id belonging to another user is left unchanged.
        db(null).update("download_task", cv, "id = ? AND uid = ?", new String[] {String.valueOf(taskId), uid});
    }

    // ---- export ----

    /**
     * Writes a table to "smartwristband3/export/<table>.csv" in the app's external storage; run on
     * a worker thread. The caller's public ProgressDialog "progressDialog" (MainActivity's
     * exportTable), when it has one, shows the rows written and is closed at the end.
     */
    public void getTable(String tableName, Context context) {
        // The dialog is found by reflection on the caller and is null when the caller has none.
        final ProgressDialog dialog = progressDialogOf(context);
        // Progress updates are posted to the main looper because this method runs on a worker
        // thread and the dialog must be updated on the UI thread.
        Handler ui = new Handler(Looper.getMainLooper());
        // If the returned path is empty, nothing is written, but the finally block still closes
        // the cursor and dismisses the dialog.
        String dir = SysUtils.createSDCardDir("/smartwristband3/export");
        // Reads through this instance's own database, not the shared helper.
        Cursor c = getReadableDatabase().query(tableName, null, null, null, null, null, null);
        try {
            if (dir.length() != 0) {
                // Copied into a final local so the posted Runnable can capture it.
                final int rows = c.getCount();
                ui.post(new Runnable() {
                    public void run() {
                        if (dialog != null) {
                            dialog.setMax(rows);
                        }
                    }
                });
                Writer out = new FileWriter(dir + "/" + tableName + ".csv");
                try {
                    writeCsvLine(out, c.getColumnNames());
                    // The array is reused for every row because all rows have the same columns.
                    String[] values = new String[c.getColumnCount()];
                    while (c.moveToNext()) {
                        for (int i = 0; i < values.length; i++) {
                            // getString returns the text of any column type. A NULL gives null,
                            // which writeCsvLine writes as an empty field.
                            values[i] = c.getString(i);
                        }
                        writeCsvLine(out, values);
                        // getPosition is 0-based, so after the third row this posts 3.
                        final int written = c.getPosition() + 1;
                        ui.post(new Runnable() {
                            public void run() {
                                if (dialog != null) {
                                    dialog.setProgress(written);
                                }
                            }
                        });
                    }
                } finally {
                    // The file is closed even when a write fails. The IOException is caught below,
                    // and the dialog is still dismissed.
                    out.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            c.close();
            // Posted after all the progress updates; the Handler runs them in order, so the
            // dismiss comes last.
            ui.post(new Runnable() {
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    private static ProgressDialog progressDialogOf(Context context) {
        try {
            // getField finds only public fields, inherited ones included. A missing field, or a
            // value of another type, yields null and the export runs without progress.
            Object dialog = context.getClass().getField("progressDialog").get(context);
            return dialog instanceof ProgressDialog ? (ProgressDialog) dialog : null;
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * A field that contains a comma, quote or newline is wrapped in quotes with its inner quotes
     * doubled: 5,3 becomes "5,3" and say "hi" becomes "say ""hi""". A comma separates fields and
     * each line ends with \n.
     */
    private static void writeCsvLine(Writer out, String[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            String value = values[i] == null ? "" : values[i];
            if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            out.write(i == 0 ? value : "," + value);
        }
        out.write("\n");
    }
}
