/*
 * Searches the Play Store web page for apps matching a query and passes the results to a callback.
 * search builds the URL, queues a Volley StringRequest through the shared HttpConnection, and
 * keeps the request so cancel can stop it. The response listener extracts icon address, app id and
 * title from the returned HTML with a regular expression. Only the latest callback and request are
 * kept, so overlapping searches on one instance all report to the last caller.
 */
package com.raldero.appfinder.search;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.raldero.common.HttpConnection;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayStoreSearch {

    private Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // Group 1 is the icon address without its scheme, group 2 the app id from the details
            // link, and group 3 the title; matches are found in page order without overlapping.
            Pattern pattern = Pattern.compile("src=\"//([^\"]+)\".+?/details\\?id=([^\"]+)\".+?title=\"([^\"]+)\"");
            Matcher m = pattern.matcher(response);

            // Keyed by app id, so a repeated id keeps its last match; the HashMap keeps no page
            // order.
            HashMap<String, SearchResult> results = new HashMap<String, SearchResult>();
            while (m.find()) {
                String title = m.group(3);
                String appId = m.group(2);
                String iconUrl = m.group(1);
                results.put(appId, new SearchResult(title, appId, iconUrl));
            }
            callback.onResults(results);
        }
    };


    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            callback.onError(error);
        }
    };

    private SearchCallback callback;
    private StringRequest request;


    public Request search(String query, SearchCallback callback) {
        // Queries shorter than 2 characters return null without changing the stored callback or
        // request.
        if (TextUtils.isEmpty(query) || query.length() < 2) {
            return null;
        }

        this.callback = callback;

        // get the locale
        String lang = Locale.getDefault().getLanguage();

        // The device language goes in as hl so titles come back localized. The system property
        // appfinder.playstore.search can point the search at another address.
        String url = System.getProperty("appfinder.playstore.search", "https://play.google.com/store/search") + "?q=" + URLEncoder.encode(query) + "&hl=" + lang;


        request = new StringRequest(url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_2) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/27.0.1453.93 Safari/537.36");

                return headers;
            }
        };
        // The request is only queued here; one of the listeners fires later with the page or the
        // error.
        HttpConnection.getInstance().addRequest(request);

        return request;
    }

    public void cancel() {
        if (request != null) {
            request.cancel();
        }
    }

    public interface SearchCallback {
        public void onResults(Map<String, SearchResult> results);

        public void onError(Exception error);
    }

    public static class SearchResult {
        public String title;
        public String appId;
        public String iconUrl;
        /**
         * Starts false and is not changed in this class.
         */
        public boolean selected = false;

        private SearchResult(String title, String appId, String iconUrl) {
            this.title = title;
            this.appId = appId;
            this.iconUrl = iconUrl;
        }
    }
}
