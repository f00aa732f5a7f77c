/*
 * Sends one request over the HttpURLConnection that a subclass supplies through getConnection(),
 * which each method reads again, so it must keep returning the same object. execute() applies
 * timeouts and default headers, folds the request's params into a Cookie header and copies its
 * headers. It then calls downloadFile() when there is no body and postBytes() otherwise. Each path
 * returns a string rather than throwing: an empty string when there is no connection or the POST
 * fails, and "success" or "fail" from a download.
 */
package com.braranix.hoclib.net.client;

import android.util.Log;

import com.braranix.hoclib.adlib.utils.AdPaths;
import com.braranix.hoclib.net.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

public abstract class  HttpClient {

	private static final String logTag = HttpClient.class.getName();

	private void setHeaders(HashMap<String, String> headers) {
		HttpURLConnection conn = getConnection();
		if (conn != null) {
			for (Map.Entry<String, String> item : headers.entrySet()) {
				// Entries for which StringUtils.isEmpty reports an empty key or value are skipped.
				if (!StringUtils.isEmpty(item.getKey())&& !StringUtils.isEmpty(item.getValue())) {
					conn.setRequestProperty(item.getKey(), item.getValue());
				}
			}
		}
	}

	/**
	 * Saves the GET reply as dirPath/foc.png, replacing any earlier copy.
	 */
	private String downloadFile(String dirPath) {
		InputStream is = null;
		OutputStream out = null;
		HttpURLConnection conn = null;
		String resultString = "fail";

		try {
			conn = getConnection();
			if (conn != null) {
				conn.setRequestMethod("GET");
				int downLoadFileSize = -1;
				// The content length is only used on HTTP 200; otherwise -1 means nothing is
				// written, and a reply of unknown length also reports -1 and is not saved.
				downLoadFileSize = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getContentLength() : -1;
				is = conn.getInputStream();

				if (downLoadFileSize > 0)
				{
					File dir = new File(dirPath);
					if (!dir.exists()) {
						// mkdir creates only the last level; the mkdirs call below also creates
						// missing parents.
						dir.mkdir();
					}

					File outputFile = new File(dir, "foc.png");
					if (outputFile.exists()) {
						outputFile.delete();
					}
					outputFile.getParentFile().mkdirs();

					try {
						outputFile.createNewFile();
					} catch (Exception e) {
						// the file is still opened for writing below
					}

					out = new FileOutputStream(outputFile);

					byte[] buffer = new byte[1024];
					int nRead;
					// Copies in 1024-byte chunks until read() returns -1, so a 2,500-byte reply
					// takes writes of 1024, 1024 and 452 bytes.
					while ((nRead = is.read(buffer)) != -1) {
						out.write(buffer, 0, nRead);
					}
					out.flush();
				}
				// Reached whenever no exception occurred, including a non-200 status where no file
				// was written.
				resultString = "success";
			}
		} catch (SSLHandshakeException e) {
			// A handshake failure is logged under logTag and leaves the result at "fail".
			Log.e(logTag, "javax.net.ssl.SSLPeerUnverifiedException");
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
			// any other error is swallowed; the caller always gets a result
			return resultString;
		}
	}

	/**
	 * Returns the reply to a 200 POST decoded as UTF-8, with line breaks dropped by readLine; any
	 * other status or an exception gives an empty string.
	 */
	private String postBytes(byte[] requestheaderBytes) {
		OutputStream out = null;
		BufferedReader input = null;
		InputStream rawInStream = null;
		HttpURLConnection connection = null;

		try {
			connection = getConnection();
			if (connection == null) {
				return "";
			}
			connection.setRequestMethod("POST");
			// The header carries the body's byte count, for example 48 for a 48-byte payload.
			connection.setRequestProperty("Content-Length",
					String.valueOf(requestheaderBytes.length));
			out = connection.getOutputStream();
			out.write(requestheaderBytes);
			String result = "";

			// getResponseCode() completes the exchange and blocks until the status arrives, so it
			// comes after the body is written.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				rawInStream = connection.getInputStream();
				input = new BufferedReader(new InputStreamReader(
						rawInStream, "UTF-8"));
				StringBuffer response = new StringBuffer();
				String inputLine;
				while ((inputLine = input.readLine()) != null) {
					response.append(inputLine);
				}
				result = response.toString();
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (rawInStream != null) {
					rawInStream.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return "";
	}

	public final String execute(Request req) {

		// With no connection, for instance because the URL failed to open in the subclass
		// constructor, nothing is sent.
		if (getConnection() == null) {
			return "";
		}

		HttpURLConnection connection = getConnection();
		if (connection != null) {
			// Allows five seconds to connect and ten seconds per read.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setUseCaches(false);
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "application/plain");
		}

		if ((req.params != null) && (req.params.size() > 0)) {
			HashMap<String, String> set = req.params;
			HttpURLConnection conn = getConnection();
			if (conn != null) {
				StringBuffer buf = new StringBuffer();
				// Keeps any Cookie already set on this connection, so params are appended after
				// it, separated by ';'.
				String item = conn.getRequestProperty("Cookie");
				if (!StringUtils.isEmpty(item)) {
					buf.append(item).append(";");
				}
				// Each non-empty pair becomes key=value;, so params a=1 and b=2 give a=1;b=2; in
				// HashMap iteration order.
				for (Map.Entry<String, String> obj : set.entrySet()) {
					if (!StringUtils.isEmpty(obj.getKey()) && !StringUtils.isEmpty(obj.getValue())) {
						buf.append(obj.getKey())
						.append("=")
						.append(obj.getValue())
						.append(";");
					}
				}
				conn.setRequestProperty("Cookie", buf.toString());
			}
		}

		if ((req.headers != null) && (req.headers.size() > 0)) {
			// Headers are applied after the Cookie header, so a Cookie entry in headers replaces
			// the one built from params.
			setHeaders(req.headers);
		}

		// No body means a GET whose reply is saved in the SDK's directory; a body means a POST.
		if (req.body == null) {
			return downloadFile(AdPaths.dirPath);
		} else {
			return postBytes(req.body);
		}
	}

	/**
	 * Gives the status line text, or an empty string when there is no connection or reading it
	 * throws.
	 */
	public final String getResponseMessage() {
		if (getConnection() == null) {
			return "";
		}
		try {
			return getConnection().getResponseMessage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Stays -1 when there is no connection or reading the status throws an IOException.
	 */
	public final int getResponseCode() {
		int result = -1;
		if (getConnection() != null) {
			try {
				result = getConnection().getResponseCode();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Subclasses return the connection opened in their constructor, or null if opening failed.
	 */
	protected abstract HttpURLConnection getConnection();
}
