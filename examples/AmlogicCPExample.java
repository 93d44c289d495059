// The library's start: does an app's part with AmlogicCP on Robolectric, the Android host here,
// against the stand-in media server and renderer of stubs/dlna on the stand-in network.
// Run it with: mvn -B test -Pexample
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cybergarage.net.HostInterface;
import org.eltavan.upnp.AmlogicCP;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MediaRenderer;
import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class AmlogicCPExample {
    private static final String SERVER = "Home Server", RENDERER = "Living Room TV";

    @Test
    public void run() throws Exception {
        HostInterface.setInterface("127.0.0.1");
        // The server shares this folder: three small files whose contents are their own names,
        // plus an empty Albums folder that browses as a container.
        File folder = Files.createTempDirectory("media").toFile();
        for (String name : new String[] {"song.mp3", "photo.jpg", "clip.mp4"})
            Files.write(new File(folder, name).toPath(), name.getBytes());
        new File(folder, "Albums").mkdir();
        MediaServer server = new MediaServer(SERVER, "127.0.1.1", folder);
        // 0:04:10 is the duration that getMediaDuration shows after each position query below.
        MediaRenderer renderer = new MediaRenderer(RENDERER, "127.0.1.1", "0:04:10");
        server.start();
        renderer.start();

        Context app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AmlogicCP.UPNP_DMS_ADDED_ACTION, AmlogicCP.UPNP_DMS_REMOVED_ACTION,
                AmlogicCP.UPNP_DMR_REMOVED_ACTION, AmlogicCP.UPNP_REMOTE_DMR_PLAYING, AmlogicCP.UPNP_REMOTE_DMR_PAUSED,
                AmlogicCP.UPNP_REMOTE_DMR_STOPPED, AmlogicCP.UPNP_REMOTE_DMR_SETVOLUME})
            filter.addAction(action);
        // Prints each broadcast only when deliverBroadcasts idles the main looper, because
        // Robolectric queues broadcasts until then.
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                System.out.println("Broadcast: " + intent.getAction() + " " + intent.getExtras());
            }
        }, filter, Context.RECEIVER_EXPORTED);

        AmlogicCP cp = new AmlogicCP(app);
        cp.start();
        // Polls every 100 ms, at most 100 times, until both devices are listed and the renderer's
        // RenderingControl is subscribed, which volume events need; after about ten seconds it
        // goes on regardless.
        for (int n = 0; n < 100 && !(cp.getMediaServerNameList().contains(SERVER) && cp.getMediaRendererNameList().contains(RENDERER)
                && cp.getDevice(RENDERER).getService(AmlogicCP.SERVICE_ID_RC).isSubscribed()); n++)
            Thread.sleep(100);
        deliverBroadcasts();
        System.out.println("Servers: " + cp.getMediaServerNameList());
        System.out.println("Renderers: " + cp.getMediaRendererNameList());

        String didl = cp.actionBrowse(SERVER, "0", "BrowseDirectChildren");
        String audioUri = null;
        // The two zeros become each map's item_type and item_sel; audioUri keeps the last audio
        // item found, here the URL of song.mp3.
        for (Map<String, Object> child : cp.getBrowseResult(didl, new ArrayList<Map<String, Object>>(), 0, 0)) {
            System.out.println("Child: " + child.get("item_name") + " " + child.get("item_upnp_class") + " " + child.get("item_uri"));
            if ("object.item.audioItem".equals(child.get("item_upnp_class")))
                audioUri = (String) child.get("item_uri");
        }
        System.out.println("Icon: " + cp.getDeviceIcon(SERVER));

        // sendMediaURI sets the URI on the renderer, starts playback and makes this renderer the
        // one whose events are broadcast.
        cp.sendMediaURI(RENDERER, audioUri);
        showPosition(cp, "Play " + audioUri);
        // getInstanceId is the renderer's evented CurrentConnectionIDs; the last argument is the
        // value each command takes: Play's 1, the volume, or the seek target.
        cp.sendCommandToDmr(RENDERER, cp.getInstanceId(), "Pause", 0);
        showPosition(cp, "Pause");
        cp.sendCommandToDmr(RENDERER, cp.getInstanceId(), "SetVolume", 35);
        showPosition(cp, "SetVolume 35");
        cp.sendCommandToDmr(RENDERER, cp.getInstanceId(), "Seek", "0:01:30");
        showPosition(cp, "Seek 0:01:30");
        cp.sendCommandToDmr(RENDERER, cp.getInstanceId(), "Play", 1);
        showPosition(cp, "Play on");

        String photo = new File(folder, "photo.jpg").getPath();
        // Prints whether CreateObject was accepted for the JPEG, then the DIDL-Lite of the item
        // that the server created.
        System.out.println("Upload " + photo + ": " + cp.sendCreateObj(cp.getMediaServerByName(SERVER), photo, "image/jpeg"));
        System.out.println("Created: " + cp.sendCreateObjectContent().getValue());

        // Stops the control point before the devices, then runs the looper once more to deliver
        // what the stop sent.
        cp.stop();
        deliverBroadcasts();
        server.stop();
        renderer.stop();
    }

    private static void showPosition(AmlogicCP cp, String step) {
        System.out.println(step);
        deliverBroadcasts();
        // Refreshes the values that the two getters return; after the Seek the position shows
        // 0:01:30, since nothing else moves it.
        cp.actionGetPositionInfo();
        System.out.println("  Position: " + cp.getCurPlayPosition() + " of " + cp.getMediaDuration());
    }

    /** Runs the app's main looper, which hands the broadcasts to the receiver. */
    private static void deliverBroadcasts() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
