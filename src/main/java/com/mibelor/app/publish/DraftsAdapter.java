/*
 * Shows saved drafts as list rows built from the view_draft layout, each with the draft's message
 * and street address. newView inflates a row once and keeps its child views in a DraftHolder tag.
 * bindView reuses that holder each time the row is recycled, and the row's delete icon removes
 * that draft from the drafts content provider by its id.
 */
package com.mibelor.app.publish;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelor.app.R;
import com.mibelor.app.datatypes.Draft;

public class DraftsAdapter extends CursorAdapter {


    public DraftsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = View.inflate(context, R.layout.view_draft, null);
        DraftHolder holder = new DraftHolder();
        holder.delete_draft = (ImageView) v.findViewById(R.id.delete_draft);
        holder.draft_message = (TextView) v.findViewById(R.id.draft_message);
        holder.draft_address = (TextView) v.findViewById(R.id.draft_address);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // Draft reads the cursor's current row, which the adapter has already moved to this item's
        // position.
        final Draft draft = new Draft(cursor);
        DraftHolder holder = (DraftHolder) view.getTag();
        holder.draft_message.setText(draft.getMessage());
        holder.draft_address.setText(draft.getStreetAddress());
        // The listener is replaced on every bind and captures this row's draft, so a recycled view
        // deletes the draft it currently shows.
        holder.delete_draft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDraft(context, draft.getId());
            }
        });


    }

    private void deleteDraft(Context context, int id) {

        // The id fills the "?" placeholder as a selection argument, so only rows with that _id are
        // deleted.
        String[] selectionArgs = {Integer.toString(id)};
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(Uri.parse("content://com.mibelor.app.provider/drafts"),
                "_id = ?", selectionArgs);

    }

    public static class DraftHolder {
        public ImageView delete_draft;
        public TextView draft_message;
        public TextView draft_address;
    }
}
