/*
 * Stand-in for an IP camera (test code): plain HTTP on localhost, streaming frames it draws itself
 * as MJPEG (multipart/x-mixed-replace) on any path.
 */
package stubs.optima;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

public class MjpegStubCamera {
	private static final String BOUNDARY = "frame";
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;
	private static final int SQUARE = 40;
	private static final int FRAME_MILLIS = 200;

	private final ServerSocket mServer;
	private volatile boolean mRunning;

	public MjpegStubCamera(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		mServer = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
	}

	public void start() {
		mRunning = true;
		new Thread() {
			@Override
			public void run() {
				try {
					while (mRunning) {
						final Socket socket = mServer.accept();
						new Thread() {
							@Override
							public void run() {
								stream(socket);
							}
						}.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}.start();
	}

	public void stop() {
		mRunning = false;
		try {
			mServer.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/**
	 * HTTP/1.0 with neither Content-Length nor chunking: the body ends when the connection closes,
	 * so a viewer that stops reading can simply drop the connection.
	 */
	private void stream(Socket socket) {
		try {
			BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
			String line;
			while ((line = request.readLine()) != null && line.length() > 0) {
				// skip the request line and headers
			}
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n\r\n").getBytes("US-ASCII"));
			for (int n = 0; mRunning; n++) {
				byte[] jpeg = frame(n);
				out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes("US-ASCII"));
				out.write(jpeg);
				out.write("\r\n".getBytes("US-ASCII"));
				out.flush();
				Thread.sleep(FRAME_MILLIS);
			}
		} catch (InterruptedException e) {
			// stopped
		} catch (IOException e) {
			// the viewer went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Frame n: a square bouncing across a dark field, with the frame number. */
	private static byte[] frame(int n) throws IOException {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		int x = n * 8 % (2 * (WIDTH - SQUARE));
		g.setColor(Color.ORANGE);
		g.fillRect(x > WIDTH - SQUARE ? 2 * (WIDTH - SQUARE) - x : x, (HEIGHT - SQUARE) / 2, SQUARE, SQUARE);
		g.setColor(Color.WHITE);
		g.drawString("Frame " + n, 10, 20);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}

	/** Arguments: [port (default 8081)]. */
	public static void main(String[] args) throws IOException {
		MjpegStubCamera camera = new MjpegStubCamera(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		camera.start();
		System.out.println("MJPEG stand-in camera running: http://localhost:" + camera.getPort() + "/video.cgi");
	}
}
