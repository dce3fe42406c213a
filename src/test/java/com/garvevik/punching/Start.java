/*
 * Launches the soundboard activity through AppHost and prints the action bar title, then one
 * numbered line per adapter item with its title and description. It then renders the window's
 * decor view into an in-memory bitmap and saves that bitmap as a PNG file.
 */
package com.garvevik.punching;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's start: launches the soundboard screen as the launcher would, prints its title and
 * rows and writes a picture of it to target/Audio93278.png. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        AppHost host = new AppHost();
        Audio93278 screen = host.launch(null).get();

        System.out.println(screen.getSupportActionBar().getTitle());
        AudioListAdapter adapter = (AudioListAdapter) screen.recyclerView.getAdapter();
        // The adapter null check is part of the loop condition, so a RecyclerView without an
        // adapter prints no rows instead of failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            System.out.println((i + 1) + ". " + item.title + " - " + item.description);
        }

        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's size as it is after launch.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream("target/Audio93278.png");
        try {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Picture: target/Audio93278.png");
    }
}
