package app.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Map;

/**
 * Name suggestions for a search field. Each suggestion keeps the id it was listed under, so a
 * picked row reports that id.
 */
public class SuggestionAdapter extends ArrayAdapter<String> {
    private final Map<Long, String> idMap;

    public SuggestionAdapter(Context context, int layout, String[] texts, Map<Long, String> idMap) {
        super(context, layout, texts);
        this.idMap = idMap;
    }

    /**
     * The id whose text matches the suggestion at this position, or -1 when none does. The texts
     * were trimmed when the list was made, so the map's values are compared trimmed. Where names
     * repeat, the n-th row with a text takes the n-th id listed under it.
     */
    @Override
    public long getItemId(int position) {
        String text = getItem(position);
        int earlier = 0;
        for (int i = 0; i < position; i++) {
            if (text.equals(getItem(i))) earlier++;
        }
        for (Map.Entry<Long, String> entry : idMap.entrySet()) {
            if (entry.getValue() != null && entry.getValue().trim().equals(text) && earlier-- == 0) {
                return entry.getKey();
            }
        }
        return -1;
    }
}
