/*
 * Creates and upgrades the SQLite schema from the annotated entity classes passed in: onCreate
 * builds one CREATE TABLE IF NOT EXISTS per class from its @Column fields, and onUpgrade reruns
 * that and then adds each column marked isAddColumn that the existing table lacks.
 */
package com.tornevel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 根据实体类的注解建表
 *
 */
public class DBHelper extends SQLiteOpenHelper {

    private final Class<?>[] clazz;

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                    int version, Class<?>[] clazz) {
        super(context, name, factory, version);
        this.clazz = clazz;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<?> c : clazz) {
            List<String> columns = new ArrayList<String>();
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    columns.add(columnDefinition(field, column));
                }
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName(c) + " ("
                    + TextUtils.join(", ", columns) + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Running onCreate first creates tables for entity classes added since the old version,
        // and IF NOT EXISTS leaves the existing tables untouched.
        onCreate(db);
        for (Class<?> c : clazz) {
            String table = tableName(c);
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null && column.isAddColumn() && !hasColumn(db, table, column.name())) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + columnDefinition(field, column));
                }
            }
        }
    }

    static String tableName(Class<?> c) {
        return c.getAnnotation(Table.class).name();
    }

    private static String columnDefinition(Field field, Column column) {
        // Example: NotifyBean's id gives "id INTEGER PRIMARY KEY AUTOINCREMENT" and its title
        // gives "title TEXT"; a column named name with an empty type and length 20 would give
        // "name TEXT(20)".
        if (field.getAnnotation(Id.class) != null) {
            return column.name() + " INTEGER PRIMARY KEY AUTOINCREMENT";
        }
        String type = column.type().length() > 0 ? column.type() : "TEXT";
        return column.name() + " " + type + (column.length() > 0 ? "(" + column.length() + ")" : "");
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String name) {
        // LIMIT 0 returns no rows but still reports the table's column names, which is all
        // getColumnIndex needs.
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        try {
            return cursor.getColumnIndex(name) >= 0;
        } finally {
            cursor.close();
        }
    }
}
