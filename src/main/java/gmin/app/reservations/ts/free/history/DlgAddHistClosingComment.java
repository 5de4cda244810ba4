/*
 * Builds a small form in code that shows the entry's title and an editable comment prefilled with
 * the entry's current info text. onCreate finishes at once when "id" is missing or EntryStore has
 * no such entry. Otherwise OK replaces only the info column and returns RESULT_OK. The
 * DatabaseHelper opened here serves both the read and the write and is closed in onDestroy.
 */
package gmin.app.reservations.ts.free.history;

import app.ui.DatabaseHelper;
import app.ui.EntryStore;
import app.ui.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

/**
 * Takes the closing comment of the history entry made when a to-do task is ticked done (extra
 * "id", the entry; "md" 1 = closing). The comment is saved as the entry's info text.
 */
public class DlgAddHistClosingComment extends Activity {
    DatabaseHelper dbHelper;
    long entryId = -1;
    EditText etComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        entryId = getIntent().getLongExtra("id", -1);
        // Without an id no helper is opened, so dbHelper stays null for onDestroy.
        if (entryId == -1) {
            finish();
            return;
        }
        dbHelper = new DatabaseHelper(this);
        ContentValues cv = EntryStore.getEntry(entryId, this, dbHelper);
        // A missing entry finishes after the helper is opened, and onDestroy still closes it.
        if (cv == null) {
            finish();
            return;
        }

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        TextView tvTitle = new TextView(this);
        tvTitle.setText(cv.getAsString(getString(R.string.tl_col_title)));
        ll.addView(tvTitle);
        etComment = new EditText(this);
        etComment.setId(R.id.text_additional_info);
        etComment.setHint(R.string.tdl_closing_comment);
        // Prefilled, so an existing comment is shown and OK keeps it unless it is edited.
        etComment.setText(cv.getAsString(getString(R.string.tl_col_info)));
        ll.addView(etComment);
        Button btnOk = new Button(this);
        btnOk.setId(R.id.btn_ok);
        btnOk.setText(android.R.string.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                // Only the info column is written and the title stays as stored. The comment is
                // saved untrimmed, so an empty field clears it.
                values.put(getString(R.string.tl_col_info), etComment.getText().toString());
                EntryStore.updateEntry(entryId, values, DlgAddHistClosingComment.this, dbHelper);
                setResult(RESULT_OK);
                finish();
            }
        });
        ll.addView(btnOk);
        setContentView(ll);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) dbHelper.close();
    }
}
