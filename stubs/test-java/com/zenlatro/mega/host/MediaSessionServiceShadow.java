// Stand-in for the system's media session service, which Robolectric does not carry: it hands the
// transport controls, media buttons and metadata of a controller to the session made in this process,
// and the session's metadata changes to the controllers' callbacks.
package com.zenlatro.mega.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.view.KeyEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A session made in this process gets a record, as the system's service keeps one: its controller
 * binder passes play, pause, stop, playFromMediaId and media buttons to the session's callback
 * stub, which posts them to the session's callback handler, and answers getMetadata with the
 * session's last setMetadata, which it also hands to each controller callback registered with it.
 * Robolectric's own shadows do the rest.
 */
@Implements(MediaSessionManager.class)
public class MediaSessionServiceShadow extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub cbStub, String tag, Bundle sessionInfo) {
        return new SessionRecord(cbStub);
    }

    private static final class SessionRecord extends ISession.Default {
        private final Binder binder = new Binder();
        private volatile MediaMetadata metadata;
        private final List<ISessionControllerCallback> callbacks = new CopyOnWriteArrayList<>();
        private final ISessionController controller;

        SessionRecord(MediaSession.CallbackStub cb) {
            int pid = Process.myPid();
            int uid = Process.myUid();
            controller = new ISessionController.Default() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }

                @Override
                public void play(String pkg) {
                    cb.onPlay(pkg, pid, uid);
                }

                @Override
                public void playFromMediaId(String pkg, String mediaId, Bundle extras) {
                    cb.onPlayFromMediaId(pkg, pid, uid, mediaId, extras);
                }

                @Override
                public void pause(String pkg) {
                    cb.onPause(pkg, pid, uid);
                }

                @Override
                public void stop(String pkg) {
                    cb.onStop(pkg, pid, uid);
                }

                @Override
                public boolean sendMediaButton(String pkg, KeyEvent event) {
                    cb.onMediaButtonFromController(pkg, pid, uid,
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
                    return true;
                }

                @Override
                public void registerCallback(String pkg, ISessionControllerCallback cb) {
                    callbacks.add(cb);
                }

                @Override
                public MediaMetadata getMetadata() {
                    return metadata;
                }
            };
        }

        @Override
        public ISessionController getController() {
            return controller;
        }

        @Override
        public void setMetadata(MediaMetadata metadata, long duration, String description) {
            this.metadata = metadata;
            for (ISessionControllerCallback cb : callbacks) {
                try {
                    cb.onMetadataChanged(metadata);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** A controller reads the metadata from, and registers its callbacks with, its session's record, as on a device. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController realController;

        @Implementation
        protected MediaMetadata getMetadata() {
            return reflector(ControllerReflector.class, realController).getMetadata();
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            reflector(ControllerReflector.class, realController).registerCallback(callback, handler);
        }
    }

    @ForType(MediaController.class)
    interface ControllerReflector {
        @Direct
        MediaMetadata getMetadata();

        @Direct
        void registerCallback(MediaController.Callback callback, Handler handler);
    }
}
