/*
 * Runs as a started, foreground client of a weather provider service in another installed app. It
 * binds to that remote service over AIDL, registers a listener under a client token, and requests
 * weather data. Listener callbacks arrive on binder threads and are forwarded as messages to a
 * Handler. There, new data is cached, pushed into WeatherDataObservable and rebroadcast as an
 * update intent. Start intents carry actions that trigger requests, rebinding, rebroadcasts or
 * activity launches, and a request made before the connection exists is retried once after a
 * delay.
 */
package com.brinedor.weather.widget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.brinedor.weather.WeatherDataObservable;
import com.brinedor.weather.com.brinedor.rxkit.RxSchedulers;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.ConnectivityUtils;
import com.brinedor.weather.widget.util.AnalyticsLogger;
import com.brinedor.weather.widget.util.AppInstallUtils;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class WeatherClientService extends Service {
    public static final String actionPrefix = "com.weather.widget.weatherclockwidgetLA";
    /**
     * Public so other components can pass these to startWithAction; handleAction switches on these
     * exact strings, so changing a value changes which intents reach each branch.
     */
    public static final String requestWeatherDataAction = "com.weather.widget.weatherclockwidgetLAservice.REQUEST_WEATHER_DAT";
    public static final String bindRemoteServiceAction = "com.weather.widget.weatherclockwidgetLAservice.BIND_REMOTE_SERVICE";
    private static final String logTag = "WeatherClientService";

    /**
     * Message codes for ServiceHandler; dataListener sends them from binder threads so that their
     * handling runs on the handler's looper instead.
     */
    private static final int MSG_LOAD_DATA = 0;
    private static final int MSG_CONFIG_CHANGED = 1;
    private static final int MSG_REQUEST_ERROR = 2;
    private static final int MSG_LOAD_PAGER = 3;

    /**
     * Used only by the pre-Jelly-Bean-MR2 branch of onCreate, which calls startForeground with an
     * empty Notification.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * Null until onServiceConnected and reset to null on disconnect, so every use checks it first.
     */
    private IWeatherProviderService provider;
    /**
     * Identifies this client in join, leave, requestData and the listener calls; it is read in
     * onCreate before bindProvider, so the connection callbacks see it set.
     */
    private IBinder clientToken;
    /**
     * Turns true as soon as bindService is called, before the connection actually arrives.
     */
    private boolean isBound = false;
    private boolean isReady = false;

    private BroadcastReceiver screenReceiver;
    /**
     * Most recent non-null data, kept so a type 0 config change can rebroadcast it without asking
     * the provider again.
     */
    private WeatherSetModel lastWeatherData;
    /**
     * Built during construction, so it uses the looper of the thread that creates the service;
     * messages posted here run one at a time on that thread.
     */
    private ServiceHandler handler = new ServiceHandler(Looper.myLooper());
    /**
     * Holds every subscription made by subscribeWeatherData; all are released together in
     * onDestroy.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Callback object handed to the provider; its methods run on binder threads, so the ones that
     * act only post a message and leave the work to ServiceHandler.
     */
    private IWeatherDataListener dataListener = new IWeatherDataListener.Stub() {
        @Override
        public void onWeatherConfigSettingChanged(final WeatherConfig config, final int type) throws RemoteException {
            // arg1 carries the change type that handleConfigMessage switches on; obj carries the
            // new config.
            handler.obtainMessage(MSG_CONFIG_CHANGED, type, 0, config).sendToTarget();
        }

        @Override
        public void onLoadWeatherPager(WeatherPager pagerModel) throws RemoteException {
            Log.e(logTag, "onLoadWeatherPager: " + pagerModel);
        }

        @Override
        public void onLoadWeatherData(WeatherSetModel data) throws RemoteException {
            Log.e(logTag, "onLoadWeatherData: ");
            handler.obtainMessage(MSG_LOAD_DATA, 0, 0, data).sendToTarget();
        }

        @Override
        public void onRequestError(final int code) throws RemoteException {
            Log.e(logTag, "onRequestError: " + code);
            // The error code travels in arg1 to handleRequestError.
            handler.obtainMessage(MSG_REQUEST_ERROR, code, 0).sendToTarget();
        }

        @Override
        public void onLoadedData(int pageIndex, String weatherJson) throws RemoteException {

        }
    };
    /**
     * Connection to the provider's remote service; Android runs both callbacks on the main thread.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(logTag, "onServiceConnected: ");

            // asInterface wraps the raw binder in a proxy for cross-process calls.
            provider = IWeatherProviderService.Stub.asInterface(service);
            try {
                // Config and the minimum supported version are stored in App before the listener
                // is registered, so they are in place before any data can arrive through it.
                App.getInstance().setWeatherConfig(provider.requestWeatherConfig());
                App.getInstance().setSupportMiniVersion(provider.getSupportMiniVersion());
                // Registration comes before requestData because the reply reaches this service
                // only through dataListener; a RemoteException at any step skips the rest but
                // leaves provider set.
                registerListener();
                provider.requestData(clientToken);
            } catch (RemoteException e) {
                Log.e(logTag, "onServiceConnected: error:" + e.getMessage());
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(logTag, "onServiceDisconnected: ");

            if (provider != null) {
                try {
                    provider.leave(clientToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Clearing both fields makes isConnected false, so requests go back to the
            // delayed-retry or rebind paths until a new connection arrives.
            provider = null;
            isBound = false;
            // Rebinds only when the main app is installed and the network is up; otherwise the
            // service stays unbound until a later action binds it.
            if(isBindable()) {
                bindProvider();
            }
        }

    };

    /**
     * Starts the service with the given action so that handleAction runs on it; exceptions from
     * startService are printed and swallowed, so callers do not see them.
     */
    public static void startWithAction(Context context, String action) {
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            intent.setAction(action);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts without an action; handleAction ignores a null action, so this only makes sure the
     * service is running.
     */
    public static void start(Context context) {
        try {
            context.startService(new Intent(context, WeatherClientService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void stop(Context context) {
        try {
            context.stopService(new Intent(context, WeatherClientService.class));
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // clientToken must be set before bindProvider because the connection callbacks pass it to
        // the provider; foreground mode goes through a helper service on Jelly Bean MR2 and later
        // and through an empty Notification before that.
        clientToken = App.getInstance().getClientToken();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForegroundService();
        } else {
            startForeground(NOTIFICATION_ID, new Notification());
        }
        bindProvider();
        registerScreenReceiver();
    }

    /**
     * Ignores null; otherwise caches the data, pushes it into the shared WeatherDataObservable and
     * broadcasts it under the INTENT_KEY_DATA extra, so receivers get the whole model in the
     * intent.
     */
    private void broadcastWeatherUpdate(WeatherSetModel data) {
        if (data != null) {
            lastWeatherData = data;
            WeatherDataObservable.getInstance(this).setWeatherSetModel(data);
            Intent intent = new Intent();
            intent.setAction("com.weather.widget.weatherclockwidgetLA.ACTION_UPDATE_WEATHER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("INTENT_KEY_DATA", data);
            sendBroadcast(intent);
        }
    }

    private void handlePager(WeatherPager pagerModel) {

    }

    private void handleRequestError(int code) {

    }

    /**
     * Only types 0 and 2 act; any other type is dropped and the stored config stays unchanged.
     */
    private void handleConfigMessage(WeatherConfig config, int type) throws RemoteException {
        switch (type) {
            case 0:
                App.getInstance().setWeatherConfig(config);
                // With no cached data a fresh request is needed; the provider may have dropped
                // since the change was queued, and then the request waits for it.
                if(lastWeatherData == null) {
                    requestWeatherData();
                } else {
                    broadcastWeatherUpdate(lastWeatherData);
                }
                break;
            // Requests data if connected, else rebinds when bindable, and in both cases adds
            // another observable subscription, so each type 2 change adds one more subscriber to
            // the composite.
            case 2:
                App.getInstance().setWeatherConfig(config);
                if (isConnected()) {
                    requestWeatherData();
                } else {
                    if(isBindable()) {
                        bindProvider();
                    }
                }
                subscribeWeatherData();
                break;
        }
    }

    /**
     * The null check keeps repeated calls from registering a second receiver; screen on and off
     * broadcasts are only delivered to receivers registered at runtime like this one.
     */
    private void registerScreenReceiver() {
        if (screenReceiver == null) {
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenListenerReceiver();
            registerReceiver(screenReceiver, screenFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the sticky service after a kill;
        // start(this) sends a fresh start with no action, which keeps the service running without
        // triggering any branch.
        if (intent == null) {
            start(this);
            return super.onStartCommand(null, START_STICKY, startId);
        } else {
            try {
                // A RemoteException from the action is dropped here and the start still returns
                // normally.
                handleAction(intent);
            } catch (RemoteException e) {
            }
            return super.onStartCommand(intent, START_STICKY, startId);
        }
    }

    /**
     * Dispatches on the intent's action; null or unknown actions do nothing.
     */
    private void handleAction(Intent intent) throws RemoteException {
        String action = intent.getAction();
        if(action != null) {
            switch (action) {
                case requestWeatherDataAction:
                    // The logged event label depends on whether the main app is installed; when
                    // not connected, the bind path requests data itself later in
                    // onServiceConnected.
                    if (AppInstallUtils.isMainAppInstalled(this)) {
                        AnalyticsLogger.logEvent("请求数据", "请求源", "天气主app");
                    } else {
                        AnalyticsLogger.logEvent("请求数据", "请求源", "独立数据");
                    }
                    if (isConnected()) {
                        requestWeatherData();
                    } else {
                        if (isBindable()) {
                            ensureBound();
                        }
                    }
                    // Each request also subscribes, so values emitted by
                    // WeatherDataObservable.create go through broadcastWeatherUpdate as well.
                    subscribeWeatherData();
                    break;
                case bindRemoteServiceAction:
                    ensureBound();
                    break;
                // Refresh clicks and periodic alarms become broadcasts with the same action, so
                // registered receivers handle them rather than this service.
                case "com.weather.widget.weatherclockwidgetLA.CLICK_REFRESH":
                    sendBroadcast(new Intent("com.weather.widget.weatherclockwidgetLA.CLICK_REFRESH"));
                    break;
                case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                    sendBroadcast(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
                    break;
                case "com.weather.widget.weatherclockwidgetLA.CLICK_WIDGET":
                    // With the weather app installed, its launcher activity opens and a bind is
                    // tried if not connected; getLaunchIntentForPackage can return null, and the
                    // exception that follows is swallowed before the bind step. Without the app,
                    // its store page opens instead.
                    if (AppInstallUtils.isAppInstalled(this, "com.brinedor.temperature.weather")) {
                        AnalyticsLogger.logEvent("点击widget进入主天气app");
                        try {
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(launchIntent);
                            if(!isConnected()) {
                                if(isBindable()) {
                                    bindProvider();
                                }
                            }
                        } catch (Exception e) {

                        }
                    } else {
                        AnalyticsLogger.logEvent("点击widget跳到googleplay");
                        AnalyticsLogger.logEvent("跳到googleplay");
                        AppInstallUtils.openMarketUrl(this, "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DweatherclockwidgetLA");
                    }
                    break;
                case "com.weather.widget.weatherclockwidgetLA.CLICK_SKIN":
                    AnalyticsLogger.logEvent("打开更换背景页面");
                    Intent skinIntent = new Intent();
                    skinIntent.setAction(getPackageName());
                    // Opens HomeScreenActivity in this package by explicit component name.
                    skinIntent.setComponent(new ComponentName(getPackageName(), "com.brinedor.weather.widget.activity.HomeScreenActivity"));
                    skinIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(skinIntent);
                    break;

                case "com.weather.widget.weatherclockwidgetLA.CLICK_SETTING":
                    // Does nothing when the weather app is missing; the bind attempt sits outside
                    // the try, so it runs even if starting the settings activity fails.
                    if (AppInstallUtils.isAppInstalled(this, "com.brinedor.temperature.weather")) {
                        AnalyticsLogger.logEvent("点击设置按钮");
                        try {
                            Intent settingsIntent = new Intent();
                            settingsIntent.setAction("com.brinedor.weather.view.acitivity.OtherSettingActivity");
                            settingsIntent.setComponent(new ComponentName("com.brinedor.temperature.weather", "com.brinedor.weather.view.acitivity.OtherSettingActivity"));
                            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(settingsIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if(!isConnected()) {
                            if(isBindable()) {
                                bindProvider();
                            }
                        }
                    }
                    break;

            }
        }

    }

    /**
     * Without a provider, one retry is scheduled: a request at t=0 before onServiceConnected is
     * retried at t=3000 ms by handleDataMessage, which sends requestData if the connection has
     * arrived by then or otherwise calls bindProvider; no further retry follows.
     */
    private void requestWeatherData() {
        try {
            if(provider != null) {
                if(isConnected()) {
                    provider.requestData(clientToken);
                }
            } else { //delay for provider
                // Uses a new Handler on the calling thread's looper with handleDataMessage as its
                // callback; that callback does not look at the message code.
                new Handler(this::handleDataMessage).sendEmptyMessageDelayed(MSG_LOAD_DATA, 3000);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning false lets the Handler fall through to its own handleMessage, which does nothing
     * for a plain Handler.
     */
    private boolean handleDataMessage(Message msg) {
        try {
            if (isConnected()) {
                if(provider != null) {
                    provider.requestData(clientToken);
                }
            } else {
                bindProvider();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Work runs on App's scheduler and results are observed on RxSchedulers.mainThread() before
     * broadcastWeatherUpdate caches and broadcasts them; each call adds one more subscription.
     */
    private void subscribeWeatherData() {
        Subscription subscription = WeatherDataObservable.create(this)
                .subscribeOn(App.getInstance().getScheduler())
                .observeOn(RxSchedulers.mainThread())
                .subscribe(this::broadcastWeatherUpdate);
        addSubscription(subscription);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means no client can bind to this service; it works only as a started service.
        return null;
    }

    @Override
    public void onDestroy() {
        // The provider's process may be gone, so its calls fail in their own try block and the
        // local cleanup after it still runs.
        super.onDestroy();
        try {
            if(provider != null) {
                provider.unregisterWeatherDataListener(clientToken, dataListener);
                provider.leave(clientToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unbindProvider();
            unregisterReceiver(screenReceiver);
            subscriptions.unsubscribe();
        } catch (Exception e) {
        }
    }

    /**
     * Calls ForegroundService.attach with this service, then starts ForegroundService; exceptions
     * are printed and swallowed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startForegroundService() {
        try {
            ForegroundService.attach(this);
            startService(new Intent(this, ForegroundService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Guarded by isBound so unbindService is only called after a bindService issued here.
     */
    private void unbindProvider() {
        if(isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * Binds by explicit class name to the provider in the weather app's package, with the AIDL
     * interface name as the action; BIND_AUTO_CREATE makes the system create that service if
     * needed. isBound is set as soon as the call returns.
     */
    private void bindProvider() {
        Log.d(logTag, "bindService: ");
        Intent intent = new Intent(IWeatherProviderService.class.getName());
        intent.setClassName("com.brinedor.temperature.weather", "com.brinedor.weather.appwidget.WeatherRemoteService");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        isBound = true;
    }
    /**
     * Binds only when no bind has been issued, no provider is held and isBindable passes;
     * exceptions from bindService, such as a SecurityException, are printed rather than thrown.
     */
    public void ensureBound() {
        if (!isBound && provider == null) {
            if(isBindable()) {
                try {
                    bindProvider();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Requires both the main app and an available network.
     */
    private boolean isBindable() {
        return AppInstallUtils.isMainAppInstalled(this) && ConnectivityUtils.isNetworkAvailable();
    }

    /**
     * join announces this client with its package name and 0, then the listener is registered
     * under the same token; onDestroy undoes both, unregistering first and then leaving.
     */
    private void registerListener() throws RemoteException {
        provider.join(clientToken, getPackageName(), 0);
        provider.registerWeatherDataListener(clientToken, dataListener);
    }


    protected boolean isConnected() {
        // Both parts are needed because isBound turns true when binding starts, while provider is
        // set only when the connection arrives.
        return isBound && provider != null;
    }

    /**
     * Runs dataListener's messages on the handler's looper; unknown codes are ignored.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_PAGER:
                    handlePager((WeatherPager) msg.obj);
                    break;
                case MSG_LOAD_DATA:
                    // obj may be null, which broadcastWeatherUpdate skips.
                    broadcastWeatherUpdate((WeatherSetModel) msg.obj);
                    break;
                case MSG_CONFIG_CHANGED:
                    try {
                        handleConfigMessage((WeatherConfig) msg.obj, msg.arg1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_REQUEST_ERROR:
                    handleRequestError(msg.arg1);
                    break;
            }
        }
    }

    protected void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }
}
