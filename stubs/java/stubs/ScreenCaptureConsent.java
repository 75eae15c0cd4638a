package stubs;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the system's screen-capture consent (the device's dialog, not rebuilt): gives the
 * result Intent of an accepted consent. Its EXTRA_MEDIA_PROJECTION binder carries an
 * IMediaProjection whose asBinder returns that binder and whose other methods return default
 * values, so MediaProjectionManager.getMediaProjection returns a real MediaProjection.
 */
public final class ScreenCaptureConsent {
    private ScreenCaptureConsent() {}

    public static Intent accepted() {
        final Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) return binder;
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
        binder.attachInterface(projection, IMediaProjection.class.getName());
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }
}
