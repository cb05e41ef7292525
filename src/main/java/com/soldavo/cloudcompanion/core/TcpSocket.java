/*
 * Opens one socket with Connect, then writes through the stored output stream. A successful
 * Connect must come before any send, and close releases the socket.
 */
package com.soldavo.cloudcompanion.core;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A plain TCP connection for SendAudio. Failures are printed and leave the socket unusable.
 */
public class TcpSocket {
	private Socket _socket;
	private OutputStream _out;

	public boolean Connect(String ip, int port) {
		try {
			_socket = new Socket();
			// Gives up after 5000 ms if the car does not accept, and returns false.
			_socket.connect(new InetSocketAddress(ip, port), 5000);
			_out = _socket.getOutputStream();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void sendString(String str) {
		// getBytes uses the platform's default charset.
		byte[] bytes = str.getBytes();
		send(bytes, 0, bytes.length);
	}

	public void send(byte[] buf, int offset, int length) {
		try {
			_out.write(buf, offset, length);
			// Flushed on each call, so every send goes out at once instead of waiting in a buffer.
			_out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		try {
			// The null check lets close be called even when Connect was never called.
			if (_socket != null) {
				_socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
