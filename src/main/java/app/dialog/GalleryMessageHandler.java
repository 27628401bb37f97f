/*
 * Runs on the thread that builds it and reacts to backup connection events by their what code: 1
 * connected, 2 data received, 3 connection error, 4 text notice, 5 connection finished. Received
 * bytes are gathered in buffer and cut into frames. Each frame is a big-endian 2-byte size that
 * counts the whole frame, then the payload, then a big-endian CRC32 over the size and payload. A
 * frame that passes the check has its payload given to the FrameParser registered for
 * activity.lastCommand. When a connection finishes, the next address is tried, or the progress
 * dialog and connection are torn down.
 */
package app.dialog;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import java.nio.ByteBuffer;

import kr.belvarex.dsanapps.GalleryActivity;
import kr.belvarex.dsanapps.R;

public class GalleryMessageHandler extends Handler {
	public final GalleryActivity activity;
	public final int port;
	/**
	 * Holds the bytes of a frame that is not yet complete between messages. Its position is the
	 * count of pending bytes.
	 */
	public ByteBuffer buffer = ByteBuffer.allocate(1024);
	
	/**
	 * コンストラクタ
	 * @param activity GalleryActivity
	 * @param port ポート番号
	 */
	public GalleryMessageHandler(GalleryActivity activity, int port) {
		super();
		this.activity = activity;
		this.port = port;
	}

	@Override
	public void handleMessage(Message msg) {
		int index;
		switch (msg.what) {
		case 1:	// 接続完了
			// Emptying the list marks this connection as the last one, so later error and notice
			// toasts are shown and code 5 tears down instead of trying another address.
			activity.addresses.clear();
			activity.progress.setMessage(activity.getString(R.string.connection_success));
			break;
		case 2: // データの受信
			byte[] data = (byte[])msg.obj;
			// 受信データがframeSizeに満たない可能性があるため、
			// 内部バッファにフラグメントを蓄積してからframeSizeに分ける
			index = 0;
			int offset = buffer.position();
			int length = offset + data.length;
			// Grows to exactly the combined size and copies the pending bytes over, e.g. 1000
			// pending plus 100 new gives a 1100-byte buffer.
			if (length > buffer.limit()) {
				buffer = ByteBuffer.allocate(length).put(buffer.array(), 0, buffer.position());
			}
			buffer.put(data);
			data = buffer.array();
			// At least 6 bytes are needed, the smallest valid frame: 2 size bytes and 4 CRC bytes.
			while (length > 5) {
				// frameSize: 先頭2byteはビッグエンディアンの16bit値
				int frameSize = ((data[index] & 0xff) << 8) | (data[index + 1] & 0xff);
				if (frameSize < 6) {
					// frameSize(2byte) + crc32(4byte) に満たないフレームは不正
					activity.connection.shutdownOutput();
					buffer.position(0);
					return;
				}
				// Only part of the frame has arrived, so the loop waits for the next fragment.
				if (length < frameSize) {
					break;
				}
				GalleryActivity.FrameParser parser = activity.frameParsers.get(activity.lastCommand);
				if (parser == null) {
					activity.connection.shutdownOutput();
					return;
				}
				activity.crc32.reset();
				// For frameSize 10, the CRC covers bytes 0 to 5 and is stored in bytes 6 to 9.
				activity.crc32.update(data, index, frameSize - 4);	// crc32: frameSizeの後ろ4byte
				if ((((long)(data[index + frameSize - 4] & 0xff) << 24)
					| ((long)(data[index + frameSize - 3] & 0xff) << 16)
					| ((long)(data[index + frameSize - 2] & 0xff) << 8)
					| ((long)(data[index + frameSize - 1] & 0xff))) != activity.crc32.getValue()) {
					Toast.makeText(activity, "crc32 check error", Toast.LENGTH_LONG).show();
					activity.connection.shutdownOutput();
					return;
				}
				// The payload starts after the size field, so for frameSize 10 it is bytes 2 to 5,
				// length 4.
				parser.parse(data, index + 2, frameSize - 6);
				length -= frameSize; // 読み取ったframeSize分を引く
				index += frameSize;
			}
			// Leftover bytes of an incomplete frame are moved to the front of buffer, and its
			// position becomes their count.
			if (length > 0) {
				// 次のフラグメントに備えて残った分をbufferに残す
				buffer.position(0);
				buffer.put(data, index, length);
			} else {
				buffer.position(0);
			}
			break;
		case 3: // 接続エラー
			// Failures on addresses that still have others to try are not shown.
			if (activity.addresses.isEmpty()) {
				Toast.makeText(activity, R.string.not_connect_backup, Toast.LENGTH_LONG).show();
			}
			break;
		case 4: // メッセージの通知
			if (activity.addresses.isEmpty()) {
				Toast.makeText(activity, (String)msg.obj, Toast.LENGTH_LONG).show();
			}
			break;
		case 5: // 次のアドレスに接続、残りがなければ終了
			if (activity.addresses.isEmpty()) {
				activity.progress.dismiss();
				activity.progress = null;
				activity.connection = null;
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else if (activity.lastCommand == 0) {
				activity.connection = new BackupConnection(
					activity.addresses.pop(), port, this);
				activity.connection.start();
			}
			break;
		}
	}
}
