/*
 * Loads images for a path through a three-stage chain built in the constructor: an in-memory map
 * of soft references, then files in the app cache directory, then an HTTP download decoded at
 * reduced size. A call to load walks down the chain. The disk and network stages only queue the
 * request and return the placeholder at once, and their worker threads later deliver the image to
 * the LoadCallback. Each stage is the result listener of the stage below it, so a downloaded image
 * flows back up, is written to disk and is then stored in memory. init must run before load
 * because it sets the context and placeholder and starts the workers, and clear stops them.
 */
package com.ixrario.aqnet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {

    private static String TAG = "ImageLoader";

    /**
     * Supplies the value added as the token query parameter to download URLs; provide is called on
     * a background thread started by refreshToken.
     */
    public static interface TokenProvider {
        public String provide();
    }

    /**
     * Tells a callback where an image came from: MEMORY is reported synchronously inside load, the
     * other values from worker threads, and ERROR always comes with the placeholder.
     */
    public static enum LoadSource {
        MEMORY, CACHE, DONWLOAD, ERROR
    }

    /**
     * Receives the image for a path; it may run on the caller's thread or on a worker thread, so
     * implementations must not assume either.
     */
    public static interface LoadCallback {

        void onLoaded(LoadSource source, String path, Drawable image);

    }

    /**
     * Channel through which a lower stage hands a loaded result upward; the workers here pass a
     * Drawable, and the disk stage also accepts an InputStream.
     */
    public static interface ResultListener {

        public void onResult(String path, Object result);

    }

    /**
     * One link in the chain; the constructor makes this loader the listener of next, so results
     * produced by next arrive in this loader's onResult.
     */
    public class BaseLoader implements ResultListener {

        protected Context context;
        protected BaseLoader next;
        protected ResultListener listener;

        public BaseLoader(BaseLoader next) {
            this.next = next;
            if (this.next != null) {
                this.next.setListener(this);
            }
        }

        /**
         * End of the chain: returns the placeholder without loading anything, so the asynchronous
         * stages use it as their immediate return value.
         */
        public Drawable load(String path, LoadCallback callback) {
            return placeholder;
        }

        /**
         * Propagates down the chain, and subclasses call this before stopping their own threads.
         */
        public void clear() {
            if (next != null) {
                next.clear();
            }
        }

        /**
         * Hands the same context to this stage and every stage below it, so each can reach
         * resources.
         */
        public void init(Context context) {
            this.context = context;
            if (next != null) {
                next.init(context);
            }
        }

        public void setListener(ResultListener listener) {
            this.listener = listener;
        }

        /**
         * Forwards a result to the stage above; the topmost stage has no listener, so forwarding
         * stops there.
         */
        @Override
        public void onResult(String path, Object result) {
            ResultListener listener = getListener();
            if (listener != null) {
                listener.onResult(path, result);
            }
        }

        public ResultListener getListener() {
            return listener;
        }

    }

    /**
     * First stage, answering from a map of soft references that the garbage collector may clear
     * under memory pressure.
     */
    public class MemoryCacheLoader extends BaseLoader {

        /**
         * Keyed by path; a concurrent map because onResult runs on worker threads while load runs
         * on the caller's thread.
         */
        private Map<String, SoftReference<Drawable>> memoryCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();

        public MemoryCacheLoader(BaseLoader next) {
            super(next);
        }

        /**
         * A hit calls the callback at once with MEMORY and returns the image. A missing key or an
         * already cleared reference counts as a miss and goes to next, whose return value (the
         * placeholder for the asynchronous stages) is returned.
         */
        @Override
        public Drawable load(String path, LoadCallback callback) {
            Drawable drawable = null;
            if (memoryCache.containsKey(path)) {
                drawable = memoryCache.get(path).get();
            }
            if (drawable != null) {
                callback.onLoaded(LoadSource.MEMORY, path, drawable);
            } else {
                if (next != null) {
                    drawable = next.load(path, callback);
                } else {
                    drawable = super.load(path, callback);
                }
            }
            return drawable;
        }

        /**
         * Every image coming back up from the disk or network stage is remembered here before it
         * is forwarded.
         */
        @Override
        public void onResult(String path, Object result) {
            memoryCache.put(path, new SoftReference<Drawable>((Drawable) result));
            super.onResult(path, result);
        }

    }

    /**
     * Second stage, in which a pool of worker threads serves requests in arrival order from files
     * named after the path's hash and hands misses to the network stage.
     */
    public class DiskCacheLoader extends BaseLoader {

        /**
         * One day in milliseconds.
         */
        protected final long maxAge = DateUtils.DAY_IN_MILLIS;
        /**
         * Set on a background thread by initCacheDir, so it stays null for a short time after
         * init; writes are skipped while it is null.
         */
        protected File cacheDir;
        protected List<Thread> threads;
        /**
         * FIFO queue of pending reads, also used as the lock and as the wait/notify monitor shared
         * with the workers.
         */
        protected LinkedList<CacheRequest> requestQueue;

        protected class CacheRequest {

            public String key;
            public LoadCallback callback;

            public CacheRequest(String key, LoadCallback callback) {
                this.key = key;
                this.callback = callback;
            }
        }

        public DiskCacheLoader(BaseLoader next) {
            super(next);
            this.threads = new LinkedList<Thread>();
            requestQueue = new LinkedList<CacheRequest>();
        }

        /**
         * The file name is the hex of path.hashCode() widened to long, so a negative hash is
         * sign-extended: hash 255 gives "ff", and hash -1 gives "ffffffffffffffff". Two paths with
         * equal hashes share one file. Needs the context from init to build the BitmapDrawable.
         */
        protected Drawable readCache(String path) {
            final long key = path.hashCode();
            final File file = new File(cacheDir, Long.toHexString(key));
            Drawable drawable = null;

            if (file.exists() && file.isFile()) {
                try {
                    // A file that does not decode is a miss, so the request goes on to the network.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    drawable = bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
                } catch (java.lang.OutOfMemoryError oom) {
                    // The error is logged and rethrown; as an Error it passes the worker's catch
                    // of Exception, leaves run and ends that worker thread.
                    Log.e("IM", "Load cached file error : " + file.getAbsolutePath());
                    throw oom;
                }
            }
            return drawable;
        }

        /**
         * Always queues the request and returns the placeholder immediately, so the image arrives
         * later through the callback.
         */
        @Override
        public Drawable load(String key, LoadCallback callback) {
            enqueue(key, callback);
            return super.load(key, callback);
        }

        /**
         * Worker loop that waits while the queue is empty, takes one request and then either
         * answers it from disk or passes it to next.
         */
        protected class CacheWorker implements Runnable {
            @Override
            public void run() {
                CacheRequest pending = null;
                try {
                    // Thread.interrupted clears the flag at the end of each pass; an interrupt
                    // during wait instead throws InterruptedException, and either way the worker
                    // ends.
                    do {
                        synchronized (requestQueue) {
                            if (requestQueue.size() == 0) {
                                requestQueue.wait();
                            }
                        }

                        // Checking and polling use two separate synchronized blocks, so another
                        // worker may take the request in between; this second check then yields
                        // null and the loop waits again.
                        synchronized (requestQueue) {
                            if (requestQueue.size() != 0) {
                                pending = requestQueue.poll();
                            } else {
                                pending = null;
                            }
                        }

                        if (pending != null) {
                            try {
                                Drawable drawable = readCache(pending.key);
                                if (drawable != null) {
                                    // A hit goes up to the memory stage first, so later loads are
                                    // served synchronously, and then to the callback with CACHE.
                                    ResultListener listener = getListener();
                                    if (listener != null) {
                                        listener.onResult(pending.key, drawable);
                                    }
                                    pending.callback.onLoaded(LoadSource.CACHE, pending.key, drawable);
                                } else {
                                    // A miss is passed to the network stage, which queues it; it
                                    // is not reported as an error here.
                                    if (next != null) {
                                        next.load(pending.key, pending.callback);
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception other than an Error reports ERROR with the
                                // placeholder.
                                pending.callback.onLoaded(LoadSource.ERROR, pending.key, placeholder);
                            }
                        }
                    } while (!Thread.interrupted());
                } catch (InterruptedException ie) {
                    /* wait for queue fail */
                }
            }
        };

        /**
         * Stops the network stage first through super, then interrupts this stage's workers and
         * forgets them, so a later init starts a fresh set of eight.
         */
        @Override
        public void clear() {
            super.clear();
            for (Thread thread : threads) {
                thread.interrupt();
            }
            threads.clear();
        }

        @Override
        public void init(Context context) {
            // Starts workers only until eight exist, so calling init again without clear adds
            // none.
            super.init(context);
            initCacheDir(context);

            final int threadCount = 8;
            while (threads.size() < threadCount) {
                final Thread thread = new Thread(new CacheWorker());
                // Disk workers run one step above the download workers, which use NORM_PRIORITY -
                // 2.
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                thread.start();
                threads.add(thread);
            }
        }

        /**
         * Writes the bitmap as PNG under the same hash name that readCache opens. Nothing is
         * written while cacheDir is unset or an argument is null, and an IOException is printed
         * and dropped.
         */
        protected void writeBitmap(String path, Bitmap bitmap) {
            if (cacheDir == null || path == null || bitmap == null) {
                return;
            }

            final long key = path.hashCode();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            final File file = new File(cacheDir, Long.toHexString(key));
            FileOutputStream stream = null;

            try {
                stream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies the stream in 1 KB chunks to a file named with an underscore before the hash
         * name, so it is kept apart from the decoded-bitmap file that readCache opens.
         */
        protected void writeStream(String path, InputStream input) {
            if (cacheDir == null || path == null || input == null) {
                return;
            }

            final long key = path.hashCode();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            final File file = new File(cacheDir, "_" + Long.toHexString(key));
            FileOutputStream stream = null;

            try {
                stream = new FileOutputStream(file);
                byte[] bytes = new byte[1024];
                int read = 0;
                while ((read = input.read(bytes)) != -1) {
                    stream.write(bytes, 0, read);
                }
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Results from the network stage are stored before being passed up to the memory stage;
         * other result types are forwarded unchanged.
         */
        @Override
        public void onResult(String path, Object result) {
            if (result instanceof BitmapDrawable) {
                writeBitmap(path, ((BitmapDrawable) result).getBitmap());
            } else if (result instanceof InputStream) {
                writeStream(path, (InputStream) result);
            }
            super.onResult(path, result);
        }

        /**
         * Resolves the directory and purges old files on a new thread, so init returns without
         * touching the file system.
         */
        protected void initCacheDir(final Context context) {
            if (cacheDir == null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // setCacheDir must come first, because cleanCache returns at once while
                        // cacheDir is null.
                        setCacheDir(context);
                        cleanCache();
                    }
                }).start();
            }
        }

        /**
         * notify wakes one waiting worker for each request.
         */
        protected void enqueue(String key, LoadCallback callback) {
            CacheRequest request = new CacheRequest(key, callback);
            synchronized (requestQueue) {
                requestQueue.offer(request);
                requestQueue.notify();
            }
        }

        protected void cleanCache() {
            if (null == cacheDir) {
                return;
            }

            // run() is called directly rather than start(), so the scan runs on the thread that
            // called cleanCache, here the one started by initCacheDir.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.v("StorageLoaderAgent", "Start to clean cache");
                    long size = 0;

                    File[] files = cacheDir.listFiles();
                    if (null != files) {
                        for (File file : files) {
                            // A file is deleted once its modification time is more than maxAge
                            // old: one written 25 hours ago is removed, and one written 23 hours
                            // ago is kept. size adds up the deleted bytes for the log.
                            if (file.lastModified() + maxAge < System.currentTimeMillis()) {
                                size += file.length();
                                file.delete();
                            }
                        }
                    }
                    Log.v("StorageLoaderAgent", "Finished to clean cache " + size);
                }
            }).run();

        }

        protected void setCacheDir(Context context) {
            // The app-private cache directory, which the system may also clear on its own.
            cacheDir = context.getCacheDir();
        }

    }

    /**
     * Last stage, in which eight workers download queued paths and merge all callbacks waiting for
     * the same path into one download.
     */
    public class NetworkLoader extends BaseLoader {

        protected List<Thread> threads;
        protected LinkedList<String> queue;
        /**
         * Callbacks per path not yet served, guarded by the queue lock like the queue itself.
         */
        protected Map<String, LinkedList<LoadCallback>> pendingCallbacks;

        public NetworkLoader(BaseLoader next) {
            super(next);
            this.threads = new LinkedList<Thread>();
            this.queue = new LinkedList<String>();
            this.pendingCallbacks = new HashMap<String, LinkedList<LoadCallback>>();
        }

        /**
         * Picks the larger rounded ratio of image size to requested size, or 1 when both sides
         * fit. For 1600x1200 against 400x400, the height gives 1200/400 = 3 and the width gives
         * 1600/400 = 4, so the result is 4. For 500x300 both ratios round to 1, so there is no
         * reduction.
         */
        protected int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {
                final int heightRatio = Math.round((float) height / (float) reqHeight);
                final int widthRatio = Math.round((float) width / (float) reqWidth);
                inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
            }
            return inSampleSize;
        }

        /**
         * Reads the whole stream into a growing array, then decodes twice: first for bounds only,
         * then with the sample size from calculateSampleSize. Returns null if the bytes are not an
         * image or any exception occurs.
         */
        protected Bitmap decodeStream(InputStream input, int reqWidth, int reqHeight) {
            int offset = 0;
            int read = 0;
            // An empty stream leaves offset at 0, so decoding yields null and downloadImage then
            // throws.
            byte[] image = {};
            byte[] buff = new byte[1024];

            Bitmap bitmap = null;

            try {
                while ((read = input.read(buff)) > -1) {
                    if (read == 0) {
                        continue;
                    }
                    // Grows to twice the needed size: after a first 1024-byte read the array holds
                    // 2048, so a new copy is made only when offset + read exceeds that.
                    if (offset + read > image.length) {
                        final byte[] grow = new byte[(offset + read) * 2];
                        System.arraycopy(image, 0, grow, 0, offset);
                        image = grow;
                    }

                    System.arraycopy(buff, 0, image, offset, read);
                    offset += read;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(image, 0, offset, options);
                options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeByteArray(image, 0, offset, options);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        /**
         * The token, if set, is added as a query parameter. It is whatever the last refreshToken
         * thread stored and is null until that thread finishes. A null bitmap becomes an
         * IOException, so the worker reports ERROR.
         */
        protected Drawable downloadImage(String path) throws IOException {
            final URL url = new URL(path + (token != null ? "?token=" + token : ""));
            final InputStream input = url.openStream();
            final Bitmap bitmap;
            // The stream is closed even when decoding throws.
            try {
                bitmap = decodeStream(input, 400, 400);
            } finally {
                input.close();
            }
            if (bitmap == null) {
                throw new IOException("Not an image: " + path);
            }

            Log.v(TAG, "Remote [image] " + path);
            return new BitmapDrawable(context.getResources(), bitmap);
        }

        /**
         * Queues the path and returns the placeholder; the disk workers reach this on a miss.
         */
        @Override
        public Drawable load(String path, LoadCallback callback) {
            enqueue(path, callback);
            return super.load(path, callback);
        }

        protected class DownloadWorker implements Runnable {
            @Override
            public void run() {
                try {
                    do {
                        synchronized (queue) {
                            if (queue.size() == 0) {
                                queue.wait();
                            }
                        }

                        String pending = null;
                        synchronized (queue) {
                            if (queue.size() != 0) {
                                // enqueue pushes to the head of the queue, so poll serves the most
                                // recently requested path first.
                                pending = queue.poll();
                            }
                        }

                        // Callbacks are taken out together with the path. A path queued twice is
                        // polled twice, but the second poll finds no callbacks and is skipped, so
                        // each gathered group of callbacks shares one download.
                        LinkedList<LoadCallback> callbacks = null;
                        synchronized (queue) {
                            callbacks = pendingCallbacks.get(pending);
                            pendingCallbacks.remove(pending);
                        }

                        if (pending != null && callbacks != null) {
                            try {
                                Drawable drawable = downloadImage(pending);
                                if (drawable != null) {
                                    ResultListener listener = getListener();
                                    if (listener != null) {
                                        // Sent upward before the callbacks run, so the disk and
                                        // memory stages store the image first.
                                        listener.onResult(pending, drawable);
                                    }
                                    for (LoadCallback callback : callbacks) {
                                        callback.onLoaded(LoadSource.DONWLOAD, pending, drawable);
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure, including a response that does not decode, answers
                                // every waiting callback with ERROR and the placeholder.
                                for (LoadCallback callback : callbacks) {
                                    callback.onLoaded(LoadSource.ERROR, pending, placeholder);
                                }
                            }
                        }
                    } while (!Thread.interrupted());
                } catch (InterruptedException ie) {
                    /* wait for queue fail */
                }
            }
        };

        @Override
        public void clear() {
            super.clear();
            for (Thread thread : threads) {
                thread.interrupt();
            }
            threads.clear();
        }

        @Override
        public void init(Context context) {
            // Same pattern as the disk stage: workers are started only until eight exist, and
            // clear empties the list so a later init starts new ones.
            super.init(context);

            final int threadCount = 8;
            while (threads.size() < threadCount) {
                final Thread thread = new Thread(new DownloadWorker());
                thread.setPriority(Thread.NORM_PRIORITY - 2);
                thread.start();

                threads.add(thread);
            }
        }

        /**
         * Adds the callback to the list for the path and pushes the path on every call, even when
         * it is already queued, leaving the workers to skip the duplicates.
         */
        protected void enqueue(String path, LoadCallback callback) {
            synchronized (queue) {
                if (!pendingCallbacks.containsKey(path)) {
                    pendingCallbacks.put(path, new LinkedList<LoadCallback>());
                }
                pendingCallbacks.get(path).add(callback);
                queue.push(path);
                queue.notify();
            }
        }

    }

    private static ImageLoader instance;

    /**
     * Creates the single instance on the first call.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    protected Context context;
    protected BaseLoader loader;
    /**
     * Returned while an image is pending and passed along with ERROR; it is null until init.
     */
    protected Drawable placeholder;
    protected TokenProvider tokenProvider;
    /**
     * Written by the refreshToken thread and read by the download workers.
     */
    protected String token;

    private ImageLoader() {
        // Each constructor makes its stage the listener of the stage passed in, which links
        // results from network to disk to memory.
        loader = new MemoryCacheLoader(new DiskCacheLoader(new NetworkLoader(null)));
    }

    public Drawable load(String path, LoadCallback callback) {
        // A null or empty path, or a null callback, returns the placeholder without touching the
        // chain.
        return path != null && !path.isEmpty() && callback != null ? loader.load(path, callback) : placeholder;
    }

    /**
     * Loads the placeholder before the workers start, and returns this so calls can be chained.
     */
    public ImageLoader init(Context context) {
        this.context = context;
        this.placeholder = context.getResources().getDrawable(R.drawable.ic_launcher);
        loader.init(context);
        return this;
    }

    public void setTokenProvider(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
        // Fetches a token right away in the background.
        refreshToken();
    }

    public void clear() {
        loader.clear();
    }

    /**
     * Does nothing without a provider; otherwise the new token replaces the old one whenever the
     * background call returns.
     */
    public void refreshToken() {
        if (tokenProvider != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    token = tokenProvider.provide();
                }
            }).start();
        }
    }

    public String getToken() {
        return token;
    }

    /**
     * Sets the loaded image on an ImageView held weakly, so a pending load does not keep the view
     * alive.
     */
    public static class ImageViewCallback implements LoadCallback {

        protected Handler handler;
        protected WeakReference<ImageView> imageViewRef;

        public ImageViewCallback(Handler handler, ImageView imageView) {
            this.handler = handler;
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        public void onLoaded(LoadSource source, final String path, final Drawable drawable) {
            final ImageView imageView = imageViewRef.get();
            // The view's tag must equal the path, so a view that was reused for another path in
            // the meantime is left alone.
            if (imageView != null && imageView.getTag() != null && imageView.getTag().equals(path)) {
                // MEMORY arrives synchronously inside load on the caller's thread, so it is set
                // directly; other sources come from worker threads and are posted through the
                // handler.
                if (source == LoadSource.MEMORY) {
                    imageView.setImageDrawable(drawable);
                } else {
                    handler.post(new Runnable() {
                        public void run() {
                            imageView.setImageDrawable(drawable);
                        }
                    });
                }
            }
        }
    }

}
