/*
 * Builds the voice memo dialog for the board's current photo, wiring record and play buttons to
 * one MediaRecorder and one MediaPlayer. playState keeps at most one of them active at a time.
 * Recording always goes to a temporary file, and only the positive button moves it onto the memo
 * path beside the photo; Cancel or Back leave any old memo untouched. releaseMedia is the shared
 * cleanup: it runs before each new playback, on errors, on the delete and positive buttons and on
 * dismiss, and it always resets playState to 0.
 */
package board;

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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import app.dialog.PlaybackCompletionListener;
import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.DsanActivity;
import kr.belvarex.dsanapps.R;

// 마지막 사진의 음성 메모(<사진>.3gp)를 녹음/재생/저장/삭제하는 다이얼로그
public class RecordDialogBuilder extends AlertDialog.Builder {
    public final BoardActivity activity;
    public final String audioPath;
    public final String outputPath;

    public TextView statusText = null;
    public ImageButton playButton = null; // 재생 버튼
    /**
     * Decoded once so that stopping playback can restore the play icon.
     */
    public Bitmap idleBitmap; // 재생 버튼의 대기 상태 그림

    public MediaRecorder recorder = null;
    public MediaPlayer player = null;
    // 0 대기, 1 녹음중, 2 재생중
    public int playState = 0;
    // 이 다이얼로그에서 녹음한 적이 있는지
    public boolean recorded = false;

    public RecordDialogBuilder(BoardActivity activity, Context context) {
        super(context);
        this.activity = activity;
        String path = DsanActivity.getImagePath(activity.folderName, activity.fileName);
        // The last dot in the whole path is replaced, so /x/a.jpg becomes /x/a.3gp, and a path
        // with no dot just gets .3gp added.
        int dot = path.lastIndexOf('.');
        audioPath = (dot == -1 ? path : path.substring(0, dot)) + ".3gp";
        // 녹음은 임시 파일에 하고, 확인을 누를 때 audioPath로 옮긴다
        outputPath = DsanActivity.getRootPath() + "/recaudio.3gp";
        idleBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_media_play);
    }

    public final void releaseMedia() {
        if (recorder != null) {
            // stop is called only while recording; a recorder whose prepare or start failed is
            // just released.
            if (playState == 1) {
                recorder.stop();
            }
            recorder.release();
            recorder = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset on every call, so after any release both buttons act from the idle state.
        playState = 0;
    }

    @Override
    public AlertDialog create() {
        Context context = new ContextThemeWrapper(activity, android.R.style.Theme_Dialog);
        View layout = View.inflate(context, R.layout.dialog_audio, null);
        statusText = layout.findViewById(R.id.message);
        final ImageButton recordButton = layout.findViewById(R.id.record);
        playButton = layout.findViewById(R.id.play);
        statusText.setText(R.string.empty_voice);
        setView(layout);
        setTitle(R.string.voice_memo);

        // 녹음 파일이 있으면 알리고 삭제 버튼을 추가
        if (new File(audioPath).isFile()) {
            statusText.setText(R.string.exist_recorded_voice);
            setNeutralButton(R.string.short_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    releaseMedia();
                    if (!new File(audioPath).delete()) {
                        Toast.makeText(activity, R.string.no_files_found, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // 녹음 시작/정지
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording starts only from idle; pressing it during playback just shows a toast.
                if (playState == 0) {
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    recorder.setOutputFile(outputPath);
                    try {
                        recorder.prepare();
                        recorder.start();
                    } catch (Exception e) {
                        releaseMedia();
                        Toast.makeText(activity, "error : " + e.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    playState = 1;
                    // From now on, play and OK work with the temporary file instead of the saved
                    // memo.
                    recorded = true;
                    statusText.setText(R.string.recording);
                    recordButton.setImageResource(R.drawable.ic_btn_speak_stop);
                } else if (playState == 1) {
                    releaseMedia();
                    statusText.setText(R.string.recording_complete);
                    recordButton.setImageResource(R.drawable.ic_btn_speak_now);
                } else {
                    Toast.makeText(activity, R.string.playing, Toast.LENGTH_LONG).show();
                }
            }
        });

        // 재생 시작/정지: 이번에 녹음한 것이 있으면 그것을, 없으면 저장된 메모를 재생
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playState == 0) {
                    // recorded stays true for the rest of the dialog, so once anything was
                    // recorded, playback always uses the temporary file even when a saved memo
                    // exists.
                    String path = recorded ? outputPath : audioPath;
                    if (!new File(path).isFile()) {
                        Toast.makeText(activity, R.string.no_files_play, Toast.LENGTH_LONG).show();
                        return;
                    }
                    releaseMedia(); // 재생이 끝난 이전 플레이어
                    player = new MediaPlayer();
                    // The completion listener is given this builder, whose public fields hold the
                    // player, state and play button.
                    player.setOnCompletionListener(new PlaybackCompletionListener(RecordDialogBuilder.this));
                    try {
                        player.setDataSource(path);
                        player.prepare();
                        player.start();
                    } catch (Exception e) {
                        releaseMedia();
                        Toast.makeText(activity, "error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    playState = 2;
                    statusText.setText(R.string.playing);
                    playButton.setImageResource(R.drawable.ic_media_stop);
                } else if (playState == 2) {
                    releaseMedia();
                    statusText.setText(R.string.playback_stop);
                    playButton.setImageBitmap(idleBitmap);
                } else {
                    Toast.makeText(activity, R.string.recording, Toast.LENGTH_LONG).show();
                }
            }
        });

        // 확인: 녹음한 임시 파일을 메모 파일로 옮긴다
        setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Media is released first so a recording in progress is stopped before its file is
                // renamed. Without a recording made in this dialog, the existing memo is left as
                // it is.
                releaseMedia();
                if (recorded) {
                    new File(outputPath).renameTo(new File(audioPath));
                }
            }
        });
        // There is no listener here; the dismiss listener below still releases the media.
        setNegativeButton(R.string.no, null);
        // 어느 버튼이나 Back으로 닫혀도 녹음기와 플레이어를 해제
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                releaseMedia();
            }
        });
        return super.create();
    }
}
