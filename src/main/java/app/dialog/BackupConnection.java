/*
 * Runs a TCP client on its own thread. run() connects with a 3-second timeout and posts message 1,
 * then forwards each chunk it reads as message 2 until the peer ends the stream. Timeouts post 3
 * and other failures post 4. Message 5 follows every path once the streams and socket are closed.
 * send() hands each outgoing byte array to a SendDataTask, which writes it off the UI thread and
 * reports failures as message 4, and shutdownOutput() half-closes the connection so replies can
 * still be read.
 */
package app.dialog;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * Client thread that connects to a host and reports through the handler:
 * 1 connected, 2 data received (byte[]), 3 connect timeout (String),
 * 4 error (String), 5 finished.
 */
public class BackupConnection extends Thread {
	public String host;
	public int port;
	public Handler handler;

	/**
	 * Writes one byte array in the background. doInBackground returns null on success or an error
	 * text, and onPostExecute posts that text as message 4 on the UI thread.
	 */
	public class SendDataTask extends AsyncTask<byte[], Void, String> {
		public Socket socket;
		public OutputStream output;
		public Handler handler;

		public SendDataTask(Socket socket_, OutputStream output_, Handler handler_) {
			socket = socket_;
			output = output_;
			handler = handler_;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public String doInBackground(byte[]... message) {
			String messageStatus = null;
			try {
				// A null socket, as when send() runs before run() has connected, writes nothing
				// and reports no error.
				if (socket != null) {
					if (!socket.isConnected()) {
						return "SendDataToNetwork - Cannot send message. Socket is not connected";
					} else if (socket.isClosed()) {
						// Cannot send message. Socket is closed
						return "SendDataToNetwork - Cannot send message. Socket is closed";
					}
					output.write(message[0]);
				}
			} catch (Exception e) {
				messageStatus = "SendDataToNetwork - Message send failed. Caught an exception(" + e.getMessage() + ")";
			}
			return messageStatus;
		}

		@Override
		public void onPostExecute(final String messageStatus) {
			if(messageStatus != null) {
				handler.obtainMessage(4, messageStatus).sendToTarget();
			}
			super.onPostExecute(messageStatus);
		}
	}

	/**
	 * Set by run() on the connection thread and read by send(), which copies the current values
	 * into each new task.
	 */
	public Socket socket;
	public InputStream input;
	public OutputStream output;

	/**
	 * @param host_ host address
	 * @param port_ host port
	 * @param handler_ receives the connection state messages
	 */
	public BackupConnection(String host_, int port_, Handler handler_) {
		host = host_;
		port = port_;
		handler = handler_;
	}

	public void send(final byte[] data) {
		SendDataTask task = new SendDataTask(socket, output, handler);
		task.execute(data);
	}

	@Override
	public void run() {
		try {
			Log.i("DsanClient", "Creating socket");
			SocketAddress sockaddr = new InetSocketAddress(host, port);
			// give up connecting after 3 seconds
			socket = new Socket();

			int timeoutConnection = 3000;
			socket.connect(sockaddr, timeoutConnection);

			if (socket.isConnected()) {
				input = socket.getInputStream();
				output = socket.getOutputStream();

				handler.obtainMessage(1).sendToTarget();  // ready to send data
				byte[] buffer = new byte[4096];
				int read;

				while (true) {
					// Each read is copied into an exact-size array because the buffer is reused by
					// the next read, so 10 bytes read gives a 10-byte chunk.
					read = input.read(buffer, 0, buffer.length);
					if (read == -1) {
						break;
					}
					byte[] chunk = new byte[read];
					System.arraycopy(buffer, 0, chunk, 0, read);
					handler.obtainMessage(2, chunk).sendToTarget();
				}
			}
		} catch (SocketTimeoutException e) {
			// This catch comes before the general Exception catch so a timeout is reported as 3
			// rather than 4.
			handler.obtainMessage(3, e.getMessage()).sendToTarget();
		} catch (Exception e) {
			handler.obtainMessage(4, e.getMessage()).sendToTarget();
		} finally {
			try {
				if(input != null) input.close();
				if(output != null) output.close();
				socket.close();
			} catch (Exception e) {
				handler.obtainMessage(4, e.getMessage()).sendToTarget();
			}
			Log.i("DsanClient", "Finished");
			handler.obtainMessage(5).sendToTarget();  // connection finished
		}
	}

	public void shutdownOutput() {
		if (socket != null && socket.isConnected() && !socket.isClosed()) {
			try {
				// Half-closes the connection: the peer reads end of stream, while run()'s read
				// loop keeps receiving until the peer closes too.
				socket.shutdownOutput();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
