/*
 * The constructor clears static state left over from earlier tests and fixes what the decoder
 * reports. It also creates AudioService and AudioCacheService up front, so their binders are
 * registered before any screen binds. settle repeatedly idles the main looper and delivers the
 * next started intent to its service, which shares the services map with service(). row and
 * contextItem lay out a screen's track list so that a test can reach one row and its long-press
 * menu.
 */
package com.almedor.raydiamond_tetema;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the part of Android's system under Robolectric, which only records the services an app
 * starts and binds: it creates each service once, hands its binder to bindService, delivers the
 * started intents and lets the main looper and the app's worker threads run.
 */
final class AndroidHost {

    /** The actions the screens bind with: none (cache), START and PLAY (audio). */
    private static final String[] BIND_ACTIONS = {null, "com.almedor.raydiamond_tetema.audio.action.START",
            "com.almedor.raydiamond_tetema.audio.action.PLAY"};

    /**
     * The shadow records the intents the app starts and holds the table that bindService answers
     * from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One controller per service class, shared by service() and settle, so a started intent
     * reaches the same instance that was bound.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increases across all services, so every startCommand gets a new start id.
     */
    private int startId;

    AndroidHost() throws ReflectiveOperationException {
        // Robolectric keeps the support library's LocalBroadcastManager and the cache registry from
        // test to test, with the receivers and maps of earlier tests: each host starts afresh.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a new manager.
        instance.set(null, null);
        for (String file : new String[] {"audio_cache.dat", "Audio488406_cache.dat", "Audio488407_cache.dat"}) {
            AudioCacheService.register(file, null);
        }
        // The device's decoder: every source, an asset's file descriptor too, reports two seconds of audio.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // The provider answers for any source name, so no source needs registering; the second
        // argument is the preparation delay, here 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Created now so their binders are registered before a screen calls bindService.
        service(AudioService.class);
        service(AudioCacheService.class);
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = this.services.get(type);
        if (controller == null) {
            // create runs only onCreate; onStartCommand comes later, from settle.
            controller = Robolectric.buildService(type).create();
            this.services.put(type, controller);
            ComponentName name = new ComponentName(this.app, type);
            // onBind is called once, and the one binder it returns is registered for every bind
            // action.
            IBinder binder = controller.get().onBind(new Intent(this.app, type));
            // Robolectric hands a binder to bindService by the intent's action and component.
            for (String action : BIND_ACTIONS) {
                this.shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action).setComponent(name), name, binder);
            }
        }
        // The cast holds because the map is keyed by the service's own class.
        return (T) controller.get();
    }

    /** Runs the app until nothing is left to do, or for at most the given time. */
    void settle(long maxMillis) throws Exception {
        // A wall-clock limit, because the app's worker threads run in real time and not on the
        // looper's clock.
        long end = System.currentTimeMillis() + maxMillis;
        int quietRounds = 0;
        // Ten quiet rounds with a 50 ms sleep each mean at least 500 ms with no started intent
        // before returning, which gives worker threads time to post their results.
        while (System.currentTimeMillis() < end && quietRounds < 10) {
            // Idling can start services, and the intents they start are then handled one per
            // round.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = this.shadowApp.getNextStartedService();
            if (intent == null) {
                quietRounds++;
                Thread.sleep(50);
                continue;
            }
            // Any intent resets the count, bind intents included.
            quietRounds = 0;
            if (isBindIntent(intent)) {
                // Without this a bind intent would also be delivered to the service as a start.
                continue;
            }
            // Every started intent must name its component, or getComponent() returns null and
            // this throws.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type);
            // Flags are 0, and the start id is the next one in the shared count.
            this.services.get(type).withIntent(intent).startCommand(0, ++this.startId);
        }
        // A last idle runs whatever the final round posted, even when the loop ended on the time
        // limit.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row of the screen's track list, laid out as on a 480 x 800 screen. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Exact specs make the list lay out its rows; without a layout,
        // findViewHolderForAdapterPosition has no holder. A row that does not fit in 800 px is not
        // laid out either, so this throws for it.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The item of the given group in a row's context menu, as a long press builds it; null when not offered. */
    static MenuItem contextItem(Activity screen, int position, int group) {
        // The row's createContextMenu fills this builder through its context-menu listener, as a
        // long press would.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item in the group is returned, even if the group has several items.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Robolectric lists the screens' bind intents among the started ones: START and the cache's. */
    private static boolean isBindIntent(Intent intent) {
        // BIND_ACTIONS[1] is START; PLAY intents are not matched, so they are delivered as real
        // starts.
        return BIND_ACTIONS[1].equals(intent.getAction())
                || (intent.getAction() == null && intent.getComponent().getClassName().endsWith(".AudioCacheService"));
    }
}
