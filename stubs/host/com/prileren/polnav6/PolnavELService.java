package com.prileren.polnav6;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the navigation app's service (a host program, not rebuilt here). Its binder only
 * counts the exitNavi() calls. register() hands it to Robolectric for the component that
 * MainActivity binds, as a device would.
 */
public class PolnavELService extends Service {
    public int exitNaviCalls = 0;

    private final IPolnavELService.Stub binder = new IPolnavELService.Stub() {
        @Override
        public int exitNavi() {
            exitNaviCalls++;
            return 1;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static PolnavELService register(Application application) {
        PolnavELService service = new PolnavELService();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.prileren.polnav6", "com.prileren.polnav6.PolnavELService"),
                service.onBind(null));
        return service;
    }
}
