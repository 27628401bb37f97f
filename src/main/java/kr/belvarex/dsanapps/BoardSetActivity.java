/*
 * Lets the user edit a board's table layout and hands it back to the activity that started it.
 * onCreate builds a TableView from the "contents", "folder", "file", "itemSize" and "saveOriginal"
 * extras and marks the folder and file cells. It then wires buttons that split, merge, delete and
 * restyle cells, pick the folder and file cells, and choose the image directory; every handler
 * works directly on boardView's grid, selection and startMark/endMark fields. On back press the
 * marks are turned back into cell offsets and written with the layout text onto the launching
 * intent, which is returned with RESULT_OK. If either mark cannot be found, a toast is shown and
 * the screen stays open.
 */
package kr.belvarex.dsanapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.dialog.RightBorderToggleListener;
import app.dialog.BottomBorderToggleListener;
import app.dialog.TableView;
import app.dialog.ChoiceListener;
import app.dialog.ContentTypeDialog;
import app.dialog.DeleteConfirmListener;
import app.dialog.ImageDirectoryClickListener;
import app.dialog.ItemStyleDialog;

import app.util.ErrorReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BoardSetActivity extends Activity
{
	public CapButton folderNameButton;
	public CapButton fileNameButton;
	public Button imageDirectoryButton;
	public TableView boardView;
	public EditText itemSizeEdit;
	public ImageButton helpButton;
	public CheckBox saveOriginalBox;

	/**
	 * Assigned in onCreate. The init and image-directory handlers read and write the
	 * "image_directory" and "image_directory_name" keys through it.
	 */
	public SharedPreferences prefs = null;

	@Override
	public void attachBaseContext(Context base) { super.attachBaseContext(Util.updateBaseContextLocale(base)); }

	@Override
	public Dialog onCreateDialog(int id)
	{
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{

		// cell index = row * columnCount + column
		int folder = -1;
		// The mark is matched by reference against each cell's value object. For example, a cell
		// at row 1, column 2 in a 4-column grid yields offset 6.
		for (Util.LayoutCell lc : boardView.grid.cells) {
			int offset = lc.row * boardView.grid.columnCount + lc.column;
			if (lc.value == boardView.startMark) {
				folder = offset;
				break;
			}
		}
		// Returning without calling finish keeps the activity open, so the user can set the folder
		// cell first.
		if (folder == -1) {
			Toast.makeText(BoardSetActivity.this, R.string.not_set_folder, Toast.LENGTH_LONG).show();
			return;
		}

		int file = -1;
		for (Util.LayoutCell lc : boardView.grid.cells) {
			int offset = lc.row * boardView.grid.columnCount + lc.column;
			if (lc.value == boardView.endMark) {
				file = offset;
				break;
			}
		}
		if (file == -1) {
			Toast.makeText(BoardSetActivity.this, R.string.not_set_file, Toast.LENGTH_LONG).show();
			return;
		}

		boolean saveOriginal = saveOriginalBox.isChecked();
		// 50 is passed along with the text, the same item size that onCreate and the init button
		// use.
		int itemSize = Util.parseInt(itemSizeEdit.getText().toString(), 50);

		// 레이아웃 정보를 결과로 전달하고 종료한다.
		Intent data = getIntent();
		// The result extras are put on the intent that launched this activity, so the caller gets
		// back its own extras with these keys overwritten.
		data.putExtra("contents", boardView.toText());
		data.putExtra("folder", folder);
		data.putExtra("file", file);
		data.putExtra("itemSize", itemSize);
		data.putExtra("saveOriginal", saveOriginal);

		// The bitmap cache is cleared before the result is set and the activity finishes.
		boardView.clearBitmapCache();
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_board_set);

		prefs = PreferenceManager.getDefaultSharedPreferences(BoardSetActivity.this);
		String contents = getIntent().getStringExtra("contents");
		// These defaults apply only when the caller leaves the extras out; folder 1, file 3 and
		// item size 50 match the values the init button uses.
		int folder = getIntent().getIntExtra("folder", 1);
		int file = getIntent().getIntExtra("file", 3);
		int itemSize = getIntent().getIntExtra("itemSize", 50);
		boolean saveOriginal = getIntent().getBooleanExtra("saveOriginal", true);

		LinearLayout tableLayout = findViewById(R.id.tableLayout);
		// All four callbacks are empty. The handlers below read boardView.selection directly
		// instead of tracking picks here.
		boardView = new TableView(this,new TableView.Listener() {
			@Override
			public void onCellsSelected(List<Util.LayoutCell> selectedCells) {
			}

			@Override
			public void onCellPicked(Util.LayoutCell pickedCell) {
			}

			@Override
			public void onCellChanged(Util.LayoutCell changedCell, boolean widthChanged, boolean heightChanged) {
			}

			@Override
			public void onCellSelected(Util.LayoutCell selectedCell) {
			}
		});
		boardView.createTable(contents, false);
		// markCells receives offsets in the same form that onBackPressed computes, so a layout
		// passed through this screen keeps its marks.
		boardView.markCells(folder, file);
		// New empty lists are set after createTable. The handlers below call isEmpty, size and
		// iteration on selection without a null check.
		boardView.selection = new LinkedList<>();
		boardView.movingCells = new LinkedList<>();
		boardView.groupMode = true;
		tableLayout.addView(boardView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		helpButton = findViewById(R.id.help);
		fileNameButton = findViewById(R.id.setFileName);
		folderNameButton = findViewById(R.id.setFolderName);
		imageDirectoryButton = findViewById(R.id.setImageDirectory);
		folderNameButton.setCapColor(Color.RED);
		fileNameButton.setCapColor(Color.BLUE);

		// Only the display name is shown here. The full path under "image_directory" is read when
		// the chooser opens.
		String directoryName = prefs.getString("image_directory_name", "/SITECAM/BOARD");
		imageDirectoryButton.setText(directoryName);

		findViewById(R.id.addItem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = new ContextThemeWrapper(BoardSetActivity.this, android.R.style.Theme_Dialog);
				LayoutInflater inflater = LayoutInflater.from(context);
				LinearLayout inflatedView = (LinearLayout) inflater.inflate(R.layout.dialog_add_row, null);
				final EditText title = inflatedView.findViewById(R.id.editText);
				final RadioGroup rowType = inflatedView.findViewById(R.id.itemType);

				AlertDialog.Builder builder = new AlertDialog.Builder(BoardSetActivity.this);
				builder.setTitle(R.string.add_item);
				builder.setView(inflatedView);
				// The apply button gets no listener here. ContentTypeDialog is handed the dialog,
				// the radio group and the text field when the dialog is shown.
				builder.setPositiveButton(R.string.apply, null);
				builder.setNegativeButton(R.string.cancel, null);
				rowType.check(R.id.radio0);
				final AlertDialog dialog = builder.create();
				dialog.setOnShowListener(new ContentTypeDialog(BoardSetActivity.this, dialog, rowType, title));
				dialog.show();
			}
		});

		findViewById(R.id.delItem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			Util.TableLayout tl = boardView.grid;
			if(tl==null)
				return;
			ArrayList<Integer> index = new ArrayList<Integer>();
			List<String> labels = new ArrayList<String>();
			// Collects rows whose first-column cell has type 0. index.get(i) is the row for
			// labels.get(i), so the two lists must stay the same length and order.
			for (Util.LayoutCell lc : tl.cells)
				if (lc.column == 0 && lc.value.type == 0) {
					index.add(lc.row);
					labels.add(lc.value.text);
				}
			if (labels.isEmpty()) {
				Toast.makeText(BoardSetActivity.this, R.string.item_not_found, Toast.LENGTH_LONG).show();
				return;
			}
			// The same array is checked off by ChoiceListener and read by DeleteConfirmListener
			// together with index.
			final boolean[] items = new boolean[labels.size()];
			for (int i = 0; i < labels.size(); i++) items[i] = false;

			AlertDialog.Builder builder = new AlertDialog.Builder(BoardSetActivity.this);
			builder.setTitle(R.string.del_item)
					.setMultiChoiceItems(labels.toArray(new String[labels.size()]), items, new ChoiceListener(BoardSetActivity.this, items))
					.setPositiveButton(R.string.yes, new DeleteConfirmListener(BoardSetActivity.this, items, index))
					.setNegativeButton(R.string.no, null)
					.show();
			}
		});

		findViewById(R.id.init).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Rebuilds from BoardActivity.defaultProjectInfo and restores folder offset 1,
				// file offset 3 and item size 50.
				boardView.createTable(BoardActivity.defaultProjectInfo,true);
				boardView.markCells(1,3);
				itemSizeEdit.setText("50");

				String state = Environment.getExternalStorageState();
				// The stored directory is reset only when external storage is mounted; otherwise
				// the table is reset but the directory is left unchanged. commit writes
				// synchronously.
				if( Environment.MEDIA_MOUNTED.equals(state) ) {
					String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("image_directory", sdPath+"/SITECAM/BOARD");
					editor.putString("image_directory_name", "/SITECAM/BOARD");
					editor.commit();
					imageDirectoryButton.setText("/SITECAM/BOARD");
				}
			}
		});

		findViewById(R.id.setImageDirectory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				String sdPath = null;
				String state = Environment.getExternalStorageState();
				// When storage is not mounted, the click does nothing.
				if( Environment.MEDIA_MOUNTED.equals(state) ) {
						sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				}
				else
					return;

				ArrayList<String> dirNames = new ArrayList<String>();
				ArrayList<String> dirPaths = new ArrayList<String>();
				int selected = -1;
				String path = prefs.getString("image_directory", sdPath+"/SITECAM/BOARD");

				dirNames.add("/SITECAM/BOARD"); dirPaths.add(sdPath+"/SITECAM/BOARD");
				dirNames.add("/DCIM/BOARD"); dirPaths.add(sdPath+"/DCIM/BOARD");

				for (int i1 = 0; i1 < dirPaths.size(); i1++)
					if (dirPaths.get(i1).compareTo(path)==0) {
						selected = i1;
						break;
					}

				// A stored path that matches neither fixed choice is appended to dirPaths only,
				// and selected becomes its index, 2.
				if (selected==-1) {
					dirPaths.add(path);
					selected = dirPaths.size()-1;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(BoardSetActivity.this);
				builder.setTitle(R.string.select_storage_folder).setSingleChoiceItems(dirNames.toArray(new String[dirNames.size()]), selected, new ImageDirectoryClickListener(BoardSetActivity.this, dirNames, dirPaths)).setNegativeButton(R.string.close, null).show();
			}
		});

		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens base_uri followed by help_html through ACTION_VIEW.
				intent.setData(Uri.parse(getString(R.string.base_uri) + getString(R.string.help_html)));
				startActivity(intent);
			}
		});

		findViewById(R.id.addCol).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				TableView bcv = boardView;
				// With a selection, every selected cell must share one column; otherwise an error
				// is shown and nothing is split.
				if (!bcv.selection.isEmpty()) {
					int x=-1;
					for (Util.LayoutCell lc : bcv.selection) {
						if (x == -1) { x = lc.column; }
						else if (x != lc.column) {
							ErrorReporter.show(bcv,R.string.select_same_col_cells,Toast.LENGTH_LONG);
							return;
						}
					}
					for (Util.LayoutCell lc : bcv.selection) bcv.splitColumnCell(bcv.table,lc.value,lc.row,lc.column);
				}
				else {
					LinkedList<Util.LayoutCell> cells = new LinkedList<Util.LayoutCell>();
					// Without a selection, the cells whose right edge reaches table.columnCount
					// are split. With columnCount 4, a cell at column 2 with span 2 qualifies
					// because 2 + 2 = 4. They are gathered into a separate list first, so the
					// splits do not run inside the loop over grid.cells.
					for (Util.LayoutCell lc : bcv.grid.cells)
						if (lc.column + lc.columnSpan == bcv.table.columnCount) cells.push(lc);
					for (Util.LayoutCell lc : cells) bcv.splitColumnCell(bcv.table,lc.value,lc.row,lc.column);
				}
				// requestLayout makes the view measure and lay out the changed table again.
				bcv.requestLayout();
			}
		});

		findViewById( R.id.addRow ).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				TableView bcv = boardView;
				// Mirrors the column handler: selected cells must share a row, or, with no
				// selection, cells whose bottom edge reaches table.rowCount are split.
				if (!bcv.selection.isEmpty()) {
					int x=-1;
					for (Util.LayoutCell lc : bcv.selection) {
						if (x == -1) { x = lc.row; }
						else if (x != lc.row) {
							ErrorReporter.show(bcv,R.string.select_same_row_cells,Toast.LENGTH_LONG);
							return;
						}
					}
					for (Util.LayoutCell lc : bcv.selection) bcv.splitRowCell(bcv.table,lc.value,lc.row,lc.column);
				}
				else {
					LinkedList<Util.LayoutCell> cells = new LinkedList<Util.LayoutCell>();
					for (Util.LayoutCell lc : bcv.grid.cells)
						if (lc.row + lc.rowSpan == bcv.table.rowCount) cells.push(lc);
					for (Util.LayoutCell lc : cells) bcv.splitRowCell(bcv.table,lc.value,lc.row,lc.column);
				}
				bcv.requestLayout();
			}
		});
		findViewById( R.id.merge ).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			TableView bcv = boardView;
			if (bcv.selection.size() < 2)
				ErrorReporter.show(bcv,R.string.select_over_two_cells,Toast.LENGTH_LONG);
			else {
				// the top-left cell absorbs the other selected cells
				Util.LayoutCell lc,rc = null;
				// rc is replaced only by a cell that is at or above it and at or left of it. With
				// cells (0,1) and then (1,0) in the selection, neither dominates, so rc stays
				// (0,1) and the result depends on the selection order.
				for (Util.LayoutCell cell : bcv.selection)
					if (rc == null || rc.row >= cell.row && rc.column >= cell.column)
						rc = cell;

				if (rc != null) {
					// The spans grow to cover each absorbed cell's far edge, measured from rc. If
					// rc is at (1,1) with span 1x1 and another cell sits at (2,3) with span 1x1,
					// then row = 2-1+1 = 2 and col = 3-1+1 = 3, so rc becomes 2 rows by 3 columns.
					int maxRow = rc.rowSpan;
					int maxCol = rc.columnSpan;
					for (Iterator<Util.LayoutCell> i = bcv.selection.iterator(); i.hasNext();)
					{
						lc = i.next();
						if (rc != lc) {
							int row = lc.row - rc.row + lc.rowSpan;
							int col = lc.column - rc.column + lc.columnSpan;
							if (row > maxRow) maxRow=row;
							if (col > maxCol) maxCol=col;
							bcv.grid.cells.remove(lc);
						}
						// A folder or file mark held by an absorbed cell moves to rc's value, so
						// onBackPressed still finds it after the merge.
						if (bcv.startMark == lc.value) bcv.startMark = rc.value;
						if (bcv.endMark == lc.value) bcv.endMark = rc.value;
					}
					if (rc.value!=null) {
						// The span is stored both on the value and on the layout cell.
						rc.value.rowSpan = maxRow;
						rc.value.columnSpan = maxCol;
					}
					rc.rowSpan = maxRow;
					rc.columnSpan = maxCol;
				}
				// Gaps left by the removed cells are cleared before the table is rebuilt from the
				// grid.
				bcv.removeEmptyGaps();
				bcv.rebuildTable();
			}
		}
		});
		findViewById( R.id.delete ).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			TableView bcv = boardView;
			if (bcv.selection.isEmpty())
				ErrorReporter.show(bcv,R.string.select_cells,Toast.LENGTH_LONG);
			else if (bcv.grid.cells.size() == bcv.selection.size())
				ErrorReporter.show(bcv,R.string.cannot_delete_all_cells,Toast.LENGTH_LONG);
			else {
				// The marks are checked before anything is removed, so a refused delete leaves the
				// grid untouched.
				for (Util.LayoutCell lc : bcv.selection)
				{
					if (bcv.startMark == lc.value) {
						ErrorReporter.show(bcv,R.string.cannot_delete_folder_cell, Toast.LENGTH_LONG);
						return;
					}
					else if (bcv.endMark == lc.value) {
						ErrorReporter.show(bcv,R.string.cannot_delete_file_cell, Toast.LENGTH_LONG);
						return;
					}
				}
				bcv.grid.cells.removeAll(bcv.selection);
				// compactLayout runs on the grid after the selected cells are removed.
				bcv.compactLayout();
			}
		}
		});
		findViewById( R.id.setProperty ).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			TableView bcv = boardView;
			LinkedList<Util.LayoutCell> selection = bcv.selection;
			if (selection == null || selection.isEmpty())
				Toast.makeText(BoardSetActivity.this, R.string.select_one_cell, Toast.LENGTH_LONG).show();
			else {
				Context context = new ContextThemeWrapper(BoardSetActivity.this, android.R.style.Theme_Dialog);
				LayoutInflater inflater = LayoutInflater.from(context);
				View inflatedView = inflater.inflate(R.layout.dialog_set_item, null);
				final RadioGroup rowType = inflatedView.findViewById(R.id.itemType);
				final CheckBox right = inflatedView.findViewById(R.id.right);
				final CheckBox bottom = inflatedView.findViewById(R.id.bottom);
				final RadioGroup align = inflatedView.findViewById(R.id.align);
				int type = -1;
				// type ends as the value type shared by every selected cell, or -1 when the types
				// differ. Types 0 to 5 pick a radio button; any other value leaves none checked.
				for (Util.LayoutCell lc : selection) {
					if (type == -1) { type = lc.value.type; }
					else if (type != lc.value.type) {
						type = -1;
						break;
					}
				}
				switch ( type ) {
					case 0: rowType.check( R.id.radio0 ); break;
					case 1: rowType.check( R.id.radio1 ); break;
					case 2: rowType.check( R.id.radio2 ); break;
					case 3: rowType.check( R.id.radio3 ); break;
					case 4: rowType.check( R.id.radio4 ); break;
					case 5: rowType.check( R.id.radio5 ); break;
				}
				// Border toggles are offered only for a single cell. Bit 1 of style is the right
				// border and bit 2 the bottom border, and changes go to listeners bound to that
				// cell.
				if (selection.size() == 1) {
					Util.LayoutCell lc = selection.getFirst();
					right.setChecked((lc.value.style & 1) == 1);
					bottom.setChecked((lc.value.style & 2) == 2);
					right.setOnCheckedChangeListener(new RightBorderToggleListener(BoardSetActivity.this, lc));
					bottom.setOnCheckedChangeListener(new BottomBorderToggleListener(BoardSetActivity.this, lc));
				} else {
					LinearLayout border = inflatedView.findViewById(R.id.border);
					border.setVisibility(View.GONE);
				}
				// alignment bits shared by all selected cells, or 0
				int valid_align = 0;
				for (Util.LayoutCell lc :selection) {
					// The mask 4+8+16 = 28 keeps only the alignment bits. For example, styles 4
					// and 4 give 4 (left), while 4 and 8 give 0, so no alignment is checked.
					int styleAlign = lc.value.style & (4+8+16);
					if (styleAlign == 0) {
						valid_align = 0;
						break;
					} else if (valid_align == 0) {
						valid_align = styleAlign;
					} else if (valid_align == styleAlign) {
						continue;
					} else {
						valid_align = 0;
						break;
					}
				}
				// If several alignment bits are set, left takes precedence over middle, and middle
				// over right.
				if ((valid_align & 4) == 4) { align.check( R.id.align_left ); }
				else if ((valid_align & 8) == 8) { align.check( R.id.align_middle ); }
				else if ((valid_align & 16) == 16) { align.check( R.id.align_right ); }
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.item_property);
				builder.setView(inflatedView);
				builder.setPositiveButton(R.string.apply, null);
				builder.setNegativeButton(R.string.cancel, null);
				final AlertDialog dialog = builder.create();
				// As in addItem, the apply button has no listener of its own. ItemStyleDialog
				// receives the align and type groups when the dialog is shown.
				dialog.setOnShowListener(new ItemStyleDialog(BoardSetActivity.this, dialog, align, rowType));
				dialog.show();
			}
		}
		});
		findViewById( R.id.move ).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// Only shows instructions; the button itself changes no cells.
			new AlertDialog.Builder(BoardSetActivity.this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.move_cell)
				.setMessage(R.string.touch_cells_move)
				.setPositiveButton(R.string.close, null)
				.show();
		}
		});
		folderNameButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			TableView bcv = boardView;
			LinkedList<Util.LayoutCell> selection = bcv.selection;
			if (selection != null) {
				if (selection.isEmpty()) {
					ErrorReporter.show(bcv,R.string.select_folder_cell, Toast.LENGTH_LONG);
				}
				else if (selection.size() > 1) {
					ErrorReporter.show(bcv,R.string.select_one_cell,Toast.LENGTH_LONG);
				}
				else {
					Util.CellValue cv = selection.getFirst().value;
					// Cells of type 2 are rejected with the not_available_image_cell message.
					if (cv.type == 2) {
						ErrorReporter.show(bcv,R.string.not_available_image_cell,Toast.LENGTH_LONG);
					}
					else {
						// Assigning the value object is what onBackPressed later matches by
						// reference. Nothing stops the same value from holding both marks.
						bcv.startMark = cv;
						bcv.invalidate();
					}
				}
			}
		}
		});
		// Same checks as the folder button, but the chosen value becomes endMark.
		fileNameButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			TableView bcv = boardView;
			LinkedList<Util.LayoutCell> selection = bcv.selection;
			if (selection != null) {
				if (selection.isEmpty()) {
					ErrorReporter.show(bcv,R.string.select_file_cell,Toast.LENGTH_LONG);
				}
				else if (selection.size() > 1) {
					ErrorReporter.show(bcv,R.string.select_one_cell,Toast.LENGTH_LONG);
				}
				else {
					Util.CellValue cv = selection.getFirst().value;
					if (cv.type == 2) {
						ErrorReporter.show(bcv,R.string.not_available_image_cell,Toast.LENGTH_LONG);
					}
					else {
						bcv.endMark = cv;
						bcv.invalidate();
					}
				}
			}
		}
		});

		// These two views are looked up only at the end of onCreate. The init handler uses
		// itemSizeEdit, but only on a click, which can happen only after onCreate returns.
		itemSizeEdit = findViewById(R.id.itemSize);
		itemSizeEdit.setText( Integer.toString(itemSize) );
		saveOriginalBox = findViewById(R.id.saveOrgImage);
		saveOriginalBox.setChecked(saveOriginal);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
}
