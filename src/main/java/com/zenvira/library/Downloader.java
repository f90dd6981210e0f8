/*
 * Keeps a queue of download requests keyed by URL and runs each one on its own background thread,
 * with no more than a set number active at once. Callers add work with requestDownload or
 * requestImage, which append a DownloadRequest and call scheduleDownloads. That method posts
 * start() to the UI thread for waiting requests. Each started DownloadTask either streams a file
 * to a temp path and renames it, or decodes an image and saves it as PNG with an optional square
 * thumbnail. Task threads write status fields on the shared request objects, and pollers read them
 * through getDownloads, isDownloadUpdated and the counters, all of which lock the request list.
 * When a task ends it records success or failure, optionally drops finished requests, and calls
 * scheduleDownloads again so queued requests start as slots free up.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Downloader {

    /**
     * Each request runs this Runnable on a dedicated thread. Results go straight into the request
     * object it was given, which start() passes as the same object held in the list, so pollers
     * see progress without any message passing.
     */
    private class DownloadTask implements Runnable {
        private Context context;
        private DownloadRequest request;

        public DownloadTask(Context ctx, DownloadRequest req) {
            this.context = ctx;
            this.request = req;
        }

        /**
         * Streams the response body to saveToFile plus ".temp" and renames the file to saveToFile
         * once the stream ends. It returns null on success or a message on failure. A partial wake
         * lock is taken only when the app holds WAKE_LOCK permission, and the finally block
         * releases it on every exit, including the early returns.
         */
        private String downloadFile() {
            String error = null;
            PowerManager.WakeLock wl = null;
            if (context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED){
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                wl.acquire();
            }

            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection con = null;
            try {
                // Installs the shared cookieManager as the process-wide cookie handler, so cookies
                // set by one download are sent with later ones until cleanupCookies empties the
                // store.
                CookieHandler.setDefault(cookieManager);

                URL url = new URL(request.url);

                // Credentials embedded in the URL are moved out of it and handed to an
                // Authenticator instead. For user info u:p on port 8080, the rebuilt URL keeps the
                // protocol, the host, :8080 and getFile(), which is the path plus query; any
                // fragment is dropped.
                String userinfo = url.getUserInfo();
                if(userinfo != null && userinfo.length() > 0) {
                    // rebuild the URL without the user info, keeping any explicit port
                    url = new URL(url.getProtocol()+"://" + url.getHost()
                            + (url.getPort() != -1 ? ":" + url.getPort() : "")
                            + url.getFile());
                    Log.d(TAG, "Created New URL: [" + url.toString() + "] with user info");
                    int pos = userinfo.indexOf(":");
                    // User info with no colon, or with the colon first, installs no Authenticator,
                    // so the request goes out without credentials. Both parts are URL-decoded, so
                    // %40 becomes @.
                    if(pos > 0) {
                        final String username = URLDecoder.decode(userinfo.substring(0,pos), "UTF-8");
                        final String password = URLDecoder.decode(userinfo.substring(pos+1), "UTF-8");
                        final String host = url.getHost();
                        // With no explicit port the protocol default is used (80 for http, 443 for
                        // https), so it can match getRequestingPort.
                        final int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                        // setDefault replaces the handler for the whole process, so a later
                        // download with its own user info replaces this one.
                        Authenticator.setDefault(new Authenticator() {
                            int tries = 0;

                            @Override
                            protected PasswordAuthentication getPasswordAuthentication() {
                                // Credentials are offered only once per authenticator, and only to
                                // the URL's own server. Wrong credentials then end with a non-200
                                // status instead of the connection asking again and again.
                                if(tries > 0 || !host.equals(getRequestingHost()) || port != getRequestingPort()) return null;
                                tries++;

                                Log.d(TAG, "Authenticator being used for user [" + username + "] try #" + tries);

                                return new PasswordAuthentication(username, password.toCharArray());
                            }
                        });
                    }
                }

                con = (HttpURLConnection) url.openConnection();
                con.connect();

                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength  = 0;
                int status      = con.getResponseCode();

                // Any status other than 200, including other 2xx codes, is a failure. The status
                // is stored in request.code, so run() keeps it instead of replacing it with 1, and
                // the early return still passes through finally.
                if (status != 200) {
                    request.code = status;
                    Log.e(TAG, "Response for URL " + url + " failed with " + request.code);
                    error = "Server returned HTTP " + con.getResponseCode()
                            + " " + con.getResponseMessage();
                   return error;
                } else {
                    // getContentLength gives -1 when the server sends no length, and totalSize
                    // then holds -1; progress is only computed for a positive length.
                    fileLength          = con.getContentLength();
                    request.totalSize   = fileLength;

                    Log.d(TAG, "Server returned: " + con.getResponseCode() + " total size reported: " + fileLength);
                }

                // download the file
                File file = new File(request.saveToFile.concat(".temp"));

                in  = con.getInputStream();
                // The temp file is opened only after a 200 status, so a rejected request creates
                // no file.
                out = new FileOutputStream(file);

                Log.d(TAG, "Created temp file " + file.getPath() + " for download of content length: " + fileLength);

                // Reads in 4096-byte chunks and checks the cancel flag after each read and before
                // writing. A cancel set by resetDownload therefore takes effect on the next chunk:
                // the stream is closed, the temp file is deleted and "User cancelled" is returned.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = in.read(data)) != -1) {

                    if(request.cancel) {
                        if (out != null) out.close();
                        // Nulling the stream keeps finally from closing it a second time.
                        out = null;
                        boolean delfile = file.delete();

                        Log.i(TAG, "User cancelled download. Deleting temp file = " + delfile);

                        error = "User cancelled";
                        return error;
                    }

                    total += count;
                    request.currentSize = total;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                    {
                        // Progress is clamped to 1..99 while streaming, so only run() can mark
                        // 100. For example, 2048 of 4096 bytes gives 50, while 10 of 4096 gives 0
                        // and is raised to 1. total is a long, so total * 100 does not overflow
                        // for large files. updated is set only when the percentage changes, so
                        // pollers are not flagged on every chunk.
                        int newprogress = (int) (total * 100 / fileLength);
                        if(newprogress < 1) newprogress = 1;
                        else if(newprogress > 99) newprogress = 99;
                        if( request.progress != newprogress) {
                            request.progress = newprogress;
                            request.updated = true;
                        }
                    }
                    out.write(data, 0, count);
                }

                // The stream is closed before the length check and the rename, so every written
                // byte has reached the file first.
                if(out != null) out.close();
                out = null;

                // A mismatch between bytes read and bytes on disk is only logged; the download
                // still counts as a success if the rename works.
                if( request.currentSize != file.length()) {
                    Log.w(TAG,"Downloaded file appears corrupt " + request.currentSize + " != " + file.length());
                }

                String tgtPath = file.getPath();
                // Strips the final ".temp" suffix to get back saveToFile. If renameTo returns
                // false, that becomes the error and the temp file stays in place.
                tgtPath = tgtPath.substring(0, tgtPath.lastIndexOf(".temp"));
                Log.d(TAG,"Renaming temp file " + file.getPath() + " to " + tgtPath);
                if(!file.renameTo(new File(tgtPath))) {
                    error = "Failed to rename temp file to " + tgtPath;
                    Log.e(TAG, error);
                } else {
                    Log.d(TAG, "Download of file successful. Filename: " + tgtPath + " Size: " + request.currentSize);
                }
            } catch (Exception e) {
                // Any exception, such as a malformed URL or a network failure mid-stream, becomes
                // the error text through toString(), which includes the exception class name.
                Log.e(TAG, "Exception: " + e.getMessage());
                error = e.toString();
            } finally {
                // Close errors are swallowed so that the wake lock below is still released.
                try {
                    if (out != null) out.close();
                    if (in != null) in.close();
                    if (con != null) con.disconnect();
                } catch (IOException ignored) {
                }

                if (wl != null) wl.release();
            }
            return error;
        }

        /**
         * Fetches the image with the Apache HttpClient, decodes it, and writes it as PNG to
         * saveToFile. It also writes a thumbSize by thumbSize PNG to saveToThumbnail when both are
         * set. Failures go into request.error, and that field is returned; because it starts as
         * "", an untouched field means success to run().
         */
        private String downloadImage() {
            HttpClient httpClient = new DefaultHttpClient();
            try {

                HttpGet httpGet = new HttpGet(request.url);
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();

                // use buffered entity to determine content length
                BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                request.totalSize = bufHttpEntity.getContentLength();
                Log.d(TAG, "Received response for photo with content length: " + request.totalSize);

                if(request.totalSize > 0) {
                    InputStream is = bufHttpEntity.getContent();
                    Bitmap photoBitmap = BitmapFactory.decodeStream(is);

                    if(photoBitmap != null) {
                        File photoFile = new File(request.saveToFile);
                        FileOutputStream photoStream = new FileOutputStream(photoFile);
                        // PNG is lossless, so Android ignores the quality value 60 here.
                        photoBitmap.compress(Bitmap.CompressFormat.PNG, 60, photoStream);
                        photoStream.close();
                        Log.d(TAG, "Saved photo to: "+photoFile.getAbsolutePath());

                        if( request.saveToThumbnail != null && request.saveToThumbnail.length() > 0 && request.thumbSize > 0) {
                            // Scales to a square of thumbSize pixels with filtering, whatever the
                            // photo's aspect ratio. createScaledBitmap can return the source
                            // bitmap itself when the size already matches, so the thumbnail is
                            // recycled only if it is a different object; the photo is recycled
                            // once below.
                            Bitmap thumbBitmap = Bitmap.createScaledBitmap(photoBitmap, request.thumbSize, request.thumbSize, true);
                            if(thumbBitmap != null) {
                                File thumbFile = new File(request.saveToThumbnail);
                                FileOutputStream thumbStream = new FileOutputStream(thumbFile);
                                thumbBitmap.compress(Bitmap.CompressFormat.PNG, 60, thumbStream);
                                thumbStream.close();
                                Log.d(TAG, "Saved thumbnail "+request.thumbSize+"x"+request.thumbSize+" to: " + thumbFile.getAbsolutePath());

                                if(thumbBitmap != photoBitmap) {
                                    thumbBitmap.recycle();
                                }
                            } else request.error = "Failed to create thumbnail photo.";
                        }

                        photoBitmap.recycle();
                    } else request.error = "Failed to retrieve photo.";

                    is.close();
                } else request.error = "Failed to download image.";

            } catch (ClientProtocolException e) {
                request.error = "Error fetching user photo: " + e.getMessage();
            } catch (IOException e) {
                request.error = "Error fetching user photo: " + e.getMessage();
            } catch (Exception e) {
                request.error = "Error fetching user photo: " + e.getMessage();
            }
            // Every exception is caught above, so the connection manager is shut down on every
            // path.
            httpClient.getConnectionManager().shutdown();

            if(request.error != null) {
                Log.e(TAG, request.error);
            }
            return request.error;
        }

        /**
         * Runs on the task's thread. It performs one kind of download, records the outcome on the
         * request, optionally prunes finished requests and then schedules more, so each download
         * that ends can start the next waiting one.
         */
        @Override
        public void run() {

            String error = null;

            if(!request.fetchPhoto) {
                error = downloadFile();
            } else {
                error = downloadImage();
            }

            // Null and empty both mean success, because downloadImage returns the request's own
            // error field, which starts empty.
            if (error == null || error.length() == 0) {
                // set progress to 100% and code 200 to indicate success
                request.progress = 100;
                request.code = 200;
                Log.d(TAG, "onPostExecute: Success");

                if(request.notification != null && request.notification.length() > 0)
                    CoreActivity.dispatchCustomEvent(request.notification);

            } else {
                // set error message so that native side knows it failed
                request.error = error;
                // A failure must leave code non-zero so that finished() holds and active() does
                // not. Stored HTTP statuses such as 404 are kept, and a code still at 0 or 200
                // becomes the generic 1.
                if (request.code == 0 || request.code == 200) request.code = 1;
                Log.e(TAG, "onPostExecute: Error: " + request.code);
            }
            request.updated = true;

            // With autoCleanup on, this request and any other finished ones are removed from the
            // list at once. The final state is visible only to pollers that read before this
            // point, and the global updated flag tells them the list changed.
            if (autoCleanup) {
                resetAllFinished();
                updated = true;
            }

            // scheduleDownloads only posts start() calls, so the next download threads are created
            // from the UI thread rather than this one.
            scheduleDownloads();
        }
    }

    /**
     * Holds the state for one URL; its task thread writes it and pollers read it. Before start()
     * it is waiting. It is active while started with code 0, progress below 100, no error and no
     * cancel. It is finished once code is non-zero, error is non-empty or cancel is set. error
     * starts as "" because these checks call error.length().
     */
    private class DownloadRequest {

        private DownloadTask task = null;
        public String url;
        public String saveToFile;
        public String saveToThumbnail;
        public String notification;
        public String tempFilename;
        public String error = "";
        public int code= 0;
        public long totalSize = 0;
        public long currentSize = 0;
        public int progress = 0;
        public boolean updated = false;
        public boolean started = false;
        public boolean fetchPhoto = false;
        public int thumbSize = 0;
        public boolean cancel = false;

        /**
         * Called on the UI thread from scheduleDownloads. The started guard means a request posted
         * twice, for example by two scheduleDownloads calls before the first start() ran, still
         * gets only one thread. Setting started makes waiting() false, and progress 1 marks the
         * request as begun. Priority 3 is below the normal thread priority of 5.
         */
        void start() {
            if(!started) {
                Log.d(TAG, "Starting new download of " + url);
                started = true;
                code = 0;
                progress = 1;
                task = new DownloadTask(mContext, this);
                Thread dl = new Thread(task);
                dl.setPriority(3);
                dl.start();
                updated = true;
            } else {
                Log.e(TAG,"Attempted re-download of "+url);
            }
        }

        boolean active() {
            return started && progress < 100 && code == 0 && error.length() == 0 && cancel == false;
        }

        boolean waiting() {
            return started == false && code == 0 && error.length() == 0 && cancel == false;
        }

        boolean finished() {
            return code != 0 || error.length() > 0 || cancel == true;
        }
    }

    /**
     * Serves both as the Context for tasks and as the Activity that posts start() to the UI
     * thread.
     */
    private Activity mContext;
    /**
     * Upper bound on active requests; setMaxTransfers keeps it at 1 or more.
     */
    private int mMaxTransfers = 2;
    /**
     * List-level change flag, set when requests are added or removed, and read and cleared by
     * isDownloadUpdated. It is separate from each request's own updated flag.
     */
    private boolean updated = false;
    private CookieManager cookieManager = new CookieManager();
    public boolean autoCleanup = false;
    public String downloadDir;

    private static String TAG = "Downloader";

    /**
     * Each add, remove, lookup and iteration on this list holds its monitor, because task threads
     * and callers use it at the same time.
     */
    private ArrayList<DownloadRequest> downloadRequests = new ArrayList<DownloadRequest>();

    public Downloader(Activity context) {
        this.mContext = context;

        // Defaults to a hidden .Downloads folder at the root of external storage, ending with a
        // separator so a file name can be appended.
        downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separatorChar
                + ".Downloads"
                + File.separatorChar;
    }

    /**
     * True when at least one request is active; queued requests that have not started do not
     * count.
     */
    public boolean isDownloading() {
        Log.d(TAG,"Java::isDownloading");

        synchronized (downloadRequests) {
            for(DownloadRequest req : downloadRequests) {
                if(req.active())
                    return true;
            }
        }

        return false;
    }

    public void setMaxTransfers(int maxTransfers) {
        this.mMaxTransfers = maxTransfers > 0 ? maxTransfers : 1;
    }

    /**
     * Starts waiting requests until the active count reaches mMaxTransfers. For example, with max
     * 2, one active and three waiting, one start() is posted and the loop breaks because 1 + 1
     * reaches 2. start() runs later on the UI thread, so a posted request still counts as waiting
     * until then.
     */
    public void scheduleDownloads() {

        int total_active = getTotalActiveDownloads();
        int total_waiting = getTotalWaitingDownloads();

        if (total_active >= mMaxTransfers) {
            Log.d(TAG,"Waiting for active downloads to finish (Active: "+total_active+" Max: "+mMaxTransfers+" Waiting: "+total_waiting+")");
            return;
        } else {
            Log.d(TAG,"Scheduling next batch of downloads (Active: "+total_active+" Max: "+mMaxTransfers+" Waiting: "+total_waiting+")");
        }

        int started = 0;

        synchronized (downloadRequests) {
            for(final DownloadRequest request : downloadRequests) {
                if (!request.waiting()) continue;

                Log.d(TAG, "Start new async request for "+request.url);
                // runOnUiThread runs the Runnable at once when already on the UI thread and queues
                // it otherwise. If start() throws, the request gets a non-zero code, so it no
                // longer counts as waiting and is not posted again.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            request.start();
                        } catch (Exception e) {
                            Log.e(TAG,"Java::Exception DownloadTask: " + e.getMessage());
                            if(request.code == 0 || request.code == 200) request.code = 1;
                            request.error = e.getMessage();
                            request.task = null;
                        }
                    }
                });

                started++;
                if (total_active + started >= mMaxTransfers) break;
            }
        }

        Log.d(TAG,"Started "+started+" download(s)");
    }

    public int getTotalActiveDownloads() {
        synchronized (downloadRequests) {
            int total = 0;
            for (DownloadRequest req : downloadRequests) {
                if (req.active()) total++;
            }
            return total;
        }
    }

    public int getTotalWaitingDownloads() {
        synchronized (downloadRequests) {
            int total = 0;
            for (DownloadRequest req : downloadRequests) {
                if (req.waiting()) total++;
            }
            return total;
        }
    }

    /**
     * When the list itself changed, returns true and clears the global flag. Otherwise it reports
     * whether any single request changed, without clearing those per-request flags; getDownloads
     * or clearDownloadUpdated reset them.
     */
    public boolean isDownloadUpdated() {
        if( updated==false ) {
            synchronized (downloadRequests) {
                for (DownloadRequest req : downloadRequests) {
                    if (req.updated) {
                        Log.d(TAG, "Java::isDownloadUpdated - YES");
                        return true;
                    }
                }
            }
            return false;
        }
        updated = false;
        return true;
    }

    public void clearDownloadUpdated() {
        Log.d(TAG,"Java::clearDownloadUpdated");
        updated = false;

        synchronized (downloadRequests) {
            for (DownloadRequest req : downloadRequests) {
                if (req.updated == true) req.updated = false;
            }
        }
    }

    /**
     * Builds one line per request as code,progress,updated,url; a running request at 45% reads
     * 0,45,1 followed by its URL. Reading clears each request's updated flag, so the 1 appears
     * only in the first listing after a change.
     */
    public String getDownloads() {
        Log.d(TAG,"Java::getDownloads");
        String list = "";
        synchronized (downloadRequests) {
            for (DownloadRequest req : downloadRequests) {
                int updated = req.updated ? 1 : 0;
                list += req.code + "," + req.progress + "," + updated + "," + req.url +"\n";
                req.updated = false;
            }
        }
        Log.d(TAG,"Java::getDownloads done - "+list);
        return list;
    }

    /**
     * Returns the first request whose URL equals the argument exactly; a null argument throws
     * NullPointerException.
     */
    public DownloadRequest getDownload(String url) {
        synchronized (downloadRequests) {
            for (DownloadRequest req : downloadRequests) {
                if (url.equals(req.url)) return req;
            }
        }
        return null;
    }

    public void requestDownload(String url, String toFile) {
        requestDownload(url,toFile,"");
    }

    /**
     * A URL already in the list is not queued again, whatever its state, even when finished;
     * resetDownload or resetAllFinished must remove it first. The list lock is released before
     * scheduleDownloads, which takes the lock itself.
     */
    public void requestDownload(String url, String toFile, String notification) {

        DownloadRequest req = getDownload(url);
        if( req!=null ) {
            Log.d(TAG,"Java::requestDownload already issued");
        } else {
            Log.d(TAG, "Java::requestDownload "+url+" to "+toFile);
            req = new DownloadRequest();
            req.url = url;
            req.saveToFile = toFile;
            req.notification = notification;
            synchronized (downloadRequests) {
                downloadRequests.add(req);
            }
            scheduleDownloads();
            updated = true;
        }
    }

    public void resetDownload(String url) {
        Log.d(TAG,"Java::resetDownload removing download "+url);
        synchronized (downloadRequests) {
            // getDownload locks the same list again, which Java monitors allow because they are
            // reentrant. Holding the lock across lookup and removal keeps another thread from
            // removing the request in between.
            DownloadRequest req = getDownload(url);
            if(req==null) {
                Log.w(TAG,"Java::resetDownload failed to find request for "+url);
                return;
            }
            // A started request's thread keeps its own reference, sees the flag, and deletes its
            // temp file after removal. A request whose start() is still queued gets the flag too,
            // so its thread stops at the first chunk.
            req.cancel = true;
            Log.d(TAG,"Java::resetDownload marked as cancelled for "+url);
            downloadRequests.remove(req);
        }
        updated = true;
    }

    /**
     * Removes every finished request, whether successful, failed or cancelled, and keeps waiting
     * and active ones. waiting holds the list size taken before removal.
     */
    public void resetAllFinished() {
        Log.d(TAG,"Java::resetAllFinished resetting finished downloads");
        int reset = 0;
        int waiting = 0;

        synchronized (downloadRequests) {
            waiting = downloadRequests.size();
            Iterator<DownloadRequest> it = downloadRequests.iterator();
            while(it.hasNext()) {
                DownloadRequest req = it.next();
                if ( req.finished() ) {
                    reset++;
                    it.remove();
                }
            }

        }
        Log.d(TAG,"Java::resetAllFinished reset "+reset+" downloads leaving "+waiting);
    }

    public void requestImage(String url, String toFile, String toThumb, int thumbSize) {
        requestImage(url,toFile,toThumb,thumbSize,"");
    }

    /**
     * Uses the same de-duplication as requestDownload, but sets fetchPhoto so the task takes the
     * image path. A thumbSize of 0 or an empty toThumb skips the thumbnail.
     */
    public void requestImage(String url, String toFile, String toThumb, int thumbSize, String notification) {

        DownloadRequest req = getDownload(url);
        if( req!=null ) {
            Log.d(TAG,"Java::requestImage already issued");
        } else {
            Log.d(TAG, "Java::requestImage "+url+" to "+toFile);

            req = new DownloadRequest();
            req.url = url;
            req.saveToFile = toFile;
            req.fetchPhoto = true;
            req.saveToThumbnail = toThumb;
            req.thumbSize = thumbSize;
            req.notification = notification;
            synchronized (downloadRequests) {
                downloadRequests.add(req);
            }
            scheduleDownloads();
        }
    }

    /**
     * Empties the shared cookie store that downloads install as the default handler, so later
     * downloads start with no stored cookies.
     */
    public void cleanupCookies() {

        int total = cookieManager.getCookieStore().getCookies().size();
        if( total > 0 ) {
            Log.i(TAG, "Deleting "+total+" cookies");
            cookieManager.getCookieStore().removeAll();
        } else {
            Log.d(TAG,"No cookies to delete");
        }
    }
}
