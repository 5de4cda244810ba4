/*
 * Displays a read-only text and recolours each case-insensitive occurrence of the search field's
 * contents. onCreate loads the "tx" extra into text once and draws it unmarked. Each later edit of
 * the search field rebuilds the whole spannable from text through markMatches, so spans from an
 * earlier search never pile up.
 */
package gmin.app.reservations.ts.free;

import app.ui.ThemeUtils;

import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

/**
 * Shows the text passed in "tx" and marks every place where the typed search text occurs,
 * compared case-insensitively.
 */
public class SearchTextAct extends ComponentActivity {

    ComponentActivity activity = this;
    /**
     * Stays empty when "tx" is missing, so the screen then shows nothing and no search can match.
     */
    private String text = "";

    private void markMatches(String searchText) {
        // A fresh SpannableString on each call drops the spans of the previous query.
        Spannable spannableText = new SpannableString(text);
        String lowerText = text.toLowerCase();
        String lowerSearch = searchText.toLowerCase();
        // An empty query clears all marks. The guard is also needed because indexOf of an empty
        // string always finds a position, so the loop would never end.
        if (!lowerSearch.isEmpty()) {
            int highlightColor = ThemeUtils.resolveThemeColor(activity, R.attr.highlightTextColor);
            int matchIndex = lowerText.indexOf(lowerSearch);
            while (matchIndex >= 0) {
                spannableText.setSpan(new ForegroundColorSpan(highlightColor), matchIndex,
                        matchIndex + lowerSearch.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Restarting one character after the match start also marks overlapping hits:
                // searching "aa" in "aaa" colours 0–2 and 1–3.
                matchIndex = lowerText.indexOf(lowerSearch, matchIndex + 1);
            }
        }
        ((TextView) findViewById(R.id.search_text_body)).setText(spannableText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applySavedTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_search_text);
        ThemeUtils.setupEdgeToEdge(activity, R.id.main_layout);

        if (getIntent().getStringExtra("tx") != null) {
            text = getIntent().getStringExtra("tx");
        }
        // Draws the plain text before anything is typed.
        markMatches("");
        ((EditText) findViewById(R.id.text_search)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable editable) {
                markMatches(editable.toString());
            }
        });
    }
}
