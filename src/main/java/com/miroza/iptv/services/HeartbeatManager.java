package com.miroza.iptv.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.miroza.iptv.services.models.HeartbeatResponse;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Process-wide singleton that polls the heartbeat endpoint on a background scheduler. Polling
 * pauses on network loss, and results reach listeners on the main thread.
 */
public class HeartbeatManager {
    private static final String TAG = "HeartbeatManager";
    /**
     * Guarded by the class lock taken in getInstance.
     */
    private static HeartbeatManager instance;
    // Two threads: the polling loop holds one for as long as it runs, so one-off heartbeats from
    // triggerImmediateHeartbeat need the other.
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    // Keep listener set synchronized to avoid concurrent modification when adding/removing
    private final Set<Listener> listeners = new HashSet<>();
    private final ApiService api;
    private String deviceUuid;
    private final Context appContext;
    private final android.net.ConnectivityManager connectivityManager;
    private final android.net.ConnectivityManager.NetworkCallback networkCallback;

    // Main thread handler to deliver callbacks (listeners should be UI code)
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    // Single long-running task that performs periodic heartbeats. We run a single
    // background loop that reads the current polling interval each iteration so
    // interval changes are picked up without tearing down the execution
    // infrastructure.
    private volatile java.util.concurrent.Future<?> scheduledTask;
    /**
     * Seconds. The loop reads this before each sleep, so a change lands after the current sleep.
     * For example, switching from 5 to 30 mid-sleep lets the pending 5s sleep finish, then gaps
     * become 30s.
     */
    private volatile int pollingIntervalSeconds = 5; // default polling interval

    /**
     * Set from the moment a request is claimed until its callback, or a failed enqueue, clears it.
     * This keeps at most one heartbeat request outstanding.
     */
    private final java.util.concurrent.atomic.AtomicBoolean inFlight = new java.util.concurrent.atomic.AtomicBoolean(false);

    // When false we avoid running the heartbeat loop and making requests. Start with
    // an assumed available state but verify via ConnectivityManager.
    private volatile boolean networkAvailable = true;
    // Networks reported by onAvailable and not lost since; the device is offline only when none
    // is left.
    private final Set<android.net.Network> availableNetworks = new HashSet<>();

    private HeartbeatManager(Context context) {
        // Application context, so the singleton never holds on to an Activity.
        this.appContext = context.getApplicationContext();
        this.api = ApiClient.getClient().create(ApiService.class);
        // load persisted device uuid if present
        SharedPreferences prefs = appContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Null until setDeviceUuid stores one; start and doHeartbeat do nothing without it.
        this.deviceUuid = prefs.getString("device_uuid", null);
        // register network callback to start/stop heartbeat when connectivity changes
        this.connectivityManager = (android.net.ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Determine initial network availability
        this.networkAvailable = com.miroza.iptv.utils.NetworkUtils.isNetworkAvailable(appContext);
        // Matches any network with internet capability. onAvailable and onLost fire per network,
        // not once per device.
        android.net.NetworkRequest req = new android.net.NetworkRequest.Builder()
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        networkCallback = new android.net.ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(android.net.Network network) {
                Log.d(TAG, "Network available");
                availableNetworks.add(network);
                networkAvailable = true;
                try {
                    // start is idempotent, so repeated onAvailable calls never stack a second
                    // loop.
                    start();
                    // Trigger an immediate heartbeat when network becomes available so UI
                    // is updated without waiting the polling interval.
                    triggerImmediateHeartbeat();
                } catch (Exception e) { Log.w(TAG, "Error starting heartbeat on network available", e); }
            }

            @Override
            public void onLost(android.net.Network network) {
                Log.d(TAG, "Network lost");
                availableNetworks.remove(network);
                if (!availableNetworks.isEmpty()) return;
                networkAvailable = false;
                try {
                    // Cancels with interrupt, ending the loop's sleep. Polling resumes only when
                    // start runs again, as onAvailable does.
                    stop();
                } catch (Exception e) { Log.w(TAG, "Error stopping heartbeat on network lost", e); }
            }
        };
        // A failed registration is only logged; availability then stays at its initial value.
        try {
            if (connectivityManager != null)
                connectivityManager.registerNetworkCallback(req, networkCallback);
        } catch (Exception e) {
            Log.w(TAG, "Failed to register network callback", e);
        }
    }

    /**
     * Only the first caller's context is used; later arguments are ignored.
     */
    public static synchronized HeartbeatManager getInstance(Context context) {
        if (instance == null) instance = new HeartbeatManager(context);
        return instance;
    }

    /** Update and persist the device UUID. */
    public void setDeviceUuid(String uuid) {
        // Does not start polling by itself; call start afterwards. The value is persisted with
        // apply and reloaded by the constructor.
        this.deviceUuid = uuid;
        SharedPreferences prefs = appContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("device_uuid", uuid).apply();
    }

    /**
     * Update the polling interval (in seconds). The running heartbeat loop will
     * pick up the new interval on its next iteration.
     */
    public synchronized void setPollingIntervalSeconds(int seconds) {
        // Zero or negative values are ignored and the previous interval stays.
        if (seconds <= 0) return;
        if (this.pollingIntervalSeconds == seconds) {
            // No change; nothing to update
            Log.d(TAG, "setPollingIntervalSeconds: interval unchanged (" + seconds + "s), skipping");
            return;
        }
        this.pollingIntervalSeconds = seconds;
        Log.d(TAG, "setPollingIntervalSeconds: changed to " + seconds + "s; running loop will pick up the new interval");
    }

    /** Start periodic heartbeat polling (idempotent). Does NOT emit a heartbeat
     * immediately; the first heartbeat will be triggered after the configured
     * polling interval on the background worker thread.
     */
    public synchronized void start() {
        // With no uuid, no loop is submitted. Call start again after setDeviceUuid.
        if (deviceUuid == null || deviceUuid.isEmpty()) {
            Log.w(TAG, "start: deviceUuid missing, not starting heartbeat");
            return;
        }

        // Don't start loop if network is not available
        if (!networkAvailable) {
            Log.d(TAG, "start: network not available, will not start heartbeat loop");
            return;
        }

        // A finished or cancelled task counts as not running, so a fresh loop is submitted.
        if (scheduledTask != null && !scheduledTask.isDone() && !scheduledTask.isCancelled()) {
            // Already running loop; it picks up interval changes by itself
            Log.d(TAG, "start: heartbeat already running");
            return;
        }

        // Submit a single background loop that sleeps for the current polling interval
        // then invokes doHeartbeat. Loop re-reads pollingIntervalSeconds each iteration so
        // changes take effect without restarting the scheduler.
        Runnable loop = () -> {
            try {
                // Initial sleep before first heartbeat
                Thread.sleep(pollingIntervalSeconds * 1000L);
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // With the network down, the loop skips the request but keeps sleeping and
                        // rechecking.
                        if (!networkAvailable) {
                            Log.d(TAG, "heartbeat loop: network unavailable, sleeping until next check");
                        } else {
                            doHeartbeat();
                        }
                    } catch (Exception e) {
                        // log and continue
                        Log.w(TAG, "heartbeat loop iteration error", e);
                    }
                    // Sleep according to current polling interval; next iteration will pick up changes
                    Thread.sleep(pollingIntervalSeconds * 1000L);
                }
            } catch (InterruptedException ie) {
                // Restore interrupted state and exit
                Thread.currentThread().interrupt();
                Log.d(TAG, "heartbeat loop interrupted, exiting");
            }
        };

        scheduledTask = scheduler.submit(loop);
        Log.d(TAG, "start: heartbeat loop submitted with interval=" + pollingIntervalSeconds + "s");
    }

    public synchronized void stop() {
        if (scheduledTask != null) {
            // Interrupts the loop thread. A request already enqueued still completes and notifies
            // listeners.
            scheduledTask.cancel(true);
            scheduledTask = null;
            Log.d(TAG, "stop: heartbeat cancelled");
        }
    }

    // Listener modifications are synchronized using the listeners set monitor
    public void addListener(Listener l) {
        // Set semantics: adding the same listener twice keeps one entry, and removing an unknown
        // one does nothing.
        synchronized (listeners) { listeners.add(l); }
    }

    public void removeListener(Listener l) {
        synchronized (listeners) { listeners.remove(l); }
    }

    private void doHeartbeat() {
        try {
            // Skip network work if connectivity is down
            if (!networkAvailable) {
                Log.d(TAG, "doHeartbeat: network not available, skipping heartbeat request");
                return;
            }

            // Prevent concurrent requests: if a previous request is still running, skip
            if (!inFlight.compareAndSet(false, true)) {
                Log.d(TAG, "doHeartbeat: previous request still in-flight, skipping");
                return;
            }

            if (deviceUuid == null || deviceUuid.isEmpty()) {
                inFlight.set(false);
                return;
            }

            Call<HeartbeatResponse> call = api.getDeviceHeartbeat(deviceUuid);
            call.enqueue(new Callback<HeartbeatResponse>() {
                @Override
                public void onResponse(Call<HeartbeatResponse> call, Response<HeartbeatResponse> response) {
                    try {
                        if (response.isSuccessful() && response.body() != null) {
                            final HeartbeatResponse body = response.body();
                            // deliver notifications on main thread
                            mainHandler.post(() -> notifyListeners(body));
                        } else {
                            // A non-2xx response or an empty body is reported as an error carrying
                            // the HTTP code.
                            mainHandler.post(() -> notifyError(new Exception("Heartbeat failed: " + response.code())));
                        }
                    } finally {
                        // clear in-flight flag after all UI notifications posted
                        inFlight.set(false);
                    }
                }

                @Override
                public void onFailure(Call<HeartbeatResponse> call, Throwable t) {
                    try {
                        mainHandler.post(() -> notifyError(t));
                    } finally {
                        inFlight.set(false);
                    }
                }
            });
        } catch (Exception ex) {
            try {
                mainHandler.post(() -> notifyError(ex));
            } finally {
                inFlight.set(false);
            }
        }
    }

    private void notifyListeners(final HeartbeatResponse body) {
        // Iterate under the listeners lock to avoid concurrent modification
        synchronized (listeners) {
            for (Listener l : listeners) {
                try {
                    l.onHeartbeat(body);
                } catch (Exception ex) {
                    Log.w(TAG, "listener threw", ex);
                }
            }
        }
    }

    private void notifyError(final Throwable t) {
        synchronized (listeners) {
            for (Listener l : listeners) {
                try {
                    l.onError(t);
                } catch (Exception ex) {
                    Log.w(TAG, "listener threw", ex);
                }
            }
        }
    }

    /** Request an immediate one-off heartbeat. Safe to call multiple times. */
    public void triggerImmediateHeartbeat() {
        // Do not run if network is not available
        if (!networkAvailable) return;
        // schedule immediate run on scheduler thread
        scheduler.submit(() -> {
            try {
                doHeartbeat();
            } catch (Exception e) {
                Log.w(TAG, "Immediate heartbeat failed", e);
            }
        });
    }

    public interface Listener {
        /**
         * Both methods are invoked on the main thread.
         */
        void onHeartbeat(HeartbeatResponse response);
        void onError(Throwable t);
    }
}
