/*
 * Stand-in for the parts of the phone's system that Robolectric does not run: it runs the services
 * that the app starts (with the intents it started them with) and stops, delivers broadcasts and
 * bindings by idling the main looper, hands the main app's stand-in service to the widget's bind,
 * adds widgets as a launcher does, and makes the main app installed or not.
 */
package com.brinedor.weather.system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.AppInstallUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

import java.util.HashMap;
import java.util.Map;

public class Phone {
    public static final String MAIN_APP = AppInstallUtils.MAIN_APP_PACKAGE;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /**
     * The main app's service is bound under the intent that the widget's service binds with; while
     * the main app is not installed when the phone starts, nothing answers that bind.
     */
    public Phone(IBinder mainAppService, boolean mainAppInstalled) {
        Intent bind = new Intent(IWeatherProviderService.class.getName())
                .setClassName(MAIN_APP, "com.brinedor.weather.appwidget.WeatherRemoteService");
        // Robolectric by default calls onServiceDisconnected when a client unbinds, while Android
        // calls it only when the bound service's process goes away, so this turns that off.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The launcher draws each widget anew from what the system keeps for it.
        widgets().setAlwaysRecreateViewsDuringUpdate(true);
        if (mainAppInstalled) {
            installMainApp();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), mainAppService);
        } else {
            shadowOf(app).declareComponentUnbindable(bind.getComponent());
        }
    }

    public void installMainApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = MAIN_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MAIN_APP;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    public void removeMainApp() {
        shadowOf(app.getPackageManager()).removePackage(MAIN_APP);
    }

    /**
     * Sends a package broadcast as the package manager does, to the receiver that the manifest
     * declares for it (Robolectric registers manifest receivers without their data scheme, so an
     * implicit "package:" broadcast would reach none).
     */
    public void announcePackage(String action, String packageName) {
        announcePackage(action, packageName, false);
    }

    /** As above; replacing marks the removal and addition that an update of the package sends. */
    public void announcePackage(String action, String packageName, boolean replacing) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)).setClass(app, InstallationReceiver.class)
                .putExtra(Intent.EXTRA_REPLACING, replacing));
        settle();
    }

    /** Adds a widget to the home screen as a launcher does, and lets what it starts run. */
    public int addWidget() {
        int id = widgets().createWidget(WidgetProvider.class, R.layout.weather_widget);
        settle();
        return id;
    }

    public View widgetView(int id) {
        return widgets().getViewFor(id);
    }

    public ShadowWidgetManager widgets() {
        return Shadow.extract(AppWidgetManager.getInstance(app));
    }

    /** The running instance of one of the app's services, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Runs started and stopped services and the main looper until nothing has been left to do for a
     * while, so work that RxJava moved to a background thread has come back; then lets the main
     * looper's clock run to its next task within 5 s, and goes on (about 5 s of real time at most).
     */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int quietRounds = 0;
        for (int round = 0; round < 250; round++) {
            boolean busy = !looper.isIdle();
            looper.idle();
            busy |= runServices();
            quietRounds = busy ? 0 : quietRounds + 1;
            if (quietRounds == 5) {
                long wait = looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
                if (wait <= 0 || wait > 5000) {
                    return;
                }
                looper.idleFor(Duration.ofMillis(wait));
                quietRounds = 0;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the services started and stopped since the last call; true when there were any. */
    @SuppressWarnings("unchecked")
    public boolean runServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
            ran = true;
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A service of another package is dropped without running, whereas a phone would start
            // it in its own package.
            if (!intent.getComponent().getPackageName().equals(app.getPackageName())) {
                continue;
            }
            ServiceController<? extends Service> controller = running.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    running.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Service service = controller.get();
            service.onStartCommand(intent, 0, ++startId);
            if (shadowOf(service).isStoppedBySelf()) {
                running.remove(name).destroy();
            }
            ran = true;
        }
        return ran;
    }
}
