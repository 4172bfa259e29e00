/*
 * Serves location search suggestions as a content provider. query takes the text from the last
 * path segment of the URI, fetches a JSON array of matches from the location server over HTTP, and
 * turns each match into a row of a MatrixCursor that uses the search-suggestion columns. The
 * server URL and the language are read on the first query and kept in fields for later calls. When
 * the fetch fails or finds nothing, one message row is added instead, except on a TV authority,
 * where the cursor comes back empty. The remaining ContentProvider overrides do nothing and return
 * null, false or 0.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.json.JsonUtil;
import rs.lib.loader.InternetAccessLock;
import rs.lib.util.CharUtils;
import rs.lib.util3.DebugFlags;

import yo.app.R;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;

public class LocationSuggestionProvider extends ContentProvider {
    /**
     * Location server base URL, null until the first query fills it together with myLanguage.
     */
    private String myServerUrl;
    private String myLanguage;


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        DebugLog.logDebug("LocationSuggestionProvider.query()");
        // Runs only while the URL is still null, so the language is also fixed at the first query
        // and not re-read if the locale later changes.
        if (myServerUrl == null) {
            myServerUrl = YoServer.geti().locationServerUrl;
            myLanguage = Strings.getLanguage(Strings.getLocale());
        }

        // The order here must match every addRow array below: id, title, subtitle, intent data,
        // icon, card image, content type.
        String[] columns = new String[]{
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                SearchManager.SUGGEST_COLUMN_CONTENT_TYPE
		};
	
		MatrixCursor cursor = new MatrixCursor(columns);
		// The text is lowercased with the device's default locale; a URI that ends in the
		// suggest-query path itself carries no typed text, so the query becomes empty.
		String query = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
		if(SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) {
			query = "";
		}

        // An authority containing ".tv" switches off the message rows: errors and empty results
        // then return an empty cursor.
        boolean isTv = (uri.getAuthority().indexOf(".tv") != -1);


        JSONArray json = null;

        BufferedInputStream is = null;
		ByteArrayOutputStream baos = null;
        Exception exception = null;
        try {
            // only checks that the query can be encoded, the result is not used
            URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.logException(e);
            return null;
        }

        if(myServerUrl == null) {
            DebugLog.failWithMessage("serverUrl is null");
            return null;
        }

		boolean isQueryBlank = org.apache.commons.lang3.StringUtils.isBlank(query);
		// Only a blank query or one of three or more characters reaches the server, so "ab"
		// returns an empty cursor while "abc" is searched.
		if(isQueryBlank ||query.length() > 2){
            String urlString = LocationServer.geti().composeLocationSearchUrl(myServerUrl, query, myLanguage, 20, "full_search");
            // Stays false unless connectivity was checked and reported; it later picks the
            // message, so an internet lock also shows "Network not available".
            boolean isNetworkConnected = false;
			try {
                // Each check runs only if no earlier step set exception, in this order: the lock,
                // connectivity, then the request, so the first failure is the one kept.
                if (InternetAccessLock.isLocked()) {
                    exception = new LibException("internetAccessLocked", "No connection");
                    ((LibException) exception).setInternalDetail("InternetAccessLock");
                }

                    if(exception == null){
                        isNetworkConnected = SystemContext.getInstance().isNetworkConnected();
                        if(!isNetworkConnected){
                            exception = new LibException("noConnection", "No connection");
                        }
                    }
                if (exception == null)
                    try {
                        DebugLog.logDebug("LocationSuggestionProvider.query(): urlString=" + urlString);
                        OkHttpClient.Builder builder = new OkHttpClient.Builder();
                        // Short timeouts cap how long a suggestion query blocks, at 2 s to connect
                        // and 5 s per read or write; a timeout arrives as an IOException and
                        // becomes the error row.
                        builder.connectTimeout(2, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS);
                        OkHttpClient client = builder.build();
                        Request.Builder request = new Request.Builder();
                        request.url(urlString);
                        Response response = client.newCall(request.build()).execute();
                        if(response == null) {
                            DebugLog.logDebug("LocationSuggestionProvider.query(): response null!");
                            exception = new Exception("response null!");
                        } else {
                            DebugLog.logDebug(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));
                            // Any non-2xx code becomes an httpError exception carrying the code.
                            if(!response.isSuccessful()) {
                                exception = new LibException("httpError", "Http error " + response.code());
                            } else {
                                is = new BufferedInputStream(response.body().byteStream());
                                baos=new ByteArrayOutputStream();
                                // The whole body is read into memory, then decoded as UTF-8 and
                                // parsed; a body that is not a JSON array sets exception through
                                // the catch below.
                                copy(is, baos);
                                byte[] bytes = baos.toByteArray();
                                DebugLog.logDebug(String.format("LocationSuggestionProvider.query(): response bytes read %d", bytes.length));
                                try{
                                    String jsonResponse = new String(bytes, "UTF-8");
                                    json = new JSONArray(jsonResponse);
                                } catch (Exception e) {
                                    exception = e;
                                }
                            }
                        }
                    } catch (IOException error) {
                        exception = error;
                    }
            } finally {
                if(is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (exception == null) {
				// json is non-null here, because the parse is the only path that leaves exception
				// null.
				if(json.length() == 0) {
                    if(isTv) return cursor;
					// Row id "0" with intent data "error" marks this as a message row rather than
					// a location.
					cursor.addRow(new Object[] {
						"0",
						Strings.format("Nothing was found for \"{0}\"", query),
						"", 
						"error", 
						R.drawable.ic_action_about, 
						R.drawable.ic_yowindow_card,
						"application/mime"
					});
				}
				else {					
					int L = json.length();
					try {
					for(int i = 0; i < L; i++) {
						// Each item needs string keys geoname_id, name and value; a missing one
						// throws JSONException, which ends the loop and keeps the rows already
						// added.
						JSONObject item = (JSONObject)json.get(i);
						String locationId = item.getString("geoname_id");
						String text1 = item.getString("name");
                        // With debug flags on, the title shows the id in quotes, e.g. Paris "123".
                        if(DebugFlags.enabled) text1 += (" \"" + locationId + "\"");
						String text2 = item.getString("value");
						// The subtitle is the value after its first ", ", so "A, B, C" gives "B,
						// C"; a value with no comma gives an empty subtitle.
						int j = text2.indexOf(", ");
						if(j != -1) text2 = text2.substring(j + 2);
						else text2 = "";

                        // The whole item, serialized as JSON, becomes the intent data, so a chosen
                        // suggestion carries the full record.
                        Object intentData = JsonUtil.toJsonString(item);
						cursor.addRow(new Object[] {
							locationId,
							text1,
							text2, 
							intentData, 
							R.drawable.ic_empty, 
							R.drawable.ic_yowindow_card,
							"application/mime"
						});
					}
					}
					catch (JSONException e) {
						DebugLog.logException(e);
					}
				}
			}
			else {
                if(isTv) return cursor;

                String message;
				// Every failure shares one row; only the connectivity flag decides which of the
				// two texts it shows.
				if(!isNetworkConnected) {
					message = "Network not available";
				}
				else {
					message = "Network error";
				}
				message = Strings.get(message);
				cursor.addRow(new Object[] {
					"0", 
					message,
					"", 
					"error", 
					R.drawable.ic_action_about,
					R.drawable.ic_yowindow_card,
					"application/mime"
				});
			}
		}
		
		return cursor;
	}

    /**
     * Copies in 4096-byte chunks until read returns -1, and leaves both streams open for the
     * caller to close.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
    }
}
