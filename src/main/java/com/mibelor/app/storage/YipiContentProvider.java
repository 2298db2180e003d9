/*
 * Serves the app's SQLite tables through Android's ContentResolver API: each call matches the URI
 * to a path code from ContentConstants, picks that code's table and runs the SQL on a database
 * taken from the helper. The near and freak URIs share one table, told apart by IsFreakYipi, which
 * query and delete add to the selection and the insert paths set on each row. Writes notify the
 * URI they came in on, and update and bulk inserts also notify every yipi URI, so cursors tagged
 * in query reload. onCreate must run first, since it builds the matcher and helper.
 */
package com.mibelor.app.storage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import static com.mibelor.app.storage.ContentConstants.*;

public class YipiContentProvider extends ContentProvider{

    private YipiDataBaseHelper yipiDataBaseHelper;
    /**
     * Static, but built in onCreate; every other method reads it, so it is null until a provider
     * instance has been created.
     */
    private static UriMatcher mUriMatcher;
    /**
     * UriMatcher returns this code for a URI with no path segments; no case handles it, so such a
     * URI throws, or changes nothing in update.
     */
    private static final int URI_MATCH_CODE=0xFF;
    /**
     * Reassigned at the start of each query, insert, delete and update rather than held from
     * onCreate; doMultipleInsertions uses its own local instead.
     */
    private SQLiteDatabase db;


    @Override
    public boolean onCreate() {
        mUriMatcher = new UriMatcher(URI_MATCH_CODE);
        // A registered path with a trailing slash, such as yipis/superyipis/, matches the same URI
        // as it would without one, because UriMatcher splits the path on slashes and drops the
        // empty last segment.
        mUriMatcher.addURI(PROVIDER_NAME, PROFILE_YIPIS_PATH, PROFILE_YIPIS_URI_CODE);
        mUriMatcher.addURI(PROVIDER_NAME, SUPER_YIPIS_PATH, SUPER_YIPIS_URI_CODE);
        mUriMatcher.addURI(PROVIDER_NAME, FAV_YIPIS_PATH, FAVS_YIPIS_URI_CODE);
        mUriMatcher.addURI(PROVIDER_NAME, NEAR_YIPIS_PATH, NEAR_YIPIS_URI_CODE);
        mUriMatcher.addURI(PROVIDER_NAME, NOTIFS_PATH, NOTIFS_URI_CODE);
        mUriMatcher.addURI(PROVIDER_NAME, FREAK_YIPIS_PATH, FREAK_YIPIS_URI_CODE);
        mUriMatcher.addURI(PROVIDER_NAME, DRAFTS_PATH, DRAFTS_URI_CODE);
        mUriMatcher.addURI(PROVIDER_NAME, HASHTAG_PATH, HASHTAGS_URI_CODE);


        // Only the helper is built here; the database is opened when a method first asks the
        // helper for it.
        yipiDataBaseHelper = new YipiDataBaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        db=yipiDataBaseHelper.getReadableDatabase();
        String tableName;
        // Seven codes are queryable; a hashtag URI or an unmatched URI throws
        // UnsupportedOperationException.
        switch (mUriMatcher.match(uri)) {
            case SUPER_YIPIS_URI_CODE:
                tableName = SUPER_YIPIS_TABLE_NAME;
                break;
            case PROFILE_YIPIS_URI_CODE:
                tableName = PROFILE_YIPIS_TABLE_NAME;
                break;
            case FAVS_YIPIS_URI_CODE:
                tableName = FAVS_YIPIS_TABLE_NAME;
                break;
            case NEAR_YIPIS_URI_CODE:
                tableName = SUPER_YIPIS_NEAR_TABLE_NAME;
                // Keeps only near rows with IsFreakYipi 0. A caller's selection is kept and AND-ed
                // with the filter, so "UserId = ?" becomes "(UserId = ?) AND IsFreakYipi = 0 ".
                if(TextUtils.isEmpty(selection)){
                    selection = "IsFreakYipi = 0";
                }else {
                    selection = "(" + selection + ") AND IsFreakYipi = 0 ";
                }
                break;
            case NOTIFS_URI_CODE:
                tableName = NOTIF_TABLE_NAME;
                break;
            case FREAK_YIPIS_URI_CODE:
                // Mirrors the near case with the flag set to 1, so the two URIs split one table
                // between them.
                tableName = SUPER_YIPIS_NEAR_TABLE_NAME;
                if(TextUtils.isEmpty(selection)){
                    selection = "IsFreakYipi = 1";
                }else {
                    selection = "(" + selection + ") AND IsFreakYipi = 1 ";
                }
                    break;
            case DRAFTS_URI_CODE:
                   tableName = DRAFTS_TABLE_NAME;
                break;
            default:
                throw new UnsupportedOperationException();
        }
        // A null projection returns every column of the table.
        Cursor c=db.query(false, tableName, projection, selection, selectionArgs, null, null, sortOrder, null);
        // Tagging the cursor with the requested URI lets the notifyChange calls in the write
        // methods tell whoever holds the cursor to requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;

    }

    @Override
    public String getType(Uri uri) {
        // Only the hashtag code gets a cursor MIME type, the one the hashtag list opens for; every
        // other URI, matched or not, yields the plain string "Yipi".
        String ret ="Yipi";
        switch (mUriMatcher.match(uri)) {
            case HASHTAGS_URI_CODE:
                ret = "vnd.android.cursor.item/vnd.cc.tag";
                break;
            }
            return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays null when the insert fails, since insertWithOnConflict then returns -1.
        Uri ret=null;
        ContentResolver cr = getContext().getContentResolver();
        db=yipiDataBaseHelper.getWritableDatabase();
        String tableName;
        switch (mUriMatcher.match(uri)) {
            case SUPER_YIPIS_URI_CODE:
                tableName = SUPER_YIPIS_TABLE_NAME;
                break;
            case PROFILE_YIPIS_URI_CODE:
                tableName = PROFILE_YIPIS_TABLE_NAME;
                break;
            case FAVS_YIPIS_URI_CODE:
                tableName = FAVS_YIPIS_TABLE_NAME;
                break;
            case NEAR_YIPIS_URI_CODE:
                // The flags are forced on the passed values whatever the caller set, so a near
                // insert can never land as a freak row.
                values.put("IsSuperYipi", 1);
                values.put("IsFreakYipi", 0);
                tableName = SUPER_YIPIS_NEAR_TABLE_NAME;
                break;
            case NOTIFS_URI_CODE:
                tableName = NOTIF_TABLE_NAME;
                break;
            case DRAFTS_URI_CODE:
                tableName = DRAFTS_TABLE_NAME;
                break;
            case FREAK_YIPIS_URI_CODE:
                values.put("IsSuperYipi", 1);
                values.put("IsFreakYipi", 1);
                tableName = SUPER_YIPIS_NEAR_TABLE_NAME;
                break;
            default:
                throw new UnsupportedOperationException();
        }
        // CONFLICT_REPLACE removes any existing row that clashes on a unique or primary key and
        // inserts the new one, so saving a row with the same key replaces it instead of failing.
        long id=db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The notification goes out even when the insert failed, and only to this URI, unlike
        // update and bulk inserts, which also notify every yipi URI.
        cr.notifyChange(uri, null, false);
        if(id>-1){
            ret=Uri.parse(uri.toString() + Long.toString(id));
        }

        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        db=yipiDataBaseHelper.getWritableDatabase();
        ContentResolver cr = getContext().getContentResolver();
        String tableName;
        switch (mUriMatcher.match(uri)) {
            case SUPER_YIPIS_URI_CODE:
                tableName = SUPER_YIPIS_TABLE_NAME;
                break;
            case PROFILE_YIPIS_URI_CODE:
                tableName = PROFILE_YIPIS_TABLE_NAME;
                break;
            case FAVS_YIPIS_URI_CODE:
                tableName = FAVS_YIPIS_TABLE_NAME;
                break;
            case NEAR_YIPIS_URI_CODE:
                tableName = SUPER_YIPIS_NEAR_TABLE_NAME;
                // The filter is appended to the caller's selection as given: "UserId = ?" becomes
                // "UserId = ? AND IsFreakYipi = 0".
                if(selection != null && !selection.isEmpty()){
                    selection = selection + " AND IsFreakYipi = 0";
                }else{
                    selection = "IsFreakYipi = 0";
                }
                break;
            case FREAK_YIPIS_URI_CODE:
                tableName = SUPER_YIPIS_NEAR_TABLE_NAME;
                if(selection != null && !selection.isEmpty()){
                    selection = selection + " AND IsFreakYipi = 1";
                }else{
                    selection = "IsFreakYipi = 1";
                }
                break;
            case NOTIFS_URI_CODE:
                tableName = NOTIF_TABLE_NAME;
                break;
            case DRAFTS_URI_CODE:
                tableName = DRAFTS_TABLE_NAME;
                break;
            default:
                throw new UnsupportedOperationException();
        }
        // A null selection deletes every row of the chosen table.
        int numDeleted=db.delete(tableName, selection, selectionArgs);
        cr.notifyChange(uri,null,false);
        return numDeleted;
    }

    /**
     * Notifies observers of the five yipi URIs but not of notifications or drafts; update and bulk
     * inserts call it because a yipi row can sit in several tables.
     */
    private void notifyAllUris(){
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(Uri.parse(SUPER_YIPIS_URI), null,false);
        cr.notifyChange(Uri.parse(PROFILE_YIPIS_URI), null,false);
        cr.notifyChange(Uri.parse(FAV_YIPIS_URI), null,false);
        cr.notifyChange(Uri.parse(NEAR_YIPIS_URI), null,false);
        cr.notifyChange(Uri.parse(FREAK_YIPIS_URI), null,false);

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsAffected = 0;
        db=yipiDataBaseHelper.getWritableDatabase();
        ContentResolver cr = getContext().getContentResolver();
        // All five yipi codes share one branch: the same values and selection go to each of the
        // four yipi tables and the counts are added, so a row present in both the favourites and
        // profile tables counts twice. The selection is passed on unchanged, with no IsFreakYipi
        // filter, so an update through the near URI also reaches freak rows. There is no default
        // branch, so an unmatched or hashtag URI returns 0 and notifies nobody.
        switch (mUriMatcher.match(uri)){
            case SUPER_YIPIS_URI_CODE:
            case FAVS_YIPIS_URI_CODE:
            case NEAR_YIPIS_URI_CODE:
            case PROFILE_YIPIS_URI_CODE:
            case FREAK_YIPIS_URI_CODE:
                rowsAffected += db.update(PROFILE_YIPIS_TABLE_NAME, values , selection, selectionArgs);
                rowsAffected += db.update(FAVS_YIPIS_TABLE_NAME, values, selection, selectionArgs);
                rowsAffected += db.update(SUPER_YIPIS_TABLE_NAME, values, selection, selectionArgs);
                rowsAffected += db.update(SUPER_YIPIS_NEAR_TABLE_NAME, values, selection, selectionArgs);
                notifyAllUris();
                break;
            case NOTIFS_URI_CODE:
                rowsAffected = db.update(NOTIF_TABLE_NAME, values , selection, selectionArgs);
                cr.notifyChange(uri, null, false);
                break;
            case DRAFTS_URI_CODE:
                rowsAffected = db.update(DRAFTS_TABLE_NAME, values , selection, selectionArgs);
                cr.notifyChange(uri, null, false);
                break;
        }

        return rowsAffected;
    }


    @Override
    public int bulkInsert(Uri uri, @Nullable ContentValues[] values) {
        // Accepts the same seven codes as insert; a hashtag URI or an unmatched URI throws here,
        // before any database work.
        final int match = mUriMatcher.match(uri);
        switch (match) {
            case SUPER_YIPIS_URI_CODE:
            case FAVS_YIPIS_URI_CODE:
            case NEAR_YIPIS_URI_CODE:
            case PROFILE_YIPIS_URI_CODE:
            case NOTIFS_URI_CODE:
            case FREAK_YIPIS_URI_CODE:
            case DRAFTS_URI_CODE:
                return doMultipleInsertions(values, uri);
            default:
                throw new UnsupportedOperationException("Unsupported Uri: " + uri);
        }
    }

    private int doMultipleInsertions(ContentValues[] values, Uri uri) {
        SQLiteDatabase db = yipiDataBaseHelper.getWritableDatabase();

        String tableName;
        int URI_CODE = mUriMatcher.match(uri);

        switch (mUriMatcher.match(uri)) {
            case SUPER_YIPIS_URI_CODE:
                tableName = SUPER_YIPIS_TABLE_NAME;
                break;
            case PROFILE_YIPIS_URI_CODE:
                tableName = PROFILE_YIPIS_TABLE_NAME;
                break;
            case FAVS_YIPIS_URI_CODE:
                tableName = FAVS_YIPIS_TABLE_NAME;
                break;
            case NEAR_YIPIS_URI_CODE:
                tableName = SUPER_YIPIS_NEAR_TABLE_NAME;
                break;
            case NOTIFS_URI_CODE:
                tableName = NOTIF_TABLE_NAME;
                break;
            case DRAFTS_URI_CODE:
                tableName = DRAFTS_TABLE_NAME;
                break;
            case FREAK_YIPIS_URI_CODE:
                tableName = SUPER_YIPIS_NEAR_TABLE_NAME;
                break;
            default:
                throw new UnsupportedOperationException();
        }


        // Start the transaction.
        db.beginTransaction();

        // All rows commit together: setTransactionSuccessful is reached only when every insert has
        // returned, and an exception makes endTransaction roll back the whole batch.
        try {
            for (ContentValues value : values) {
                // Forces the same flags as insert does for near and freak rows, on each element
                // before it is written.
                if (URI_CODE == NEAR_YIPIS_URI_CODE) {
                    value.put("IsSuperYipi", 1);
                    value.put("IsFreakYipi", 0);
                } else if(URI_CODE == FREAK_YIPIS_URI_CODE){
                    value.put("IsFreakYipi", 1);
                    value.put("IsSuperYipi", 1);

                }

                // This is a plain insert rather than CONFLICT_REPLACE as in insert(): a row that
                // clashes on a constraint is not written, db.insert returns -1 for it, and the
                // loop moves on.
                db.insert(tableName, null, value);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Because this runs in finally, observers of this URI hear of a change even when the
            // batch was rolled back; notifyAllUris below runs only when no exception escaped.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        notifyAllUris();
        // Returns the array length, not the number of rows written, so rows skipped on a conflict
        // are still counted.
        return values.length;
    }
}
