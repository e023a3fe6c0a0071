package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.service.AndroidAutoService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmObject;

/** Does for the tests and the example what a car host and Android do for the app. */
public class CarHost {
    /**
     * The prefix of every service action the app sends.
     */
    public static final String ACTION = "com.quarotor.king1019.";

    /** Replaces everything stored with these objects. */
    public static void store(RealmObject... objects) {
        // deleteAll means each call replaces whatever earlier tests stored rather than adding to
        // it.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.deleteAll();
            for (RealmObject object : objects) {
                realm.copyToRealm(object);
            }
        });
    }

    public static MediaBrowserCompat connect() {
        AndroidAutoService service = Robolectric.setupService(AndroidAutoService.class);
        ComponentName component = new ComponentName(service, AndroidAutoService.class);
        // Routes bindService for this component to the service's binder, so the browser connects
        // in-process.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(service, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Connection callbacks are posted to the main looper, and idling delivers them.
        idle();
        // Binding counts as a started service here: only what the app sends later is kept.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return browser;
    }

    public static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        // Children arrive on the main looper, so the list fills only once idle has run.
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                children.addAll(items);
            }
        });
        idle();
        // Unsubscribing lets a later call for the same parent load afresh.
        browser.unsubscribe(parentId);
        return children;
    }

    /** The callback that the last service created set on the shared session. */
    public static MediaSessionCompat.Callback sessionCallback() {
        MediaSessionCompat session = BrandedApplication.getContext().getmSession();
        // Reads the support library's private mImpl field, so this breaks if that internal is
        // renamed.
        return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mImpl"), "getCallback");
    }

    /** Checks that the next service intent that went out is for this service and action. */
    public static Intent nextStartedService(Class<?> service, String action) {
        // Each call removes the intent from the queue, so successive checks see the intents in the
        // order they were sent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        assertEquals(ACTION + action, intent.getAction());
        return intent;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
