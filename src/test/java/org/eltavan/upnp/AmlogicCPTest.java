package org.eltavan.upnp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Device;
import org.cybergarage.xml.Node;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.MediaRenderer;
import standin.MediaServer;

/** Runs AmlogicCP against the stand-in server and renderer on the stand-in network. */
@RunWith(RobolectricTestRunner.class)
public class AmlogicCPTest {
    private static final String OTHER_HOST = "127.0.1.1";
    /**
     * Static and started once, so a state change a test makes to either device is still there in
     * later tests.
     */
    private static MediaServer server;
    private static MediaRenderer renderer;
    /**
     * Set per test by startedControlPoint; null means there is nothing to stop.
     */
    private AmlogicCP cp;

    @BeforeClass
    public static void startDevices() throws Exception {
        HostInterface.setInterface("127.0.0.1");
        File folder = Files.createTempDirectory("media").toFile();
        for (String name : new String[] {"song.mp3", "photo.jpg", "clip.mp4"})
            Files.write(new File(folder, name).toPath(), name.getBytes());
        new File(folder, "sub").mkdir();
        server = new MediaServer("Server", OTHER_HOST, folder);
        renderer = new MediaRenderer("Renderer", OTHER_HOST, "0:03:00");
        // start reports success as a boolean; both devices must start, or every test would fail on
        // discovery instead.
        assertTrue(server.start() && renderer.start());
    }

    @AfterClass
    public static void stopDevices() {
        server.stop();
        renderer.stop();
    }

    @After
    public void stopControlPoint() {
        // Null when the test never built a control point, or stopped it itself and cleared the
        // field so that it is not stopped twice.
        if (cp != null)
            cp.stop();
    }

    /**
     * Polls every 100 ms, at most 100 times (about ten seconds), then checks once more, so a
     * condition that never holds fails the test rather than returning quietly.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int n = 0; n < 100 && !condition.getAsBoolean(); n++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /** A started control point that has found the stand-in server and renderer. */
    private void startedControlPoint() throws InterruptedException {
        cp = new AmlogicCP(RuntimeEnvironment.getApplication());
        assertTrue(cp.start());
        // Also waits for the RenderingControl subscription, because the event tests depend on the
        // renderer's volume events reaching the control point.
        waitFor(() -> cp.getMediaServerNameList().contains("Server") && cp.getMediaRendererNameList().contains("Renderer")
                && cp.getDevice("Renderer").getService(AmlogicCP.SERVICE_ID_RC).isSubscribed());
    }

    private static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // Robolectric gives each test a fresh application, so this holds only the current test's
        // broadcasts; it scans a copy, so broadcasts sent during the scan leave the loop
        // undisturbed.
        for (Intent intent : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()))
            if (action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Throws if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    private static boolean logged(String msg) {
        // Matches the whole message exactly under the "AmCP" tag; a message that only contains msg
        // does not count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AmCP"))
            if (item.msg.equals(msg))
                return true;
        return false;
    }

    private static String rendererValue(String var) {
        return renderer.getStateVariable(var).getValue();
    }

    @Test
    public void createTakesPortsFromPropertiesAndBumpsThem() {
        // The first control point reads SSDP port 9100 and leaves 9101 in the property, the second
        // reads 9101 and leaves 9102; the cleared HTTP property starts from 8058 and steps the
        // same way to 8059.
        System.setProperty("net.upnp.ssdp.port", "9100");
        System.clearProperty("net.upnp.http.port");
        AmlogicCP first = new AmlogicCP(RuntimeEnvironment.getApplication());
        AmlogicCP second = new AmlogicCP(RuntimeEnvironment.getApplication());
        assertEquals(9100, first.getSSDPPort());
        assertEquals(8058, first.getHTTPPort());
        assertEquals(9101, second.getSSDPPort());
        assertEquals(8059, second.getHTTPPort());
        assertEquals("9102", System.getProperty("net.upnp.ssdp.port"));

        // An empty or non-numeric property falls back to the defaults 8008 and 8058.
        System.setProperty("net.upnp.ssdp.port", "");
        System.setProperty("net.upnp.http.port", "not a port");
        AmlogicCP fallback = new AmlogicCP(RuntimeEnvironment.getApplication());
        assertEquals(8008, fallback.getSSDPPort());
        assertEquals(8058, fallback.getHTTPPort());
    }

    @Test
    public void startFindsServersAndRenderersAndSubscribes() throws Exception {
        startedControlPoint();
        // Root devices are keyed by UDN, not by friendly name.
        assertTrue(cp.isRootDevFound(server.getUDN()));
        assertTrue(cp.getRootDevNameList().contains(renderer.getUDN()));
        List<Intent> added = broadcasts(AmlogicCP.UPNP_DMS_ADDED_ACTION);
        // Exactly one added broadcast, carrying the friendly name; the renderer sends none, since
        // the receiver's list has no renderer-added action to check.
        assertEquals(1, added.size());
        assertEquals("Server", added.get(0).getStringExtra(AmlogicCP.EXTRA_DEV_NAME));
        Device dmr = cp.getDevice("Renderer");
        // The control point subscribes to all three renderer services, not only the two whose
        // events it turns into broadcasts.
        assertTrue(dmr.getService(AmlogicCP.SERVICE_ID_CM).isSubscribed());
        assertTrue(dmr.getService(AmlogicCP.SERVICE_ID_AVT).isSubscribed());
        assertTrue(dmr.getService(AmlogicCP.SERVICE_ID_RC).isSubscribed());
    }

    @Test
    public void discoveryLeavesOutRenderersOnThisHostAndRepeatedServerNames() throws Exception {
        startedControlPoint();
        // Started after the control point, so that it learns of them from their announcements.
        MediaRenderer local = new MediaRenderer("Local renderer", "127.0.0.1", "0:01:00");
        // The twin reuses the friendly name "Server" of the shared server.
        MediaServer twin = new MediaServer("Server", OTHER_HOST, Files.createTempDirectory("twin").toFile());
        assertTrue(local.start() && twin.start());
        try {
            // Waits until both devices are known as root devices, so the checks below test
            // filtering rather than devices that have not yet been seen.
            waitFor(() -> cp.isRootDevFound(local.getUDN()) && cp.isRootDevFound(twin.getUDN()));
            assertFalse(cp.getMediaRendererNameList().contains("Local renderer"));
            // The name already listed is not listed again, and no second added broadcast is sent
            // for it.
            assertEquals(1, cp.getMediaServerNameList().size());
            assertEquals(1, broadcasts(AmlogicCP.UPNP_DMS_ADDED_ACTION).size());
        } finally {
            local.stop();
            twin.stop();
        }
    }

    @Test
    public void searchFindsDevicesAnewAndStopForgetsThem() throws Exception {
        startedControlPoint();
        // A new search makes the already known server count as added again, so its added broadcast
        // reaches two.
        cp.search();
        waitFor(() -> broadcasts(AmlogicCP.UPNP_DMS_ADDED_ACTION).size() == 2);
        waitFor(() -> cp.getMediaRendererNameList().contains("Renderer"));

        assertTrue(cp.stop());
        // stop empties the device list and both name lists.
        assertEquals(0, cp.getDeviceList().size());
        assertTrue(cp.getMediaServerNameList().isEmpty());
        assertTrue(cp.getRootDevNameList().isEmpty());
        cp = null;
    }

    @Test
    public void leavingDevicesAreDroppedAndBroadcast() throws Exception {
        // Unlike the devices in the discovery test, these start before the control point, so they
        // are found by the search it runs at start.
        MediaServer leavingServer = new MediaServer("Leaving server", OTHER_HOST, Files.createTempDirectory("leaving").toFile());
        MediaRenderer leavingRenderer = new MediaRenderer("Leaving renderer", OTHER_HOST, "0:01:00");
        assertTrue(leavingServer.start() && leavingRenderer.start());
        startedControlPoint();
        waitFor(() -> cp.getMediaServerNameList().contains("Leaving server")
                && cp.getMediaRendererNameList().contains("Leaving renderer"));

        leavingServer.stop();
        leavingRenderer.stop();
        // Both devices are dropped once their stop is seen; the shared devices must stay.
        waitFor(() -> !cp.isRootDevFound(leavingServer.getUDN()) && !cp.isRootDevFound(leavingRenderer.getUDN()));
        // Exact list text, so any leftover or duplicate name fails the check.
        assertEquals("[Server]", cp.getMediaServerNameList().toString());
        assertEquals("[Renderer]", cp.getMediaRendererNameList().toString());
        assertEquals("Leaving server",
                broadcasts(AmlogicCP.UPNP_DMS_REMOVED_ACTION).get(0).getStringExtra(AmlogicCP.EXTRA_DEV_NAME));
        assertEquals("Leaving renderer",
                broadcasts(AmlogicCP.UPNP_DMR_REMOVED_ACTION).get(0).getStringExtra(AmlogicCP.EXTRA_DEV_NAME));
    }

    @Test
    public void browseGivesOneMapPerChild() throws Exception {
        startedControlPoint();
        String didl = cp.actionBrowse("Server", "0", "BrowseDirectChildren");
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // getBrowseResult appends into the given list and returns that same list; 7 and 1 are
        // copied into every map as item_type and item_sel.
        assertSame(list, cp.getBrowseResult(didl, list, 7, 1));
        Map<String, Object> song = null, sub = null;
        for (Map<String, Object> map : list) {
            // The server names each child by its parent's ID, a slash and the file name.
            if ("0/song.mp3".equals(map.get("item_id")))
                song = map;
            if ("0/sub".equals(map.get("item_id")))
                sub = map;
        }
        assertEquals(7, song.get("item_type"));
        assertEquals("item", song.get("item_type_desc"));
        assertEquals(1, song.get("item_sel"));
        assertEquals("song.mp3", song.get("item_name"));
        assertEquals("object.item.audioItem", song.get("item_upnp_class"));
        assertEquals("http://127.0.1.1:" + server.getHTTPPort() + "/content/song.mp3", song.get("item_uri"));
        assertEquals("container", sub.get("item_type_desc"));
        // A container has no resource, so no item_uri.
        assertNull(sub.get("item_uri"));

        cp.printBrowseResult(didl);
        // printBrowseResult logs each child element indented by three spaces, followed by the
        // element's name and value.
        assertTrue(logged("   dc:title song.mp3"));
    }

    @Test
    public void browseResultLeavesOutLoopbackResources() {
        // Never started: parsing DIDL-Lite needs no network.
        AmlogicCP parser = new AmlogicCP(RuntimeEnvironment.getApplication());
        String didl = "<DIDL-Lite><item id=\"1\"><dc:title>a</dc:title><res>http://127.0.0.1/a.mp3</res>"
                + "<res>http://127.0.1.1/a.mp3</res><res>http://127.0.1.1/a.jpg</res></item></DIDL-Lite>";
        Map<String, Object> map = parser.getBrowseResult(didl, new ArrayList<Map<String, Object>>(), 0, 0).get(0);
        assertEquals("http://127.0.1.1/a.mp3", map.get("item_uri"));
        assertEquals("http://127.0.1.1/a.jpg", map.get("preview_uri"));
        // A null document gives null, not the list that was passed in.
        assertNull(parser.getBrowseResult(null, new ArrayList<Map<String, Object>>(), 0, 0));
    }

    @Test
    public void findsServersByName() throws Exception {
        startedControlPoint();
        assertEquals(server.getUDN(), cp.getMediaServerByName("Server").getUDN());
        // A null name still finds the server; with only one server known, that server is the one
        // returned.
        assertEquals(server.getUDN(), cp.getMediaServerByName(null).getUDN());
        // A renderer's name does not match, because only media servers are searched.
        assertNull(cp.getMediaServerByName("Renderer"));
    }

    @Test
    public void unknownServerNameGivesNothing() throws Exception {
        startedControlPoint();
        assertNull(cp.getMediaServerByName("Nobody"));
        assertNull(cp.actionBrowse("Nobody", "0", "BrowseDirectChildren"));
        assertNull(cp.getDeviceIcon("Nobody"));
    }

    @Test
    public void serverIconIsAnAbsoluteUrl() throws Exception {
        startedControlPoint();
        // The icon path from the description is made absolute with the server's host and HTTP
        // port.
        assertEquals("http://127.0.1.1:" + server.getHTTPPort() + "/icon/server.png", cp.getDeviceIcon("Server"));
    }

    @Test
    public void sendMediaUriPlaysOnTheRenderer() throws Exception {
        // Before any connection-ID event has come, the transport actions go to instance 0.
        renderer.getStateVariable("CurrentConnectionIDs").setSendEvents(false);
        try {
            startedControlPoint();
        } finally {
            renderer.getStateVariable("CurrentConnectionIDs").setSendEvents(true);
        }
        cp.sendMediaURI("Renderer", "http://127.0.1.1/clip.mp4");
        assertEquals("http://127.0.1.1/clip.mp4", rendererValue("AVTransportURI"));
        assertEquals("PLAYING", rendererValue("TransportState"));
        // sendMediaURI stores the renderer it played on in the mediaRenderer field.
        assertEquals(renderer.getUDN(), cp.mediaRenderer.getUDN());
    }

    @Test
    public void commandsDriveTheRenderer() throws Exception {
        startedControlPoint();
        cp.sendMediaURI("Renderer", "http://127.0.1.1/song.mp3");
        cp.sendCommandToDmr("Renderer", "0", "Pause", 0);
        assertEquals("PAUSED_PLAYBACK", rendererValue("TransportState"));
        cp.sendCommandToDmr("Renderer", "0", "SetVolume", 30);
        assertEquals("30", rendererValue("Volume"));
        cp.sendCommandToDmr("Renderer", "0", "Seek", "0:01:00");
        assertEquals("0:01:00", rendererValue("RelativeTimePosition"));
        cp.sendCommandToDmr("Renderer", "0", "Play", 1);
        assertEquals("PLAYING", rendererValue("TransportState"));
        cp.sendCommandToDmr("Renderer", "0", "Stop", 0);
        assertEquals("STOPPED", rendererValue("TransportState"));

        // Commands to an unknown renderer are dropped without an exception, so the renderer stays
        // STOPPED.
        cp.sendCommandToDmr("Nobody", "0", "Play", 1);
        cp.sendCommandToDmr("Nobody", "0", "Seek", "0:00:10");
        assertEquals("STOPPED", rendererValue("TransportState"));
    }

    @Test
    public void positionInfoUpdatesPositionAndDuration() throws Exception {
        startedControlPoint();
        cp.sendMediaURI("Renderer", "http://127.0.1.1/song.mp3");
        cp.sendCommandToDmr("Renderer", "0", "Seek", "0:01:30");
        cp.actionGetPositionInfo();
        // The position is the Seek target and the duration is the one given to the renderer at
        // class start; clearing resets both to "00:00:00".
        assertEquals("0:01:30", cp.getCurPlayPosition());
        assertEquals("0:03:00", cp.getMediaDuration());
        cp.clearCurPlayPosition();
        cp.clearMediaDuration();
        assertEquals("00:00:00", cp.getCurPlayPosition());
        assertEquals("00:00:00", cp.getMediaDuration());
    }

    @Test
    public void rendererEventsAreBroadcast() throws Exception {
        startedControlPoint();
        cp.sendMediaURI("Renderer", "http://127.0.1.1/song.mp3");
        // Each transport or volume change comes back as a LastChange event, and the newest
        // broadcast names it.
        assertEquals(AmlogicCP.UPNP_REMOTE_DMR_PLAYING, lastBroadcast().getAction());
        cp.sendCommandToDmr("Renderer", "0", "Pause", 0);
        assertEquals(AmlogicCP.UPNP_REMOTE_DMR_PAUSED, lastBroadcast().getAction());
        cp.sendCommandToDmr("Renderer", "0", "Stop", 0);
        assertEquals(AmlogicCP.UPNP_REMOTE_DMR_STOPPED, lastBroadcast().getAction());
        cp.sendCommandToDmr("Renderer", "0", "SetVolume", 42);
        assertEquals(AmlogicCP.UPNP_REMOTE_DMR_SETVOLUME, lastBroadcast().getAction());
        assertEquals(42, lastBroadcast().getIntExtra("volume", -1));

        // A malformed LastChange ends its parse, and what was read before the fault is broadcast.
        renderer.getStateVariable("LastChange").setValue("<Event><InstanceID val=\"0\"><TransportState val=\"PLAYING\"/><");
        assertEquals(AmlogicCP.UPNP_REMOTE_DMR_PLAYING, lastBroadcast().getAction());
        // The same truncation applied to the RenderingControl LastChange still yields the volume
        // read before the cut.
        renderer.getService(AmlogicCP.SERVICE_ID_RC).getStateVariable("LastChange")
                .setValue("<Event><InstanceID val=\"0\"><Volume channel=\"Master\" val=\"20\"/><");
        assertEquals(20, lastBroadcast().getIntExtra("volume", -1));

        // The renderer's CurrentConnectionIDs stays the InstanceID when a server is subscribed after it.
        MediaServer late = new MediaServer("Late server", OTHER_HOST, Files.createTempDirectory("late").toFile());
        late.setHTTPPort(4100); // a port of its own, as its description may stay in a kept-alive connection
        assertTrue(late.start());
        try {
            // Waits for the second "NO SERVICE" log for RenderingControl, so that the control
            // point has handled the late server before the connection ID changes.
            waitFor(() -> ShadowLog.getLogsForTag("AmCP").stream()
                    .filter(item -> item.msg.endsWith("RenderingControl:1: NO SERVICE")).count() == 2);
            renderer.getStateVariable("CurrentConnectionIDs").setValue("7");
            // The evented CurrentConnectionIDs becomes the instance ID; the finally block puts
            // back "0", which later tests pass.
            assertEquals("7", cp.getInstanceId());
        } finally {
            late.stop();
            renderer.getStateVariable("CurrentConnectionIDs").setValue("0");
        }
    }

    @Test
    public void eventsOfARendererNotInUseAreNotBroadcast() throws Exception {
        startedControlPoint();
        // Unlike the other tests, no sendMediaURI comes first, so this renderer is not the one in
        // use and its events are not broadcast.
        cp.sendCommandToDmr("Renderer", "0", "Stop", 0);
        cp.sendCommandToDmr("Renderer", "0", "Play", 1);
        assertEquals("PLAYING", rendererValue("TransportState"));
        assertTrue(broadcasts(AmlogicCP.UPNP_REMOTE_DMR_PLAYING).isEmpty());
    }

    @Test
    public void queriesLogTheirOutputArgumentsWhenAsked() throws Exception {
        startedControlPoint();
        Device dms = cp.getMediaServerByName("Server");
        Device dmr = cp.getDevice("Renderer");
        cp.actionGetProtocolInfo(dms);
        // Without the flag, a query logs only this hint and none of its output arguments.
        assertTrue(logged("set net.upnp.print_act_resp.flag as yes to print Action Response"));
        assertFalse(logged("outArg[0]Source=http-get:*:*:*"));

        // ShadowSystemProperties sets Android's system properties, not Java's System properties,
        // so the flag is read from there.
        ShadowSystemProperties.override("net.upnp.print_act_resp.flag", "yes");
        cp.actionGetProtocolInfo(dms);
        cp.actionGetCurrentConnectionIDs(dms);
        cp.actionGetCurrentConnectionInfo(dmr, "0");
        cp.actionGetMediaInfo(dmr, "0");
        cp.actionGetTransportInfo(dmr, "0");
        cp.actionGetTransportSettings(dmr, "0");
        cp.actionGetVolume(dmr, "0", "Master");
        cp.actionGetMute(dmr, "0", "Master");
        // Each line is "outArg[i]" followed by name=value, where i is the argument's place in the
        // action's output list: for example, MediaDuration is second in GetMediaInfo after
        // NrTracks.
        for (String line : new String[] {"outArg[0]Source=http-get:*:*:*", "outArg[0]ConnectionIDs=0",
                "outArg[5]Direction=Input", "outArg[1]MediaDuration=0:03:00", "outArg[1]CurrentTransportStatus=OK",
                "outArg[0]PlayMode=NORMAL", "outArg[0]CurrentMute=0"})
            assertTrue(line, logged(line));
        // Read back from the renderer, because earlier tests may have left a different volume on
        // the shared device.
        assertTrue(logged("outArg[0]CurrentVolume=" + rendererValue("Volume")));
    }

    @Test
    public void uploadPostsCreateObjectWithADidlItem() throws Exception {
        startedControlPoint();
        Device dms = cp.getMediaServerByName("Server");
        assertTrue(cp.sendCreateObj(dms, "/sdcard/Music/tune.mp3", "audio/mp3"));
        Node result = cp.sendCreateObjectContent();
        // The title is the file name without its folder and extension.
        assertTrue(result.getValue().contains("<dc:title>tune</dc:title>"));

        // Takes the ID that the server gave the new item from the returned DIDL-Lite.
        String id = result.getValue().replaceAll("(?s).*<item id=\"([^\"]*)\".*", "$1");
        String didl = cp.actionBrowse("Server", id, "BrowseMetadata");
        // The server kept the audio class, a protocolInfo carrying the MP3 DLNA profile, and the
        // root container "0" as parent.
        assertTrue(didl.contains("<upnp:class>object.item.audioItem</upnp:class>"));
        assertTrue(didl.contains("protocolInfo=\"*:*:audio/mp3:DLNA.ORG_PN=MP3\""));
        assertTrue(didl.contains("parentID=\"0\""));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // postImportContent prints to System.out, so output is captured and System.out is restored
        // even if the call throws.
        System.setOut(new PrintStream(printed));
        try {
            cp.postImportContent(dms, "tune");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("ImportResource"));
    }

    @Test
    public void uploadRefusesOtherAndMissingFiles() throws Exception {
        startedControlPoint();
        Device dms = cp.getMediaServerByName("Server");
        // A .txt path and a null path are both refused before anything is sent.
        assertFalse(cp.sendCreateObj(dms, "/sdcard/notes.txt", "text/plain"));
        assertFalse(cp.sendCreateObj(dms, null, "audio/mp3"));
        assertTrue(cp.sendCreateObj(dms, "/sdcard/DCIM/shot.png", "image/png"));
        // A PNG upload is sent with the JPEG_TN DLNA profile.
        assertTrue(cp.sendCreateObjectContent().getValue().contains("DLNA.ORG_PN=JPEG_TN"));
    }

    @Test
    public void diagnosticsLogDevicesAndServices() throws Exception {
        startedControlPoint();
        cp.printDevice(cp);
        // printDevice logs a child count equal to the size of the device list.
        assertTrue(logged("printDevice nChildDevs = " + cp.getDeviceList().size()));
        // Index 1 is AVTransport, because the renderer lists ConnectionManager first; with these
        // flags actions are logged and state variables are not.
        cp.printDeviceService(cp.getDevice("Renderer"), true, false);
        assertTrue(logged("\nSeviceType[1]urn:schemas-upnp-org:service:AVTransport:1"));
        assertTrue(logged("action[1]Play"));
        assertFalse(logged("stateVar[0]SourceProtocolInfo"));

        // An unset flag gives 0, and a non-numeric value falls back to 0 as well.
        assertEquals(0, AmlogicCP.get_test_flag());
        ShadowSystemProperties.override("persist.net.upnp.test.flag", "3");
        assertEquals(3, AmlogicCP.get_test_flag());
        ShadowSystemProperties.override("persist.net.upnp.test.flag", "x");
        assertEquals(0, AmlogicCP.get_test_flag());
    }
}
