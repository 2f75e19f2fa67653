package com.fennorex.robynrihanna.music;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

	/**
	 * Reads a live stream's SHOUTcast status page ("7.html" beside the stream) in the background and
	 * hands the parsed Track, or null on any failure, to its InfoResultProcessor.
	 */
	final class InfoLoaderTask extends ProgressUpdater<String, Void, Track> {
		// *****************************
		// BEGIN InfoLoaderTask class
		// *****************************
		
		/**
		 * Results of a lookup, called on the UI thread with the stream address the task was
		 * executed with.
		 */
		interface InfoResultProcessor {
			void onCancelled(String htmlUrl);
			
			void onPostExecute(String htmlUrl, Track track);
		}
		
		// The status page answers browsers only; other clients are sent the stream itself.
		static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
		private static final int TIMEOUT_MILLIS = 10000;
		// The page is a single short line; anything longer is not a status page.
		private static final int MAX_PAGE_BYTES = 64 * 1024;
		
		// fields
		private final InfoResultProcessor processor;
		private volatile String htmlUrl;
		
		InfoLoaderTask(InfoResultProcessor p) {
			processor = p;
		}
		
		@Override
		protected Track doInBackground(String... urls) {
			// Stored first, so both callbacks can report the address even when the lookup fails at
			// once. It is written on the worker thread and read on the UI thread.
			htmlUrl = urls[0];
			HttpURLConnection connection = null;
			try {
				URL stream = new URL(htmlUrl);
				URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
				connection = (HttpURLConnection) page.openConnection();
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				connection.setRequestProperty("User-Agent", USER_AGENT);
				// The cancel check comes after the connect, which may take up to TIMEOUT_MILLIS. A
				// cancelled task skips reading the body, and AsyncTask then calls onCancelled
				// instead of onPostExecute.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || isCancelled()) {
					return null;
				}
				return parse(read(connection));
			} catch (Exception e) {
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		
		@Override
		protected void onPostExecute(Track track) {
			processor.onPostExecute(htmlUrl, track);
		}
		
		@Override
		protected void onCancelled() {
			processor.onCancelled(htmlUrl);
		}
		
		private static String read(HttpURLConnection connection) throws IOException {
			String charset = "UTF-8";
			String type = connection.getContentType();
			int at = type != null ? type.toLowerCase(Locale.US).indexOf("charset=") : -1;
			if (at >= 0) {
				// The offset 8 is the length of "charset=". For "text/html;
				// charset=\"ISO-8859-1\"; x=y" this gives ISO-8859-1. The lower-cased copy is used
				// only to find the offset.
				charset = type.substring(at + 8).split(";")[0].trim().replace("\"", "");
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					// The cap is checked after each chunk is written, so up to MAX_PAGE_BYTES +
					// 4096 bytes may be buffered before the exception.
					if (out.size() > MAX_PAGE_BYTES) {
						throw new IOException("not a status page");
					}
				}
				return out.toString(charset);
			} finally {
				in.close();
			}
		}
		
		/**
		 * Parses the page body: current listeners, status (1 online), peak listeners, max listeners,
		 * unique listeners, bitrate, song title. Only the title may contain commas.
		 * @return the track, or null when the body is not in that form
		 */
		static Track parse(String page) {
			String lower = page.toLowerCase(Locale.US);
			int start = lower.indexOf("<body");
			// If no "<body" tag is found, or it has no closing '>', indexOf gives -1 and +1 makes
			// it 0, so the whole page is parsed.
			start = start >= 0 ? lower.indexOf('>', start) + 1 : 0;
			int end = lower.indexOf("</body>", start);
			String body = page.substring(start, end >= start ? end : page.length()).trim();
			// The limit of 7 keeps commas inside the title: "3,1,10,100,5,128,Artist, Song" gives
			// the title "Artist, Song".
			String[] fields = body.split(",", 7);
			if (fields.length < 7) {
				return null;
			}
			try {
				int current = Integer.parseInt(fields[0].trim());
				int status = Integer.parseInt(fields[1].trim());
				int peak = Integer.parseInt(fields[2].trim());
				int max = Integer.parseInt(fields[3].trim());
				int unique = Integer.parseInt(fields[4].trim());
				int bitrate = Integer.parseInt(fields[5].trim());
				String title = Html.fromHtml(fields[6].trim()).toString().trim();
				// The Track constructor takes status first, so its argument order differs from the
				// page order.
				return new Track(status, current, unique, peak, max, bitrate, title);
			} catch (NumberFormatException e) {
				return null;
			}
		}
	
		// *****************************
		// END InfoLoaderTask class
		// *****************************		
	}
