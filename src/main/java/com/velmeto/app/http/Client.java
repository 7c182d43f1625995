package com.velmeto.app.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.velmeto.app.R;
import com.velmeto.app.audio.entity.AudioCategory;
import com.velmeto.app.audio.entity.AudioWrapper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Builds per-device request URLs and fetches test lists, archives, images and audio lists through
 * Ion. The fetches wait for Ion's answer, which arrives on the main thread, so they run off it; a
 * null from tryGet (a failed request) is a NetworkException for the tests list and its check, an
 * IOException for an archive, and no response for the audio list.
 */
public class Client {

    private static volatile Client instance;

    /**
     * Double-checked locking: volatile makes other threads see a fully built Client. Only the
     * first context passed is kept; later ones are ignored.
     */
    public static Client getInstance(Context context) {
        if (instance == null) {
            synchronized (Client.class) {
                if (instance == null) {
                    instance = new Client(context);
                }
            }
        }
        return instance;
    }

    /**
     * Client context
     */
    private Context context;

    /**
     * Client constructor
     */
    private Client(Context context) {
        this.context = context;
    }

    /**
     * Waits for Ion's answer; after a failed request tryGet gives null.
     */
    private static void await(Future<?> future) {
        try {
            future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    public String getCheckTestsUrl() {
        String device_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The hash is the MD5 of "<device id>.<endpoint>", e.g. device "abc" with endpoint "check"
        // hashes "abc.check". It must use the same endpoint string that appears in the path.
        String hash = md5(device_id+"."+ context.getString(R.string.network_check));

        // Form: <address><device id>/<endpoint>?hash=<hash>.
        return context.getString(R.string.network_address) + device_id + "/" +
                    context.getString(R.string.network_check) + "?hash=" + hash;
    }

    /**
     * Returns the "updated" value of the check response; without a response it throws
     * NetworkException.
     */
    public Long checkTestList() {
        String url = getCheckTestsUrl();
        Future<JsonObject> object = Ion.with(context)
                .load(url)
                .asJsonObject();
        long value = 0;
        await(object);

        if (object.tryGet() != null) {
            value = object.tryGet().get("updated").getAsLong();
        } else {
            throw new NetworkException("The check of the tests list was not answered");
        }
        return value;
    }

    @NonNull
    public String getTestsUrl() {
        String device_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String hash = md5(device_id+"."+ context.getString(R.string.network_test_list));

        return context.getString(R.string.network_address) + device_id + "/" +
                context.getString(R.string.network_test_list) + "?hash=" + hash;
    }
    public String getTestList() {
        String url = getTestsUrl();
        Future<String> object = Ion.with(context)
                .load(url)
                .asString();
        String result = null;
        await(object);

        if (object.tryGet() != null) {
            // Replaces the literal text u0022 with an escaped quote (\") before the list is
            // returned.
            result = object.tryGet().replace("u0022", "\\\"");
        } else {
            throw new NetworkException("The tests list was not sent");
        }
        return result;
    }

    public boolean getArchive(Integer id) throws IOException {
        String targetFileName = context.getExternalCacheDir().getPath() + "/"+id+".zip";
        boolean result;
        String url = getArchiveUrl(id);
        Future<File> file = Ion.with(context)
                .load(url)
                .write(new File(targetFileName));
        await(file);

        if (file.tryGet() != null) {
            result = true;
            unzip(targetFileName);
        } else {
            throw new IOException("The archive of test " + id + " was not downloaded");
        }

        return result;
    }

    @NonNull
    public String getArchiveUrl(Integer id) {
        String device_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String hash = md5(device_id+"."+ context.getString(R.string.network_get_archive));

        // The timestamp is in seconds. The hash covers only the device id and endpoint, not the id
        // or the timestamp.
        return context.getString(R.string.network_address) + device_id + "/" +
                    context.getString(R.string.network_get_archive) + "?id=" + id + "&timestamp=" +
                        (System.currentTimeMillis() / 1000) + "&hash=" + hash;
    }


    /**
     * Unzips an archive into the external cache directory, where the tests read their images, and
     * deletes the archive
     *
     * @param zipFile path of the archive
     * @throws IOException
     */
    public void unzip(String zipFile) throws IOException {
        // Extracts into the external cache directory under each entry's own name, overwriting
        // existing files. An IOException propagates before the archive is deleted.
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry ze = null;
        while ((ze = zin.getNextEntry()) != null) {

            // Entries whose name contains "/" are skipped, so directories and anything inside them
            // are never extracted.
            if (!ze.getName().contains("/")) {
                File file = new File(context.getExternalCacheDir().getPath() + "/" + ze.getName());
                FileOutputStream fileOutput = new FileOutputStream(file);
                long downloadedSize = 0;
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                while ( (bufferLength = zin.read(buffer)) > 0 ) {
                    fileOutput.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                }
                fileOutput.close();
                // Zero-length entries leave no file behind.
                if (downloadedSize == 0) {
                    file.delete();
                }
                zin.closeEntry();
            }
        }
        zin.close();
        File fileToClose = new File(zipFile);
        fileToClose.delete();
    }


    /**
     * Just load image by URL and save it on storage
     * @param url image address
     * @param file_path suffix of the saved file name
     */
    public void getImage(final String url, final String file_path) {
        File imagesFolder = new File (context.getCacheDir().getPath()+"/");
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }
        // The name is "temp" + millis + suffix, e.g. ".jpg" at 1700000000000 gives
        // temp1700000000000.jpg. The download is not awaited.
        final File file = new File (imagesFolder, "temp" + System.currentTimeMillis() + file_path);
        Ion.with(context).load(url)
                .write(file);
    }

    /**
     * MD5 hashing
     * @param s text to hash
     * @return lowercase hex digest, or an empty string if MD5 is unavailable
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF keeps negative bytes positive: -1 gives "ff". The loop pads 10
                // ("a") to "0a", so the digest is always 32 hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getAudioUrl() {
        String device_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String hash = md5(device_id+"."+ context.getString(R.string.network_audio_list));

        return context.getString(R.string.network_address) + device_id + "/" +
                context.getString(R.string.network_audio_list) + "?hash=" + hash;
    }

    public List<AudioCategory> getAudioList() {
        String url = getAudioUrl();
        Future<String> object = Ion.with(context)
                .load(url)
                .asString();
        List<AudioCategory> list = null;
        await(object);
        String response = object.tryGet();

        // An empty JSON array response yields null, the same as no response.
        if (response != null && !response.equals("[]")) {
            Gson gson = new Gson();
            Log.e("audiolist", response);
            AudioWrapper wrapper = gson.fromJson(response.replace("u0022", "\\\""), AudioWrapper.class);
            list = wrapper.getList(context);
        }
        return list;
    }

    private boolean isConnectedViaWifi() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network at all.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
