package tv.danmaku.bili;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part that Robolectric leaves to its user (start harness and tests): the app's native
 * library folder is set, services the app starts are created and given their start command, and
 * binding to one of the app's local services connects to a live instance of it, as on a device.
 */
public class AppHost {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * The app's native libraries are in its nativeLibraryDir, as a device installs them: the
     * build's library folder (java.library.path), which also holds the stand-in libijkffmpeg.so.
     */
    public AppHost() {
        mApp.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
    }

    /** a bindService to one of these connects to a created instance */
    public void serveBindings(Class<?>... services) {
        for (Class<?> cls : services) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass = (Class<? extends Service>) cls;
            Intent intent = new Intent(mApp, serviceClass);
            try {
                Service service = Robolectric.buildService(serviceClass, intent).create().get();
                shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, serviceClass),
                        service.onBind(intent));
            } catch (Throwable e) {
                System.out.println("[host] can't create " + cls.getName() + ": " + e);
            }
        }
    }

    /** runs the services of the app started since the last call; returns how many */
    public int runStartedServices() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !mApp.getPackageName().equals(component.getPackageName())) {
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, ++count);
            } catch (Throwable e) {
                System.out.println("[host] can't run " + component.getClassName() + ": " + e);
            }
        }
        return count;
    }
}
