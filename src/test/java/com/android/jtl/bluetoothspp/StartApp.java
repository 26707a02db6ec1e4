/*
 * Boots the app under Robolectric. AppHost creates BtService and launches the first activity, and
 * the test waits for that activity, as a DeviceScanActivity, to hold a non-null btService. It then
 * prints the activity's class, the class of the service it asked to start, and every visible
 * non-empty text on its window. The activity is destroyed before the service.
 */
package com.android.jtl.bluetoothspp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The README's start command: starts the app the way a phone does, here in Robolectric, and
 * prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServiceController<BtService> service = AppHost.createService();
        ActivityController<Activity> screen = AppHost.launch();
        AppHost.waitFor("BtService to be bound", () -> ((DeviceScanActivity) screen.get()).btService != null);
        System.out.println("Started " + screen.get().getClass().getName()
                + "; it started " + shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName()
                + " and is bound to it");
        System.out.println("The screen shows:");
        print(screen.get().getWindow().getDecorView());
        screen.pause().stop().destroy();
        service.destroy();
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden group ends the
        // walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
