/*
 * Lets the user reorder a list of groups by drag and drop and save the new order. Each group has a
 * label, a type and a startup-visibility flag. onCreate loads the records through
 * AppointmentColorMapper into ids, which is the display order, and into groupsById, which maps
 * each row id to its SlotInfo. rebuildRows draws one DragButton per entry of ids. A long press
 * starts a platform drag; DragListener records the source and target row indices in shared fields,
 * and on drop it posts moveRow, which rearranges ids and rebuilds. Reset puts each group at its
 * type's default slot, OK writes each array index as the stored position, and Cancel leaves the
 * database untouched.
 */
package gmin.app.reservations.ts.free;

import app.ui.ThemeUtils;
import app.ui.AppointmentColorMapper;
import app.ui.DatabaseHelper;
import app.ui.RecordEntry;
import app.ui.PanelToggle;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SetGrpListPositionAct extends ComponentActivity {

	private PanelToggle panelToggle;

	/**
	 * A button that keeps its group's row id and its index in ids when the row was drawn.
	 * DragListener reads the index to know which rows take part in a move.
	 */
	private class DragButton extends Button {

		private int index;
		private long rowId;

		public int getIndex() {
			return index;
		}

		public DragButton(Context context, long rowId, int index) {
			super(context);

			this.rowId = rowId;
			this.index = index;
		}
	}

	/**
	 * Per-group data copied from the record. position is kept, but the order shown comes from ids,
	 * not from this field.
	 */
	class SlotInfo {
		String label;
		int type;
		int position;
		int flag;

		public int getFlag() {
			return flag;
		}

		public int getType() {
			return type;
		}

		public String getLabel() {
			return label;
		}

		public SlotInfo(String label, int type, int position, int flag) {
			super();

			this.label = label;
			this.type = type;
			this.position = position;
			this.flag = flag;
		}
	}

	ComponentActivity x = this;

	DatabaseHelper dbHelper = null;
	private long groupId = -1;
	private int selectedIndex = -1;
	private int selectedPosition = -1;

	/**
	 * Raw map from a boxed Long row id to a SlotInfo; lookups with a long autobox to match the
	 * keys put in onCreate.
	 */
	HashMap groupsById = null;

	CharSequence dragStartText;
	CharSequence dragOverText;
	/**
	 * -1 between DRAG_STARTED and the first row entered. After that it is the index of the row the
	 * drag began on.
	 */
	int dragFromIndex;
	int dragToIndex;

	long[] ids; // ids[position] = id of the group on that position

	private int rowHeight = -1;

	private void rebuildRows() {
		((LinearLayout)findViewById(R.id.groupsLayout)).removeAllViews();

		final LinearLayout.LayoutParams outerLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		outerLayoutParams.leftMargin = x.getResources().getDimensionPixelSize(
				R.dimen.padding_small);
		outerLayoutParams.rightMargin = outerLayoutParams.leftMargin;
		outerLayoutParams.topMargin = x.getResources().getDimensionPixelSize(
				R.dimen.padding_medium);
		outerLayoutParams.bottomMargin = 0;

		Display display = ((WindowManager)(getApplicationContext().
				getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		float screenWidth = size.x;

		LinearLayout.LayoutParams outerLayoutParams1 =
				new LinearLayout.LayoutParams(
						(int)(0.15f * screenWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
		outerLayoutParams1.gravity = Gravity.CENTER;

		LinearLayout.LayoutParams outerLayoutParams2 =
				new LinearLayout.LayoutParams(
						(int)(0.15f * screenWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
		outerLayoutParams2.gravity = Gravity.CENTER;

		LinearLayout.LayoutParams innerLayoutParams3 =
				new LinearLayout.LayoutParams((int)(0.5f * screenWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
		innerLayoutParams3.gravity = Gravity.CENTER;

		final LinearLayout.LayoutParams outerLayoutParams3 = innerLayoutParams3;

		for (int i = 0; i < ids.length; i++) {
			final long id = ids[i];
			// Looked up by the row id stored in ids, so every id in ids must have an entry in
			// groupsById.
			int type = ((SlotInfo)groupsById.get(id)).getType();
			final String label = ((SlotInfo)groupsById.get(id)).getLabel();

			if (type != x.getResources().getInteger(R.integer.patTypeLeft)
					&& type != x.getResources().getInteger(R.integer.patTypeCenter)) {
				x.getResources().getInteger(R.integer.patTypeRight);
			}

			// Each button gets its current array index, so after a move the rebuild gives every
			// row its new index.
			DragButton btn = new DragButton(x, id, i);
			ThemeUtils.setTextViewAppearance(x, btn, R.style.appointmentPanelButton);

			btn.setSingleLine();
			btn.setEllipsize(TextUtils.TruncateAt.END);
			btn.setText(label);

			btn.setPadding(
					x.getResources().getDimensionPixelSize(R.dimen.padding_horizontal),
					x.getResources().getDimensionPixelSize(R.dimen.padding_small),
					x.getResources().getDimensionPixelSize(R.dimen.padding_horizontal),
					x.getResources().getDimensionPixelSize(R.dimen.padding_small));

			// A flag of 0 gives a transparent bordered button in the theme's panel colour; any
			// other value gives white text on the colour resource for the group's type.
			if (((SlotInfo)groupsById.get(id)).getFlag() == 0) {
				btn.setBackgroundResource(R.drawable.tr_normal_transparent_border_drawable);
				btn.setTextColor(ThemeUtils.
						resolveThemeColor(x, R.attr.appPanelButtonColor));
			}
			else {
				btn.setTextColor(Color.WHITE);
				btn.setBackgroundResource(AppointmentColorMapper.getColorResource(x, type));
			}
			btn.setAlpha(1.0f);
			// The tag "TDR_" plus the id becomes the drag's clip text. The move itself uses the
			// indices DragListener records.
			btn.setTag("TDR_" + id);
			btn.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ClipData.Item item = new ClipData.Item((CharSequence)v.getTag());
					ClipData dragData = new ClipData((CharSequence)v.getTag(),
							new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN },
							item);
					View.DragShadowBuilder shadowBuilder = new ShadowBuilder(v);
					// Returning false means the long click is not reported as consumed.
					v.startDrag(dragData, shadowBuilder, null, 0);

					return false;
				}
			});
			// Each button has its own listener, but all of them write the same activity fields, so
			// one drag's state is shared across the rows.
			btn.setOnDragListener(new DragListener());

			LinearLayout ll = null;
			ll = new LinearLayout(x);

			ImageView iv = new ImageView(x);
			iv.setPadding(
					x.getResources().getDimensionPixelSize(R.dimen.padding_standard),
					x.getResources().getDimensionPixelSize(R.dimen.padding_standard),
					x.getResources().getDimensionPixelSize(R.dimen.padding_standard),
					x.getResources().getDimensionPixelSize(R.dimen.padding_standard));

			iv = new ImageView(x);
			iv.setPadding(
					x.getResources().getDimensionPixelSize(R.dimen.padding_standard),
					x.getResources().getDimensionPixelSize(R.dimen.padding_standard),
					x.getResources().getDimensionPixelSize(R.dimen.padding_standard),
					x.getResources().getDimensionPixelSize(R.dimen.padding_standard));

			ll.addView(btn, outerLayoutParams3);

			((LinearLayout)findViewById(R.id.groupsLayout)).addView(ll, outerLayoutParams);

			// measure(0, 0) measures with unspecified size in both directions to get the button's
			// natural height; rowHeight adds the top margin twice.
			btn.measure(0, 0);
			rowHeight = outerLayoutParams.topMargin * 2 + btn.getMeasuredHeight();
		}
	}

	// -------------------------------------------------------

	private void moveRow(final int srcIndex, final int dstIndex) {

		// The id is saved before the shifts below overwrite its slot.
		final long srcID = ids[srcIndex];

		// With fewer than two rows there is nothing to reorder.
		if (ids.length < 2)
			return;

		// take the id out of srcIndex by shifting the following ones left
		if (srcIndex < ids.length - 1) {
			// Worked example with [A,B,C,D], src 1 and dst 3. The left shift gives [A,C,D,D], the
			// right shift from index 3 leaves it as it is, and placing B gives [A,C,D,B].
			for (int j = srcIndex; j < ids.length - 1; j++) {
				ids[j] = ids[j + 1];
			}
		}

		// make room at dstIndex by shifting the rest right
		for (int j = ids.length - 1; j >= dstIndex; j--) {
			// The guard stops the shift at index 0 when dst is 0. For example, src 3 and dst 0 on
			// [A,B,C,D] shift to [A,A,B,C], and then D goes first, giving [D,A,B,C].
			if (j - 1 >= 0)
				ids[j] = ids[j - 1];
		}

		ids[dstIndex] = srcID;
		rebuildRows();
	}

	// ----------------------------------------------------------

	private void resetOrder() {
		// The slot for each group comes from AppointmentColorMapper.positions indexed by its type.
		// If two groups map to the same slot, the later one in the map's unspecified order
		// overwrites the earlier.
		Iterator i = groupsById.keySet().iterator();
		while (i.hasNext()) {
			long id_ = (long)i.next();

			// default position of the group by its type
			int index_ = AppointmentColorMapper.positions[((SlotInfo)groupsById.
					get(id_)).type];
			ids[index_] = id_;
			// Remembers where the group given at start lands in the default order.
			if (id_ == groupId) {
				selectedIndex = index_;
				selectedPosition = index_;
			}
		}
		// Only the screen changes here; nothing is stored until OK.
		rebuildRows();
	}

	// --------------------------------------------------------

	private void saveOrder() {
		// One ContentValues object is cleared and reused, so each update carries only the position
		// column, set to the row's array index.
		ContentValues cv = new ContentValues();

		for (int i = 0; i < ids.length; i++) {
			long id = ids[i];
			// upisi u bazu!
			cv.clear();
			cv.put(this.x.getString(R.string.BT_POSITION), i);
			AppointmentColorMapper.updatePosition(id, cv, x, dbHelper);
		}

		// Finishes with RESULT_OK only after every row has been written.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ThemeUtils.setupEdgeToEdge(x, R.id.activity_main_scroll);

		// The row widths come from the screen width, so the rows are rebuilt after a configuration
		// change.
		rebuildRows();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ThemeUtils.applySavedTheme(x);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_dialog_set_group_list_position);

		ThemeUtils.setupEdgeToEdge(x,
				R.id.activity_main_scroll);

		// An "id" extra picks the selected group. Without it, the first record is used, and with
		// no records at all the activity finishes.
		if (getIntent() != null && getIntent().hasExtra("id"))
			groupId = getIntent().getLongExtra("id", -1);

		// Created before the first-record lookup below, which needs it.
		dbHelper = new DatabaseHelper(x);
		if (groupId == -1) {
			ContentValues cv = AppointmentColorMapper.getFirstRecord(x, dbHelper);
			if (cv == null || cv.size() == 0) {
				finish();
				return;
			}
			groupId = cv.getAsLong(BaseColumns._ID);
		}

		ArrayList<RecordEntry> entries = AppointmentColorMapper.loadEntries(x, dbHelper);
		if (entries == null)
			finish();
		if (entries.size() == 0)
			finish();

		groupsById = new HashMap();
		// ids follows the order loadEntries returns; the stored position column is not used to
		// sort it.
		ids = new long[entries.size()];

		for (int i = 0; i < entries.size(); i++) {
			ids[i] = entries.get(i).getRowId();
			int type = entries.get(i).getValues().getAsInteger(x.getString(R.string.BT_TYPE));
			int flag = entries.get(i).getValues().getAsInteger(x.getString(R.string.BT_STARTUP_VISIBILITY));
			int position = entries.get(i).getValues().getAsInteger(x.getString(R.string.BT_POSITION));

			String label = entries.get(i).getValues().getAsString(x.getString(R.string.BT_LABEL));

			groupsById.put(entries.get(i).getRowId(), new SlotInfo(label, type, position, flag));
		}

		// Cancel finishes without writing, so any dragged order is dropped.
		findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		findViewById(R.id.resetBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetOrder();
			}
		});

		findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveOrder();
			}
		});

		panelToggle = new PanelToggle();
		panelToggle.setupToggle(x);
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null)
			dbHelper.close();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The rows are drawn here rather than in onCreate, and from the current ids, so a restart
		// keeps an order that has not been saved yet.
		rebuildRows();
	}

	/**
	 * The drag shadow is a light gray rectangle half the width and half the height of the pressed
	 * button, held by its centre. The drawable is a static field that each new builder replaces.
	 */
	private static class ShadowBuilder extends View.DragShadowBuilder {
		// the drag shadow image, defined as a drawable thing
		private static Drawable shadowDrawable;

		public ShadowBuilder(View vv) {
			super(vv);
			shadowDrawable = new ColorDrawable(Color.LTGRAY);
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			shadowDrawable.draw(canvas);
		}

		@Override
		public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
			// retrieves the View object from the constructor superclass
			View vv = getView();

			int width, height;
			width = vv.getWidth() / 2;
			height = vv.getHeight() / 2;
			shadowDrawable.setBounds(0, 0, width, height);
			shadowSize.set(width, height);
			// The touch point is the centre of the shadow. For example, a 400x120 button gives a
			// 200x60 shadow held at (100, 30).
			shadowTouchPoint.set(width / 2, height / 2);
		}
	}

	protected class DragListener implements View.OnDragListener {
		 /*
		 * drag events handler
		 * This method is called by the system every time it dispatches a drag event to the view.
		 */
		@Override
		public boolean onDrag(View view, DragEvent event) {

			// Every row with this listener receives each event, so STARTED and ENDED run once per
			// row.
			switch(event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:

				// Determines if this View can accept the dragged data
				if (event.getClipDescription().hasMimeType( ClipDescription.MIMETYPE_TEXT_PLAIN)) {

					// On DRAG_STARTED every row dims to 0.7 and resets the shared drag state. Rows
					// dim again on EXITED and return to full opacity on ENTERED, DROP and ENDED.
					view.setAlpha(.7f);
					view.invalidate();

					dragOverText = null;

					dragFromIndex = -1;

					// returns true to indicate that the View can accept the dragged data.
					return true;
				}
				return false;

			case DragEvent.ACTION_DRAG_ENTERED:

				view.setAlpha(1.f);
				view.invalidate();

				if (view instanceof DragButton) {
					// the first row entered is the one the drag started from
					if (dragFromIndex == -1) {
						dragStartText = ((Button)view).getText();
						dragFromIndex = ((DragButton)view).getIndex();
					}
					// dragToIndex follows each row entered, so the drop target is the last row
					// entered before release.
					dragOverText = ((Button)view).getText();
					dragToIndex = ((DragButton)view).getIndex();
				}

				return true;

			case DragEvent.ACTION_DRAG_LOCATION:

				// Ignore the event
				return true;

			case DragEvent.ACTION_DRAG_EXITED:

				view.setAlpha(.7f);
				view.invalidate();

				return true;

			case DragEvent.ACTION_DROP:

				// Gets the item containing the dragged data
				ClipData.Item item = event.getClipData().getItemAt(0);

				view.setAlpha(1.f);
				view.invalidate();

			// The move is posted to run after this event returns, so rebuildRows does not remove
			// the rows while the drop is still being delivered to this view.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					moveRow(dragFromIndex, dragToIndex);
				}
			});

				// break falls through to the final return true, which reports the drop as handled.
				break;

			case DragEvent.ACTION_DRAG_ENDED:

				view.setAlpha(1.f);
				view.invalidate();
				boolean dragDropOK = event.getResult();

				return true;
			default:
				// An unknown action type was received.
				return false;
			}

			return true;
		}
	}

}
