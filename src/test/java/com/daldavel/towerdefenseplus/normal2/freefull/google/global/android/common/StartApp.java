package com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.server.HiveStandInServer;

/**
 * The README's start command: starts the stand-in of the SDK's servers and points the SDK's mirror
 * URL at it, then starts the app from its launcher intent under Robolectric and prints what it
 * shows. Not named *Test, so the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // Exit status is 0 only when the test passes, so a shell can tell the outcome.
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        HiveStandInServer server = HiveStandInServer.start();
        System.out.println("stand-in server: " + server.url());
        Activity activity = launch(server);
        System.out.println("started: " + activity + ", title: " + activity.getTitle());
        // One line per view, children indented two spaces further, TextViews followed by their
        // text.
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Starts the app as the start command does, for the tests of the jobs: the SDK's mirror URL at
     * the stand-in server, the app's providers, then the launcher activity from its launch intent.
     */
    public static MainActivity launch(HiveStandInServer server) {
        // Set before the provider and the activity start, so whatever the SDK sends from then on
        // goes to the given server.
        com.prilerex.hivecore.Configuration.INSTANCE.setMirrorUrl(server.url());
        Application app = RuntimeEnvironment.getApplication();
        // Android starts the app's providers with its process; Robolectric 4.18 does not.
        Robolectric.setupContentProvider(com.galvivo.base.HiveInitProvider.class);
        // The player has seen the permission notice that AuthV4 setup shows once (CheckPermissionTest shows it).
        com.galvivo.permission.CheckPermission.INSTANCE.checked();
        // Started from the launch intent, so the activity gets the same action and category as a
        // launcher start.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher activity: " + launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
