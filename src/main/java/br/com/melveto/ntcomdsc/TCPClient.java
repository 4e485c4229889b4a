/*
 * Keeps one TCP connection to a fixed host and port and hands each chunk of received text to a
 * listener. run blocks its caller until stopClient is called, the peer closes the connection, or
 * an error occurs, so it needs its own thread. sendMessage can be called from other threads while
 * out is set. Callbacks fire in order: connected once the streams exist, then disconnected after
 * the socket closes. Status and error text reach the screen through the same display broadcast
 * action as GCMCommonUtilities.
 */
package br.com.melveto.ntcomdsc;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TCPClient {
	static final String STATUS_MESSAGE = "message_status";
	static final String EXTRA_MESSAGE = "message";
	static final String DISPLAY_MESSAGE_ACTION =
		"br.com.example.ntcomdsc.DISPLAY_MESSAGE";


	public static final String SERVERIP = "dsc.ntcom.example";
	
	public static final int SERVERPORT = 8081;
	private String serverMessage;
	private OnMessageReceived mMessageListener = null;
	private OnConnected mConnected = null;
	private OnDisconnected mDisconnected = null;

	/**
	 * volatile lets stopClient on another thread be seen by the read loop. Because of the 4 s read
	 * timeout, the loop notices it within about 4 s.
	 */
	private volatile boolean mRun = false;

	PrintWriter out;
	BufferedReader in;
	public Socket socket;
	
	/**
	 * Constructor of the class. OnMessagedReceived listens for the messages received from server
	 */
	public TCPClient(OnMessageReceived listener, OnConnected connected, OnDisconnected disconnected) {
		mMessageListener = listener;
		mConnected = connected;
		mDisconnected = disconnected;

	}

	/**
	 * Sends the message entered by client to the server
	 * @param message text entered by client
	 */
	public void sendMessage(String message){
		// only send while the connection is still open
		if (socket != null && ! socket.isClosed() && out != null && !out.checkError()) {
			out.println(message);
			out.flush();
		}
	}

	/**
	 * Stops the receive loop; the socket is closed when run() exits
	 */
	public void stopClient(){
		mRun = false;
	}

	public void run(Context context){

		mRun = true;

		try {
			InetAddress serverAddr = InetAddress.getByName(SERVERIP);

			Log.e("TCP Client", "C: Connecting...");
			displayMessage(context,"Connecting to server", 0);
			//create a socket to make the connection with the server
			socket = new Socket(serverAddr, SERVERPORT);

			// The 4000 ms timeout makes read return regularly, so the loop can re-check mRun even
			// when the server is silent.
			socket.setSoTimeout(4000); 
			
			try {

				//sends the message to the server
				out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

				Log.e("TCP Client", "C: Sent.");

				Log.e("TCP Client", "C: Done.");



				//in this while the client listens for the messages sent by the server
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));


				if (mConnected != null) {
					mConnected.connected();
				}

				while (mRun) {


					int bytesread = 0;

					// There is no line framing: one read gives up to 1500 chars, which may be part
					// of a message or several messages together.
					char[] buf = new char[1500]; 

					try {
						bytesread = in.read(buf);

					} catch(SocketTimeoutException ex) {
						Log.e("TCP", "Timeout", ex);
						// A timeout counts as zero bytes: nothing is delivered and the loop goes
						// round again.
						bytesread = 0;

					} catch(EOFException ex) {
						Log.e("TCP", "Disconnected", ex);
						// read returns -1 at end of stream, and that also ends the loop below.
						bytesread = -1;

					} finally {

						if (bytesread > 0) {
							serverMessage = String.valueOf(buf).trim();
						} 

						if (socket.isClosed() || bytesread==-1)
						{
							mRun = false;
						}
					}


					if (serverMessage != null && mMessageListener != null) {
						//notify the listener
						mMessageListener.messageReceived(serverMessage);
					}

					// Cleared so a pass with no data does not deliver the previous text again.
					serverMessage = null;


				}

				Log.e("RESPONSE FROM SERVER", "S: Received Message: '" + serverMessage + "'");

			} catch (Exception e) {
				Log.e("TCP", "S: Error", e);
				if (mRun) displayMessage(context, "TCP error: " + e, 1); // not after stopClient or a closed socket
			} finally {
				//the socket must be closed. It is not possible to reconnect to this socket
				// after it is closed, which means a new socket instance has to be created.
				socket.close();

				// This runs after any inner error too. If resolving or connecting failed, the
				// outer catch is reached and neither callback fires.
				if (mDisconnected != null) {
					mDisconnected.disconnected();
				}
			}

		} catch (Exception e) {
			Log.e("TCP", "C: Error", e);
			displayMessage(context,"TCP error: " + e,1);
		}

	}

	public interface OnConnected {
		public void connected();
	}

	public interface OnDisconnected {
		public void disconnected();
	}


	/**
	 *  Callback for the messages received from the server.
	 */
	public interface OnMessageReceived {
		public void messageReceived(String message);
	}

	/**
	 * local 0 puts the text under STATUS_MESSAGE and 1 under EXTRA_MESSAGE. Any other value sends
	 * the broadcast with neither extra.
	 */
	static void displayMessage(Context context, String message, int local) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.setPackage(context.getPackageName());
		if (local==0)
			intent.putExtra(STATUS_MESSAGE, message);
		if (local==1)
			intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}



}
