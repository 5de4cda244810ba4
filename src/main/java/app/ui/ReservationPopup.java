/*
 * Shows a popup for one schedule entry that offers a single contact action for the entry's first
 * client. showReservationPopup loads the entry and that client's contact, stores the entry's start
 * time in the shared selectedTime field, and titles the popup by ctxcode. Only when ctx is 1 does
 * it add one row, framed by two divider views, whose icon and click action depend on viewID. The
 * actions open the client's timeline, send email or SMS, dial, or open a contact entry. Email and
 * SMS bodies come from buildEmailBody, which fills placeholders in a settings template when the
 * row is clicked.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.popup.PopupBuilder;

import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.timeline.ActTimeLine;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class ReservationPopup {
    /**
     * Formatted start time of the most recently opened entry, written by updateSelectedTime and
     * read by buildEmailBody at click time; opening another popup replaces it for any listener
     * still alive.
     */
    private static String selectedTime = "";

    /**
     * Fills the template from the setting named by R.string.settingsemailpattern, replacing every
     * occurrence of each placeholder resource string. The time placeholder gets selectedTime and
     * the date placeholder a duration formatted from the dbname6n to dbname9n fields. The absence
     * name, duration text, the first client's dbname20 and dbname23 values and the stored
     * confirmation code follow.
     */
    private static String buildEmailBody(Context mycontext, ContentValues rec, ArrayList lClients, DatabaseHelper db) {
        String template = SettingsStore.querySetting(mycontext, mycontext.getString(R.string.settingsemailpattern));
        template = template.replace(mycontext.getString(R.string.repltimetime), selectedTime);
        template = template.replace(mycontext.getString(R.string.repltimedate), TimeFormatter.formatDuration(mycontext,
                TimeFormatter.durationMinutes(rec.getAsInteger(mycontext.getString(R.string.dbname6n)),
                        rec.getAsInteger(mycontext.getString(R.string.dbname7n)), rec.getAsInteger(mycontext.getString(R.string.dbname8n)),
                        rec.getAsInteger(mycontext.getString(R.string.dbname9n)))));
        template = template.replace(mycontext.getString(R.string.replabsence),
                AbsenceLoader.getName(rec.getAsLong(mycontext.getString(R.string.dbname5n)).longValue(), mycontext, db));

        // The duration placeholder is replaced only when dbname19n is zero or more and its text is
        // non-empty; otherwise it stays in the body verbatim.
        String durdesc = "";
        if (rec.getAsLong(mycontext.getString(R.string.dbname19n)) >= 0) {
            durdesc = DurationFormatter.loadText(rec.getAsLong(mycontext.getString(R.string.dbname19n)), mycontext, db);
        }
        if (durdesc != null && !durdesc.isEmpty()) {
            template = template.replace(mycontext.getString(R.string.replduration), durdesc);
        }

        ContentValues cv = ContactDao.getContact((Long) lClients.get(0), mycontext, db);
        String clientName = "";
        String clientSurname = "";
        // A missing or empty contact leaves name and surname empty, so their placeholders are
        // removed rather than kept.
        if (cv != null && cv.size() > 0) {
            clientName = cv.getAsString(mycontext.getString(R.string.dbname20));
            clientSurname = cv.getAsString(mycontext.getString(R.string.dbname23));
        }
        template = template.replace(mycontext.getString(R.string.replclientname), clientName);
        template = template.replace(mycontext.getString(R.string.replclientsurname), clientSurname);
        template = template.replace(mycontext.getString(R.string.replconfirmationcode),
                SettingsStore.querySetting(mycontext, mycontext.getString(R.string.settingsconfirmationcode)));
        return template;
    }

    /**
     * Calendar.set with five arguments takes year, month, day, hour and minute, so the dbname10n,
     * dbname22n, dbname34n, dbname6n and dbname7n fields fill them in that order. Calendar months
     * are zero-based, so the dbname22n value is used as such. Seconds are zeroed first.
     */
    private static void updateSelectedTime(Context mycontext, ContentValues rec, Calendar pvc) {
        pvc.set(Calendar.SECOND, 0);
        pvc.set(rec.getAsInteger(mycontext.getString(R.string.dbname10n)).intValue(), rec.getAsInteger(mycontext.getString(R.string.dbname22n)).intValue(), rec.getAsInteger(mycontext.getString(R.string.dbname34n)).intValue(),
                rec.getAsInteger(mycontext.getString(R.string.dbname6n)).intValue(),
                rec.getAsInteger(mycontext.getString(R.string.dbname7n)).intValue());
        selectedTime = TimeFormatter.formatDateTime(mycontext, pvc);
    }

    /**
     * Any of three early returns (no entry for pi, no client ids, no contact for the first client)
     * leaves the popup built but never shown.
     */
    public static void showReservationPopup(Activity mycontext, DatabaseHelper db, SettingsStore ss, int ctx, int ctxcode, long pi, Handler.Callback handlerCallback,
                                             int viewID, View parent) {
        PopupBuilder pb = new PopupBuilder();
        pb.inflate(mycontext, R.layout.h_flowdirection_end);
        View view = pb.getContentView();
        PopupWindow pw = pb.getPopupWindow();

        LinearLayout layout = view.findViewById(R.id.fetch_layout);
        // Clears whatever the inflated layout put in fetch_layout so only the dividers and row
        // added below appear.
        layout.removeAllViews();

        final ContentValues rec = ScheduleDao.getEntryValues(pi, mycontext, db);
        if (rec == null) return;

        Calendar pvc = Calendar.getInstance();
        updateSelectedTime(mycontext, rec, pvc);

        // ctxcode picks the title: 6 and 7 use the depositappendix8 text (7 with colons removed)
        // and 5 an error text, and those three hide check_restore_available. Codes 3 and 4 use the
        // mail and SMS window titles. Any other code sets no title here.
        if (ctxcode == 6) {
            pb.setTitle(mycontext.getString(R.string.depositappendix8));
            view.findViewById(R.id.check_restore_available).setVisibility(View.GONE);
            view.findViewById(R.id.checkbox_restore_available).setBackgroundResource(R.drawable.rquest);
        } else if (ctxcode == 7) {
            String dep = mycontext.getString(R.string.depositappendix8).replace(":", "");
            pb.setTitle(dep);
            view.findViewById(R.id.check_restore_available).setVisibility(View.GONE);
            view.findViewById(R.id.checkbox_restore_available).setBackgroundResource(R.drawable.rquest);
        } else if (ctxcode == 3) {
            StringBuilder dep = new StringBuilder(mycontext.getString(R.string.menualwindowtitlesendmail).replace(":", ""));
            pb.setTitle(dep.toString());
        } else if (ctxcode == 4) {
            StringBuilder dep = new StringBuilder(mycontext.getString(R.string.menualwindowtitlesendsms));
            pb.setTitle(dep.toString());
        } else if (ctxcode == 5) {

            String dep = mycontext.getString(R.string.unresolvederror1);
            pb.setTitle(dep);
            view.findViewById(R.id.check_restore_available).setVisibility(View.GONE);
            view.findViewById(R.id.checkbox_restore_available).setBackgroundResource(R.drawable.rquest);
        }

        // Only the first parsed client id is used, both for the row here and for the name
        // placeholders in buildEmailBody.
        ArrayList lClients = ScheduleDao.parseIdList(rec.getAsString(mycontext.getString(R.string.dbname1n)));
        if (lClients == null || lClients.size() <= 0) return;
        long clientId = (Long) lClients.get(0);
        ContentValues cv = ContactDao.getContact(clientId, mycontext, db);
        if (cv == null) return;


        LinearLayout.LayoutParams paramsF = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsF.gravity = Gravity.CENTER_VERTICAL;
        paramsF.topMargin = (int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_horzmarg);
        paramsF.bottomMargin = (int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_horzmarg);
        // The icon is square, each side 1.3 times toolbarwidth truncated to int; a toolbarwidth of
        // 40 px gives 52 px.
        LinearLayout.LayoutParams paramsIv = new LinearLayout.LayoutParams((int) (mycontext.getResources().getDimensionPixelSize(R.dimen.toolbarwidth) * 1.3), (int) (mycontext.getResources().getDimensionPixelSize(R.dimen.toolbarwidth) * 1.3));
        paramsIv.setMargins((int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_leftmargin), 0, (int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_tv_horzmarg), 0);
        paramsIv.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams paramsTv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTv.setMargins(0, (int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_vertmarg), (int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_vertmarg), (int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_vertmarg));
        paramsTv.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams paramsPad = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsPad.setMargins((int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_tv_horzmarg), 0, (int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_vertmarg), 0);
        paramsPad.gravity = Gravity.CENTER_VERTICAL;
        // Top divider params: full width, minfetchdivhei tall, with a top margin; paramsBd for the
        // closing divider is the same without that top margin.
        ViewGroup.MarginLayoutParams paramsVd = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) mycontext.getResources().getDimensionPixelSize(R.dimen.minfetchdivhei));
        paramsVd.setMargins((int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_dialog_horzmarg), (int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_dialog_bottommargin), (int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_dialog_horzmarg), 0);
        ViewGroup.MarginLayoutParams paramsBd = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) mycontext.getResources().getDimensionPixelSize(R.dimen.minfetchdivhei));
        paramsBd.setMargins((int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_dialog_horzmarg), 0, (int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_dialog_horzmarg), 0);
        ThemeUtils.resolveThemeResourceId(mycontext, R.attr.fetchdata);
        RadioGroup child = view.findViewById(R.id.radio_group);
        child.removeAllViews();
        layout.removeAllViews();

        // Dividers are Buttons with no listener, shown only through their background colour.
        Button mybtn = null;
        mybtn = new Button(mycontext);
        int divcolor = 0;
        divcolor = mycontext.getColor(R.color.divcolor);
        // With ctx 2 both dividers take a fixed colour value instead of R.color.divcolor.
        if (ctx == 2) {
            divcolor = 1122867;
        }
        mybtn.setBackgroundColor(divcolor);

        ((LinearLayout) view.findViewById(R.id.fetch_layout)).addView(mybtn, paramsVd);

        LinearLayout lv = new LinearLayout(mycontext);
        lv.setBackgroundResource(R.drawable.ghover13x);
        lv.setOrientation(LinearLayout.HORIZONTAL);
        lv.setClickable(true);

        TextView tv = null;
        // The row text is dbname20, followed by a space and dbname23 only when dbname20 is
        // non-empty; emailText captures it for the contact-entry action. phone comes from dbname21
        // and is the number used to dial or text.
        String phone = cv.getAsString(mycontext.getString(R.string.dbname21));
        String email = cv.getAsString(mycontext.getString(R.string.dbname20));
        if (email == null) email = "";
        if (!email.isEmpty()) {
            email = email + " " + cv.getAsString(mycontext.getString(R.string.dbname23));
        }
        final String emailText = email;
        // bit 1: phone present, bit 2: mail address present
        int toskip = 0;
        // For example a non-empty dbname21 with an empty dbname22 leaves toskip at 1.
        if (!cv.getAsString(mycontext.getString(R.string.dbname21)).isEmpty()) toskip |= 1;
        if (!cv.getAsString(mycontext.getString(R.string.dbname22)).isEmpty()) toskip |= 2;
        tv = new TextView(mycontext);
        ThemeUtils.setTextViewAppearance(mycontext, tv, R.style.fetch_textappearance);
        tv.setSingleLine();
        tv.setTextColor(ThemeUtils.resolveThemeColor(mycontext, R.attr.dialogTextColor2));
        tv.setText("  " + email);
        tv.setPadding(0, (int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_vertmarg), (int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_tv_horzmarg), (int) mycontext.getResources().getDimensionPixelSize(R.dimen.fetch_vertmarg));
        tv.setMinWidth((int) (mycontext.getResources().getDimensionPixelSize(R.dimen.timelineinitwid) * ((ctx == 2) ? 0.73f : 0.7f)));
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // The action row is built only when ctx is 1; for any other value the popup holds just the
        // title and two dividers.
        if (ctx != 2 && ctx == 1) {
            ImageView iv = new ImageView(mycontext);
            // Without its bit (bit 2 for the mail popup, ctxcode 3, else bit 1) the row is dimmed
            // and disabled, except for ctxcode 5, which keeps it active either way.
            if (ctxcode != 5 && (toskip & (ctxcode == 3 ? 2 : 1)) == 0) {
                // For example ctxcode 3 with toskip 1 gives 1 & 2 = 0 and lands here, while
                // ctxcode 4 with toskip 1 stays active. Dimming depends on ctxcode, whereas
                // attaching a listener below depends on viewID and toskip, so the two are decided
                // separately.
                iv.setAlpha(0.6f);
                tv.setAlpha(0.6f);
                lv.setEnabled(false);
            } else {
                iv.setAlpha(1.0f);
                tv.setAlpha(1.0f);
                lv.setEnabled(true);
            }

            View.OnClickListener listener = null;

            // Dispatches on viewID in this order: fax, call, SMS copy, email, then local search.
            // Any other id leaves the row with no image and no listener. Apart from local search,
            // a listener is attached only when the needed toskip bit is set.
            if (viewID != R.id.cache_appt_send_fax) {
                if (viewID != R.id.mi_appt_call && viewID != R.id.cache_appt_call) {
                    if (viewID != R.id.mi_appt_copy_sms_to_host && viewID != R.id.cache_appt_copy_sms_to_host) {
                        if (viewID != R.id.mi_appt_send_email && viewID != R.id.cache_appt_send_email) {
                            if (viewID == R.id.localsearch || viewID == R.id.localsearchquiet) {
                                iv.setImageResource(ThemeUtils.resolveThemeResourceId(mycontext, R.attr.imgltimeline));
                                listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) { // open the timeline for this client
                                        pw.dismiss();
                                        Intent intl = new Intent(mycontext, ActTimeLine.class);

                                        // The pi extra carries the client id; 19492 is the request
                                        // code the timeline's result comes back under.
                                        intl.putExtra("pi", new Long(clientId));
                                        mycontext.startActivityForResult(intl, 19492);
                                    }
                                };
                                lv.setOnClickListener(listener);
                            }
                        } else {
                            iv.setImageResource(ThemeUtils.resolveThemeResourceId(mycontext, R.attr.imgsphone));
                            if ((2 & toskip) != 0) {
                                listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The body is built when the row is clicked, so it uses
                                        // the selectedTime current at that moment; an empty body
                                        // returns before dismissing, leaving the popup open.
                                        String body = buildEmailBody(mycontext, rec, lClients, db);
                                        if (body == null || body.isEmpty()) return;
                                        // The recipient comes from the client record under the
                                        // dbname22 key.
                                        String[] recipients = new String[]{cv.getAsString(mycontext.getString(R.string.dbname22))};
                                        Intent mailintent = new Intent(android.content.Intent.ACTION_SEND);
                                        mailintent.putExtra(Intent.EXTRA_EMAIL, recipients);
                                        mailintent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                                        mailintent.putExtra(Intent.EXTRA_TEXT, body);
                                        // The message/rfc822 type limits the chooser to apps that
                                        // handle email messages.
                                        mailintent.setType("message/rfc822");
                                        pw.dismiss();
                                        mycontext.startActivity(Intent.createChooser(mailintent, mycontext.getString(R.string.menualwindowtitlesendmail)));
                                    }
                                };
                                lv.setOnClickListener(listener);
                            }
                        }
                    } else {
                        iv.setImageResource(ThemeUtils.resolveThemeResourceId(mycontext, R.attr.imgsemail));
                        if ((1 & toskip) != 0) {
                            listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pw.dismiss();
                                    // Sends to the dbname21 number with a body built, at click
                                    // time, from the same template as the email.
                                    PhoneActions.sendSms(mycontext, phone, buildEmailBody(mycontext, rec, lClients, db));
                                }
                            };
                            lv.setOnClickListener(listener);
                        }
                    }
                } else {
                    iv.setImageResource(ThemeUtils.resolveThemeResourceId(mycontext, R.attr.imgsmsserver));
                    if ((1 & toskip) != 0) {
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pw.dismiss();
                                PhoneActions.dialNumber(mycontext, phone);
                            }
                        };
                        lv.setOnClickListener(listener);
                    }
                }
            } else {
                iv.setImageResource(R.drawable.delec1x);
                if ((1 & toskip) != 0) {
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pw.dismiss();
                            // Passes the dbname21 number and the row text to the contact-entry
                            // action.
                            AccessHelper.openContactEntry(mycontext, phone, emailText);
                        }
                    };
                    lv.setOnClickListener(listener);
                }
            }
            lv.addView(iv, paramsIv);
            lv.addView(tv, paramsTv);
            ((LinearLayout) view.findViewById(R.id.fetch_layout)).addView(lv, paramsF);
        }

        // The closing divider uses paramsBd and the same colour as the first, so fetch_layout ends
        // up holding divider, row when ctx is 1, divider.
        mybtn = new Button(mycontext);
        mybtn.setBackgroundColor(divcolor);

        ((LinearLayout) view.findViewById(R.id.fetch_layout)).addView(mybtn, paramsBd);
        pb.show(mycontext, parent, ThemeUtils.getSavedTheme(mycontext));
    }
}
