package com.valvito.optima.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the JPEG frames of an MJPEG (multipart) stream. Each frame is found by its start (FF D8)
 * and end (FF D9) markers, so the part headers are skipped whatever they hold.
 */
public class MjpegInputStream extends DataInputStream {

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in));
	}

	/**
	 * Blocks until the next whole frame has arrived. The Bitmap is null if the frame does not
	 * decode; the end of the stream throws EOFException.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		readPast(0xD8, null);
		frame.write(0xFF);
		frame.write(0xD8);
		readPast(0xD9, frame);
		return BitmapFactory.decodeByteArray(frame.toByteArray(), 0, frame.size());
	}

	/**
	 * Reads up to and including the marker FF followed by the given byte, copying the bytes read
	 * to out when it is not null.
	 */
	private void readPast(int marker, ByteArrayOutputStream out) throws IOException {
		int previous = 0;
		int b;
		while ((b = read()) != -1) {
			if (out != null) {
				out.write(b);
			}
			if (previous == 0xFF && b == marker) {
				return;
			}
			previous = b;
		}
		throw new EOFException();
	}
}
