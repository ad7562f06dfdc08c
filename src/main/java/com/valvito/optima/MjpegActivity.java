package com.valvito.optima;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.valvito.optima.util.MjpegInputStream;
import com.valvito.optima.util.MjpegView;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MjpegActivity extends Activity {
	private static final String TAG = "MjpegActivity";

	private MjpegView mv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mv = new MjpegView(this);
		setContentView(mv);
	}

	@Override
	public void onPause() {
		super.onPause();
		mv.stopPlayback();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the starting Intent's data names the streaming server; this camera is the default
		String URL = "http://203.0.113.26/video.cgi?user=admin&pwd=&resolution=640*480";
		if (getIntent().getData() != null) {
			URL = getIntent().getDataString();
		}
		new DoRead().execute(URL);
	}

	// Since Android 3.0, no longer allow to call url connections
	// in the main thread to avoid bad user experience.
	// Therefore need to create new thread for this.
	public class DoRead extends AsyncTask<String, Void, MjpegInputStream> {
		@Override
		protected MjpegInputStream doInBackground(String... url) {
			// TODO: if camera has authentication deal with it and don't just
			// not work
			HttpResponse res = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();
			Log.d(TAG, "1. Sending http request");
			try {
				res = httpclient.execute(new HttpGet(URI.create(url[0])));
				Log.d(TAG, "2. Request finished, status = " + res.getStatusLine().getStatusCode());
				if (res.getStatusLine().getStatusCode() == 401) {
					// You must turn off camera User Access Control before this
					// will work
					return null;
				}
				return new MjpegInputStream(res.getEntity().getContent());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.d(TAG, "Request failed-ClientProtocolException", e);
				// Error connecting to camera
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "Request failed-IOException", e);
				// Error connecting to camera
			}
			return null;
		}

		@Override
		protected void onPostExecute(MjpegInputStream result) {
			mv.setSource(result);
			mv.setDisplayMode(MjpegView.DISPLAY_MODE_BEST_FIT);
			mv.showFps(true);
		}
	}

}
