/*
 * Runs in the background to fetch audio lists, test lists and test archives from a server, then
 * stores the results in DataRepository or in local files and broadcasts success or failure. The
 * static start methods put an action, and for archives a test id, into an intent; onHandleIntent
 * handles these intents one at a time on the service's worker thread. Each request URL is built
 * from the device's ANDROID_ID, an endpoint name and an MD5 hash of the two. The tests list is
 * downloaded only when the server reports a newer update value than the stored one, or when the
 * cached file is missing; otherwise the cached file is parsed. getArchive stores the test id in a
 * field that onResponse reads to name the zip, so the field must be set before the response is
 * handled.
 */
package com.velmeto.app.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.velmeto.app.R;
import com.velmeto.app.audio.entity.AudioCategory;
import com.velmeto.app.audio.entity.AudioWrapper;
import com.velmeto.app.entity.Test;
import com.velmeto.app.entity.Wrapper;
import com.velmeto.app.http.HttpHelper;
import com.velmeto.app.http.InputStreamVolleyRequest;
import com.velmeto.app.models.Category;
import com.velmeto.app.repository.DataRepository;
import com.velmeto.app.util.AppF;
import com.velmeto.app.util.UnzipUtil;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Volley listener interfaces so getArchive can pass the blocking future's result or
 * error straight into onResponse or onErrorResponse on the same thread.
 */
public class DataService extends IntentService implements Response.Listener<byte[]>, Response.ErrorListener {
    /**
     * These action strings are private, so intents for this service are built only through the
     * static start methods below.
     */
    private static final String ACTION_AUDIO_LIST = "com.velmeto.app.services.action.audiolist";
    private static final String ACTION_TESTS_LIST = "com.velmeto.app.services.action.testslist";
    private static final String ACTION_TEST_ARCHIVE = "com.velmeto.app.services.action.testarchive";

    private static final String PARAM_TEST_ARCHIVE = "com.velmeto.app.services.param.testarchive";

    /**
     * Each operation has a success and a failure broadcast; none carries extras, so receivers read
     * results from DataRepository or from files.
     */
    public static final String BROADCAST_FINISH_S_AUDIO_LIST = "com.velmeto.app.services.finish.audiolists";
    public static final String BROADCAST_FINISH_E_AUDIO_LIST = "com.velmeto.app.services.finish.audioliste";

    public static final String BROADCAST_FINISH_S_TESTS_LIST = "com.velmeto.app.services.finish.testslists";
    public static final String BROADCAST_FINISH_E_TESTS_LIST = "com.velmeto.app.services.finish.testsliste";

    public static final String BROADCAST_FINISH_S_TEST_ARCHIVE = "com.velmeto.app.services.finish.testarchive";
    public static final String BROADCAST_FINISH_E_TEST_ARCHIVE = "com.velmeto.app.services.finish.testarchivee";

    /**
     * Holds the most recent archive request built by getArchive.
     */
    InputStreamVolleyRequest request;
    /**
     * Set by getArchive and read by onResponse to name the downloaded zip.
     */
    int testId;

    public static void startActionAudioList(Context context) {
        Intent intent = new Intent(context, DataService.class);
        intent.setAction(ACTION_AUDIO_LIST);
        context.startService(intent);
    }

    public static void startActionTestsList(Context context) {
        Intent intent = new Intent(context, DataService.class);
        intent.setAction(ACTION_TESTS_LIST);
        context.startService(intent);
    }

    public static void startActionTestArchive(Context context, int testID) {
        Intent intent = new Intent(context, DataService.class);
        intent.setAction(ACTION_TEST_ARCHIVE);
        intent.putExtra(PARAM_TEST_ARCHIVE, testID);
        context.startService(intent);
    }

    public DataService() {
        super("DataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_AUDIO_LIST.equals(action)) {
                handleActionAudioList();
            } else if (ACTION_TESTS_LIST.equals(action)) {
                handleActionTestsList();
            } else if (ACTION_TEST_ARCHIVE.equals(action)) {
                // If the extra is missing, the archive is requested for id 0.
                final int testID = intent.getIntExtra(PARAM_TEST_ARCHIVE, 0);
                getArchive(testID);
            }
        }
    }

    private void handleActionAudioList() {

        try {

            String url = getAudioUrl();
            // The call can throw ExecutionException or InterruptedException, and both are reported
            // below as failure broadcasts.
            String response = HttpHelper.getJsonObject(this, url).toString();

            // A body that is exactly "[]" counts as an empty result and leads to the failure
            // broadcast.
            if (response != null && !response.equals("[]")) {
                Gson gson = new Gson();
                // Before Gson parses the text, each literal "u0022" sequence is replaced with a
                // backslash-escaped quote.
                AudioWrapper wrapper = gson.fromJson(response.replace("u0022", "\\\""), AudioWrapper.class);
                List<AudioCategory> result = wrapper.getList(this);
                // The list is stored before the success broadcast, so receivers find it already in
                // the repository.
                DataRepository.getInstance().setCategoriesAudio(result);
                Log.e("audiolist", "response success");
                Intent finish = new Intent(BROADCAST_FINISH_S_AUDIO_LIST);
                sendBroadcast(finish);
            } else {
                Log.e("audiolist", "response null");
                Intent finish = new Intent(BROADCAST_FINISH_E_AUDIO_LIST);
                sendBroadcast(finish);
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
            Log.e("audiolist", "response null");
            Intent finish = new Intent(BROADCAST_FINISH_E_AUDIO_LIST);
            sendBroadcast(finish);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Intent finish = new Intent(BROADCAST_FINISH_E_AUDIO_LIST);
            sendBroadcast(finish);
        }


    }


    @NonNull
    public String getCheckTestsUrl() {

        String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // The hash input is the device id, a dot and the endpoint name; for example, id abc and
        // endpoint name x give md5("abc.x").
        String hash = md5(device_id + "." + getString(R.string.network_check));

        // Nothing is inserted between the address resource and the device id, so that resource
        // must supply any needed separator.
        return getString(R.string.network_address) + device_id + "/" + getString(R.string.network_check) + "?hash=" + hash;

    }


    @NonNull
    public String getTestsUrl() {

        String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        String hash = md5(device_id + "." + getString(R.string.network_test_list));

        return getString(R.string.network_address) + device_id + "/" + getString(R.string.network_test_list) + "?hash=" + hash;

    }


    @NonNull
    public String getArchiveUrl(Integer testId) {

        String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        String hash = md5(device_id + "." + getString(R.string.network_get_archive));

        // The hash covers only the device id and the endpoint name; the test id and the timestamp,
        // in seconds, are added as plain query values.
        return getString(R.string.network_address) + device_id + "/" + getString(R.string.network_get_archive) + "?id=" + testId + "&timestamp=" + System.currentTimeMillis() / 1000 + "&hash=" + hash;

    }

    @NonNull
    public String getAudioUrl() {

        String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        String hash = md5(device_id + "." + getString(R.string.network_audio_list));

        return getString(R.string.network_address) + device_id + "/" + getString(R.string.network_audio_list) + "?hash=" + hash;

    }

    private void handleActionTestsList() {

        long value;

        // getDataUpdated returns 0 when the check fails. With no stored date, 0 > 0 is false, so a
        // download then happens only if the cached file is missing.
        value = getDataUpdated();

        // The last update value used is kept under "check_date" in the "app_rater" preferences,
        // with a default of 0.
        Long check_date = getSharedPreferences("app_rater", Context.MODE_PRIVATE).getLong("check_date", 0);

        File rootFiles = new File(getExternalFilesDir(null), "tests_list.txt");

        // For example, a server value of 200 against a stored 150 forces a download; 150 against
        // 150 reuses the cached file if it exists.
        if (value > check_date || !rootFiles.exists()) {

                String result = null;

                try {
                    String url = getTestsUrl();
                    Log.e("DataService Tests URL",url);
                    result = (HttpHelper.getJsonObject(this, url).toString()).replace("u0022", "\\\"");
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    Log.e("DataService", "Loaded HttpHelper " + e.getMessage());
                    Intent finish = new Intent(BROADCAST_FINISH_E_TESTS_LIST);
                    // The method returns here, so check_date is not advanced and the next run
                    // tries the download again.
                    sendBroadcast(finish);
                    // The stored list stays as it was.
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e("DataService", "Loaded HttpHelper " + e.getMessage());
                    Intent finish = new Intent(BROADCAST_FINISH_E_TESTS_LIST);
                    sendBroadcast(finish);
                    return;
                }

                try {

                    // Saving comes before check_date is advanced, so an IOException during the
                    // save leaves the old date in place. If parsing then fails, the file and the
                    // date are already updated.
                    saveLoadedTestsList(result);
                    getSharedPreferences("app_rater", Context.MODE_PRIVATE).edit().putLong("check_date", value).apply();

                    // The raw server text is parsed here, while the file written just before holds
                    // only the Expose-annotated fields.
                    parseTestsList(result);
                    Intent finish = new Intent(BROADCAST_FINISH_S_TESTS_LIST);
                    sendBroadcast(finish);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("DataService", "Loaded IOException " + e.getMessage());
                    Intent finish = new Intent(BROADCAST_FINISH_E_TESTS_LIST);
                    sendBroadcast(finish);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("DataService", "Loaded JSONException " + e.getMessage());
                    Intent finish = new Intent(BROADCAST_FINISH_E_TESTS_LIST);
                    sendBroadcast(finish);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("DataService", "Loaded JSONException " + e.getMessage());
                    Intent finish = new Intent(BROADCAST_FINISH_E_TESTS_LIST);
                    sendBroadcast(finish);
                }
        } else {
            try {

                // The cached file is the reduced JSON written by saveLoadedTestsList, so the
                // URL_PREFIX, categories and tests keys that parseTestsList reads must survive
                // that serialization.
                String result = getLocalTestsList();
                parseTestsList(result);
                Intent finish = new Intent(BROADCAST_FINISH_S_TESTS_LIST);
                sendBroadcast(finish);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("DataService", "Recover IOException " + e.getMessage());
                Intent finish = new Intent(BROADCAST_FINISH_E_TESTS_LIST);
                sendBroadcast(finish);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("DataService", "Recover JSONException " + e.getMessage());
                Intent finish = new Intent(BROADCAST_FINISH_E_TESTS_LIST);
                sendBroadcast(finish);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("DataService", "Recover JSONException " + e.getMessage());
                Intent finish = new Intent(BROADCAST_FINISH_E_TESTS_LIST);
                sendBroadcast(finish);
            }
        }
    }

    @NonNull
    private String getLocalTestsList() throws IOException {

        StringBuilder text = new StringBuilder();

        File rootFiles = getExternalFilesDir(null);
        FileInputStream fis = new FileInputStream(new File(rootFiles, "tests_list.txt"));
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String line;

        // A newline is appended after every line, including the last; the JSON parser ignores this
        // whitespace.
        while ((line = br.readLine()) != null) {
            text.append(line);
            text.append('\n');
        }
        // Closing the reader also closes the FileInputStream under it.
        br.close();

        return text.toString();
    }

    private void saveLoadedTestsList(String result) throws IOException {

        // The plain Gson parse reads every field. The second Gson, built with
        // excludeFieldsWithoutExposeAnnotation, writes back only fields marked with Expose.
        Wrapper wrapper = new Gson().fromJson(result, Wrapper.class);

        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        File rootFiles = getExternalFilesDir(null);
        // Creates the external files directory if needed before the list and test files are
        // written into it.
        rootFiles.mkdirs();

        FileOutputStream fos = new FileOutputStream(new File(rootFiles, "tests_list.txt"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
        bw.write(gson.toJson(wrapper));
        bw.flush();
        bw.close();
        fos.close();

        // Writes one file per test, for example test_42.txt for id 42, and copies the wrapper's
        // URL prefix into each test so the file is complete on its own.
        for (Test test : wrapper.getTests()) {
            String desttest = String.format("test_%1$s.txt", String.valueOf(test.getId()));

            FileOutputStream fosT = new FileOutputStream(new File(rootFiles, desttest));
            BufferedWriter bwT = new BufferedWriter(new OutputStreamWriter(fosT));
            test.setURL_PREFIX(wrapper.getURL_PREFIX());
            bwT.write(gson.toJson(test));
            bwT.flush();
            bwT.close();
            fosT.close();
        }
    }

    /**
     * Returns the "updated" long from the check endpoint, or 0 when the key is absent or the
     * request throws.
     */
    private long getDataUpdated() {

        long value = 0;

        String url = getCheckTestsUrl();

        try {
            value = HttpHelper.getJsonObject(this, url).optLong("updated", 0);
            Log.e("data updated", "response success");
        } catch (ExecutionException e) {
            e.printStackTrace();
            Log.e("data updated", "response null");
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("data updated", "response null");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("data updated", "response Exception " + e.getMessage());
            // Other exceptions also send the tests-list failure broadcast here, while the method
            // still returns 0 to its caller.
            Intent finish = new Intent(BROADCAST_FINISH_E_TESTS_LIST);
            sendBroadcast(finish);
        }

        return value;
    }

    private void parseTestsList(String jsonString) throws JSONException {

        List<com.velmeto.app.models.Test> tests = new ArrayList<>();

        // getString and getJSONArray throw JSONException if URL_PREFIX, categories or tests is
        // missing, and that aborts the whole parse.
        JSONObject jSonObject = new JSONObject(jsonString);

        String url_prefix = jSonObject.getString("URL_PREFIX");

        List<Category> categories = new ArrayList<>();

        JSONArray jsonArrayCat = jSonObject.getJSONArray("categories");

        // A synthetic all-tests category, with AppF.ALL_TESTS_INDEX as its id, is always placed
        // first, ahead of the server categories.
        Category category_all = new Category();
        category_all.setId(AppF.ALL_TESTS_INDEX);
        category_all.setName(getResources().getString(R.string.all_tests));
        categories.add(category_all);

        int i;
        for (i = 0; i < jsonArrayCat.length(); i++) {
            JSONObject jsonObjectC = jsonArrayCat.getJSONObject(i);
            Category category = new Category();
            category.setId(jsonObjectC.getInt("id"));
            category.setName(jsonObjectC.getString("name"));

            // Only categories whose "lang" equals the app's lang resource are kept.
            if (getResources().getString(R.string.lang).equals(jsonObjectC.getString("lang"))) {
                categories.add(category);
            }
        }

        DataRepository.getInstance().setCategories(categories);

        JSONArray jsonArray = jSonObject.getJSONArray("tests");

        for (i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // Each test is built and its read flag looked up before the language filter, so tests
            // in other languages are also constructed and then dropped.
            com.velmeto.app.models.Test test = new com.velmeto.app.models.Test(jsonObject, url_prefix);
            test.isRead = DataRepository.getInstance().isReadTest(this, test.getId());

            if (getResources().getString(R.string.lang).equals(jsonObject.getString("lang"))) {
                tests.add(test);
            }
        }

        // Sorts in descending timestamp order, newest first, because the comparator compares rhs
        // to lhs.
        Collections.sort(tests, new Comparator<com.velmeto.app.models.Test>() {
            @Override
            public int compare(com.velmeto.app.models.Test lhs, com.velmeto.app.models.Test rhs) {
                return rhs.getTimestamp().compareTo(lhs.getTimestamp());
            }
        });

        DataRepository.getInstance().setTests(tests);
        // The loaded flag is set last, after both categories and tests are in the repository.
        DataRepository.getInstance().setLoaded(true);
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255; for example, byte -1
                // becomes 255, written "ff". Byte 10 becomes "a" and is then padded to "0a", so
                // the result always has two hex digits per byte, 32 characters in all.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returned only when MD5 is unavailable; URLs then carry an empty hash.
        return "";
    }

    public boolean unzip(String archive, String dest) {

        // UnzipUtil does the extraction; the archive is deleted only when it reports success, so a
        // failed archive stays on disk.
        UnzipUtil unzipper = new UnzipUtil(archive, dest);

        boolean unzipped = unzipper.unzip();

        if (unzipped) {
            File file = new File(archive);
            file.delete();
        }
        return unzipped;
    }

    /**
     * Waits for the archive, so that it is saved and unzipped on this service's thread before the
     * next intent is handled and before the service stops.
     */
    public void getArchive(final Integer testId) {
        String url = getArchiveUrl(testId);

        this.testId = testId;

        // The future serves as both listener and error listener, and future.get below blocks until
        // Volley delivers one of them.
        RequestFuture<byte[]> future = RequestFuture.newFuture();
        request = new InputStreamVolleyRequest(Request.Method.GET, url,
                future, future, null);
        // A new queue is created for each archive and stopped once the result has been handled.
        RequestQueue mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack());
        mRequestQueue.add(request);
        try {
            onResponse(future.get());
        } catch (ExecutionException e) {
            // The cause of the ExecutionException is cast to VolleyError and passed on as the
            // download error.
            onErrorResponse((VolleyError) e.getCause());
        } catch (InterruptedException e) {
            onErrorResponse(new VolleyError(e));
        }
        mRequestQueue.stop();
    }


    @Override
    public void onResponse(byte[] response) {

        if (response != null) {
            try {
                InputStream input = new ByteArrayInputStream(response);

                // The zip is named after testId in the external cache directory, for example 7.zip
                // for id 7, and is unzipped into that same directory.
                File file = new File(getExternalCacheDir(), this.testId + ".zip");

                BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));

                byte data[] = new byte[1024];

                long total = 0;

                int count;

                // Copies the downloaded bytes to the file in 1024-byte chunks until read returns
                // -1.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();

                output.close();
                input.close();

                // The success or failure broadcast depends on the unzip result, not only on the
                // download.
                boolean isUnzip = unzip(file.getAbsolutePath(), getExternalCacheDir().getAbsolutePath());

                if (isUnzip) {
                    Log.e("DataService", "unzip file success ");
                    Intent finish = new Intent(BROADCAST_FINISH_S_TEST_ARCHIVE);
                    sendBroadcast(finish);
                } else {
                    Log.e("DataService", "unzip file error");
                    Intent finish = new Intent(BROADCAST_FINISH_E_TEST_ARCHIVE);
                    sendBroadcast(finish);
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.e("DataService", "unzip file error IOException");
                Intent finish = new Intent(BROADCAST_FINISH_E_TEST_ARCHIVE);
                sendBroadcast(finish);
            }catch (Exception e) {
                e.printStackTrace();
                Log.e("DataService", "unzip file error Exception");
                Intent finish = new Intent(BROADCAST_FINISH_E_TEST_ARCHIVE);
                sendBroadcast(finish);
            }

        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any download error, including an interrupted wait, ends in the archive failure
        // broadcast.
        Log.e("KEY_ERROR", "UNABLE TO DOWNLOAD FILE. ERROR:: " + error.getMessage());
        Intent finish = new Intent(BROADCAST_FINISH_E_TEST_ARCHIVE);
        sendBroadcast(finish);
    }
}
