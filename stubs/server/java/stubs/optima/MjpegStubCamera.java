/*
 * Stand-in for an IP camera (test code): plain HTTP on localhost, streaming frames it draws itself
 * as MJPEG (multipart/x-mixed-replace) on any path.
 */
package stubs.optima;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class MjpegStubCamera {
	private static final String BOUNDARY = "frame";
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;
	private static final int SQUARE = 40;
	private static final int FRAME_MILLIS = 200;

	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private volatile boolean mRunning;

	public MjpegStubCamera(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				stream(exchange);
			}
		});
	}

	public void start() {
		mRunning = true;
		mServer.start();
	}

	public void stop() {
		mRunning = false;
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	private void stream(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		try {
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
			exchange.close();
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
