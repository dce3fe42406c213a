/*
 * Each test starts an HttpServer on a free local port and launches the activity through AppHost. A
 * test picks context item 6 for a playlist index, which brings up a progress dialog and then the
 * track info dialog. The test waits for the info dialog and reads its text views, where null means
 * a field is hidden. The /7.html handler counts its requests and replies with a comma-separated
 * status line. Some tests swap that handler for a web page or a delayed reply to drive the error
 * and cancel paths.
 */
package com.garvevik.punching;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The server handlers count their calls here, so a test can prove that a repeated lookup never
     * reached the server.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * The slow handler waits on this latch, and tearDown releases it so that a handler still
     * waiting returns before the server stops.
     */
    private final CountDownLatch slowAnswer = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AppHost host;
    private ActivityController<Audio93278> controller;

    @Before
    public void setUp() throws IOException {
        // Stream servers on this machine: /good and /slow answer with a status line, /bad with a web page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            // The fields in order are current listeners, status, peak, max, an unasserted value,
            // bitrate and title, so this line gives 5 of 100 listeners, peak 9, 128 kbps and
            // "Round One".
            String body = "<html><body>5,1,9,100,7,128,Round One</body></html>";
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            byte[] data = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        // Port 0 at bind time lets the system pick a free port, so the base URL is built from the
        // port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AppHost();
        controller = host.launch(null);
    }

    @After
    public void tearDown() {
        // The latch is released before stop(0), so a blocked slow handler does not hold the
        // exchange open while the server shuts down.
        slowAnswer.countDown();
        server.stop(0);
    }

    private Audio93278 screen() {
        return controller.get();
    }

    /**
     * Appends straight into the activity's private playlist field and returns the new item's
     * index, which is size minus one after the add.
     */
    private int add(AudioItem item) {
        Playlist playlist = ReflectionHelpers.getField(screen(), "playlist");
        playlist.items.add(item);
        return playlist.size() - 1;
    }

    private void getInfo(int index) {
        screen().onContextItemSelected(AppHost.contextItem(6, index));
    }

    /**
     * The wait ends only once the latest dialog is showing and is not the ProgressDialog, which
     * means the lookup has finished and the info dialog has replaced it.
     */
    private Dialog infoDialog() {
        host.runUntil(() -> screen().showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /** The user closes the info dialog with its button. */
    private void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /**
     * Returns null when the view is not VISIBLE, so assertNull on a field checks that it is hidden
     * rather than empty.
     */
    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void anAssetsTagsShowAfterTheProgressDialogAndComeBackAfterRecreation() throws IOException {
        // Descriptors become "asset@" plus their offset, so metadata added under the key built
        // from jab.wav's start offset is what the retriever returns for that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String jab = "asset@" + host.app.getAssets().openFd("jab.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(jab, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Boxer");
        ShadowMediaMetadataRetriever.addMetadata(jab, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ring Sounds");
        ShadowMediaMetadataRetriever.addMetadata(jab, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        getInfo(0);
        // The progress dialog is already the latest dialog right after the selection, before the
        // lookup result arrives.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog dialog = infoDialog();
        assertEquals("Jab", text(dialog, R.id.title_text));
        assertEquals("The Boxer", text(dialog, R.id.artist_text));
        assertEquals("Ring Sounds", text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        assertEquals("A quick, light punch", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));

        // After recreation the info dialog must be showing again with the same tags.
        controller.recreate();
        host.settle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The Boxer", text(dialog, R.id.artist_text));
    }

    @Test
    public void aLiveStreamShowsItsListenersAndBitrate() {
        getInfo(add(new AudioItem(base + "/good", "Radio", "Fights all day", AudioItem.Type.LIVE_STREAM)));
        Dialog dialog = infoDialog();
        String crlf = System.getProperty("line.separator");
        // The item title and the stream title are joined by an empty line, using the platform line
        // separator.
        assertEquals("Radio" + crlf + crlf + "Round One", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + crlf + "Listeners: 5 of 100" + crlf + "Peak listeners: 9" + crlf
                + "Max listeners: 100" + crlf + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Fights all day", text(dialog, R.id.description_text));
    }

    @Test
    public void aWebPageInsteadOfTheStatusIsRememberedAndNotAskedForAgain() {
        // The replacement page has no status line, so parsing it yields null, as the parse test
        // shows.
        server.removeContext("/7.html");
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] data = "<html><body><h1>Welcome</h1></body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        int bad = add(new AudioItem(base + "/bad", "Other radio", "Talk", AudioItem.Type.LIVE_STREAM));
        getInfo(bad);
        Dialog dialog = infoDialog();
        // The activity stores the failing URL in lastBadHtml.
        assertEquals(base + "/bad", screen().lastBadHtml);
        assertEquals("Other radio", text(dialog, R.id.title_text));
        assertEquals("Talk", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        close(dialog);

        getInfo(bad);
        infoDialog();
        // The count stays at one across two lookups, so the second lookup was answered without
        // asking the server.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        server.removeContext("/7.html");
        server.createContext("/7.html", exchange -> {
            // The handler waits up to five seconds for the latch and restores the interrupt flag
            // if it is interrupted.
            try {
                slowAnswer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] data = "1,1,1,10,1,64,Late".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        getInfo(add(new AudioItem(base + "/slow", "Slow radio", "", AudioItem.Type.LIVE_STREAM)));
        // Cancelling before the handler answers and idling the main looper runs the cancel
        // handling, which clears trackInfoTask.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertNull(screen().trackInfoTask);

        // The late answer is released after the cancel, and showingTrackInfo must stay false.
        slowAnswer.countDown();
        host.settle();
        assertFalse(screen().showingTrackInfo);
    }

    @Test
    public void aMissingAssetShowsTitleAndDescriptionAndNoItemShowsAToast() {
        // An asset name that does not resolve still gives a dialog built from the item's own title
        // and description.
        getInfo(add(new AudioItem("missing.wav", "Ghost", "Nowhere to be heard", AudioItem.Type.ASSET)));
        Dialog dialog = infoDialog();
        assertEquals("Ghost", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("Nowhere to be heard", text(dialog, R.id.description_text));
        close(dialog);

        // Showing dialog 3 directly, without a context selection, must give a toast instead of a
        // dialog.
        screen().showDialog(3);
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStatusLineIsParsedAndBadPagesGiveTheirErrorCodes() {
        // Everything after the sixth comma is the title, so "A, B and C" keeps its commas.
        StreamInfo info = ShoutcastInfoTask.parse("<html><body>3,0,4,50,2,96,A, B and C</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(4, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(96, info.bitrate);
        assertEquals("A, B and C", info.getTitle());
        assertNull(ShoutcastInfoTask.parse("<html><body>Welcome</body></html>"));
        // A non-numeric field such as "x" rejects the whole line.
        assertNull(ShoutcastInfoTask.parse("1,1,x,10,1,64,Song"));

        final List<Object> answers = new ArrayList<>();
        TrackLookup.Listener listener = new TrackLookup.Listener() {
            @Override
            public void onTrackFound(StreamInfo found) {
                answers.add(found);
            }

            @Override
            public void onError(String url, int code) {
                answers.add(code);
            }
        };
        // With the server stopped the request fails, and the listener is expected to get onError
        // with code -1 and then the shared StreamInfo.empty() instance, which assertSame checks by
        // identity.
        server.stop(0);
        new ShoutcastInfoTask(listener).execute(base + "/gone");
        host.runUntil(() -> answers.size() == 2);
        assertEquals(-1, answers.get(0));
        assertSame(StreamInfo.empty(), answers.get(1));
    }
}
