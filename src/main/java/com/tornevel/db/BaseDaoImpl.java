/*
 * Generic table access for an entity class whose fields carry @Column annotations. The constructor
 * finds the entity class and its mapped fields once, and insert, delete and find reuse that list
 * to turn objects into ContentValues and cursor rows back into objects. The table name comes from
 * DBHelper.tableName, so the entity needs @Table, and each call gets its database from the given
 * DBHelper.
 */
package com.tornevel.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 通过注解映射实体与表的通用DAO
 *
 */
public class BaseDaoImpl<T> {

    private final DBHelper dbHelper;
    private final Class<T> clazz;
    private final String tableName;
    private String idColumn;
    private final List<Field> fields = new ArrayList<Field>();

    @SuppressWarnings("unchecked")
    public BaseDaoImpl(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
        // The entity type is read from the subclass's generic superclass, so a DAO must be created
        // as a subclass with a concrete type argument, e.g. new BaseDaoImpl<NotifyBean>(helper)
        // {}; a plain new BaseDaoImpl<...>(helper) has Object as its superclass and this cast
        // fails.
        this.clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        this.tableName = DBHelper.tableName(clazz);
        for (Field field : clazz.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                field.setAccessible(true);
                fields.add(field);
                if (field.getAnnotation(Id.class) != null) {
                    // delete matches rows on the @Id field's column name.
                    idColumn = column.name();
                }
            }
        }
    }

    public long insert(T entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields) {
                // The @Id column is left out so SQLite assigns it; for NotifyBean that column is
                // INTEGER PRIMARY KEY AUTOINCREMENT.
                if (field.getAnnotation(Id.class) != null) {
                    continue;
                }
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(entity);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Date) {
                    // Dates are stored as epoch milliseconds, which find turns back into Date;
                    // every other non-null value is stored as its toString text.
                    values.put(name, ((Date) value).getTime());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return dbHelper.getWritableDatabase().insert(tableName, null, values);
    }

    public void delete(int id) {
        dbHelper.getWritableDatabase().delete(tableName, idColumn + " = ?",
                new String[] { String.valueOf(id) });
    }

    public void deleteAll() {
        dbHelper.getWritableDatabase().delete(tableName, null, null);
    }

    public List<T> find(String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        List<T> list = new ArrayList<T>();
        Cursor cursor = dbHelper.getReadableDatabase().query(tableName, columns, selection, selectionArgs, groupBy, having,
                orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                T entity = clazz.newInstance();
                for (Field field : fields) {
                    int idx = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                    // A column missing from the query result, or a NULL value, leaves the field at
                    // its default.
                    if (idx < 0 || cursor.isNull(idx)) {
                        continue;
                    }
                    // Fields typed int or Integer are read as ints, Date fields from milliseconds,
                    // and any other type is read as a string.
                    Class<?> type = field.getType();
                    if (type == int.class || type == Integer.class) {
                        field.set(entity, cursor.getInt(idx));
                    } else if (type == Date.class) {
                        field.set(entity, new Date(cursor.getLong(idx)));
                    } else {
                        field.set(entity, cursor.getString(idx));
                    }
                }
                list.add(entity);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }
}
