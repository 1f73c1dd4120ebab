package com.alvatro.cyfr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.AppHost;
import chatstub.ChatStubServer;

/**
 * The README's start: the host's part and no more. Starts the stub server, lets Robolectric start
 * the app as Android does (MainApplication, then the manifest's launcher), follows the launcher on
 * if it moves on, prints the activity shown and writes its screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ChatStubServer server = ChatStubServer.start();
        try {
            AppHost.startChatService();
            Activity shown = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null) {
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().visible().get();
            }
            System.out.println("Activity shown: " + shown.getClass().getName());
            View root = shown.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/start.png");
        } finally {
            server.stop();
            AppHost.endProcess();
        }
    }
}
