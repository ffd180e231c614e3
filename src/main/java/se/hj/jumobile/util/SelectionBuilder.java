/*
 * Collects a table name and AND-joined, parenthesised clauses with their arguments in one builder,
 * then passes them to SQLiteDatabase.query or delete. Calls can be chained, and state only grows:
 * where calls add up and nothing resets them, so each new query needs a new builder. Empty parts
 * become null, which SQLite treats as no filter and no arguments.
 */
package se.hj.jumobile.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds a table and a selection for a query or delete on one table. Clauses given to where are
 * joined with AND, and an empty selection matches every row.
 */
public class SelectionBuilder {
    /**
     * If table is never called this stays null and reaches SQLiteDatabase as a null table name.
     */
    private String mTable = null;
    private final StringBuilder mSelection = new StringBuilder();
    /**
     * Arguments are kept in the order the clauses were added, which must match the order of their
     * ? placeholders.
     */
    private final ArrayList<String> mSelectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * A null or empty selection adds nothing, so where(null, null) leaves the builder unchanged.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }

        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // Example: where("a = ?", "1") then where("b = ? OR c = ?", "2", "3") gives "(a = ?) AND
        // (b = ? OR c = ?)" with arguments 1, 2, 3; the parentheses stop the OR binding across the
        // AND.
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            // A null vararg array adds no arguments, but a clause still containing ? then has
            // nothing to bind.
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    private String getSelection() {
        // null rather than an empty string, so the query has no WHERE clause and matches every
        // row.
        return mSelection.length() > 0 ? mSelection.toString() : null;
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.isEmpty() ? null : mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    /**
     * SQLiteDatabase.query never returns null; it throws on failure instead.
     */
    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        // No groupBy or having; only the table, the collected filter and the given order reach the
        // query.
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    /**
     * Returns the number of rows deleted.
     */
    public int delete(SQLiteDatabase db) {
        // With no clauses the selection is null and every row of the table is deleted.
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }
}
