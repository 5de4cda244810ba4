package app.ui;

import app.popup.PopupBuilder;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;

public abstract class PopupMenuHelper {
    public static boolean sendChoice(View v, Handler.Callback callback, long id) {
        Handler ho = new Handler(callback);
        Message msg = new Message();
        msg.obj = new Long(id);
        ho.sendMessage(msg);
        return true;
    }

    public static void showChoicesPopup(final Activity act, DatabaseHelper db, View anchor, String title, boolean addNone, final Handler.Callback callback) {
        PopupBuilder pb = new PopupBuilder();
        pb.inflate(act, 2131492930);
        View v = pb.getContentView();
        final PopupWindow popup = pb.getPopupWindow();
        pb.setTitle(title);
        v.findViewById(2131296459).setPadding(act.getResources().getDimensionPixelSize(2131165412), act.getResources().getDimensionPixelSize(2131165420), act.getResources().getDimensionPixelSize(2131165412), act.getResources().getDimensionPixelSize(2131165412) * 2);
        Resources res = act.getResources();
        LinearLayout.LayoutParams accButtlop = new LinearLayout.LayoutParams(-1, -2);
        accButtlop.setMargins(res.getDimensionPixelSize(2131165410), res.getDimensionPixelSize(2131165410), res.getDimensionPixelSize(2131165410), res.getDimensionPixelSize(2131165410));
        LinearLayout.LayoutParams accButtlopTop = new LinearLayout.LayoutParams(-1, act.getResources().getDimensionPixelSize(2131166138));
        accButtlopTop.setMargins(act.getResources().getDimensionPixelSize(2131165413), act.getResources().getDimensionPixelSize(2131165419), act.getResources().getDimensionPixelSize(2131165413), 0);
        LinearLayout.LayoutParams accButtlopMiddle = new LinearLayout.LayoutParams(-1, act.getResources().getDimensionPixelSize(2131166138));
        accButtlopMiddle.setMargins(act.getResources().getDimensionPixelSize(2131165413), 0, act.getResources().getDimensionPixelSize(2131165413), 0);
        LinearLayout.LayoutParams accButtlopBottom = new LinearLayout.LayoutParams(-1, act.getResources().getDimensionPixelSize(2131166138));
        accButtlopBottom.setMargins(act.getResources().getDimensionPixelSize(2131165413), 0, act.getResources().getDimensionPixelSize(2131165413), 0);
        int sepColor = act.getColor(2131100522);
        ((LinearLayout) v.findViewById(2131296901)).removeAllViews();
        Button tv = new Button(act);
        tv.setBackgroundColor(sepColor);
        ((LinearLayout) v.findViewById(2131296901)).addView(tv, accButtlopTop);
        if (addNone) {
            final Button ba_tit = new Button(act);
            ThemeUtils.setButtonTextAppearance(act, ba_tit, 2131887303);
            ba_tit.setBackgroundResource(2131231733);
            ba_tit.setMinWidth(act.getResources().getDimensionPixelSize(2131165417));
            ba_tit.setSingleLine();
            ba_tit.setEllipsize(TextUtils.TruncateAt.END);
            ba_tit.setMinHeight(res.getDimensionPixelSize(2131165295));
            ba_tit.setPadding(res.getDimensionPixelSize(2131165413), res.getDimensionPixelSize(2131165412), res.getDimensionPixelSize(2131165413), res.getDimensionPixelSize(2131165412));
            ba_tit.setText(res.getString(2131821262));
            ba_tit.setCompoundDrawablePadding(res.getDimensionPixelSize(2131165413));
            ba_tit.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.resolveThemeResourceId(act, 2130969288), 0, 0, 0);
            ba_tit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    popup.dismiss();
                    sendChoice(v2, callback, -1L);
                }
            });
            ((LinearLayout) v.findViewById(2131296901)).addView(ba_tit, accButtlop);
            Button tvm3 = new Button(act);
            tvm3.setBackgroundColor(sepColor);
            ((LinearLayout) v.findViewById(2131296901)).addView(tvm3, accButtlopBottom);
        }
        for (RecordEntry re : (ArrayList<RecordEntry>) AbsenceLoader.loadAll(act, db)) {
            long id = re.getRowId();
            String title2 = re.getValues().getAsString(res.getString(2131821027));
            final long clickId = id;
            Button ba_tit2 = new Button(act);
            ThemeUtils.setButtonTextAppearance(act, ba_tit2, 2131887303);
            ba_tit2.setBackgroundResource(2131231733);
            ba_tit2.setMinWidth(act.getResources().getDimensionPixelSize(2131165417));
            ba_tit2.setSingleLine();
            ba_tit2.setEllipsize(TextUtils.TruncateAt.END);
            ba_tit2.setMinHeight(res.getDimensionPixelSize(2131165295));
            ba_tit2.setPadding(res.getDimensionPixelSize(2131165413), res.getDimensionPixelSize(2131165412), res.getDimensionPixelSize(2131165413), res.getDimensionPixelSize(2131165412));
            ba_tit2.setText(title2);
            ba_tit2.setCompoundDrawablePadding(res.getDimensionPixelSize(2131165413));
            ba_tit2.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getSavedTheme(act) < 4 ? 2131231565 : 2131231572, 0, 0, 0);
            ba_tit2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    popup.dismiss();
                    sendChoice(v2, callback, clickId);
                }
            });
            ((LinearLayout) v.findViewById(2131296901)).addView(ba_tit2, accButtlop);
            Button tvm32 = new Button(act);
            tvm32.setBackgroundColor(sepColor);
            ((LinearLayout) v.findViewById(2131296901)).addView(tvm32, accButtlopBottom);
        }
        pb.show(act, anchor, ThemeUtils.getSavedTheme(act));
    }
}
