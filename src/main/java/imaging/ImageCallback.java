package imaging;

/**
 * Told on the main thread whether ImageLoader.into could show the image.
 */
public interface ImageCallback {
    void onSuccess();

    void onError();
}
