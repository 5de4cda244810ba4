package gmin.app.reservations.ts.free;

import android.content.Context;
import android.widget.CheckBox;

/**
 * A check box standing for one recipient row of a list.
 */
public class RecipientCheckBox extends CheckBox {
	private final long recipientId;

	public RecipientCheckBox(Context context, long id) {
		super(context);
		recipientId = id;
	}

	public long getRecipientId() {
		return recipientId;
	}
}
