package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image file in an ImageView, decoded off the main thread:
 * with(context).load("file:///path").prepare().cachePolicy(...).into(view, callback).
 */
public class ImageLoader {
    private static final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * Decoded images by path and target size, about 4 MB.
     */
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final Context context;
    private String path;
    private boolean fit = false;
    private boolean readCache = true;
    private boolean storeCache = true;

    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    /**
     * A file path, with or without the file:// scheme.
     */
    public ImageLoader load(String uri) {
        path = uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
        return this;
    }

    /**
     * Decodes no larger than needed for the target view (or the screen, before the view is laid
     * out), to spare memory.
     */
    public ImageLoader prepare() {
        fit = true;
        return this;
    }

    public ImageLoader cachePolicy(CachePolicy... policies) {
        for (CachePolicy policy : policies) {
            if (policy == CachePolicy.NO_CACHE) readCache = false;
            if (policy == CachePolicy.NO_STORE) storeCache = false;
        }
        return this;
    }

    public void into(final ImageView view, final ImageCallback callback) {
        int size = 0;
        if (fit) {
            size = Math.max(view.getWidth(), view.getHeight());
            if (size == 0) size = context.getResources().getDisplayMetrics().widthPixels;
        }
        final int target = size;
        final String key = path + "@" + target;
        final Handler main = new Handler(Looper.getMainLooper());
        Bitmap cached = readCache ? memoryCache.get(key) : null;
        if (cached != null) {
            view.setImageBitmap(cached);
            if (callback != null) callback.onSuccess();
            return;
        }
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path, target);
                if (bitmap != null && storeCache) {
                    memoryCache.put(key, bitmap);
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                            if (callback != null) callback.onSuccess();
                        } else if (callback != null) {
                            callback.onError();
                        }
                    }
                });
            }
        });
    }

    /**
     * Halves the decoded size while the longer side stays at least target; target 0 decodes the
     * whole image. Returns null when the file cannot be decoded.
     */
    static Bitmap decode(String path, int target) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (target > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int longer = Math.max(options.outWidth, options.outHeight);
            int sample = 1;
            while (longer / (sample * 2) >= target) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
