/*
 * The constructor reads the saved address on the calling thread, then returns at once while a new
 * thread connects, writes all bytes, flushes and closes the socket in finally. Nothing is reported
 * back: any failure, including a null adapter or a refused connection, is only logged. Each call
 * opens its own connection.
 */
package com.zenvanex.charge.bluetoothprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.util.UUID;

/**
 * Sends the text, GBK-encoded, to the printer whose address the app saved under
 * "BlueToothDeviceAddress", over an RFCOMM (serial port profile) socket on a worker thread.
 */
public class BluetoothPrinter {
	private static final String TAG = "BluetoothPrinter";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public BluetoothPrinter(Context context, final String text) {
		// Empty when no printer was chosen; getRemoteDevice then throws IllegalArgumentException
		// for the invalid address, which the catch below logs.
		final String address = context.getSharedPreferences("charge", Context.MODE_PRIVATE).getString("BlueToothDeviceAddress", "");
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothSocket socket = null;
				try {
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothDevice device = adapter.getRemoteDevice(address);
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					OutputStream out = socket.getOutputStream();
					out.write(text.getBytes("GBK"));
					out.flush();
				} catch (Exception e) {
					Log.d(TAG, "print error " + e.getMessage());
				} finally {
					if (socket != null) {
						try {
							socket.close();
						} catch (Exception e) {
							Log.d(TAG, "close error " + e.getMessage());
						}
					}
				}
			}
		}).start();
	}
}
