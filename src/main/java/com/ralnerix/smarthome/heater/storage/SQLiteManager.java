/*
 * Stores telemetry audit events in one SQLite table and returns them newest first. getInstance
 * keeps one shared helper. insertEvent writes one row, getEvents reads rows in descending Id order
 * with an optional limit, and removeEvents deletes the same newest rows. A read of N followed by a
 * removal of N therefore drops exactly the rows read if nothing is inserted in between.
 */
package com.ralnerix.smarthome.heater.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralnerix.smart.heater.database.data.TelemetryAuditEvent;

import java.util.ArrayList;
import java.util.List;

public class SQLiteManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "TelemetryDB";
    private static final int DATABASE_VERSION = 1;
    /**
     * Created by the first getInstance call, using that call's Context; later Contexts are
     * ignored.
     */
    private static SQLiteManager manager;

    private SQLiteManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static SQLiteManager getInstance(Context context) {
        if (manager == null) {
            manager = new SQLiteManager(context);
        }

        return manager;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Id INTEGER PRIMARY KEY aliases the rowid, so SQLite assigns Ids when an insert omits Id,
        // and the Id order is what getEvents and removeEvents sort on.
        db.execSQL("CREATE TABLE IF NOT EXISTS AppTelemetryEvent\n" +
                "\t(Id INTEGER PRIMARY KEY,\n" +
                "\tUserId INTEGER NOT NULL,\n" +
                "\tData TEXT,\n" +
                "\tTypeId INTEGER NOT NULL,\n" +
                "\tSeverity INTEGER NOT NULL,\n" +
                "\tDate INTEGER NOT NULL,\n" +
                "\tDeviceId INTEGER)".toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void insertEvent(TelemetryAuditEvent event) {
        insertEvent(event.data(), event.userId(), event.eventType(), event.severity(), event.date(), event.deviceId());
    }

    public void insertEvent(String data, long userId, long typeId, long severity, long date, Long deviceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Data", data);
        values.put("UserId", userId);
        values.put("TypeId", typeId);
        values.put("Severity", severity);
        values.put("Date", date);
        // A null deviceId is stored as SQL NULL, the only column here that allows it.
        values.put("DeviceId", deviceId);

        db.insert("AppTelemetryEvent", null, values);
    }

    public List<TelemetryAuditEvent> getEvents() {
        // A limit of 0 adds no LIMIT clause, so every row is returned.
        return getEvents(0);
    }

    public List<TelemetryAuditEvent> getEvents(int limit) {
        ArrayList<TelemetryAuditEvent> events = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        try {
            String queryStmt = "SELECT Id, Data, TypeId, Severity, Date, DeviceId, UserId FROM AppTelemetryEvent ORDER BY Id DESC";
            // Only a positive limit is appended; zero or a negative value reads all rows.
            queryStmt += limit > 0 ? " LIMIT " + limit : "";
            try (Cursor cursor = db.rawQuery(queryStmt, null)) {
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        // Columns are read by their position in the SELECT: null first, then
                        // Severity (3), TypeId (2), Data (1), DeviceId (5, null when SQL NULL),
                        // UserId (6) and Date (4). Id is selected but not passed on.
                        events.add(new TelemetryAuditEvent(
                                null,
                                cursor.getLong(3),
                                cursor.getLong(2),
                                cursor.getString(1),
                                cursor.isNull(5) ? null : cursor.getLong(5),
                                cursor.getLong(6),
                                cursor.getLong(4)));
                    }
                }
            }

            return events;
        } catch (Throwable t) {
            // A failure in the query or while reading returns the rows collected so far instead of
            // throwing.
            Log.e(DATABASE_NAME, t.getMessage(), t);
            return events;
        }
    }

    public void removeEvents(int count) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The subquery picks the count highest Ids, matching getEvents' order. The count is
            // bound as a string parameter.
            String whereClause = "Id IN (SELECT Id FROM AppTelemetryEvent ORDER BY Id DESC LIMIT ?)";
            db.delete("AppTelemetryEvent", whereClause, new String[]{String.valueOf(count)});
        } catch (Throwable t) {
            // Errors are only logged, so the caller cannot tell whether any rows were deleted.
            Log.e(DATABASE_NAME, t.getMessage(), t);
        }
    }
}
