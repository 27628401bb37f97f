/*
 * Builds a voice-memo alert dialog that records microphone audio into a temporary 3GP file, plays
 * back either that take or the existing memo, and on confirm moves the take onto the memo path. A
 * shared integer state (0 idle, 1 recording, 2 playing) links the record and play listeners, so
 * each refuses to start while the other is running. The views are null until create() inflates the
 * layout and wires the listeners. The create, no and delete buttons, and cancelling the dialog,
 * all release the recorder and player through releaseMedia.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import kr.belvarex.dsanapps.GalleryActivity;
import kr.belvarex.dsanapps.R;

//------------------------------------------------------------------------------
//--- class VoiceMemoDialog
//------------------------------------------------------------------------------
public class VoiceMemoDialog extends AlertDialog.Builder
{
  /**
   * Supplies workDir for the temporary take, resources for the icons, and refreshNoteButtons after
   * a delete or create.
   */
  public final GalleryActivity activity;
  /**
   * Final location of the memo; whether it exists when create() runs decides if a delete button is
   * added, and it is what gets played when nothing has been recorded yet.
   */
  public final String audioPath;

  public TextView messageView = null;
  public ImageButton recordButton = null;
  public ImageButton playButton = null;

  /**
   * Decoded once in the constructor and swapped into the two buttons as state changes.
   */
  public Bitmap recordBitmap;
  public Bitmap stopRecordBitmap;
  public Bitmap playBitmap;
  public Bitmap stopPlayBitmap;

  public MediaRecorder recorder = null;
  public MediaPlayer player = null;
  /**
   * Both click listeners switch on this value, and the playback completion listener is handed this
   * dialog.
   */
  public int state = 0;
  /**
   * Stays null until the first record click; playback prefers it over audioPath, and the create
   * button renames it only when set.
   */
  public String outputPath = null;

    /**
     * 生成录音Dialog
     */
  public VoiceMemoDialog(GalleryActivity activity, Context context, String mediaFile)
  {
    super(context);
    this.activity = activity;
    this.audioPath = mediaFile;
    recordBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_btn_speak_now);
    stopRecordBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_btn_speak_stop);
    playBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_media_play);
    stopPlayBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_media_stop);
  }

  /**
   * Releases and nulls both the recorder and the player so a later click creates new instances;
   * calling it again does nothing. Every dialog button, and cancelling the dialog, calls it
   * before its own work.
   */
  public static void releaseMedia(VoiceMemoDialog dialog)
  {
    if (dialog.recorder != null)
    {
      dialog.recorder.release();
      dialog.recorder = null;
    }

    if (dialog.player != null)
    {
      dialog.player.release();
      dialog.player = null;
    }
  }

  @Override
  public AlertDialog create()
  {
    // Inflating through a dialog-themed wrapper of the activity styles the custom layout as a
    // dialog.
    Context context = new ContextThemeWrapper(activity, android.R.style.Theme_Dialog);
    LinearLayout layout = (LinearLayout)View.inflate(context, R.layout.dialog_audio, null);

    messageView = layout.findViewById(R.id.message);
    recordButton = layout.findViewById(R.id.record);
    playButton = layout.findViewById(R.id.play);

    messageView.setText(R.string.empty_voice);

    setView(layout);
    setTitle(R.string.voice_memo);

      //录音文件存在时，显示提示并添加删除按钮
      if (new File(audioPath).isFile())
    {
      messageView.setText(R.string.exist_recorded_voice);

      setNeutralButton(R.string.short_delete, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // Releasing first stops any playback that is still reading the file before it is
          // deleted.
          releaseMedia(VoiceMemoDialog.this);
          File f = new File(audioPath);
          if (f.isFile())
            f.delete();
          else
            Toast.makeText(activity, R.string.no_files_found, Toast.LENGTH_LONG).show();
          activity.refreshNoteButtons();
        }
      });
    }

      /**
       * recordButton的点击事件，当被点击时，开始录音或录音停止
       */
      recordButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          switch (state)
          {
            case 0:
              // Every take is written to the same file in workDir, so a new recording overwrites
              // the previous unsaved one.
              outputPath = activity.workDir + "/recaudio.3gp";

              // The recorder is null on the first take or after a stop released it; after a failed
              // prepare it is kept, and reset returns it to idle so the setters below can be
              // called again.
              if (recorder == null) {
                    recorder = new MediaRecorder();
              } else
                recorder.reset();

              // MediaRecorder requires this order: audio source, then output format, then encoder
              // and output file, all before prepare.
              recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
              recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
              recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
              recorder.setOutputFile(outputPath);

              // On a prepare failure state stays 0 and the icon is unchanged, so the next click
              // simply tries again.
              try
              {
                recorder.prepare();
              }
              catch (IllegalStateException e)
              {
                Toast.makeText(activity, "IllegalStateException", Toast.LENGTH_LONG).show();
                break;
              }
              catch (IOException e)
              {
                Toast.makeText(activity, "IOException", Toast.LENGTH_LONG).show();
                break;
              }

              // State and icon change only after start succeeds, which keeps state 1 meaning a
              // recorder is really running.
              recorder.start();
              state = 1;
              messageView.setText(R.string.recording);
              recordButton.setImageBitmap(stopRecordBitmap);
              break;

            // stop() finalizes the file, and the recorder is released and nulled so the next take
            // starts from a new instance. A take too short to hold any data is deleted.
            case 1:
              //录音停止
              try {
                recorder.stop();
              } catch (RuntimeException e) {
                new File(outputPath).delete();
              }
              recorder.release();
              recorder = null;
              state = 0;
              // outputPath is kept, so the play button and the create button now use this take.
              messageView.setText(R.string.recording_complete);
              recordButton.setImageBitmap(recordBitmap);
              break;

            case 2:
              //当时正在声音播放时，提示"当前正在播放声音"
              Toast.makeText(activity, R.string.playing, Toast.LENGTH_LONG).show();
              break;
          }
        }
      });

      /**
       * playButton的点击事件，开始或停止播放
       */
    playButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        String path;

          switch (state) {
              case 0:
                  //声音播放开始
                  path = outputPath;
                  if (path == null) {
                      path = audioPath;
                  }

                  if (!new File(path).isFile()) {
                      Toast.makeText(activity, R.string.no_files_play, Toast.LENGTH_LONG).show();
                      break;
                  }

                  // The completion listener is attached only when a new player is made; a reused
                  // player keeps it and only needs reset before setDataSource.
                  if (player == null) {
                      player = new MediaPlayer();
                      player.setOnCompletionListener(new VoiceMemoPlaybackListener(VoiceMemoDialog.this));
                  } else
                      player.reset();

                  // Any failure while setting the source, preparing or starting leaves state at 0
                  // and the play icon unchanged, so recording stays available.
                  try {
                      player.setDataSource(path);
                      player.prepare();
                      player.start();
                      state = 2;
                      messageView.setText(R.string.playing);
                      playButton.setImageBitmap(stopPlayBitmap);
                  } catch (Exception e) {
                      Toast.makeText(activity, "error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                  }
                  break;

                case 1:
                  Toast.makeText(activity, R.string.recording, Toast.LENGTH_LONG).show();
                  break;

                case 2:
                    //声音播放结束
                  player.stop();
                  player.release();
                  player = null;
                  state = 0;
                  messageView.setText(R.string.playback_stop);
                  playButton.setImageBitmap(playBitmap);
                  break;
            }
      }
    });

      /**
       * 确定时，将录音文件移到目标路径
       */
    setPositiveButton(R.string.create, new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A running recording is stopped, and media released, before the rename so the
            // recorder has finished and closed the temporary file.
            if (state == 1)
                recordButton.performClick();
            releaseMedia(VoiceMemoDialog.this);
            // When nothing was recorded, outputPath is null and the existing memo is left
            // untouched.
            if (outputPath != null && audioPath != null) {
                File d = new File(outputPath);
                File f = new File(audioPath);
                if (d.isFile())
                    d.renameTo(f);
            }
            activity.refreshNoteButtons();
        }
    });

    setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        releaseMedia(VoiceMemoDialog.this);
      }
    });

    // The back key or a tap outside releases the media as the no button does.
    setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        releaseMedia(VoiceMemoDialog.this);
      }
    });

    // The view, title and buttons must all be set before this call, because the builder uses them
    // to make the AlertDialog.
    return super.create();
  }
}
