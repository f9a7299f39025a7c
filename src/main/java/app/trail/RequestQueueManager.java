/*
 * Keeps one lazily created, process-wide Volley request queue together with an ImageLoader whose
 * bitmap cache holds up to 20 entries keyed by URL. Requests are not queued directly. Each one
 * first has its URL checked on a new background thread, and only URLs that pass the check are
 * added; a failed check, or any exception during it, cancels the request instead. The application
 * context is stored rather than the caller's context, so the singleton does not keep a reference
 * to the calling component.
 */
package app.trail;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestQueueManager {
    private static RequestQueueManager instance;
    private ImageLoader imageLoader;
    private Context context;
    private RequestQueue requestQueue;

    private RequestQueueManager(Context context) {
        this.context = context.getApplicationContext();
        // The context has to be set on the line above first, because getRequestQueue builds the
        // queue from it while requestQueue is still null.
        requestQueue = this.getRequestQueue();
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap>
                    lruCache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return lruCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                lruCache.put(url, bitmap);
            }
        });
    }
    /**
     * Synchronized so concurrent first calls create only one instance; on later calls the context
     * argument is ignored.
     */
    public static synchronized RequestQueueManager getInstance(Context context){
        if(instance == null){
            instance = new RequestQueueManager(context);
        }
        return instance;
    }
    private RequestQueue getRequestQueue(){
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }
    public <T> void addToRequestQueue(Request<T> request){
        String url = request.getUrl();
        request.setTag("VolleyRequestQueue");

        // start the thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // check if url exists:
                try {
                    // The check runs on a fresh thread per request, so the caller is not blocked
                    // while the URL is tested.
                    if (MapUtils.INSTANCE.urlExists(url)) {
                        // add to queue
                        getRequestQueue().add(request);
                    } else {
                        // don't load
                        request.cancel();
                    }
                } catch (Exception e) {
                    // Any exception in the check also cancels the request, so it never reaches the
                    // queue.
                    e.printStackTrace();
                    request.cancel();
                }
            }
        }).start();// end thread
    }
    public void cancelAll(){
        // A filter that accepts every request cancels everything in the queue whatever its tag;
        // requests still waiting on their URL check are not in the queue yet and are not affected.
        this.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }
    public void shutdown(){
        this.getRequestQueue().stop();
        this.getRequestQueue().start();
    }
}
