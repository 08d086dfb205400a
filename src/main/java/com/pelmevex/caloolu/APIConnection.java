/*
 * Runs one HTTP request off the main thread and reports the outcome to a listener. The constructor
 * fixes the listener, method, URL and body. onPreExecute signals the start, doInBackground sends
 * the request with fixed headers and gathers the response text, and onPostExecute parses it and
 * calls onDataArrival or onError, then onFinishedLoading. The text builder, response code and
 * error flag carry state from the background step to the main-thread step, so each instance serves
 * a single execution. A cancelled task reports through onCancelled instead of the result
 * callbacks.
 */
package com.pelmevex.caloolu;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class APIConnection extends AsyncTask<Object, String, Void> {

    private final String TAG = "API-CONNECTION";
    private APIConnectionType mmode;
    private APIConnectionInterface mInterface;
    private StringBuilder sbuilder;
    private JSONObject json;
    /**
     * Stays 0 until a response code is read, and is forced back to 0 when the background step
     * failed, so listeners see 0 for transport errors.
     */
    protected int httpResponseCode = 0;
    private String url;
    MySharedPreferences msp;
    private String entity = null;


    private boolean DEBUG = false;
    private long timelapse_s = 0;
    private long timelapse_e = 0;
    /**
     * Set by any exception in doInBackground; it selects onError over onDataArrival in
     * onPostExecute.
     */
    private boolean errorOnRQ = false;

    /**
     * Built once per instance from the token current at construction, so a later token change is
     * not picked up; a null token yields the value "Token null".
     */
    private final String[][] headers = {{"Authorization", "Token " + MyApp.token_id}, {"Content-Type", "application/json;charset=utf-8"},
            {"Accept-Language", "es"}};

    public enum APIConnectionType {
        GET("GET"), POST("POST"), PUT("PUT"), PATCH("PATCH"), DELETE("DELETE");

        private String methodName;

        APIConnectionType(String method) {
            this.methodName = method;
        }

        @Override
        public String toString() {
            return methodName;
        }
    }

    public interface APIConnectionInterface {
        void onStartLoading(APIConnection conn);

        /**
         * jObject is null when the body is not a JSON object; a JSONException thrown here is
         * turned into an onError call, and onFinishedLoading still follows.
         */
        void onDataArrival(APIConnection conn, JSONObject jObject, int httpCode) throws JSONException;

        void onFinishedLoading(APIConnection conn);

        /**
         * httpCode is 0 when the request failed before a complete response was read.
         */
        void onError(APIConnection conn, JSONObject jObject, int httpCode);

        void onCancelled(APIConnection conn);
    }

    public APIConnection(APIConnectionInterface thisdelegate, APIConnectionType mode, String murl, String entity) {
        mInterface = thisdelegate;
        mmode = mode;
        url = murl;
        this.entity = entity;
    }

    @Override
    protected Void doInBackground(Object... params) {
        DataOutputStream wr = null;
        BufferedReader rd = null;
        HttpURLConnection conn;
        int readTimeout = 30000;
        int connectTimeout = 20000;
        try {
            sbuilder = new StringBuilder();

            url = convertURL(url);

            // A missing body becomes an empty JSON object, so every write method, DELETE included,
            // sends at least "{}".
            if (entity == null) entity = "{}";

            URL u = new URL(url);
            if (url.startsWith("https://")) {
                conn = (HttpsURLConnection) u.openConnection();
            } else {
                conn = (HttpURLConnection) u.openConnection();
            }

            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);

            for (String header[] : headers) {
                conn.addRequestProperty(header[0], header[1]);
            }

            // GET sends no body; the other four verbs must write the body before getResponseCode,
            // because the request is sent once the response is requested.
            if (mmode == APIConnectionType.GET) {
                conn.setDoInput(true);
                conn.setRequestMethod(mmode.toString());
            } else if (mmode == APIConnectionType.POST || mmode == APIConnectionType.PUT || mmode == APIConnectionType.PATCH || mmode == APIConnectionType.DELETE) {
                conn.setRequestMethod(mmode.toString());
                conn.setDoOutput(true);
                wr = new DataOutputStream(conn.getOutputStream());
                wr.write(entity.getBytes("UTF-8"));
            }

            httpResponseCode = conn.getResponseCode();

            // Any response other than 2xx is read from the error stream
            InputStream inputStream;
            if (httpResponseCode >= HttpURLConnection.HTTP_OK && httpResponseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                inputStream = conn.getInputStream();
            } else {
                // getErrorStream can return null when there is no error body; the reader
                // constructor then throws NullPointerException, which is caught below and marks
                // the request as failed.
                inputStream = conn.getErrorStream();
            }

            rd = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String sline;

            // readLine drops line breaks, so a multi-line body is joined into one string; JSON
            // still parses because breaks only occur between tokens.
            while ((sline = rd.readLine()) != null) {
                sbuilder.append(sline);
            }
        } catch (NullPointerException npe) {
            if (DEBUG) Log.d(TAG, "onBackground NullPointerException " + npe.getMessage());
            errorOnRQ = true;
            npe.printStackTrace();
        } catch (RuntimeException rene) {
            if (DEBUG) Log.d(TAG, "onBackground RuntimeException " + rene.getMessage());
            errorOnRQ = true;
            rene.printStackTrace();
        } catch (Exception ex) {
            if (DEBUG) Log.d(TAG, "onBackground Exception " + ex.getMessage());
            errorOnRQ = true;
            ex.printStackTrace();
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // The write stream is flushed and closed here whether the request succeeded or not.
            if (wr != null) {
                try {
                    wr.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    wr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            if (DEBUG) timelapse_e = System.currentTimeMillis();
            // Only a body starting with "{" is parsed. Arrays, plain text and empty bodies leave
            // json null, and it is passed to the listener as null. A malformed object throws here
            // and is reported through onError, then onFinishedLoading.
            if (sbuilder != null && sbuilder.toString().startsWith("{")) {
                json = new JSONObject(sbuilder.toString());
            }
            printLog();
            // The error path discards any received code, so onError sees 0 rather than, say, a 500
            // read before the failure.
            if (errorOnRQ) {
                httpResponseCode = 0;
                onError();
            } else {
                onDataArrival();
            }
            onFinishedLoading();
            // Empties and shrinks the builder to release the response text once the listener has
            // consumed it.
            if (sbuilder != null) {
                sbuilder.setLength(0);
                sbuilder.trimToSize();
            }
            sbuilder = null;
        } catch (RuntimeException rEx) {
            if (DEBUG) Log.d(TAG, "PostExecute RuntimeException " + rEx.getMessage());
            onError();
            onFinishedLoading();
        } catch (Exception ex) {
            if (DEBUG) Log.d(TAG, "PostExecute Exception " + ex.getMessage());
            onError();
            onFinishedLoading();
        }
    }

    @Override
    protected void onCancelled() {
        // Only the listener's onCancelled runs for a cancelled task; onPostExecute and its
        // callbacks are skipped.
        if (mInterface != null) mInterface.onCancelled(APIConnection.this);
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (DEBUG) timelapse_s = System.currentTimeMillis();
        if (mInterface != null) mInterface.onStartLoading(APIConnection.this);
    }

    private void onDataArrival() {
        if (mInterface != null) {
            try {
                mInterface.onDataArrival(APIConnection.this, json, httpResponseCode);
            } catch (JSONException e) {
                onError();
                e.printStackTrace();
            }
        }
    }

    private void onError() {
        if (mInterface != null) {
            mInterface.onError(APIConnection.this, json, httpResponseCode);
        }
    }

    private void printLog() {
        if (DEBUG) {
            Log.d(TAG, "---------------------------------");
            // The token value is masked; only whether it is set is logged.
            Log.d(TAG, String.format(Locale.getDefault(), "TOKEN: %s", MyApp.token_id != null ? "***" : "null"));
            Log.d(TAG, String.format(Locale.getDefault(), "URL: %s", url));
            // The elapsed time is only meaningful with DEBUG on, since both timestamps are
            // recorded only then; otherwise it prints 0.
            Log.d(TAG, String.format(Locale.getDefault(), "METHOD: %s | HTTP CODE: %s | TIME LAPSE: %s ms", mmode.toString(), String.valueOf(httpResponseCode), String.valueOf(timelapse_e - timelapse_s)));
            Log.d(TAG, String.format(Locale.getDefault(), "ENTITY: %s", entity != null ? entity : ""));
            if (json != null) Log.d(TAG, String.format(Locale.getDefault(), "JSON: %s", json.toString()));
        }
    }

    private void onFinishedLoading() {
        if (mInterface != null) {
            mInterface.onFinishedLoading(APIConnection.this);
        }
    }

    /**
     * Trims and encodes spaces only, so "  a b " becomes "a%20b"; other characters pass unchanged.
     * A null input makes trim throw, the method returns null, and new URL then fails and marks the
     * request as failed.
     */
    private static String convertURL(String str) {
        String url = null;
        try {
            url = str.trim().replace(" ", "%20");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return url;
    }

}
