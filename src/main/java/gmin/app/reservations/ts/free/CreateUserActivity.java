/*
 * Edits one client row in the table named by the perctn string resource. onCreate wires the form
 * and its buttons, onStart fills blank fields from the stored row through loadUser, and
 * handleClick writes the form back by insert or update and returns the id to the caller. The
 * chosen servant is kept in servantDbId and shown on the category button by applyServant, which
 * the service popup callback, loadUser, onStart and activity results all feed. Vehicle rows are
 * listed under the client id, or under key -2 (unsetId) while the client is unsaved. When the
 * adens_006 setting is "Y", saving can also create, update or remove an Android contact whose id
 * is kept in linkedStatus.
 */
package gmin.app.reservations.ts.free;

import app.ui.AppointmentColorMapper;
import app.ui.AdBannerLoader;
import app.ui.AttachmentManager;
import app.ui.ClickDialogs;
import app.ui.ConfirmDialogs;
import app.ui.ContactDao;
import app.ui.ContactsHelper;
import app.ui.DatabaseHelper;
import app.ui.DescriptionDao;
import app.ui.MessageSender;
import app.ui.PanelToggle;
import app.ui.PermissionHelper;
import app.ui.PhoneActions;
import app.ui.ProductExpiry;
import app.ui.RecordEntry;
import app.ui.DurationFormatter;
import app.ui.RowQueries;
import app.ui.ServicePopup;
import app.ui.SettingsStore;
import app.ui.ThemeUtils;
import app.common.BrowserLauncher;
import app.popup.PopupBuilder;
import cards.ItemCardLayout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ts.free.vehicles.ActVehicle;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen for creating or updating a client record.
 *
 * <p>Clients can be associated with services/servants, optional contact
 * information and a linked Android contact entry. The screen also exposes
 * quick actions for phone calls, SMS, e-mail and vehicle management.</p>
 */
public class CreateUserActivity extends ComponentActivity
{
  /**
   * Id meaning "no client", read from the noLabel integer resource in onCreate. It is static, so
   * every instance shares it and each onCreate sets it again.
   */
  private static long noneId;
  /**
   * Name of the client table, taken from the perctn string resource in onCreate. Every query,
   * update, insert and delete here uses it.
   */
  private String      tableName;
  SettingsStore settings;
  /**
   * Phone number taken from the intent in onStart and shown when the phone field is blank for a
   * new client.
   */
  private String      prefillName;
  /**
   * Intent value copied into both the name field and the e-mail field in onStart when both are
   * blank.
   */
  private String      prefillEmail;
  /**
   * Key for the vehicle rows of a client that is not saved yet. populateVehicles and the
   * add-vehicle button map userId -1 to -2. Save and cancel pass this key to DurationFormatter.
   */
  private final long  unsetId=-2L;
  DatabaseHelper dbHelper;
  /**
   * Id of the edited row. It comes from the user_db_id extra and defaults to noneId for a new
   * client. The first save replaces it with the id returned by the insert.
   */
  private long userId;
  /**
   * Servant id from the servant_id intent extra. It is only echoed back as servant_db_id in the
   * result; the servant shown and saved is servantDbId.
   */
  private long servantId;
  /**
   * Servant written to the personal_parent column on save; -1 means none chosen yet. applyServant
   * sets it only after the servant row is found.
   */
  private long servantDbId=-1L;
  ProgressDialog      progressDialog;
  /**
   * Snapshot of all settings, read once in onCreate. It is consulted for the adens_006 flag when
   * saving, deleting and building the popup.
   */
  private ContentValues settingsValues=null;
  private EditText      firstNameEdit=null;
  private EditText      emailEdit=null;
  private EditText      contactEdit=null;
  /**
   * While true, focus on an empty phone field opens the pick dialog. The clce choice clears it
   * before refocusing the field, and the focus listener sets it back to true on the next focus
   * change.
   */
  private boolean       suppressFocusDialog=true;
  private EditText      addressEdit=null;
  private EditText      notesEdit=null;
  private Button        categoryButton=null;
  private PanelToggle setupHelper;
  private final ComponentActivity activity=this;
  private AdView adView;
  /**
   * Id of the linked Android contact. It is loaded from the personal_linked column and written
   * back on save. Only values above 0 count as linked, and -1 is set after the contact is removed.
   */
  private int linkedStatus=-1;

  /**
   * Receives the choice made in the click dialog that the phone field's focus listener shows.
   * adbin launches the external app, or opens the website when its service is missing. clce
   * returns focus and the keyboard to the phone field.
   */
  Handler.Callback serviceCallback=new Handler.Callback()
  {
    @Override public boolean handleMessage(Message msg)
    {
      if(msg.arg1==R.id.adbin)
      {
        if(!isServiceInstalled(activity))
        {
          openWebsite(activity);return false;
        }
        Intent intent=new Intent(Intent.ACTION_MAIN);
        // Explicit launch by the package and class names held in string resources. The saved theme
        // is passed along as extra thi.
        intent.setClassName(getString(R.string.main_package),getString(R.string.mainactivityclass));
        intent.putExtra("thi",ThemeUtils.getSavedTheme(activity));
        // The picked value comes back in onActivityResult under request code 21092 as the string
        // extra cn, which fills the phone field.
        startActivityForResult(intent,21092);
      }
      else if(msg.arg1==R.id.clce)
      {
        // The refocus runs 30 ms later on a handler of the calling thread. Any exception in it is
        // caught and ignored.
        new Handler().postDelayed(new Runnable()
        {
          public void run()
          {
            try
            {
              // Cleared before requestFocus so that the focus listener skips the dialog for this
              // focus gain; the listener then resets the flag.
              suppressFocusDialog=false;
              EditText ph=(EditText)findViewById(R.id.phoneText);
              ph.requestFocus();
              InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
            }
            catch(Exception exception){}
          }
        },30);
      }
      // Returns false for every choice, including codes matching neither button.
      return false;
    }
  };

  /**
   * Called by the service popup opened from the category button. msg.obj carries the chosen
   * servant id as a boxed Long. The local servantId shadows the field, which stays unchanged.
   */
  Handler.Callback recordCallback=new Handler.Callback()
  {
    @Override
    public boolean handleMessage(Message msg)
    {
      long servantId=(long)msg.obj;
      applyServant(servantId);
      return true;
    }
  };

  /**
   * The popup is dismissed before any action runs. The contact row is then reloaded through
   * ContactDao, and a null row ends the method with nothing sent.
   */
  private void handlePopupAction(View v, PopupWindow popup)
  {
    popup.dismiss();
    switch(v.getId())
    {
      case R.id.callDialButton3:
      case R.id.mailButton:
      case(R.id.smsButton):
        {
          ContentValues person=ContactDao.getContact(userId,activity,dbHelper);
          if(person==null){return;}
          // The phone number is read from the personal_mobile_1 value before branching, because
          // the SMS and call branches both check it.
          String phoneNumber = person.getAsString(getApplicationContext().getResources().getString(R.string.personal_mobile_1)).trim();

          // The message starts from the rawdescription setting. Placeholders 00 and 02 become
          // client descriptions 0 and 1, and placeholder 06 becomes the adhead setting.
          String emailMessage=settings.getSetting(activity.getString(R.string.rawdescription));
          emailMessage=emailMessage.replace(activity.getString(R.string.descr_placeholder_00),ContactDao.getDescriptionText(activity,dbHelper,userId,0));
          emailMessage=emailMessage.replace(activity.getString(R.string.descr_placeholder_02),ContactDao.getDescriptionText(activity,dbHelper,userId,1));
          emailMessage=emailMessage.replace(activity.getString(R.string.descr_placeholder_06),settings.getSetting(activity.getString(R.string.adhead)));
          if(v.getId()==R.id.mailButton)
          {
            // The recipient is the value stored under personal_address. A value shorter than 4
            // characters, such as "a@b", sends nothing.
            String mail = person.getAsString(activity.getString(R.string.personal_address)).trim();
            if (mail.length() < 4) {return;}
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL,new String[]{mail});
            email.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
            email.putExtra(Intent.EXTRA_TEXT, emailMessage);
            email.setType("message/rfc822");
            startActivity(Intent.createChooser(email, getResources().getString(R.string.app_button_send_email_1)));
          }
          else if (v.getId()==R.id.smsButton)
          {
            // A number shorter than 4 characters, for example "123", sends nothing. The call
            // branch below applies the same threshold.
            if(phoneNumber.length()<4){return;}
            PhoneActions.sendSms(this,phoneNumber,emailMessage);
          }
          else
          {
            if (phoneNumber.length() < 4) {return;}
            PhoneActions.dialNumber(this,phoneNumber);
          }
          break;
        }
      // The geo text is the personal_name value plus a space and the personal_mailaddress value.
      // For example, "Ann" and "Main St 1" give "Ann Main St 1". An empty name leaves the text
      // empty and skips the second part.
      case R.id.smsButtonForGeo:
      case(R.id.smsButtonForGeoRow):
        {
          ContentValues person=ContactDao.getContact(userId,activity,dbHelper);
          if(person==null){return;}

          String phoneNumber = person.getAsString(getApplicationContext().getResources().getString(R.string.personal_mobile_1)).trim();
          String geoMessage=""+person.getAsString(getString(R.string.personal_name));
          if(!geoMessage.isEmpty()){geoMessage=geoMessage+" "+person.getAsString(getString(R.string.personal_mailaddress));}
          MessageSender.sendMessage(activity, phoneNumber,geoMessage);

          break;
        }
      default:break;
    }
  }

  /**
   * Builds an explicit intent from the main_package and mainserviceclass resources and asks the
   * PackageManager for matching services. It returns true when at least one service resolves.
   */
  public static boolean isServiceInstalled(Context activity)
  {
    Intent startServiceIntent=new Intent();
    startServiceIntent.setClassName(activity.getString(R.string.main_package),activity.getString(R.string.mainserviceclass));
    PackageManager pkManager=activity.getPackageManager();
    List<ResolveInfo> list=pkManager.queryIntentServices(startServiceIntent,0);
    return(list.size()>0);
  }

  /**
   * Rebuilds the vehicle tray from scratch on each call. It removes every child, lists the rows
   * for the client, and for each row adds an icon strip and then a clickable card with four
   * label/value rows: plate, mileage, next renewal and next mileage.
   */
  private void populateVehicles()
  {
    LinearLayout.LayoutParams flp=new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    flp.gravity= Gravity.BOTTOM | Gravity.LEFT;
    flp.topMargin=getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
    flp.leftMargin=getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small);

    LinearLayout layout=(LinearLayout)findViewById(R.id.vehicleltray);
    layout.removeAllViews();

    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,  LinearLayout.LayoutParams.FILL_PARENT);
    rowParams.setMargins(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_small),
      getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small),
      getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_small),
      getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small));

    long oid=userId;
    // An unsaved client (-1) is listed under -2, the same key the add-vehicle button passes to
    // ActVehicle, so vehicles added before the first save still appear.
    if(oid==-1){oid=-2;}
    ArrayList<RecordEntry> items=DurationFormatter.listRowsFor(activity,dbHelper,oid);
    // A null list leaves the tray empty; it was cleared above.
    if(items!=null)
    {
      // The counter gives the cards content descriptions in list order: fli_0, fli_1, and so on.
      int nerr = 0;
      for (final RecordEntry item : items)
      {
        String info = item.getValues().getAsString(getResources().getString(R.string.vehicle_plate));
        int milage = item.getValues().getAsInteger(getResources().getString(R.string.vehicle_milage));
        String col3 = item.getValues().getAsString(getResources().getString(R.string.vehicle_expire));
        String col4 = item.getValues().getAsString(getResources().getString(R.string.vehicle_nextmilage));

        TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        tableLayoutParams.setMargins(
          getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small),
          getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small),
          getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small),
          getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small));

        ItemCardLayout tg=new ItemCardLayout(activity,item.getRowId());
        tg.setColumnShrinkable(1,true);
        tg.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_small),
          getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small),
          getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small),
          getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small));

        tg.setBackgroundResource(ThemeUtils.resolveThemeResourceId(activity, R.attr.itemcardbg));
        tg.setOrientation(LinearLayout.VERTICAL);
        tg.setContentDescription("fli_" + nerr++);

        tg.setClickable(true);
        tg.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            Intent intent = new Intent(activity, ActVehicle.class);
            // The id is read from the field when the card is tapped, so a card tapped after the
            // first save gets the new id. The result comes back under request code 12093.
            intent.putExtra("oid",new Long(userId));
            intent.putExtra("id",new Long(item.getRowId()));
            startActivityForResult(intent,12093);
          }
        });

        TextView label1 = new TextView(activity);
        TextView desc1 = new TextView(activity);

        label1.setTextAppearance(activity, R.style.itemscreenlabelst);
        label1.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.rsnlblcol));
        desc1.setTextAppearance(activity, R.style.itemscreenlabelst);
        desc1.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.avbal));
        label1.setText(getResources().getString(R.string.vehicle_plate_label) + " ");
        desc1.setTypeface(null, Typeface.BOLD);
        desc1.setText(info);

        TableRow tableRow1 = new TableRow(activity);
        tableRow1.addView(label1);
        desc1.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_small), 0, 0, 0);
        tableRow1.addView(desc1);
        tg.addView(tableRow1, tableLayoutParams);

        TextView label2 = new TextView(activity);
        TextView desc2 = new TextView(activity);
        label2.setTextAppearance(activity, R.style.itemscreenlabelst);
        label2.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.itemlgcol));
        desc2.setTextAppearance(activity, R.style.itemscreenlabelst);
        desc2.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.avbal));
        label2.setText(getResources().getString(R.string.vehicle_milage_label) + " ");
        // A mileage of 0 or less leaves the value blank, so only the label shows.
        if (milage>0)
        {
          desc2.setText("" + milage);
        }
        TableRow tableRow2 = new TableRow(activity);
        tableRow2.addView(label2);
        desc2.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_small), 0, 0, 0);
        tableRow2.addView(desc2);
        tg.addView(tableRow2, tableLayoutParams);

        TextView label3 = new TextView(activity);
        TextView desc3 = new TextView(activity);
        label3.setTextAppearance(activity, R.style.itemscreenlabelst);
        label3.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.itemlgcol));
        desc3.setTextAppearance(activity, R.style.itemscreenlabelst);
        desc3.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.avbal));
        label3.setText(getResources().getString(R.string.vehicle_next_renewal) + " ");
        desc3.setText(col3);

        TableRow tableRow3 = new TableRow(activity);
        tableRow3.addView(label3);
        desc3.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_small), 0, 0, 0);
        tableRow3.addView(desc3);
        tg.addView(tableRow3, tableLayoutParams);

        TextView label4 = new TextView(activity);
        TextView desc4 = new TextView(activity);
        label4.setTextAppearance(activity, R.style.itemscreenlabelst);
        label4.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.itemlgcol));
        desc4.setTextAppearance(activity, R.style.itemscreenlabelst);
        desc4.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.avbal));
        label4.setText(getResources().getString(R.string.vehicle_next_milage) + " ");
        desc4.setText(col4);

        TableRow tableRow4 = new TableRow(activity);
        tableRow4.addView(label4);
        desc4.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_small), 0, 0, 0);
        tableRow4.addView(desc4);
        tg.addView(tableRow4, tableLayoutParams);

        ImageView vwitem2=new ImageView(activity);
        // The icon follows vehicle_specs. A value equal to neither DurationFormatter.counter nor
        // DurationFormatter.version leaves the ImageView without an image.
        int ftype=item.getValues().getAsInteger(getString(R.string.vehicle_specs));
        if(ftype==DurationFormatter.counter)
        {
          vwitem2.setImageResource(ThemeUtils.resolveThemeResourceId(activity,R.attr.tspecscar));
        }
        else if(ftype==DurationFormatter.version)
        {
          vwitem2.setImageResource(ThemeUtils.resolveThemeResourceId(activity,R.attr.specs));
        }
        vwitem2.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_small),0,0,0);

        LinearLayout tb=new LinearLayout(activity);
        LinearLayout.LayoutParams flpx=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        tb.setLayoutParams(flpx);
        tb.setOrientation(LinearLayout.HORIZONTAL);
        tb.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        tb.addView(vwitem2,flp);

        // The strip is added before its card, so the tray alternates icon strip, card, icon strip,
        // card.
        layout.addView(tb,flp);
        layout.addView(tg,rowParams);
      }
    }
    layout.invalidate();
  }

  /**
   * Opens its own DatabaseHelper, which shadows the field, and reads the row whose _id matches.
   * Each stored column is copied into its field only when that field is blank after trimming, so
   * prefilled or typed text survives. When no row matches, only the vehicle list is rebuilt.
   */
  private void loadUser(long id)
  {
    SQLiteOpenHelper dbHelper;
    dbHelper=new DatabaseHelper(getApplicationContext());
    Cursor cursor;
    String[] projection;
    projection = new String[] { "_id",
            getResources().getString(R.string.personal_parent),
            getResources().getString(R.string.personal_linked),
            getResources().getString(R.string.personal_mailaddress),
            getResources().getString(R.string.personal_name),
            getResources().getString(R.string.personal_mobile_1),
            getResources().getString(R.string.personal_address),
            getResources().getString(R.string.personal_tax),
            getResources().getString(R.string.personal_notes)};
    // The id is bound as a string to the ? placeholder in "_id = ?".
    String args[]={""+id};
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    String whereColumn = "_id = ?";
    cursor = db.query(tableName, projection, whereColumn, args, null, null, null, null);
    if (cursor != null && cursor.moveToFirst())
    {
      // Text already in the field is kept. For example, a name prefilled in onStart is not
      // overwritten by the stored name.
      if(firstNameEdit.getText().toString().trim().length()==0)
      {
        firstNameEdit.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.personal_name))));
      }
      if(emailEdit.getText().toString().trim().length()==0)
      {

        emailEdit.setText(cursor.getString(
          cursor.getColumnIndex(getResources().getString(R.string.personal_mailaddress))));
      }
      if(contactEdit.getText().toString().trim().length()==0)
      {
        contactEdit.setText(cursor.getString(
          cursor.getColumnIndex(getResources().getString(R.string.personal_mobile_1))));
      }
      if(addressEdit.getText().toString().trim().length()==0)
      {
        addressEdit.setText(cursor.getString(
          cursor.getColumnIndex(getResources().getString(R.string.personal_address))));
      }
      if(((EditText)findViewById(R.id.textTaxInfo)).getText().toString().trim().length()==0)
      {
        ((EditText)findViewById(R.id.textTaxInfo)).setText(cursor.getString(
          cursor.getColumnIndex(getResources().getString(R.string.personal_tax))));
      }
      if(notesEdit.getText().toString().trim().length()==0)
      {
        notesEdit.setText(cursor.getString(
          cursor.getColumnIndex(getResources().getString(R.string.personal_notes))));
      }
      // Unlike the text fields, the link checkbox and linkedStatus are reset from the row on every
      // load. The box is checked only when the stored value is above 0.
      int lnk=cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.personal_linked)));
      ((CheckBox)findViewById(R.id.cbSim)).setChecked(false);
      linkedStatus=lnk;
      if(lnk>0)
      {
        ((CheckBox)findViewById(R.id.cbSim)).setChecked(true);
      }
      // The stored parent is used only when no servant has been chosen yet. A choice made earlier
      // in this session is kept across reloads.
      if(servantDbId==-1)
      {
        servantDbId = cursor.getLong(cursor.getColumnIndex(
          getResources().getString(R.string.personal_parent)));
      }
      applyServant(servantDbId);
    }
    // The cursor and the local helper are closed before populateVehicles, which uses the field
    // dbHelper.
    if(cursor!=null){cursor.close();}
    dbHelper.close();
    populateVehicles();
  }

  /**
   * Looks up the servant row. When it is missing, the method returns without touching the button
   * or servantDbId. Otherwise the button gets the color resource mapped from serv_txt00, white
   * text and the serv_txt01 label, and only then is the id recorded.
   */
  private void applyServant(long servantId)
  {
    ContentValues servant=AppointmentColorMapper.getAppointmentValues(servantId,activity,dbHelper);
    if(servant==null){return;}
    int serv_col_id = AppointmentColorMapper.getColorResource(activity,servant.getAsInteger(activity.getString(R.string.serv_txt00)));
    ((Button)activity.findViewById(R.id.categoryButton)).setBackgroundResource(serv_col_id);
    ((Button)activity.findViewById(R.id.categoryButton)).setTextColor(Color.WHITE);
    ((Button)activity.findViewById(R.id.categoryButton)).setText(servant.getAsString(activity.getString(R.string.serv_txt01)));
    servantDbId=servantId;
  }

  /**
   * Result of the delete confirmation. It acts only on confirm_yes and only for a saved client.
   * Attachments and descriptions go first, then, under the conditions below, the linked Android
   * contact, and finally the client row. The caller receives noneId as user_db_id with RESULT_OK.
   */
  Handler.Callback deleteCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      if (msg.arg1 == R.id.confirm_yes) {
        if (userId != noneId) {
          AttachmentManager.deleteAllAttachments(userId,activity,dbHelper);
          DescriptionDao.deleteDescriptions(userId,activity,dbHelper);
          SQLiteOpenHelper dbHelper = new DatabaseHelper(getApplicationContext());
          String args[] = {"" + userId};
          if (PhoneActions.canSendSms(activity.getApplicationContext())
                  && (settingsValues.getAsString(getResources().getString(R.string.adens_006)).trim().equals("Y"))
                  && (linkedStatus > 0) && (msg.arg2==1)) {
            ContactsHelper.deleteRawContact(activity, linkedStatus);
          }

          dbHelper.getWritableDatabase().delete(tableName, "_id = ?", args);
          dbHelper.close();
          Intent intent = new Intent();
          intent.putExtra("user_db_id", noneId);
          setResult(Activity.RESULT_OK, intent);
          finish();
        }
      }
      return false;
    }
  };

  final Handler uiHandler = new Handler();

   public static void openWebsite(Activity parent)
    {
      String url="http://www.vendor.example/apps/CallLogLib";
      BrowserLauncher.open(parent,"!",parent.getString(R.string.btglbtpr2),url);
    }

  /**
   * Dispatches on the view id: confirm saves, cancelMember leaves without saving, and updateMember
   * asks to delete a saved client. Every path returns true, including the early returns while
   * permissions are requested.
   */
  public boolean handleClick(View v)
      {
        Intent intent = new Intent();
        if (v.getId() == R.id.confirm)
        {
          // Saving needs a name or an e-mail of at least 2 characters after trimming. Name "A"
          // with an empty e-mail does nothing, and the screen stays open.
          if(((firstNameEdit.getText().toString().trim().length()>=2))
             || (emailEdit.getText().toString().trim().length()>=2))
          {
          DatabaseHelper dbHelper = null;
          dbHelper=new DatabaseHelper(getApplicationContext());
          ContentValues values = new ContentValues();
          values.clear();
          values.put(getResources().getString(R.string.personal_parent), servantDbId);
          values.put(getResources().getString(R.string.personal_name), firstNameEdit.getText().toString().trim());

          values.put(getResources().getString(R.string.personal_mailaddress), emailEdit.getText().toString().trim());
          values.put(getResources().getString(R.string.personal_mobile_1), contactEdit.getText().toString().trim());
          values.put(getResources().getString(R.string.personal_address), addressEdit.getText().toString().trim());
          values.put(getResources().getString(R.string.personal_tax), ((EditText)findViewById(R.id.textTaxInfo)).getText().toString().trim());
          values.put(getResources().getString(R.string.personal_notes), notesEdit.getText().toString().trim());
          // With the box checked, a contact is created for a new client, or for a saved one whose
          // linkedStatus equals noneId. An already linked client keeps its contact and gets an
          // update below.
          if(((CheckBox) findViewById(R.id.cbSim)).isChecked())
          {
            if( (( userId!= noneId)&&( linkedStatus== noneId)) || (userId== noneId))
            {
              // A true result from the permission request stops the save here, so nothing is
              // written to the table on this click.
              if (true ==PermissionHelper.requestPermissionGroup(this, new Handler(), 1))
              {
                return true;
              }
              // The value returned by insertContact becomes linkedStatus. The update or insert
              // path then stores it in personal_linked.
              linkedStatus=ContactsHelper.insertContact(activity,
              firstNameEdit.getText().toString().trim(), emailEdit.getText().toString().trim(),
              contactEdit.getText().toString().trim(), addressEdit.getText().toString().trim(),
              ((EditText)findViewById(R.id.textTaxInfo)).getText().toString().trim());
            }

          }
          else if(PhoneActions.canSendSms(activity.getApplicationContext())
                  && (settingsValues.getAsString(getResources().getString(R.string.adens_006)).trim().equals("Y"))
                   && (linkedStatus > 0))
          {
            if (true == PermissionHelper.requestPermissionGroup(this, new Handler(), 1))
            {
              return true;
            }
            ContactsHelper.deleteRawContact(activity, linkedStatus);
            linkedStatus=-1;
          }
          // For a saved client, personal_linked is written together with the other columns. A
          // linked contact is updated with the same five form values before the row update.
          if (userId != noneId) {
            String args[] = {"" + userId};
            values.put(getResources().getString(R.string.personal_linked), linkedStatus);
            if (linkedStatus > 0)
            {
              ContactsHelper.updateContact(activity, linkedStatus,
              firstNameEdit.getText().toString().trim(), emailEdit.getText().toString().trim(),
              contactEdit.getText().toString().trim(), addressEdit.getText().toString().trim(),
              ((EditText)findViewById(R.id.textTaxInfo)).getText().toString().trim());
            }
            dbHelper.getWritableDatabase().update(tableName, values, "_id = ?", args);
          } else {
            // For a new client, insertOrThrow throws on failure instead of returning -1.
            // personal_linked is written by a second update on the new id. Descriptions are then
            // created, and vehicle rows under unsetId are handed to DurationFormatter.updateKey
            // with the new id.
            userId = dbHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
            String args[] = {"" + userId};
            values.clear();
            values.put(getResources().getString(R.string.personal_linked), linkedStatus);
            dbHelper.getWritableDatabase().update(tableName, values, "_id = ?", args);
            DescriptionDao.createDescriptions(userId,activity,dbHelper);

            DurationFormatter.updateKey(unsetId,userId,activity,dbHelper);
          }
          // Runs after both the update and the insert path, passing unsetId to
          // DurationFormatter.deleteByKey.
          DurationFormatter.deleteByKey(unsetId,activity,dbHelper);
          dbHelper.close();
          intent.putExtra("user_db_id", userId);
          intent.putExtra(getApplicationContext().getResources().getString(R.string.personal_name), firstNameEdit.getText().toString());
          intent.putExtra(getApplicationContext().getResources().getString(R.string.personal_mailaddress), emailEdit.getText().toString());
          // This extra carries servantId from the intent, not the servant just saved in
          // servantDbId.
          intent.putExtra("servant_db_id", servantId);
          setResult(Activity.RESULT_OK, intent);
          finish();
         }

        }
        // A saved client returns its id and the current name and e-mail text with RESULT_OK,
        // although unsaved edits are not written. A new client drops rows under unsetId and
        // returns RESULT_CANCELED.
        if (v.getId() == R.id.cancelMember) {
          if (userId != noneId) {
            intent.putExtra("user_db_id", userId);
            intent.putExtra(getApplicationContext().getResources().getString(R.string.personal_name), firstNameEdit.getText().toString());
            intent.putExtra(getApplicationContext().getResources().getString(R.string.personal_mailaddress), emailEdit.getText().toString());
            setResult(Activity.RESULT_OK, intent);
          } else {
            DurationFormatter.deleteByKey(unsetId,activity,dbHelper);
            setResult(Activity.RESULT_CANCELED, intent);
          }
          intent.putExtra("servant_db_id", servantId);
          finish();
        }
        // Deleting is offered only for a saved client. The last argument is true only when a
        // contact is linked, and deleteCallback checks it again through msg.arg2.
        if ((v.getId() == R.id.updateMember) && (userId != noneId)) {
          if(linkedStatus>0)
          {
            ConfirmDialogs.showConfirmDialog(v, "?", "", deleteCallback, true);
          }
          else
          {
            ConfirmDialogs.showConfirmDialog(v, "?", "", deleteCallback, false);
          }
        }
        return true;
      }

      /**
       * Builds the quick-action popup for the client. Four rows are hidden outright. Call and SMS
       * rows survive only when adens_006 is "Y", the device supports the action and bit 1 of the
       * contact options is set. Mail needs bit 2, and geo SMS needs MessageSender plus bit 1. Each
       * wired button passes the window to handlePopupAction, which dismisses it.
       */
      public void showPopupMenu(View v,String title)
      {
        PopupBuilder popupB=new PopupBuilder();
        popupB.inflate(activity,R.layout.popup_make_call_forusers);
        final View popup=popupB.getContentView();
        final PopupWindow window=popupB.getPopupWindow();
        popupB.setTitle(title);

        popup.findViewById(R.id.makeoffer2).setVisibility(View.GONE);
        popup.findViewById(R.id.callDialButton3b).setVisibility(View.GONE);
        popup.findViewById(R.id.mailButtonRow).setVisibility(View.GONE);
        popup.findViewById(R.id.geoButton).setVisibility(View.GONE);

        // Read fresh from the settings store here, while the check below uses the settingsValues
        // snapshot taken in onCreate.
        boolean linkEnabled=(SettingsStore.querySetting(activity,activity.getString(R.string.adens_006)).trim().equals("Y"));
        if((!linkEnabled) || (!PhoneActions.canMakeCall(activity)))
        {
          popup.findViewById(R.id.callDialButton3Row).setVisibility(View.GONE);
        }
        if((!linkEnabled) || (!PhoneActions.canSendSms(activity)))
        {
          popup.findViewById(R.id.smsButtonRow).setVisibility(View.GONE);
        }

        // flags: 1 = phone actions available, 2 = e-mail available
        int options=ContactDao.getContactOptions(userId,activity,dbHelper);
        // For example, options 2 wires only mail, but with the call, SMS and geo rows all hidden
        // the popup is never shown.
        if((options&2)!=0)
        {
          ((Button)popup.findViewById(R.id.mailButton)).setOnClickListener(
          new View.OnClickListener() {
             public void onClick(View v){handlePopupAction(v,window);};
          });
        }
        else
        {
          popup.findViewById(R.id.mailButtonRow).setVisibility(View.GONE);
        }

        if( (!settingsValues.getAsString(getResources().getString(R.string.adens_006)).trim().equals("Y"))
        || (((options&1)==0)))
        {
          popup.findViewById(R.id.smsButtonRow).setVisibility(View.GONE);
          popup.findViewById(R.id.callDialButton3Row).setVisibility(View.GONE);
        }
        else
        {
          ((Button)popup.findViewById(R.id.smsButton)).setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View v){handlePopupAction(v,window);};
            }
          );
          ((Button)popup.findViewById(R.id.callDialButton3)).setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View v){handlePopupAction(v,window);};
            }
          );
        }

        if (  MessageSender.isAvailable(activity)
              && ((options&1)!=0))
        {
          popup.findViewById(R.id.smsButtonForGeoRow).setVisibility(View.VISIBLE);
          popup.findViewById(R.id.smsButtonForGeo).setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View v){handlePopupAction(v,window);};
            }
          );
        }
        else
        {
          popup.findViewById(R.id.smsButtonForGeoRow).setVisibility(View.GONE);
        }

        // The popup opens only when at least one of the SMS, call or geo rows is visible; the mail
        // row alone does not count.
        if((popup.findViewById(R.id.smsButtonRow).getVisibility()!=View.VISIBLE)
          &&(popup.findViewById(R.id.callDialButton3Row).getVisibility()!=View.VISIBLE)
          &&(popup.findViewById(R.id.smsButtonForGeoRow).getVisibility()!=View.VISIBLE))
        {
          return;
        }

        popupB.show(activity,v,ThemeUtils.getSavedTheme(activity));
      }

      /**
       * Routes results by request code. 21092 fills the phone field from cn. storAvQst files the
       * captured photo. 21091 is ignored. completionAct with RESULT_OK fills the notes. Every
       * other code, such as the servant and vehicle screens, ends in applyServant, which falls
       * back to the active row when none is chosen.
       */
      @Override
      protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent)
      {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        if(requestCode==21092)
        {
          // A missing intent or missing cn extra leaves the phone field unchanged.
          if(returnIntent==null){return;}
          if(!returnIntent.hasExtra("cn")){return;}
          contactEdit.setText(returnIntent.getStringExtra("cn"));
          return;
        }
        else if(requestCode==getResources().getInteger(R.integer.storAvQst))
        {
          if(resultCode==RESULT_OK)
          {
            try
            {
              // Any failure while storing or listing the photo is caught and ignored, and the URI
              // grant below is still revoked.
              AttachmentManager am=new AttachmentManager(activity,dbHelper);
              am.saveAttachment(activity,userId,pendingFileName);
              am.showAttachments(userId);
            }
            catch(Exception exception){}
            if(pendingUri!=null)
            {
              getApplicationContext().revokeUriPermission(pendingUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
          }
          // Both pending values are cleared after every result for this code, including a
          // cancelled capture.
          pendingFileName=null;
          pendingUri=null;
        }
        else if(requestCode==21091){}
        else if((requestCode==getResources().getInteger(R.integer.completionAct)) && (resultCode==RESULT_OK))
        {
          // Only a result whose dcn names the notes column is applied. Its t extra is set on the
          // notes field in a posted runnable.
          if(returnIntent.getStringExtra("dcn").equals(activity.getString(R.string.personal_notes)))
          {
            new Handler().post(new Runnable(){public void run()
            {
              ((EditText)findViewById(R.id.descriptionText)).setText(returnIntent.getStringExtra("t"));
            }});
          }
        }
        else
        {
          if(servantDbId==-1)
          {
            servantDbId=RowQueries.getActiveRowId(getApplicationContext());
          }
          applyServant(servantDbId);
        }
      }

      @Override
      public void onConfigurationChanged(Configuration newConfig)
      {
        super.onConfigurationChanged(newConfig);
        // Reapplies the edge-to-edge setup to the layoutcnt view after the configuration change.
        ThemeUtils.setupEdgeToEdge(activity, R.id.layoutcnt);
      }

  /**
   * Set by the attachment button just before starting the camera and consumed, then cleared, by
   * the storAvQst result.
   */
  String pendingFileName;
  Uri pendingUri;

  /**
   * Applies the saved theme and requests no title before setContentView, since window features
   * must be requested before content is set. Then it reads settings, creates the shared
   * DatabaseHelper, caches the form fields and wires every button. Loading data is left to
   * onStart.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ThemeUtils.applySavedTheme(this);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_create_user);

    ThemeUtils.setupEdgeToEdge(this, R.id.layoutcnt);

    // The ad container is shown and a non-personalized banner loaded only when
    // ProductExpiry.isSubscriptionLapsed returns false.
    if(!ProductExpiry.isSubscriptionLapsed(this))
    {
      findViewById(R.id.avwcnt).setVisibility(View.VISIBLE);
      AdBannerLoader adBannerLoader=new AdBannerLoader();
      adBannerLoader.loadNonPersonalizedBanner(this,((LinearLayout)findViewById(R.id.avwcnt)));
    }
    else
    {
      findViewById(R.id.avwcnt).setVisibility(View.GONE);
    }

    pendingFileName=null;
    pendingUri=null;

    settings=new SettingsStore(getApplicationContext());
    settingsValues=SettingsStore.readAllSettings(getApplicationContext());
    dbHelper=new DatabaseHelper(activity);
    progressDialog=new ProgressDialog(activity);

    progressDialog.setMessage(activity.getString(R.string.backtxt_001));progressDialog.setCancelable(false);

    firstNameEdit=(EditText)findViewById(R.id.firstNameText);
    emailEdit=(EditText)findViewById(R.id.emailText);
    contactEdit=(EditText)findViewById(R.id.phoneText);
    addressEdit=(EditText)findViewById(R.id.addressText);
    notesEdit=(EditText)findViewById(R.id.descriptionText);
    categoryButton=(Button)findViewById(R.id.categoryButton);

    tableName=getApplicationContext().getResources().getString(R.string.perctn);
    // noneId must be set before userId, because it is the default for a missing user_db_id extra.
    noneId=getApplicationContext().getResources().getInteger(R.integer.noLabel);
    userId=getIntent().getLongExtra("user_db_id",noneId);
    prefillName="";
    servantId=getIntent().getLongExtra("servant_id",noneId);

    findViewById(R.id.avtoolbtn).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      { showPopupMenu(view,"?");
      }
    });

    ((ImageButton)findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      { handleClick(view);
      }
    });

    // The delete button is hidden only for id -1; onStart also disables it whenever userId equals
    // noneId.
    if (userId == -1)
    {
      ((ImageButton)findViewById(R.id.updateMember)).setVisibility(View.GONE);
    }
    else
    {
      ((ImageButton)findViewById(R.id.updateMember)).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        { handleClick(view);
        }
      });
    }

    ((ImageButton)findViewById(R.id.cancelMember)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      { handleClick(view);
      }
    });

    categoryButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The popup reports the chosen servant through recordCallback, which applies it to the
        // button.
        ServicePopup.showServicePopup(activity,view,dbHelper,recordCallback);
      }
    });

    ((ImageButton)findViewById(R.id.updateServants)).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The current servant is passed to the servant editor. Its result reaches the default
        // branch of onActivityResult, which reapplies servantDbId.
        final Intent intent=new Intent(getApplicationContext(),UpdateServantActivity.class);
        intent.putExtra("servant_id",servantDbId);
        startActivityForResult(intent,getApplicationContext().getResources().getInteger(R.integer.updsAvQst));
      }
    });

    ((ImageButton)findViewById(R.id.mailButton2)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Works only for a saved client whose address field has at least 2 characters. That text
        // is the recipient, and the message uses the same template substitutions as the popup mail
        // action.
        if(userId==noneId){return;}
        if(((EditText)findViewById(R.id.addressText)).getText().toString().trim().length()<2){return;}

        String recipients[] = { ((EditText)findViewById(R.id.addressText)).getText().toString().trim() };
        String emailMessage=settings.getSetting(activity.getString(R.string.rawdescription));
        emailMessage=emailMessage.replace(activity.getString(R.string.descr_placeholder_00),ContactDao.getDescriptionText(activity,dbHelper,userId,0));
        emailMessage=emailMessage.replace(activity.getString(R.string.descr_placeholder_02),ContactDao.getDescriptionText(activity,dbHelper,userId,1));
        emailMessage=emailMessage.replace(activity.getString(R.string.descr_placeholder_06),settings.getSetting(activity.getString(R.string.adhead)));
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL,recipients);
        email.putExtra(Intent.EXTRA_SUBJECT, "... ?");
        email.putExtra(Intent.EXTRA_TEXT, emailMessage);
        email.setType("message/rfc822");
        startActivity(Intent.createChooser(email, getResources().getString(R.string.app_button_send_email_1)));
      }
    });

    ((ImageView)findViewById(R.id.attachmemtBtn)).setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        // Starts SearchTextAct with the trimmed notes text as extra tx, without waiting for a
        // result.
        final Intent intent=new Intent(getApplicationContext(),SearchTextAct.class);
        intent.putExtra("tx",((EditText)findViewById(R.id.descriptionText)).getText().toString().trim());
        startActivity(intent);
      }
    });

    ((ImageView)findViewById(R.id.textbksep)).setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        ((EditText)findViewById(R.id.descriptionText)).append("\n------\n");
      }
    });

    ((ImageView)findViewById(R.id.timeimg)).setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        // Appends " * date  time * " in the device's locale date and time formats.
        DateFormat dformat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
        DateFormat tformat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
        ((EditText)findViewById(R.id.descriptionText)).append(" * " + dformat.format(new Date()) + "  "+tformat.format(new Date())+ " * " + " ");
      }
    });

    // The notes of a saved client open in the text editor, which hands them back as dcn/t
    // (completionAct). A new client's notes are typed in directly.
    notesEdit.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        if(userId==noneId){return;}
        Intent intent=new Intent(activity,EditDescrTextAct.class);
        intent.putExtra("tl",firstNameEdit.getText().toString().trim());
        intent.putExtra("rid",userId);
        intent.putExtra("tn",tableName);
        intent.putExtra("dcn1",getString(R.string.personal_name));
        intent.putExtra("dcn2",getString(R.string.personal_notes));
        startActivityForResult(intent,getResources().getInteger(R.integer.completionAct));
      }
    });

    // Gaining focus while the flag is true and the field is empty hides the keyboard and shows the
    // adbin/clce choice dialog. Losing focus, or gaining it with the flag cleared, only sets the
    // flag back to true. After a clce refocus, the focus gain therefore resets the flag and shows
    // no dialog.
    contactEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View view, boolean b)
      {
        if(!b || !suppressFocusDialog)
        {
          suppressFocusDialog=true;
          return;
        }
        if((((EditText) view).getText().toString()==null)
          ||(((EditText) view).getText().toString().isEmpty()))
        {
          ThemeUtils.hideKeyboard(activity,view);
          ClickDialogs.showClickDialog(activity,serviceCallback,R.layout.clickdoc,new int[]{R.id.adbin,R.id.clce},getString(R.string.clce0),contactEdit);
        }
      }
    });

    findViewById(R.id.addvehcile).setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        Intent intent=new Intent(activity, ActVehicle.class);
        // An unsaved client is sent as -2, matching the key populateVehicles lists. The result
        // returns under request code 21100.
        intent.putExtra("oid",(userId!=-1) ? new Long(userId):new Long(-2));
        startActivityForResult(intent,21100);
      }
    });

    // The camera writes a photo into pendingFileName through pendingUri; the storAvQst result
    // moves it among the client's attachments. Needs a saved client and the camera permission.
    findViewById(R.id.addattachment).setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        if(userId==noneId){return;}
        if(true==PermissionHelper.requestPermissionGroup(activity,new Handler(),3)){return;}
        // The photo file is named by the current time in milliseconds in the cache directory and
        // shared with the camera through the package's FileProvider authority.
        File file=new File(getCacheDir(),System.currentTimeMillis()+".jpg");
        pendingFileName=file.getPath();
        pendingUri=FileProvider.getUriForFile(activity,getPackageName()+".provider",file);
        Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,pendingUri);
        // Read and write grants let the camera app write to the URI; the storAvQst result revokes
        // them.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent,getResources().getInteger(R.integer.storAvQst));
      }
    });

    setupHelper=new PanelToggle();
    // PanelToggle receives the activity and is set up after every view above is wired.
    setupHelper.setupToggle(activity);
  }

  /**
   * The progress dialog is hidden and the shared DatabaseHelper closed before the superclass
   * teardown.
   */
  @Override protected void onDestroy()
  {
    if(progressDialog!=null)
    {
      progressDialog.hide();
    }

    if (adView != null) {
      adView.destroy();
    }

    if (dbHelper != null)
    {
      dbHelper.close();
    }

    super.onDestroy();
  }

  @Override protected void onPause()
  {
    if (adView != null) {
      adView.pause();
    }
    super.onPause();
  }

  @Override protected void onResume()
  {
    super.onResume();
    // Hides the progress dialog whenever the screen resumes.
    if(progressDialog!=null)
    {
      progressDialog.hide();
    }

    if (adView != null) {
      adView.resume();
    }
  }

  /**
   * Runs on every start, including returns from the screens this one opens. A new client gets
   * prefills and a default servant. Every start then reloads the row, the vehicles and the
   * attachments, so results from those screens are reflected.
   */
  @Override protected void onStart()
  {
    super.onStart();

    if(userId==noneId)
    {
      ((ImageButton)findViewById(R.id.updateMember)).setEnabled(false);
      try
      {
        if(contactEdit.getText().toString().trim().length()==0)
        {
          // The phone field is filled from the intent extra named personal_mobile_1 only while it
          // is blank. Any exception is ignored.
          prefillName=getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.personal_mobile_1));
          contactEdit.setText(prefillName);
        }
      }
      catch(Exception exception){}
      try
      {
        if(firstNameEdit.getText().toString().trim().length()==0
          && emailEdit.getText().toString().trim().length()==0)
        {
          prefillEmail = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.personal_mailaddress));
          // The single intent value fills both the name and e-mail fields, and only when both are
          // blank.
          firstNameEdit.setText(prefillEmail);
          emailEdit.setText(prefillEmail);
        }
      }
      catch(Exception exception){}

      if(servantDbId==-1)
      {
        servantDbId= RowQueries.getActiveRowId(getApplicationContext());
        // With no active servant row available, the screen closes, and loadUser is not reached.
        if(servantDbId==-1){finish();return;}
        applyServant(servantDbId);
      }
    }

    // Also runs for a new client, where it rebuilds the vehicle tray under the unsetId key.
    loadUser(userId);
    new AttachmentManager(activity,dbHelper).showAttachments(userId);
  }
}
