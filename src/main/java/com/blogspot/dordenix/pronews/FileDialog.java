/*
 * Lets the user browse folders on external storage, pick a file to import as OPML, or name a new
 * file in the current folder to export to. getDirImpl rebuilds filesList and listItems side by
 * side: an optional "../" row first, then folders sorted by name, then files sorted by name.
 * onListItemClick looks up the clicked position in filesList, so both lists must stay in the same
 * order. The result stays canceled unless an import or export succeeds.
 */
package com.blogspot.dordenix.pronews;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.parser.OpmlParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class FileDialog extends ListActivity {
	/**
	 * Intent extra key for the folder to open first; without it the dialog opens at external
	 * storage root.
	 */
	public static final String START_PATH = "START_PATH";

	//Standard Directories
	private static final String root=Environment.getExternalStorageDirectory().getAbsolutePath();

	//Paths of the listed entries, in list order
	private List<String> filesList = null;

	private TextView currentPathTextView = null;

	//Filename, Image and Check Box fields Holder
	private static final String ITEM_FILENAME ="fname";
	/**
	 * Keys that the SimpleAdapter maps to each row's text, icon and check box.
	 */
	private static final String ITEM_FLAG = "checkbox";
	private static final String ITEM_IMAGE="image";

	/**
	 * One map per row, in the same order as filesList.
	 */
	private ArrayList<HashMap<String,Object>> listItems = null;
	private Button selectButton = null;

	/**
	 * Parent of the last listed non-root folder; getDir reads it before relisting, and listing
	 * root leaves it unchanged.
	 */
	private String parentPath=null;
	String currentPath=root;
	File selectedFile=null;

	/**
	 * Folder path mapped to the row position clicked inside it, used to scroll back on the way up.
	 */
	private final HashMap<String, Integer> lastPositions;

	public FileDialog() {
		lastPositions = new HashMap<String, Integer>();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.disappear);
		// Preset to canceled so that leaving by back or finish without an import or export reports
		// no change.
		setResult(Activity.RESULT_CANCELED, getIntent());
		setContentView(R.layout.file_dialog_main);
		
		// The action bar exists only from API 11, so older devices skip this.
		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayShowHomeEnabled(false);
		}

		currentPathTextView = (TextView) findViewById(R.id.id_file_path);
		selectButton = (Button) findViewById(R.id.id_select_file);
		// Stays disabled until a file row is clicked.
		selectButton.setEnabled(false);

		selectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// FileChooser Selected
				if (selectedFile != null) {
					// On success, the preference flag is written with a synchronous commit before
					// finish, so it is stored by the time the result reaches the caller.
					boolean rv = doImport(selectedFile.getPath());
					if (rv == true) {
						String completedMsg = getString(R.string.completed);
						UICommons.showInfoToast(FileDialog.this, completedMsg,
								Gravity.CENTER, 0, 0);
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean(
								"NEW_UPDATED_NEWS_AVAILABLE",
								true);
						editor.commit();
						setResult(Activity.RESULT_OK, getIntent());
						FileDialog.this.finish();
					} else {
						String imp_err = getString(R.string.imp_err);
						UICommons.showErrToast(FileDialog.this, imp_err,
								Gravity.CENTER, 0, 0);
					}
				}
			}
		});

		Button newButton = (Button) findViewById(R.id.id_new_file);
		newButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FileDialog.this);
				builder.setTitle(R.string.select_file_dlg_new_title);
				final EditText input = new EditText(FileDialog.this);
				input.setLines(1);
				input.setMaxLines(1);
				input.setSingleLine(true);
				// Suggested default name, which the user may edit.
				String fn = "News24feeds.opml";
				input.setText(fn);
				builder.setView(input);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.exp_ttl,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String fileName = input.getText().toString();
								// Check if file name is given
								if (fileName == null
										|| fileName.trim().length() == 0
										|| fileName.contains("/")
										|| fileName.contains(";")
										|| fileName.contains(",")
										|| fileName.contains("~")
										|| fileName.contains("`")
										|| fileName.contains("!")
										|| fileName.contains("^")
										|| fileName.contains(":")
										|| fileName.contains("?")
										|| fileName.contains("*")
										|| fileName.contains("+")
										|| fileName.contains("=")
										|| fileName.contains("{")
										|| fileName.contains("}")
										|| fileName.contains("\\")
										|| fileName.contains("|")
										|| fileName.contains("\"")
										|| fileName.contains("<")
										|| fileName.contains(">")
										|| fileName.contains(" ")) {
									// Names that are blank or contain a slash, backslash, space or
									// any listed punctuation land here; the dialog closes and must
									// be reopened.
									String wrongNameMsg = getResources()
											.getString(
													R.string.select_file_dlg_new_wrong_file_name);
									UICommons.showErrToast(FileDialog.this,
											wrongNameMsg, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
									dialog.dismiss();
								} else {
									// The file goes in the folder now shown, e.g. root + "/" +
									// "News24feeds.opml". On failure only an error toast appears
									// and the activity stays open.
									boolean rv = doExport(currentPath
											+ File.separator + fileName);
									if (rv == true) {
										String completedMsg = getString(R.string.completed);
										UICommons.showInfoToast(FileDialog.this,
												completedMsg, Gravity.CENTER, 0, 0);
										setResult(Activity.RESULT_OK, getIntent());
										dialog.dismiss();
										FileDialog.this.finish();
									} else {
										String exp_err = getString(R.string.exp_err);
										UICommons.showErrToast(FileDialog.this,
												exp_err, Gravity.CENTER, 0, 0);
									}
								}
							}
						});
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				builder.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		//Gets the path to start the FileDialog
		String startPath = getIntent().getStringExtra(START_PATH);

		// getDir before the first listing compares against currentPath, which starts at root.
		if (startPath != null) getDir(startPath);
		else getDir(root);
	}

	/**
	 * Lists dirPath and, when the new path is shorter than the current one, scrolls back to the
	 * row remembered for parentPath.
	 */
	private void getDir(final String dirPath) {
		// Moving up restores the position remembered for the parent directory
		final int scrollToPosition = (dirPath.length() < currentPath.length()) ? 1 : 0;
		final Integer position = lastPositions.get(parentPath);

		getDirImpl(dirPath);

		// Trace: in /a, clicking b at row 3 stores /a -> 3; listing /a/b sets parentPath to /a.
		// Clicking "../" passes /a, shorter than /a/b, so position 3 is found and selected.
		// Direction is judged only by string length.
		if (position != null && scrollToPosition != 0) {
			getListView().setSelection(position);
		}
	}

	/**
	 * Replaces both lists with new objects, fills them for dirPath, and sets a new adapter over
	 * the new row list.
	 */
	private void getDirImpl(final String dirPath){
		// Update Current Directory Path Label
		currentPathTextView.setText(getText(R.string.select_file_dlg_path) + ": " + dirPath);

		currentPath = dirPath;

		this.filesList = new ArrayList<String>();

		final ArrayList<HashMap<String, Object>> fill = new ArrayList<HashMap<String, Object>>();
		this.listItems=fill;

		final File f = new File(dirPath);
		// listFiles returns null for an unreadable folder or a path that is not a folder; the null
		// check below leaves only the "../" row in that case.
		final File[] files = f.listFiles();

		// Root gets no "../" row, so browsing cannot go above it.
		if(!dirPath.equals(root))
		{
			addItem("../",R.drawable.folder, false);//Added Parent Directory
			// Slot 0 holds the parent path, matching the "../" row.
			this.filesList.add(f.getParent());	
			this.parentPath=f.getParent();

		}

		// TreeMaps keyed by name keep case-sensitive String order; names and paths are kept in
		// separate maps with the same keys, so both iterate in the same order.
		final SortedMap<String, String> dirsMap = new TreeMap<String, String>();
		final SortedMap<String, String> dirsPathMap = new TreeMap<String, String>();
		final SortedMap<String, String> filesMap = new TreeMap<String, String>();
		final SortedMap<String, String> filesPathMap = new TreeMap<String, String>();
		if (files != null)
		{
			for (File file : files )
			{
				if ( file.isDirectory() )
				{
					final String dirName = file.getName();
					dirsMap.put( dirName, dirName );
					dirsPathMap.put( dirName, file.getPath() );
				}
				else
				{
					filesMap.put(file.getName(), file.getName());
					filesPathMap.put(file.getName(),file.getPath());
				}
			}
		}

		// tailMap("") holds every entry, since "" sorts first; folders go in before files, as the
		// rows added below do.
		this.filesList.addAll( dirsPathMap.tailMap("").values() );
		this.filesList.addAll( filesPathMap.tailMap("").values() );

		SimpleAdapter fileList = new SimpleAdapter(this, fill, R.layout.custom_list_row, 
				new String[] {ITEM_FILENAME, ITEM_IMAGE,ITEM_FLAG }, 
				new int[] {R.id.custom_list_row_text, R.id.custom_list_icon,R.id.custom_list_row_chkbox});

		for (String dir : dirsMap.tailMap("").values())
			addItem(dir,R.drawable.folder, false ); 

		for (String file : filesMap.tailMap("").values()) 
			addItem(file,R.drawable.file, false );

		// The adapter was built over fill, so rows added after its construction are included.
		fileList.notifyDataSetChanged();

		this.setListAdapter(fileList);
	}

	/**
	 * Appends one row map to the current listItems; every caller passes false for the check box.
	 */
	private void addItem(String fileName, int imageID, boolean flag){
		HashMap<String,Object> item = new HashMap<String,Object>();
		item.put(ITEM_FILENAME, fileName);
		item.put(ITEM_IMAGE, imageID);
		item.put(ITEM_FLAG, flag);
		listItems.add(item);
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// Row positions index filesList directly, which holds only because both lists are filled
		// in the same order.
		final File file = new File(filesList.get(position));
		if (file.isDirectory()) {
			selectButton.setEnabled(false);
			// A readable folder is opened, and this row position is stored under the folder being
			// left.
			if (file.canRead()){
				// keep location
				lastPositions.put(currentPath, position);
				getDir(filesList.get(position));
			} else {
				// An unreadable folder is not opened; only an alert naming it is shown.
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("[" + file.getName() + "] ")
				.setMessage(getText(R.string.select_file_dlg_folder_selected))
				.setPositiveButton(R.string.dialog_city_not_sel_ok_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		} else {
			selectedFile=file;
			// The clicked view's check box is ticked at once; then every row flag is cleared and
			// only this row's is set, so the refresh unticks any earlier pick.
			final CheckBox checkbox = (CheckBox)v.findViewById(R.id.custom_list_row_chkbox);
			checkbox.setChecked(true);

			for (final Map<String, Object> tmp : listItems) {
				tmp.put(ITEM_FLAG,false);
			}
			listItems.get(position).put(ITEM_FLAG,true);
			v.setSelected(true);
			selectButton.setEnabled(true);
			((SimpleAdapter)getListAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		// The fade transition is applied after the default back handling finishes the activity.
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.disappear);
	}

	/**
	 * Returns the parser's success flag; the cast requires the application object to be App.
	 */
	boolean doImport(String filename) {
		return OpmlParser.importOpmlFromFile(filename, (App) getApplication());
	}

	boolean doExport(String filename) {
		return OpmlParser.exportOpmlToFile(filename, (App) getApplication());
	}
}
