/*
 * Browses folders under a root path, starting at a path passed in the intent. It either returns
 * the folder being shown (submit) or, in pick mode, returns a single file whose name ends with a
 * given suffix. showDirectory does all the drawing: it records currentPath and rebuilds the list
 * with an app-data shortcut, a parent ".." row and one row per writable entry. Each row stores its
 * full path in its content description, which the click handlers read back. Long-press options and
 * the optional add-folder button both redraw through showDirectory, and results go back under the
 * R.string.path key.
 */
package gmin.app.reservations.ts.free;

import app.ui.ThemeUtils;
import app.ui.FileActionDialogs;
import app.ui.EditDialogHelper;
import app.defaults.DefaultsProvider;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileManagerActivity extends Activity {
  private List folderItems = null;
  private List fileItems = null;
  /**
   * Fallback start folder, and the prefix stripped from the path label shown at the top.
   */
  private String rootPath = "/mnt";
  private String currentPath = rootPath;
  private TextView pathLabel;
  private LinearLayout listContainer = null;
  private final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  private final LinearLayout.LayoutParams indentParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  private final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  private final LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

  private int iconPadding = 0;
  Activity activity = this;

  
  /**
   * The "md" extra value that switches on pick mode, where tapping a matching file returns it.
   */
  public static int selectMode = 2;
  
  public int modeNone = 1;
  public int modePick = 2;
  
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    
    ThemeUtils.applySavedTheme(activity);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.activity_file_manager);

    pathLabel = (TextView) findViewById(R.id.pathLabel);
    listContainer = (LinearLayout) findViewById(R.id.listContainer);

    rowParams.setMargins(0, 0, 0, 0);
    rowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
    indentParams.setMargins((int) (2 * getResources().getDimensionPixelSize(R.dimen.fileManagerPadding)), 0,
            0, 0);
    indentParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
    iconParams.setMargins((int) (3 * getResources().getDimensionPixelSize(R.dimen.fileManagerPadding)), 0, 0,
            0);
    iconParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
    iconParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
    iconParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
    headerParams.setMargins((int) getResources().getDimensionPixelSize(R.dimen.fileManagerPadding),
            (int) getResources().getDimensionPixelSize(R.dimen.fileManagerPadding),
            (int) getResources().getDimensionPixelSize(R.dimen.fileManagerPadding),
            (int) getResources().getDimensionPixelSize(R.dimen.fileManagerPadding));
    
    findViewById(R.id.submitButton).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            handleButtonClick(v);
        }
    });
   
    findViewById(R.id.cancelButton).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            handleButtonClick(v);
        }
    });


    // An explicit start path in the intent replaces the root; short or null values are corrected
    // further down.
    if (getIntent().hasExtra(getResources().getString(R.string.path)))
        currentPath = getIntent().getStringExtra(getResources().getString(R.string.path));
    
    // The add-folder button appears only when external storage is in use and the screen is not in
    // pick mode, meaning "md" is absent or differs from selectMode.
    if (new DefaultsProvider().useExternalStorage(getApplicationContext()) && getIntent().getIntExtra("md", -1) != selectMode)  {
    	// add-folder button:
    	findViewById(R.id.addFolderButton).setVisibility(android.view.View.VISIBLE);
    	findViewById(R.id.addFolderButton).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			
    			if ( currentPath == null || currentPath.isEmpty())
    				return;
    			
    			EditDialogHelper.showEditDialog(activity, v, getString(R.string.addFolder) + " ?",
                        getString(R.string.defaultDataFolder), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                    	// Only the dialog's save action with a non-empty string creates a folder;
                    	// the trimmed name is appended to currentPath, a failed mkdir is ignored,
                    	// and the list is redrawn either way.
                    	if (msg.arg1 != R.id.dialog_edit_with_cancel_save) 
                    		return false;
                    	if (! ( msg.obj instanceof String ))
                    		return false;
                    	if (((String)msg.obj).isEmpty())
                    		return false;
                    	File folder = new File(currentPath + File.separator + ((String)msg.obj).trim());
                      try
                      {
                    	  folder.mkdir();
                      } catch (Exception e) {
                    	
                      }
                      showDirectory( currentPath);
                   	  return false;
                    }
    			  });
    		}
    	});
    }

    // Null paths and paths of two characters or fewer fall back to rootPath; for example "/"
    // becomes "/mnt".
    if ( currentPath == null || currentPath.length() <= 2) {
    	currentPath = rootPath ;
    } 

    showDirectory(currentPath);
  }

  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Redraws after a configuration change, because row widths come from the current display
    // width.
    showDirectory(currentPath);
  }

  /**
   * Makes path the current folder and rebuilds the list; a folder that does not exist or cannot be
   * listed shows only the header rows.
   */
  private void showDirectory(String path) {
    currentPath = path;
    
    int _screenWidth = getWindowManager().getDefaultDisplay().getWidth();
    _screenWidth -= 2;
    // Every occurrence of rootPath is removed for display, so "/mnt/sdcard" shows as "/sdcard" and
    // the root itself shows as "/".
    String label = "" + path.replace(rootPath, "");
    if (label.equals(""))
      label = "/";
    
    folderItems = new ArrayList();
    fileItems = new ArrayList();
    File file = new File(path);

    pathLabel.setText(label);
    // The full path is kept here; submit returns it, and pick mode appends the chosen file name to
    // it.
    pathLabel.setContentDescription(file.getPath());
    listContainer.removeAllViews();

    boolean isAddHeader = true;

    // Header rows are left out only at the root, unless the root is also the external storage
    // directory.
    if ( path.equals(rootPath) && ! path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
    	isAddHeader = false;
    
    
    if ( isAddHeader) {
    // app data folder entry
    final LinearLayout root = new LinearLayout(getApplicationContext());
    TextView rootText = new TextView(getApplicationContext());
    
    String dataPath = "";
    
    // The data folder sits under the external storage root or under the first app-specific
    // external files folder; it is created if missing, and errors are ignored.
    DefaultsProvider m = new DefaultsProvider();   
    if ( m.useExternalStorage(getApplicationContext()))
    	dataPath  = Environment.getExternalStorageDirectory().getAbsolutePath();  
    else
    	dataPath  = androidx.core.content.ContextCompat.getExternalFilesDirs(getApplicationContext(), null)[0].getAbsolutePath(); 
    
    dataPath += File.separator + getString(R.string.defaultDataFolder);
    File folder = new File(dataPath);
    if (!folder.isDirectory()) {
        try{
        	folder.mkdirs();
        } catch(Exception e) {}
    	
    }
    root.setContentDescription(dataPath);
    addEntryRow(root, rootText, getString(R.string.app_name) , _screenWidth,R.drawable.folder_img);
    rootText.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.textColorSecondary));
    root.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
    	showDirectory(v.getContentDescription().toString());
      }
    });
    
    // separator
    TextView vSeparator = new TextView(getApplicationContext());
    vSeparator.setBackgroundColor(0x88AFAFAF);
    vSeparator.setMaxHeight((int) getResources().getDimensionPixelSize(R.dimen.fileManagerSeparatorHeight));
    listContainer.addView(vSeparator, headerParams);
    
    // The ".." row is added only below the external storage root and when a parent exists, so
    // browsing upward stops at that root.
    if (! path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()) && file.getParent() != null) {
    	
	    LinearLayout layout = new LinearLayout(getApplicationContext());
	    TextView textView = new TextView(getApplicationContext());
    
	    layout.setContentDescription(file.getParent());
	    addEntryRow(layout, textView, "..", _screenWidth,R.drawable.folder_img);
	    layout.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	    	showDirectory(v.getContentDescription().toString());
	      }
	    });
    }
    }
    
    if ( ! file.exists()) {
    	return;
    }
    
    File[] files = file.listFiles();

    // listFiles returns null when the folder cannot be read; the header rows then remain on their
    // own.
    if (files == null) {
      return;
    }
    // Sorted case-insensitively by absolute path; since every entry shares one parent, this orders
    // by name, with folders and files mixed together.
    Arrays.sort(files, new FilePathComparator());

    for (int i = 0; i < files.length; i++) {
      
      final File entry = files[i];
       
      if ( entry != null ) {
    	  
    	  // Only writable folders get a row; unwritable entries of either kind are skipped.
    	  if ( entry.isDirectory() && entry.canWrite()) {
    	      final LinearLayout layout = new LinearLayout(getApplicationContext());
    	      TextView textView = new TextView(getApplicationContext());
    		  
    	      layout.setContentDescription(entry.getPath());
    	      
    	      String name ;
    	      // A folder with this exact name gets the map folder title appended, with colons
    	      // removed.
    	      if ( entry.getName() != null && entry.getName().equals("osmdroid")) {
    	    	  name = entry.getName() + " ( " + getString(R.string.map_folder_title).replace(":", "") + " )";
    	      } else 
    	    	  name = entry.getName(); 
    	      
    	      addEntryRow(layout, textView, name, _screenWidth,R.drawable.folder_img);
    	      
    	      layout.setOnClickListener(new View.OnClickListener() {
    	        public void onClick(View v) {
    	      
    	        	showDirectory(v.getContentDescription().toString());
    	        	
    	        }
    	      });

    	      layout.setOnLongClickListener(new View.OnLongClickListener() {
    	          @Override
    	          public boolean onLongClick(View v) {
    	        	  FileActionDialogs.showFileOptions(activity, entry,new Handler.Callback() {
    	                    @Override
    	                    public boolean handleMessage(Message msg) {
    	                  	  // The options callback redraws the current folder only when arg1 is
    	                  	  // 1 and currentPath is longer than two characters.
    	                  	  if ( msg.arg1 == 1) 
    	                  		  if ( currentPath != null && currentPath.length() > 2)
    	                  			showDirectory(currentPath);
    	                  	  return false;
    	                        }
    	    			}
    	        	);
    	            return false;
    	          }
    	        });
    	      
    	    } else if  ( entry.canWrite()) {
    	    // filter result: 
	    	 if ( ! getIntent().hasExtra("md") || ! getIntent().hasExtra("sf") || getIntent().getIntExtra("md", -1) != selectMode ||  (
	    			 entry.getName().endsWith(getIntent().getStringExtra("sf"))
	    			 ) ) {
	    		 
	    	      final LinearLayout layout = new LinearLayout(getApplicationContext());
		      TextView textView = new TextView(getApplicationContext());
	    	  
		      layout.setContentDescription(entry.getPath());
		      addEntryRow(layout, textView, entry.getName(), _screenWidth,R.drawable.file_img);      
    	      
		      layout.setOnLongClickListener(new View.OnLongClickListener() {
  	          @Override
  	          public boolean onLongClick(View v) {
  	        	  FileActionDialogs.showFileOptions(activity, entry,new Handler.Callback() {
  	                    @Override
  	                    public boolean handleMessage(Message msg) {
  	                  	  if ( msg.arg1 == 1) 
  	                  		  if ( currentPath != null && currentPath.length() > 2)
  	                  			showDirectory(currentPath);
  	                  	  return false;
  	                        }
  	    			}
  	        	);
  	            return false;
  	          }
  	        });
		      
          layout.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		          
		        }
		      });
    	      
          // In pick mode, a matching file replaces the no-op listener with one that returns its
          // path and finishes.
          if ( getIntent().hasExtra("md") && getIntent().hasExtra("sf") && getIntent().getIntExtra("md", -1) == selectMode &&  entry.getName().endsWith(getIntent().getStringExtra("sf"))
   				 )
          layout.setOnClickListener(new View.OnClickListener() {
  	        public void onClick(View v) {
  	          Intent result = new Intent();
  	          // The returned path is the current folder from the label's content description, a
  	          // separator, and the file name.
  	          result.putExtra(getResources().getString(R.string.path), pathLabel.getContentDescription().toString() + File.separator + entry.getName());
  	          setResult(Activity.RESULT_OK, result);
  	          finish();
  	        }
  	      });
	      }
      
    	    }
      }
    }
  }

  /**
   * Appends one row to listContainer, with an icon followed by the label. The label's minimum
   * width is the full display width, so the row spans the screen.
   */
  private void addEntryRow(LinearLayout layout, TextView textView, String text, int _screenWidth,int imageRef) {
	ImageView i = new ImageView(getApplicationContext());
	    i.setImageResource(imageRef);
	i.setPadding(0, iconPadding, 0, iconPadding);
	layout.setBackgroundResource(R.drawable.lmainlist);
	
	textView.setPadding( 2* (int) getResources().getDimensionPixelSize(R.dimen.fileManagerPadding), (int) getResources().getDimensionPixelSize(R.dimen.fileManagerPadding), (int) getResources().getDimensionPixelSize(R.dimen.fileManagerPadding), (int) getResources().getDimensionPixelSize(R.dimen.fileManagerPadding));
		
	ThemeUtils.setTextViewAppearance(activity, textView, R.style.pathContentDescriptionView);
    textView.setTextColor(ThemeUtils.resolveThemeColor(activity, R.attr.textColorPrimary));

    // rows and buttons width
    textView.setMinWidth(getWindowManager().getDefaultDisplay().getWidth());
    
	textView.setText(text);
    
    layout.addView(i, iconParams);
    layout.addView(textView, iconParams);
    listContainer.addView(layout, rowParams);
  }
/**
 * Submit returns the current folder path with RESULT_OK, and any other button returns
 * RESULT_CANCELED; both then finish the activity, and the method returns false.
 */
public boolean handleButtonClick(View v) {
    
    switch ( v.getId()) {
        case R.id.submitButton: {
            Intent result = new Intent();
            result.putExtra(getResources().getString(R.string.path), pathLabel.getContentDescription().toString());
            setResult(Activity.RESULT_OK, result);
            break;
          }
            
        default: {
        	Intent result = new Intent();
            setResult(Activity.RESULT_CANCELED, result);
        	
        }
        
    }
       
     finish();    
     return false;
  }
  

  /**
   * Raw Comparator for File arrays that compares absolute paths while ignoring case; each element
   * must be a File or the cast throws.
   */
  public static class FilePathComparator implements Comparator {
    public int comparePaths(File o1, File o2) {
      return o1.getAbsolutePath()
          .compareToIgnoreCase(o2.getAbsolutePath());
    }

    @Override
    public int compare(Object o1, Object o2) {
      return comparePaths((File) o1, (File) o2);
    }
  }
}
