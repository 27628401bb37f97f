/*
 * Runs a gallery screen for the image folders under a working directory, and also acts as the
 * client of a framed TCP backup protocol. A spinner lists subfolders newest first and loads the
 * chosen folder's images into a grid, whose thumbnails load in background tasks, at most one per
 * view at a time. The grid supports select, select-all, share and delete, and the current image
 * can have text and voice memos beside it. For backup, the frameParsers map sends each server
 * reply by command number to a handler. That handler sends the next frame, so the transfer runs as
 * a chain of request and reply through shared fields: fileMap, pendingFiles, currentFile and
 * fileStream.
 */
package kr.belvarex.dsanapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ErrorReporter;

import app.dialog.BackupMenuClickListener;
import app.dialog.CancelBackupListener;
import app.dialog.DeleteSelectedImagesListener;
import app.dialog.GalleryMessageHandler;
import app.dialog.LoadImagesTask;
import app.dialog.MemoDialogListener;
import app.dialog.SoundCompletionListener;
import app.dialog.BackupConnection;

import kr.belvarex.dsanapps.Util.FileEntry;
import kr.belvarex.dsanapps.Util.Holder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * The activity holds both the gallery UI state and the backup transfer state in public fields, so
 * helper classes built with a reference to it, such as the dialog listeners and LoadImagesTask,
 * can read and change them directly.
 */
@SuppressLint("DefaultLocale")
public class GalleryActivity extends Activity {
	/**
	 * Items shown by the grid adapter; getCount and getView index straight into this list, so it
	 * must only change on the UI thread before notifyDataSetChanged.
	 */
	public ArrayList<GalleryImage> images = new ArrayList<GalleryImage>();
	/**
	 * Kept equal to the number of images whose state is 1; every place that flips a state adjusts
	 * it by one, and leaving select mode resets both together.
	 */
	public int selectedCount = 0;
	public Spinner folderSpinner = null;
	public ImageView coverView = null;
	public ImageView addImage = null;
	public ImageView noteImage = null;
	public ImageView soundImage = null;
	public int photoSize;
	public int photoSpacing;
	public String workDir = null;
	public String folderName = null;
	public String currentImagePath = null;
	public ArrayList<String> folderNames = null;
	public String originalLabel = "ORIGINAL";
	public boolean selectMode = false;
	public boolean allSelected = false;
	public Button selectButton;
	public Button backupButton;
	public Button selectAllButton;
	public Button shareButton;
	public Button deleteButton;
	public View prevViewer;
	public GalleryGridAdapter gridAdapter;
	public MediaPlayer mediaPlayer;
	public LinkedList<String> addresses = new LinkedList<String>();
	public ProgressDialog progress;
	/**
	 * Shared with Util.LoadImageFiles and the progress handler; reads of it in this file are made
	 * while synchronized on the holder itself.
	 */
	public Holder<Boolean> cancelFlag = new Holder<Boolean>(false);
	public String loginName;
	public String targetName;
	public boolean rootMode;
	/**
	 * Stays 0 until the greeting frame picks 1100 or 1200; 1200 makes sendNextFile query with
	 * command 9 (modification time) instead of 4 (checksum).
	 */
	public int protocolVersion = 0;
	public Charset charset = Charset.forName("utf-8");
	/**
	 * One checksum object for all outgoing frames; each send method resets it before use, so two
	 * frames must never be built at the same time.
	 */
	public Checksum crc32 = new CRC32();
	public BackupConnection connection;
	/**
	 * Folder path to the files in it, filled by loadFileList and emptied one folder at a time by
	 * sendNextFolder.
	 */
	public Map<String, List<FileEntry>> fileMap;
	
	/**
	 * Files of the folder now being sent; its head is always the file most recently queried by
	 * sendNextFile, and the command 4 and 9 handlers remove it when the answer arrives.
	 */
	public List<FileEntry> pendingFiles;
	public String currentFolder;
	public FileEntry currentFile;
	/**
	 * Open only between openCurrentFile and the end-of-file step of sendFileChunk; null means no
	 * file body is in flight.
	 */
	public BufferedInputStream fileStream;
	public byte[] chunkBuffer;
	public int sentCount;
	/**
	 * Records the command of the most recently sent frame; startBackup resets it to 0.
	 */
	public short lastCommand;
	
	/**
	 * Latest thumbnail request for one ImageView; queued means a newer path arrived while a load
	 * for that view was still running.
	 */
	public class PendingImage {
		public int size;
		public String path;
		public boolean queued;
	}
	
	/**
	 * One grid entry; state 0 draws it unselected and state 1 draws it selected, while any other
	 * value leaves the recycled view's colours as they were.
	 */
	public class GalleryImage {
		public int state;
		public String path;
		public String title;
	}

	/**
	 * Grid adapter over the activity's images list, recycling item views and reloading a thumbnail
	 * only when a view is rebound to a different path.
	 */
	public class GalleryGridAdapter extends BaseAdapter {
		public boolean selectMode = false;
		public int selectedIndex = -1;
		/**
		 * Remembers which image path each recycled item view currently shows, so scrolling back to
		 * the same item does not restart its thumbnail load.
		 */
		public HashMap<View, String> boundPaths;
		public int coverHeight = 0;
		public int thumbSize = 0;
		public LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		public RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		public GalleryGridAdapter(int thumbSize ) {
			this.thumbSize = thumbSize;
			
			boundPaths = new HashMap<View, String>() ;
		}

		/**
		 * Sets the cover height shared by all item views through the one coverParams object, so a
		 * new size reaches every cell the next time it is bound.
		 */
		public void setItemSize(int size) {
			coverHeight = size;
			coverParams.height = size;
		}

		public int getCount() {
			return images.size();
		}

		/**
		 * Returns the position itself rather than the GalleryImage; callers look the item up in
		 * images.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.photo_item, null);
			// Out-of-range positions can occur while the list is being replaced; the view is then
			// returned without binding.
			if ( position  < 0 || position >= images.size() ) return convertView;

			ImageView cover = convertView.findViewById(R.id.cover);
			TextView title = convertView.findViewById(R.id.title);
			
			cover.setLayoutParams(coverParams);
			if (cover.getLayoutParams().height != coverHeight)
				cover.setLayoutParams(coverParams);

			GalleryImage photo = images.get(position);
			title.setText(photo.title);

			// State 1 turns the title red, insets the cover by 10 pixels and shows a coloured
			// background behind it as the selection frame; state 0 restores the plain look.
			switch (photo.state) {
			case 0:
				title.setTextColor(Color.WHITE);
				cover.setPadding(0, 0, 0, 0);
				convertView.setBackgroundColor(Color.WHITE);
				break;
			case 1:
				title.setTextColor(Color.RED);
				cover.setPadding(10, 10, 10, 10);
				convertView.setBackgroundColor(Color.parseColor("#BB561E"));

				break;
			default:
				break;
			}

			String oldPath = boundPaths.get(convertView);
			// Also true the first time a view is seen (no entry yet), so a fresh view always gets
			// its thumbnail.
			if (oldPath == null || oldPath.compareTo(photo.path) != 0) {
				boundPaths.put(convertView, photo.path);
				
				// Drops the previous bitmap before the new load so the recycled view does not keep
				// showing another image's picture.
				Util.releaseImage(cover);
				loadThumbnail(cover, thumbSize, photo.path);
			}

			return convertView;
		}
		
	}

	public Map<ImageView, PendingImage> pendingLoads = new HashMap<ImageView, PendingImage>();
	public HashMap<Short, FrameParser> frameParsers = new HashMap<Short, FrameParser>();

	/**
	 * Decodes one image file, scaled to a target size, off the UI thread, then hands the bitmap to
	 * its ImageView unless a newer request for that view has been queued meanwhile.
	 */
	public class ImageLoadTask extends AsyncTask {
		public ImageView imageView;
		public String errorMessage = null;
		public int size = 0;
		
		public ImageLoadTask(ImageView imageView, int size) {
			super();
			this.imageView = imageView;
			this.size = size;
		}

		@Override
		public Object doInBackground(Object... params) {
			Bitmap bitmap = null;
			// params[0] is the file path; the bitmap stays null when decoding fails.
			if (params != null) {
				String path = (String) params[0];
				Uri uri = Uri.fromFile(new File(path));
				try {
					bitmap = Util.resizedBitmapFromUri(getContentResolver(),
							uri, size, 0.0f);
				} catch (Exception e0) {
					errorMessage = e0.getMessage();
				} catch (OutOfMemoryError e1) {
					errorMessage = e1.getMessage();
				}

			}
			return bitmap;
		}

		@Override
		public void onPostExecute(Object result) {
			Bitmap bitmap = (Bitmap) result;
			if (errorMessage != null)
				Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
			PendingImage pending = pendingLoads.get(imageView);
			if (pending != null) {
				// A newer path was requested while this one loaded: the stale bitmap is discarded
				// and a fresh task starts with the latest path and size, keeping the map entry so
				// later requests keep queueing.
				if (pending.queued) {
					pending.queued = false;
					new ImageLoadTask(imageView, pending.size).execute(pending.path);
				}
				else {
					// Removing the entry first lets the next loadThumbnail call for this view
					// start a task straight away. If the entry was already cleared, as onDestroy
					// does, the bitmap is never set.
					pendingLoads.remove(imageView);
					imageView.setImageBitmap(bitmap);
				}
			}
			super.onPostExecute(bitmap);
		}

		@Override
		public void onPreExecute() {
			errorMessage = null;
			super.onPreExecute();
		}
	}
	
	public AsyncTask loadTask = null;
	
	/**
	 * Starts a thumbnail load unless one is already running for this view, in which case it only
	 * records the newest request. Example: binding a view to a.jpg then b.jpg quickly runs a.jpg,
	 * then b.jpg, and only b.jpg is displayed.
	 */
	public void loadThumbnail( ImageView imageView, int size, String path  ) {
		PendingImage pi = pendingLoads.get(imageView);
		if (pi == null) {
			pi = new PendingImage();
			pi.size = size;
			pi.path = path;
			pi.queued = false;
			pendingLoads.put(imageView, pi);
			new ImageLoadTask(imageView, size).execute( path );
		}
		else {
			// a load is already running for this view; reload when it finishes
			pi.size = size;
			pi.path = path;
			pi.queued = true;
		}
	}

	@Override
	public void attachBaseContext(Context newBase) {
		// Wraps the base context so resources resolve in the locale chosen by Util, before any
		// layout or string is loaded.
		super.attachBaseContext(Util.updateBaseContextLocale(newBase));
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gallery);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored folder name is only used to build the window title here; the directory
		// actually browsed comes from the intent.
		String saveFolderName = pref.getString("image_directory_name", "/ACME/BOARD" );
		
		setTitle(String.format("%s %s", getString(R.string.savefolder_name), saveFolderName));
		
		this.photoSize = getResources().getDimensionPixelSize(
				R.dimen.photo_size);
		this.photoSpacing = getResources().getDimensionPixelSize(
				R.dimen.photo_spacing);
		this.originalLabel = getString(R.string.original_image);

		// The starting intent must carry the "workdir" extra; the directory is created if missing,
		// and the screen closes with RESULT_CANCELED when that fails.
		this.workDir = getIntent().getStringExtra("workdir");
		File baseDir = new File(this.workDir);
		if (!baseDir.isDirectory()) {
			if (!baseDir.mkdirs()) {
				Toast.makeText(this, R.string.can_not_create_root_folder,
						Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

		}

		this.folderSpinner = findViewById(R.id.spinner1);
		this.coverView = findViewById(R.id.imageView1);
		// Folder names come newest first; choosing one runs LoadImagesTask for it, which fills the
		// grid for that folder.
		this.folderNames = listFolders(baseDir);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.folderNames );
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.folderSpinner.setAdapter(adapter);
		folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (folderNames != null) {
					String name = folderNames.get(position);
					new LoadImagesTask(GalleryActivity.this, name).execute();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		coverView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( currentImagePath != null ) {
					Uri uri = Util.UriFromFile(GalleryActivity.this, new File(currentImagePath)); 					
			        Intent intent = new Intent(Intent.ACTION_VIEW);
			        intent.setDataAndType( uri, "image/*");
			        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			        startActivity(intent);
				}
			}
		});
		selectButton = findViewById(R.id.select);
		backupButton = findViewById(R.id.backup);
		selectAllButton = findViewById(R.id.select_all );
		shareButton = findViewById(R.id.share);
		deleteButton = findViewById(R.id.delete);
		prevViewer = findViewById(R.id.prevviewer);
		

		selectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Select mode swaps the backup button and viewer pane for the select-all, share
				// and delete buttons; leaving it reverses the swap.
				if (selectMode) {
					selectMode = false;
					allSelected = false;
					
					selectButton.setText(R.string.select );
					backupButton.setVisibility(View.VISIBLE); 
					
					selectAllButton.setVisibility(View.GONE );
					shareButton.setVisibility(View.GONE);
					deleteButton.setVisibility(View.GONE);
					prevViewer.setVisibility(View.VISIBLE );
				}
				else {
					selectMode = true;
					allSelected = false;
					
					selectButton.setText(R.string.cancel);
					backupButton.setVisibility(View.GONE); 
					
					selectAllButton.setVisibility(View.VISIBLE );
					shareButton.setVisibility(View.VISIBLE);
					deleteButton.setVisibility(View.VISIBLE);
					prevViewer.setVisibility(View.GONE );
				}
				
				// Clearing every state and the count on each toggle keeps selectedCount equal to
				// the number of state-1 items.
				if (gridAdapter != null) {
					gridAdapter.selectMode = selectMode;
					selectedCount = 0;
					for (GalleryImage item : images) {
						item.state = 0;
					}
					gridAdapter.notifyDataSetChanged();
				}
			}
		});
		
		backupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] items = new String[] {
						getString(R.string.board_pc_backup_title),
						getString(R.string.photo_backup_title),
						getString(R.string.sd_card)
				};
				new AlertDialog.Builder(GalleryActivity.this)
						.setTitle(R.string.select_backup_method)
						.setIcon(R.drawable.ic_launcher)
						.setItems(items, new BackupMenuClickListener(GalleryActivity.this))
						.setPositiveButton(R.string.close, null)
						.show();
			}
		});
		
		
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only items in the opposite state are flipped and counted. Example: with 5 images
				// and 2 already selected, select-all flips 3 and selectedCount goes from 2 to 5;
				// pressing again flips all 5 back to 0.
				allSelected = !allSelected;
				if ( gridAdapter != null ){
					if ( gridAdapter.selectMode ) {
						if (allSelected ) {
							for (GalleryImage item : images) {
								if (item.state != 0 ) continue;
								item.state = 1;
								selectedCount++;
							}
						}
						else {
							for (GalleryImage item : images) {
								if (item.state != 1 ) continue;
								item.state = 0;
								selectedCount--;
							}
						}
					}
					gridAdapter.notifyDataSetChanged();
				}
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ArrayList<Uri> uris = new ArrayList<Uri>();
				
				// Only selected items (state 1) are shared, each as a content URI from Util so the
				// receiving app can read it.
				for (GalleryImage item : images) {
					if (item.state == 1 ) {
						uris.add(Util.UriFromFile(GalleryActivity.this, new File(item.path)));
					}
				}
				if (!uris.isEmpty()) {
				
					Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					shareIntent.setType("image/*");
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dongsan_board_app));
					
					startActivity(Intent.createChooser(shareIntent, getString(R.string.choose_sharing)));
				}
				else
					Toast.makeText(GalleryActivity.this, R.string.select_file_transfer, Toast.LENGTH_SHORT).show();
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty folder offers deleting the folder itself; otherwise the selected images
				// are deleted after a confirmation handled by DeleteSelectedImagesListener.
				if (images.isEmpty()) {
					confirmDeleteFolder();
				} else if (selectedCount > 0) {
					new AlertDialog.Builder(GalleryActivity.this)
							.setMessage(R.string.question_delete_files)
							.setIcon(R.drawable.ic_launcher)
							.setPositiveButton(android.R.string.ok, new DeleteSelectedImagesListener(GalleryActivity.this) )
							.setNegativeButton(android.R.string.cancel, null)
							.show();
				} else {
					Toast.makeText(getApplication(),
							R.string.select_file_delete, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		this.addImage = findViewById(R.id.imageAdd);
		this.noteImage = findViewById(R.id.imageNote);
		this.soundImage = findViewById(R.id.imageSound);

		this.addImage.setVisibility(View.GONE);
		this.noteImage.setVisibility(View.GONE);
		this.soundImage.setVisibility(View.GONE);

		this.addImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setTouchIcon(v, event, R.drawable.ic_input_add,
						R.drawable.ic_input_add_d);
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires after the pressed icon is shown.
				return false;
			}
		});

		this.noteImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setTouchIcon(v, event, R.drawable.app_notes,
						R.drawable.app_notes_d);
				return false;
			}
		});

		this.addImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String[] items = new String[] { 
						getString(R.string.text_memo),
						getString(R.string.voice_memo) 
						};
				new AlertDialog.Builder(GalleryActivity.this)
						.setTitle(R.string.add_information)
						.setIcon(R.drawable.ic_launcher)
						.setItems(items, new MemoDialogListener(GalleryActivity.this))
						.setPositiveButton(R.string.close, null)
						.show();
			}
		});

		this.noteImage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				if (GalleryActivity.this.currentImagePath == null) {
					Toast.makeText(GalleryActivity.this, R.string.no_photos, Toast.LENGTH_LONG).show();
				} else {
					// The note file has the image's path with its extension replaced by .txt, for
					// example /x/IMG_1.jpg gives /x/IMG_1.txt; a path with no dot cannot have one.
					int pos = currentImagePath.lastIndexOf('.');
					if (pos == -1) {
						Toast.makeText(GalleryActivity.this, R.string.can_not_create_note,
								Toast.LENGTH_LONG).show();
					} else {
						String notePath = currentImagePath.substring(0, pos) + ".txt";
						File noteFile = new File(notePath);
						if (noteFile.isFile()) {
							StringBuffer data = new StringBuffer();
							try (FileReader fr = new FileReader(noteFile)) {
								char[] buffer = new char[512];
								int l;
								while ((l = fr.read(buffer)) > 0) {
									data.append(buffer, 0, l);
								}
								// An empty or missing note shows nothing; an empty file gives a
								// no-content toast.
								if (data.length() == 0) {
									Toast.makeText(GalleryActivity.this, R.string.no_content,
											Toast.LENGTH_LONG).show();
									return;
								}

								new AlertDialog.Builder(GalleryActivity.this)
										.setTitle(R.string.note_view)
										.setMessage(data)
										.setIcon(R.drawable.ic_launcher)
										.setPositiveButton(R.string.yes, null)
										.show();
							} catch (IOException e) {
								ErrorReporter.Send(e, GalleryActivity.this, Toast.LENGTH_LONG);
							}
						}
					}
				}
			}
		});

		this.soundImage.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				if (GalleryActivity.this.currentImagePath == null) {
					Toast.makeText(GalleryActivity.this, R.string.no_photos, Toast.LENGTH_LONG).show();
				} else {
					int pos = GalleryActivity.this.currentImagePath.lastIndexOf('.');
					if (pos == -1) {
						Toast.makeText(GalleryActivity.this,
								R.string.not_create_voice_file, Toast.LENGTH_LONG)
								.show();
					} else {
						// Each tap toggles playback: with no player one is created for the image's
						// .3gp file and started, and with one present it is stopped and released.
						// SoundCompletionListener handles the end of playback.
						if (GalleryActivity.this.mediaPlayer == null) {
							GalleryActivity.this.soundImage
									.setImageResource(R.drawable.ic_jog_dial_sound_on_d);
							GalleryActivity.this.mediaPlayer = new MediaPlayer();
							GalleryActivity.this.mediaPlayer.setOnCompletionListener(new SoundCompletionListener( GalleryActivity.this ));
							String soundPath = GalleryActivity.this.currentImagePath
									.substring(0, pos) + ".3gp"; //$NON-NLS-1$

							try {
								GalleryActivity.this.mediaPlayer.setDataSource(soundPath);
								GalleryActivity.this.mediaPlayer.prepare();
								GalleryActivity.this.mediaPlayer.start();
							} catch (Exception e) {
								Toast.makeText(GalleryActivity.this, "error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
								// The player that failed is released, so the next tap starts anew.
								GalleryActivity.this.soundImage.setImageResource(R.drawable.ic_jog_dial_sound_on);
								GalleryActivity.this.mediaPlayer.release();
								GalleryActivity.this.mediaPlayer = null;
							}
						} else {
							GalleryActivity.this.soundImage.setImageResource(R.drawable.ic_jog_dial_sound_on);
							GalleryActivity.this.mediaPlayer.stop();
							GalleryActivity.this.mediaPlayer.release();
							GalleryActivity.this.mediaPlayer = null;
						}
					}
				}
			}
		});
		
		// 0: server greeting with service name and protocol version
		frameParsers.put((short) 0, new FrameParser() {
			
			@Override
			public void parse(byte[] data, int offset, int length) {
				// Each parser wraps offset and length in holders so the read helpers advance
				// through the payload field by field.
				Holder<Integer> offsetRef = new Holder<Integer>(offset);
				Holder<Integer> lengthRef = new Holder<Integer>(length);
				
				try {
					// The greeting must carry the tag and one of two exact version strings; only
					// then is the login name sent as command 1. Any other answer falls through to
					// closing the output.
					String tag = readString(data, offsetRef, lengthRef);
					if (tag.compareTo("DRBackup") == 0) {						
						String version = readString(data, offsetRef, lengthRef);
						if (version.compareTo("DRCT Backup service(1.1)") == 0) {
							protocolVersion = 1100;
							sendString((short) 1, loginName);
							return;
						} else if (version.compareTo("DRCT Backup service(1.2)") == 0 ) {
							protocolVersion = 1200; // supports meta-data
							sendString((short) 1, loginName);
							return;
						} else {
							Toast.makeText(GalleryActivity.this, R.string.check_download_program,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(GalleryActivity.this, "connect to unknown server.",
								Toast.LENGTH_LONG).show();
					}
					connection.shutdownOutput();
				} catch (IOException e) {
					ErrorReporter.Send(e, GalleryActivity.this, Toast.LENGTH_LONG);
					connection.shutdownOutput();
				} catch (NumberFormatException e) {
					Toast.makeText(GalleryActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
					connection.shutdownOutput();
				}
			}
		});

		// 1: login result
		frameParsers.put((short) 1, new FrameParser() {
			
			@Override
			public void parse(byte[] data, int offset, int length) {
				Holder<Integer> offsetRef = new Holder<Integer>(offset);
				Holder<Integer> lengthRef = new Holder<Integer>(length);
				
				try {
					// Result 0 means the login was accepted and the backup target name follows as
					// command 2; any other result carries an error message string.
					int result = readShort(data, offsetRef, lengthRef);
					if (result == 0) {
						sendString((short) 2, targetName);
					} else {
						Toast.makeText(GalleryActivity.this, readString(data, offsetRef, lengthRef), Toast.LENGTH_LONG).show();
						connection.shutdownOutput();
					}
				} catch (IOException e) {
					ErrorReporter.Send(e, GalleryActivity.this, Toast.LENGTH_LONG);
					connection.shutdownOutput();
				}
			}
		});
		
		
		// 2: backup target accepted
		frameParsers.put((short) 2, new FrameParser() {
			
			@Override
			public void parse(byte[] data, int offset, int length) {
				Holder<Integer> offsetRef = new Holder<Integer>(offset);
				Holder<Integer> lengthRef = new Holder<Integer>(length);
				
				try {
					// An accepted target starts the local file scan, which in turn starts sending
					// the first folder.
					int result = readShort(data, offsetRef, lengthRef);
					if (result == 0) {
						loadFileList();
					} else {
						Toast.makeText(GalleryActivity.this, readString(data, offsetRef, lengthRef), Toast.LENGTH_LONG).show();
						connection.shutdownOutput();
					}
				} catch (IOException e ) {
					ErrorReporter.Send(e, GalleryActivity.this, Toast.LENGTH_LONG);
					connection.shutdownOutput();
				}
			}
		});

		// 3: folder accepted
		frameParsers.put((short) 3, new FrameParser() {
			
			@Override
			public void parse(byte[] data, int offset, int length) {
				Holder<Integer> offsetRef = new Holder<Integer>(offset);
				Holder<Integer> lengthRef = new Holder<Integer>(length);
				
				try {
					// The server accepted the folder name sent by sendNextFolder, so the first
					// file of that folder is queried.
					int result = readShort(data, offsetRef, lengthRef);
					if (result == 0) {
						sendNextFile();
					} else {
						Toast.makeText(GalleryActivity.this, readString(data, offsetRef, lengthRef), Toast.LENGTH_LONG).show();
						connection.shutdownOutput();
					}
				} catch (IOException e ) {
					ErrorReporter.Send(e, GalleryActivity.this, Toast.LENGTH_LONG);
					connection.shutdownOutput();
				}
			}
		});
		
		
		// 4: server's info on a file (crc and size)
		frameParsers.put((short) 4, new FrameParser() {
			
			@Override
			public void parse(byte[] data, int offset, int length) {
				// Replies that arrive after sendNextFolder has finished and cleared the list are
				// ignored.
				if (pendingFiles == null ) return;
				
				Holder<Integer> offsetRef = new Holder<Integer>(offset);
				Holder<Integer> lengthRef = new Holder<Integer>(length);
				
				// Removes the file that sendNextFile queried; this relies on the server answering
				// file queries in the order they were sent.
				FileEntry fe = pendingFiles.remove(0);
				try {
					int result = readShort(data, offsetRef, lengthRef);
					if (result == 0) {
						long crc = readLong(data, offsetRef, lengthRef); 
						long size = readLong(data, offsetRef, lengthRef); 
						// Result 0 means the server has the file, and a matching checksum and size
						// means it is skipped. Result 1 means the server lacks it, so, like a
						// mismatch, it is opened and sent.
						if (fe.crc == crc && fe.size == size) {
							progress.setTitle(R.string.checking_backup_files);
							sendNextFile();
						} else {
							currentFile = fe;
							progress.setTitle( R.string.sending_files);
							openCurrentFile();
						}
					} else if ( result == 1 ){
						currentFile = fe;
						progress.setTitle( R.string.sending_files);
						openCurrentFile();
					} else {
						Toast.makeText(GalleryActivity.this, readString(data, offsetRef, lengthRef), Toast.LENGTH_LONG).show();
						connection.shutdownOutput();
					}
				} catch (IOException e ) {
					ErrorReporter.Send(e, GalleryActivity.this, Toast.LENGTH_LONG);
					connection.shutdownOutput();
				}
				
			}
		});
		
		// 9: server's info on a file (last modified and size)
		frameParsers.put((short) 9, new FrameParser() {
			
			@Override
			public void parse(byte[] data, int offset, int length) {
				// Same flow as command 4, used for protocol 1200, but it compares the 64-bit
				// modification time instead of the checksum.
				if ( pendingFiles == null ) return;
				
				Holder<Integer> offsetRef = new Holder<Integer>(offset);
				Holder<Integer> lengthRef = new Holder<Integer>(length);
				
				FileEntry fe = pendingFiles.remove(0);
				try {
					int result = readShort(data, offsetRef, lengthRef);
					if (result == 0) {
						// The time is read as 8 bytes, while the size that follows is still a
						// 4-byte unsigned value.
						long lastModified = readLong64(data, offsetRef, lengthRef); 
						long size = readLong(data, offsetRef, lengthRef); 
						if (fe.lastModified == lastModified && fe.size == size) {
							progress.setTitle(R.string.checking_backup_files);
							sendNextFile();
						} else {
							currentFile = fe;
							progress.setTitle(R.string.sending_files);
							openCurrentFile();
						}
					} else if ( result == 1 ){
						currentFile = fe;
						progress.setTitle(R.string.sending_files);
						openCurrentFile();
					} else {
						Toast.makeText(GalleryActivity.this, readString(data, offsetRef, lengthRef), Toast.LENGTH_LONG).show();
						connection.shutdownOutput();
					}
				} catch (IOException e ) {
					ErrorReporter.Send(e, GalleryActivity.this, Toast.LENGTH_LONG);
					connection.shutdownOutput();
				}
				
			}
		});

		// 5: file header acknowledged
		frameParsers.put((short) 5, new FrameParser() {
			
			@Override
			public void parse(byte[] data, int offset, int length) {
				// Acknowledges the file header; onFrame then sends the first chunk.
				onFrame(data, offset, length);
			}
		});
		
		// 6: file chunk acknowledged
		frameParsers.put((short) 6, new FrameParser() {
			
			@Override
			public void parse(byte[] data, int offset, int length) {
				// Acknowledges a chunk; onFrame then sends the next chunk or the end-of-file
				// frame.
				onFrame(data, offset, length);
			}
		});
		
		// 7: file completed
		frameParsers.put((short) 7, new FrameParser() {
			
			@Override
			public void parse(byte[] data, int offset, int length) {
				Holder<Integer> offsetRef = new Holder<Integer>(offset);
				Holder<Integer> lengthRef = new Holder<Integer>(length);
				
				try {
					// Result 0 confirms the stored file, so the transfer moves on to the next
					// file. Result 1 shows the server's message, and any other result just closes
					// the output.
					int result = readShort(data, offsetRef, lengthRef);
					if (result == 0) {
						sendNextFile();
					} else {
						if (result == 1) {
							Toast.makeText(GalleryActivity.this, readString(data, offsetRef, lengthRef), Toast.LENGTH_LONG).show();
						}
						connection.shutdownOutput();
					}
				} catch (IOException e ) {
					ErrorReporter.Send(e, GalleryActivity.this, Toast.LENGTH_LONG);
					connection.shutdownOutput();
				}
				
			}
		});
		
		// 8: backup finished
		frameParsers.put((short) 8, new FrameParser() {
			
			@Override
			public void parse(byte[] data, int offset, int length) {
				Holder<Integer> offsetRef = new Holder<Integer>(offset);
				Holder<Integer> lengthRef = new Holder<Integer>(length);
				
				try {
					// The last frame of the session; success or failure, the output is shut
					// afterwards.
					int result = readShort(data, offsetRef, lengthRef);
					if (result == 0) {
						Toast.makeText(GalleryActivity.this, R.string.backup_files_complete, Toast.LENGTH_LONG).show();
						connection.shutdownOutput();
					} else {
						Toast.makeText(GalleryActivity.this, readString(data, offsetRef, lengthRef), Toast.LENGTH_LONG).show();
						connection.shutdownOutput();
					}
				} catch (IOException e ) {
					ErrorReporter.Send(e, GalleryActivity.this, Toast.LENGTH_LONG);
					connection.shutdownOutput();
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// Pending thumbnail bookkeeping is cleared, the socket output is shut and the player
		// released so no callbacks act on a finished activity.
		if (loadTask != null ) {
			// Cancels a folder-loading task if one has been stored here.
			loadTask.cancel(true);
			loadTask = null;
			
		}
		
		pendingLoads.clear();
		Util.releaseImage(coverView);
		if ( connection != null ) 
			connection.shutdownOutput();
		// A voice memo still playing stops with the screen.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	// newest first
	public Comparator<File> fileComparator = new Comparator<File>() {

		@Override
		public int compare(File lhs, File rhs) {
			// Orders by modification time, larger first. Example: lhs at 100 and rhs at 200 gives
			// 1, so rhs sorts before lhs.
			return rhs.lastModified() == lhs.lastModified() ? 0 : rhs
					.lastModified() > lhs.lastModified() ? 1 : -1;
		}
	};

	/**
	 * Returns only subdirectory names, newest first; plain files are skipped and an unreadable
	 * directory gives an empty list.
	 */
	public ArrayList<String> listFolders(File parent) {
		ArrayList<String> result = new ArrayList<String>();
		// listFiles returns null when the directory cannot be read; there are then no folders.
		File[] files = parent.listFiles();
		if (files == null)
			return result;
		Arrays.sort(files, fileComparator);
		for (File item : files) {
			if (item.isDirectory()) {
				result.add(item.getName());
			}
		}
		return result;
	}

	public void confirmDeleteFolder() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.question_delete_folder)
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the folder's images.db and its journal first, because
						// File.delete removes a directory only when it is empty. Any other file
						// left inside makes the last delete fail quietly.
						File f = new File(String.format("%s/%s", workDir,
								folderName));
						if (f.isDirectory()) {
							f = new File(String.format("%s/%s/images.db",
									workDir, folderName));
							if (f.exists())
								f.delete();
							f = new File(String.format(
									"%s/%s/images.db-journal", workDir,
									folderName));
							if (f.exists())
								f.delete();
							f = new File(String.format("%s/%s", workDir,
									folderName));
							f.delete();
							// Rebuilds the spinner from the working directory so the removed
							// folder disappears from the list.
							workDir = getIntent().getStringExtra("workdir");
							File baseDir = new File(workDir );
							if (baseDir.isDirectory()) {
								folderNames = listFolders(baseDir);
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										GalleryActivity.this,
										android.R.layout.simple_spinner_item,
										folderNames);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								folderSpinner.setAdapter(adapter);
							}
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
	
	/**
	 * Sends the next piece of the current file. A read of up to 65000 bytes becomes a command 6
	 * frame. At end of stream a command 7 frame carries the file's 32-bit checksum instead, and
	 * the stream is closed.
	 */
	public void sendFileChunk() {
		if ( fileStream == null ) return;
		try {
			int count = fileStream.read(chunkBuffer);
			if (count > 0) {
				sendFrame((short) 6, chunkBuffer, count);
			} else {
				sendInt((short) 7, (int)currentFile.crc);
				fileStream.close();
				chunkBuffer = null;
			}
		} catch (IOException ex) {
			ErrorReporter.Send(ex, this, Toast.LENGTH_LONG);
			connection.shutdownOutput();
		}
	}
	 
	/**
	 * Takes one folder from fileMap, in HashMap iteration order, which is not defined. It removes
	 * the folder so each is sent once, sends its name as command 3 and resets the progress bar to
	 * that folder's file count.
	 */
	public void sendNextFolder() {
		if ( fileMap == null ) return;
		Set<String> keySet = fileMap.keySet();
		Iterator<String> iter = keySet.iterator();
		if (iter.hasNext()) {
			String folder = iter.next();
			pendingFiles = fileMap.remove(folder);
			currentFolder = folder;
			sendString((short) 3, folder);
			sentCount = 0;
			progress.setMax(pendingFiles.size());
			progress.setMessage(folder);
			progress.setProgress(0);
		} else {
			// no folders left: tell the server the backup is finished
			ByteBuffer buffer = ByteBuffer.allocate(8);
			buffer.order(ByteOrder.BIG_ENDIAN);
			buffer.putShort((short)buffer.limit());
			buffer.putShort((short) 8);
			crc32.reset();
			crc32.update(buffer.array(), 0, buffer.position());
			buffer.putInt((int)crc32.getValue());
			lastCommand = 8;
			connection.send(buffer.array());
			// Clears all transfer state so late replies to commands 4, 9, 5 or 6 find null fields
			// and do nothing.
			fileMap = null;
			pendingFiles = null;
			currentFolder = null;
			currentFile = null;
			fileStream = null;
			sentCount = 0;
		}
	}
	
	/**
	 * Scans image files into a fresh fileMap on a worker that reports through the handler. In root
	 * mode the whole working directory is scanned with an empty folder prefix; otherwise only the
	 * current folder is scanned, with a separator and its name as the prefix.
	 */
	public void loadFileList() {
		fileMap = new HashMap<String, List<FileEntry>>();
		progress.setTitle(R.string.loading_files_list);
		Util.LoadImageFiles(rootMode ? workDir : workDir + File.separator + folderName
				, rootMode ? "" : File.separator + folderName , fileMap, cancelFlag, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Util.LOAD_IMAGEFILES_END :  // ended loading folders
					synchronized (cancelFlag) {
						// A cancelled backup stops here, so no folder frame is sent after the user
						// presses the cancel button.
						if ( !cancelFlag.value ) {
							progress.setTitle(R.string.searching_folder);
							sendNextFolder();
						}
					}
					break;
				case Util.LOAD_IMAGEFILES_PRG :
					synchronized (cancelFlag) {
						if ( !cancelFlag.value ) {
							// The first progress message (arg1 0) also carries the total in arg2,
							// which sets the bar's maximum.
							if ( msg.arg1 == 0 )
								progress.setMax(msg.arg2);
							progress.setMessage( (String)msg.obj );
							progress.setProgress(msg.arg1);
						}
					}
					break;
				default:
					break;
				}
			}
		});
	}
	
	public void openCurrentFile() {
		// The folder key from fileMap is appended directly to the working directory, so the path
		// depends on the prefix that loadFileList passed to the scan.
		File file = new File(workDir + currentFolder, currentFile.name);
		try {
			fileStream = new BufferedInputStream( new FileInputStream(file));
			// The buffer is sized to the largest chunk that still fits in one frame; the header
			// frame (command 5) then announces the name, size and modification time.
			chunkBuffer = new byte[MAX_FILECHUNK_LEN];
			sendFileHeader( (short) 5, currentFile.name, (int)currentFile.size, currentFile.lastModified );
		} catch (FileNotFoundException  e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			connection.shutdownOutput();
		}
	}
	
	/**
	 * Moves to the next folder when this one is done. Otherwise it queries the server about the
	 * head file, which stays in the list until the reply handler removes it. sentCount counts
	 * files queried, not bytes sent.
	 */
	public void sendNextFile() {
		if ( pendingFiles == null ) return;
		if ( pendingFiles.isEmpty() ) {
			sendNextFolder();
		}
		else {
			FileEntry fe = pendingFiles.get(0);
			sentCount++;
			progress.setMessage(currentFolder + File.separator + fe.name);
			progress.setProgress(sentCount);
			if ( protocolVersion == 1200 ) 
				sendString((short) 9, fe.name);
			else
				sendString((short) 4, fe.name);
		}
	}

	/**
	 * Starts a backup session unless a connection object already exists. It stores the login data
	 * the protocol handlers will send, shows a non-cancellable progress dialog whose button
	 * cancels through CancelBackupListener, keeps the screen on and starts the connection thread.
	 * The server's greeting then drives the rest.
	 */
	public static void startBackup( GalleryActivity parent, final String host, final int port, final String loginName, final String target, final boolean rootMode ) {
		if ( parent.connection != null ) {
			Toast.makeText(parent, R.string.wait_connectiong, Toast.LENGTH_LONG).show();
		}
		else {
			parent.loginName = loginName;
			parent.targetName = target;
			parent.rootMode = rootMode;
			
			parent.cancelFlag.value = false;
			parent.progress = new ProgressDialog(parent );
			parent.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			parent.progress.setTitle( R.string.file_backup );
			parent.progress.setMessage( parent.getString(R.string.connecting_drbackup));
			parent.progress.setCancelable(false);
			parent.progress.setProgress(0);
			parent.progress.setButton(parent.getString(R.string.no), new CancelBackupListener( parent ));
			parent.progress.show();
			parent.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
			GalleryMessageHandler handler = new GalleryMessageHandler(parent, port);
			
			parent.lastCommand = 0;
			
			BackupConnection connThread = new BackupConnection(host, port, handler);
			connThread.start();
			parent.connection = connThread;
		}
	}
	
	/**
	 * Swaps an ImageView's icon while it is pressed, restoring it on release or cancel; other
	 * touch actions leave it unchanged.
	 */
	public void setTouchIcon(View widget, MotionEvent event, int upIcon, int downIcon) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			((ImageView) widget).setImageResource(downIcon);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			((ImageView) widget).setImageResource(upIcon);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the add button whenever the current image path has an extension. The note and sound
	 * buttons appear only when the matching .txt or .3gp file exists next to the image.
	 */
	public void refreshNoteButtons() {
		int pos = this.currentImagePath == null ? -1 : this.currentImagePath.lastIndexOf('.');
		if (pos != -1) {
			File noteFile = new File(this.currentImagePath.substring(0, pos) + ".txt"); //$NON-NLS-1$
			File soundFile = new File(this.currentImagePath.substring(0, pos) + ".3gp"); //$NON-NLS-1$
			this.addImage.setVisibility(View.VISIBLE);
			this.noteImage.setVisibility(noteFile.isFile() ? View.VISIBLE : View.GONE);
			this.soundImage.setVisibility(soundFile.isFile() ? View.VISIBLE : View.GONE);
		} else {
			this.addImage.setVisibility(View.GONE);
			this.noteImage.setVisibility(View.GONE);
			this.soundImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shared reply handler for commands 5 and 6. Result 0 sends the next chunk, result 1 shows the
	 * server's message, and any nonzero result shuts the output. It does nothing when no file is
	 * in flight.
	 */
	public void onFrame(byte[] buffer, int offset, int length) {
		if ( currentFile == null ) return;
		Holder<Integer> offsetRef = new Holder<Integer>(offset);
		Holder<Integer> lengthRef = new Holder<Integer>(length);
		
		try {
			int result = readShort(buffer, offsetRef, lengthRef);
			if (result == 0) {
				sendFileChunk();
			} else {
				if (result == 1) {
					Toast.makeText(GalleryActivity.this, readString(buffer, offsetRef, lengthRef), Toast.LENGTH_LONG).show();
				}
				connection.shutdownOutput();
			}
		} catch (IOException e ) {
			ErrorReporter.Send(e, this, Toast.LENGTH_LONG);
			connection.shutdownOutput();
		}
	}
	
	/**
	 * Frame of 12 bytes: the 2-byte total size, the 2-byte command, the 4-byte value, then a
	 * checksum over the first 8 bytes.
	 */
	public void sendInt( short command, int value ) {
		int size =  8 + 4;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putShort((short) buffer.limit());
		buffer.putShort(command);
		buffer.putInt(value);
		
		crc32.reset();
		crc32.update(buffer.array(), 0, buffer.position());
		buffer.putInt((int) crc32.getValue());

		lastCommand = command;
		connection.send(buffer.array());
	}
	
	/**
	 * Layout: size(2), command(2), name length(2), UTF-8 name, file size(4), modification time(8),
	 * checksum(4). A 10-byte name gives 10 + 10 + 8 + 4 = 32 bytes, matching the allocation.
	 */
	public void sendFileHeader( short command, String name, int fileSize, long lastModified ) {
		byte[] nameBytes = name.getBytes(charset);
		ByteBuffer buffer = ByteBuffer.allocate(10 + nameBytes.length + 8 + 4);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putShort((short) buffer.limit());
		// command
		buffer.putShort(command);
		buffer.putShort((short) nameBytes.length);
		buffer.put(nameBytes);
		buffer.putInt(fileSize);
		buffer.putLong(lastModified);
		
		crc32.reset();
		crc32.update(buffer.array(), 0, buffer.position());
		buffer.putInt((int) crc32.getValue());

		lastCommand = command;
		connection.send(buffer.array());
	}
	
	/**
	 * Byte widths of the wire fields; every frame starts with a 2-byte total size and a 2-byte
	 * command, and ends with a 4-byte CRC32.
	 */
	private static final int LONG_CHARS = 8;
	private static final int INT_CHARS = 4;
	private static final int SHORT_CHARS = 2;
	private static final int FRAME_SIZE_LEN = 2;
	private static final int FRAME_COMMAND_LEN = 2;
	private static final int FRAME_STRING_HEADER_LEN = FRAME_COMMAND_LEN + FRAME_SIZE_LEN;
	private static final int FRAME_TRAILER_LEN = 4;
	/**
	 * A full chunk frame is 4 + 65000 + 4 = 65008 bytes, which still fits the 2-byte size field as
	 * an unsigned value.
	 */
	private static final int MAX_FILECHUNK_LEN = 65000;
	
	/**
	 * Sends raw bytes as the payload with no inner length prefix, so the receiver takes the
	 * payload length from the frame size. Example: a 100-byte chunk gives a 108-byte frame whose
	 * size field reads 108.
	 */
	public void sendFrame(short command, byte[] buffer, int length) {
		ByteBuffer chunk = ByteBuffer.allocate(FRAME_STRING_HEADER_LEN
				+ length + FRAME_TRAILER_LEN);
		chunk.order(ByteOrder.BIG_ENDIAN);
		chunk.putShort((short) chunk.limit());
		chunk.putShort(command);
		chunk.put(buffer, 0, length);
		
		crc32.reset();
		// The checksum covers everything before the trailer, including the size and command
		// fields.
		crc32.update(chunk.array(), 0, chunk.position());
		chunk.putInt((int) crc32.getValue());

		lastCommand = command;
		connection.send(chunk.array());
	}
	
	/**
	 * Sends one length-prefixed UTF-8 string. Example: "abc" gives 4 + 2 + 3 + 4 = 13 bytes, with
	 * 13 in the size field and 3 in the string length.
	 */
	public void sendString( short command, String s ) {
		byte[] bytes = s.getBytes(charset);
		ByteBuffer buffer = ByteBuffer.allocate(FRAME_STRING_HEADER_LEN + SHORT_CHARS + bytes.length + FRAME_TRAILER_LEN);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putShort((short) buffer.limit());
		// command
		buffer.putShort(command);
		buffer.putShort((short) bytes.length);
		buffer.put(bytes);
		
		crc32.reset();
		crc32.update(buffer.array(), 0, buffer.position());
		buffer.putInt((int) crc32.getValue());

		lastCommand = command;
		connection.send(buffer.array());
	}
	
	/**
	 * Reads an unsigned big-endian 16-bit value and advances offset and length by 2. Example:
	 * bytes 0x01 0x02 give 258. Fewer than 2 bytes left throws IOException.
	 */
	public int readShort(byte[] buffer, Holder<Integer> offset, Holder<Integer> length) throws IOException {
		if ( SHORT_CHARS > length.value )
			throw new IOException("readShort has exceeded");
		int value = (buffer[offset.value + 0] & 0xFF) << 8 |
			(buffer[offset.value + 1] & 0xFF);
		offset.value = offset.value + SHORT_CHARS;
		length.value = length.value - SHORT_CHARS;
		return value;
	}
	
	/**
	 * Reads a 2-byte unsigned length and then that many bytes decoded as UTF-8. Example: 5 bytes
	 * left and a length of 4 throws, because 4 + 2 > 5.
	 */
	public String readString(byte[] buffer, Holder<Integer> offset, Holder<Integer> length) throws IOException {
		if ( SHORT_CHARS > length.value )
			throw new IOException("readString has exceeded");
		int size = (buffer[offset.value + 0] & 0xFF) << 8 |
			(buffer[offset.value + 1] & 0xFF);
		if ( size + SHORT_CHARS > length.value )
			throw new IOException("readString has exceeded");
		String result = new String(buffer, offset.value + SHORT_CHARS, size, charset);
		offset.value = offset.value + size + SHORT_CHARS;
		length.value = length.value - size - SHORT_CHARS;
		return result;
	}
	
	// unsigned 32-bit big-endian value
	public long readLong(byte[] buffer, Holder<Integer> offset, Holder<Integer> length) throws IOException {
		if ( INT_CHARS > length.value )
			throw new IOException("readLong has exceeded");
		// Masking each byte with a long keeps the result non-negative. Example: four 0xFF bytes
		// give 4294967295 rather than -1.
		long value = (buffer[offset.value + 0] & 0xFFL) << 24 |
			(buffer[offset.value + 1] & 0xFFL) << 16 |
			(buffer[offset.value + 2] & 0xFFL) << 8 |
			(buffer[offset.value + 3] & 0xFFL);
		offset.value = offset.value + INT_CHARS;
		length.value = length.value - INT_CHARS;
		return value;
	}

	/**
	 * Reads a big-endian 64-bit value (8 bytes), used for modification times in protocol 1200
	 * replies.
	 */
	public long readLong64(byte[] buffer, Holder<Integer> offset, Holder<Integer> length) throws IOException {
		if ( LONG_CHARS > length.value )
			throw new IOException("readLong64 has exceeded");
		long value = (buffer[offset.value + 0] & 0xFFL) << 56 |
			(buffer[offset.value + 1] & 0xFFL) << 48 |
			(buffer[offset.value + 2] & 0xFFL) << 40 |
			(buffer[offset.value + 3] & 0xFFL) << 32 |
			(buffer[offset.value + 4] & 0xFFL) << 24 |
			(buffer[offset.value + 5] & 0xFFL) << 16 |
			(buffer[offset.value + 6] & 0xFFL) << 8 |
			(buffer[offset.value + 7] & 0xFFL);
		offset.value = offset.value + LONG_CHARS;
		length.value = length.value - LONG_CHARS;
		return value;
	}
	
	// handles the payload of a received frame for one command
	public interface FrameParser {
		/**
		 * The offset and length passed in bound the payload after the frame header; a parser must
		 * not read beyond them.
		 */
		void parse(byte[] buffer, int offset, int length);
	}
	
}
