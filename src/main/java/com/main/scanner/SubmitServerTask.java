/*
 * Sends one URL-encoded POST on a background thread and reports "true" or "false" to an
 * OnServerListener on the UI thread. Before execute, the caller must call setDependencies and
 * setOnServerListener, may call setAction, and passes the URL as the first parameter. After a 200
 * response, action "1" reads a status object into the barcode, while any other action collects the
 * barcodes marked "OK" into processedBarCodes. The result text, status flag, barcode and list can
 * be read through the getters once the task has finished.
 */
package com.main.scanner;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitServerTask extends AsyncTask<String, Void, String> {

	private String SERVER_URL = "https://mailscan.example/admin/index.php?r=webservice/scan";
	public final String TAG = "SubmitServerTask";
	private final String USER_AGENT = "Mozilla/5.0";
	/**
	 * Defaults to "2", so without setAction the response is parsed as a barcode array.
	 */
	private String action = "2";
	private String result;
	private Context context;
	private boolean status;
	private String hash;
	private String days = "";
	private String hours = "";
	private String jsonData;
	private OnServerListener onServerListener;
	private String minutes = "";
	private String month = "";
	private String seconds = "";
	private String year = "";
	private ScannerSettings scannerSettings;
	private ArrayList<String> processedBarCodes = new ArrayList<String>();
	/**
	 * Filled only by a status response (action "1") or by a connection failure. A non-200 response
	 * leaves it unchanged.
	 */
	private Barcode barcode = new Barcode();




	@Override
	protected String doInBackground(String... params) {
		
		// Only the first parameter is used. Calling execute with no parameters throws
		// ArrayIndexOutOfBoundsException here.
		String url = params[0];
		Log.d(TAG, " Server URL:: " + url);

		try {
			boolean status = submitToServer(url);

			Log.d(TAG, " Server status:: " + status);
			return Boolean.toString(status);

		} catch (IOException e) {
			e.printStackTrace();
			result = e.getMessage();
			status = false;
			barcode.setMsg("Unable to connect to server");
			barcode.setStatus("ERR");
			return Boolean.toString(false);
		}
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);
		// Runs on the UI thread and calls the listener without a null check, so
		// setOnServerListener must come before execute.
		onServerListener.onStatusReceive(s);
	}

	/**
	 * Posts the action, auth hash and JSON data to the server. For action "1"
	 * the response is read as a status object, otherwise as an array of
	 * processed barcodes.
	 * 
	 * @throws IOException
	 */
	public boolean submitToServer(String serverURL) throws IOException {
		
		URL url = new URL(serverURL);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (conn == null) {
			return false;
		}
		// Each limit is 30 seconds. Exceeding one throws SocketTimeoutException, which
		// doInBackground catches as an IOException.
		conn.setReadTimeout(30000 /* milliseconds */);
		conn.setConnectTimeout(30000 /* milliseconds */);
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);

		conn.setRequestProperty("User-Agent", USER_AGENT);
		conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		

		// hash and jsonData are URL-encoded as UTF-8, so "&", "=", "+" or "%" inside them stay
		// part of their field.
		String urlParameters = "act=" + action + "&" + "auth=" + URLEncoder.encode(hash, "UTF-8") + "&"
				+ "data=" + URLEncoder.encode(jsonData, "UTF-8");
		
		
		// Starts the query
		conn.connect();

		// Send post request
		DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
		// The encoded body is ASCII, so writeBytes, which keeps the low byte of each char, sends
		// it exactly.
		wr.writeBytes(urlParameters);
		wr.flush();
		wr.close();

		// Only exactly 200 counts as success. For example, a 500 response sets status to false,
		// sets result to "500" and returns false.
		int response = conn.getResponseCode();
		Log.d(TAG, "Server Response Code .. " + response);
		if (response == 200) {
			InputStream is = conn.getInputStream();

			// Convert the InputStream into a string
			result = parseServerResponse(is);

			Log.d(TAG, " Server Data .. " + result);

			// Both actions return true after a 200, and result keeps the server's data.
			if ("1".equals(action)) {
				status = true;
				// A body that fails to parse changes only the barcode or the list. It never
				// changes the true return value.
				processJSONResponse(result);
				return true;
			}
			processJSONArray(result);
			status = true;
			return true;

		}
		status = false;
		result = response + "";
		return false;

	}

	/**
	 * Given [{"barc":"A1","state":"OK"},{"barc":"B2","state":"ERR"}], only "A1" is added. A
	 * missing key throws JSONException, which ends the loop, but entries already added stay in the
	 * list.
	 */
	private void processJSONArray(String result) {

		try {
			JSONArray jsonArray = new JSONArray(result);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				String barc = obj.getString("barc");
				String state = obj.getString("state");

				if ("OK".equals(state)) {
					processedBarCodes.add(barc);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * readLine strips each line terminator and a "\n" is appended, so "a\r\nb" becomes "a\nb\n".
	 * Bytes are decoded with the platform default charset.
	 */
	private String parseServerResponse(InputStream stream) throws IOException {
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		if (stream == null) {
			return builder.toString();
		}
		reader = new BufferedReader(new InputStreamReader(stream));
		String line;
		while ((line = reader.readLine()) != null) {
			builder.append(line).append("\n");
		}

		stream.close();
		return builder.toString();
	}
	



	public void setDependencies(String hash, String jsonData) {

		this.hash = hash;
		this.jsonData = jsonData;

	}

	/**
	 * False until a run sets it, and false after a non-200 response or an IOException.
	 */
	public boolean getTaskStatus() {
		return status;
	}

	public void setContext(Context context) {
		this.context = context;

	}

	public void setOnServerListener(OnServerListener onServerListener)
	{
		this.onServerListener = onServerListener;

	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getResult() {
		return result;
	}

	public ArrayList<String> getProcessedBarCodes() {
		return processedBarCodes;
	}

	/**
	 * Both keys are required. If "msg" is missing, the exception is thrown before setStatus runs,
	 * so the barcode becomes "ERR" with the connection message.
	 */
	private void processJSONResponse(String result) {
		try {
			JSONObject obj = new JSONObject(result);

			String status = obj.getString("status");
			String msg = obj.getString("msg");

			barcode.setStatus(status);
			barcode.setMsg(msg);


		} catch (JSONException e) {
			e.printStackTrace();
			barcode.setStatus("ERR");
			barcode.setMsg("Unable to connect to server");
		}
	}

	public Barcode getBarcode() {
		return barcode;
	}
}
