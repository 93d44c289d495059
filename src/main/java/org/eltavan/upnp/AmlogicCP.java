/*
 * Runs a UPnP AV control point on Android. It finds media servers and renderers, keeps name lists
 * of them, subscribes to their ConnectionManager, AVTransport and RenderingControl events, and
 * turns device changes and renderer events into broadcast intents. start() registers this object
 * as the search, event and device-change listener before the library's control point starts, so
 * its callbacks fill rootDeviceNameList and the server and renderer name lists, and removals trim
 * them. The action* helpers post SOAP control actions, each with InstanceID taken from the shared
 * instanceId field, which a CurrentConnectionIDs event overwrites. sendMediaURI stores the chosen
 * renderer in mediaRenderer, which eventNotifyReceived uses to sort incoming events. sendCreateObj
 * must succeed before sendCreateObjectContent can read the response it saved.
 */
package org.eltavan.upnp;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Xml;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ActionList;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.IconList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.upnp.ServiceStateTable;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.control.ControlResponse;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.media.server.object.DIDLLiteNode;
import org.cybergarage.upnp.media.server.object.item.dc.DcItemNode;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.upnp.xml.ActionData;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.XML;
import org.xmlpull.v1.XmlPullParser;

// CLASS ======================================================================
public class AmlogicCP extends ControlPoint implements SearchResponseListener, EventListener, DeviceChangeListener {
    // Constants
    private static final String TAG = "AmCP";
    /**
     * Broadcast actions sent with the device's friendly name under EXTRA_DEV_NAME: the
     * server-added one from addSubDevice, and the removed ones from deviceRemoved.
     */
    public static final String UPNP_DMS_ADDED_ACTION = "com.amlogic.UPNP_DMS_ADDED_ACTION";
    public static final String UPNP_DMS_REMOVED_ACTION = "com.amlogic.UPNP_DMS_REMOVED_ACTION";
    public static final String UPNP_DMR_ADDED_ACTION = "com.amlogic.UPNP_DMR_ADDED_ACTION";
    public static final String UPNP_DMR_REMOVED_ACTION = "com.amlogic.UPNP_DMR_REMOVED_ACTION";
    /**
     * Sent by eventNotifyReceived after it reads a TransportState of PLAYING, PAUSED_PLAYBACK or
     * STOPPED from an AVTransport event of the current renderer.
     */
    public static final String UPNP_REMOTE_DMR_PLAYING = "com.amlogic.UPNP_REMOTE_DMR_PLAYING";
    public static final String UPNP_REMOTE_DMR_PAUSED = "com.amlogic.UPNP_REMOTE_DMR_PAUSED";
    public static final String UPNP_REMOTE_DMR_STOPPED = "com.amlogic.UPNP_REMOTE_DMR_STOPPED";
    /**
     * Sent for a RenderingControl Volume event, with the parsed level as the int extra "volume".
     */
    public static final String UPNP_REMOTE_DMR_SETVOLUME = "com.amlogic.UPNP_REMOTE_DMR_SETVOLUME";
    public static final String UPNP_PLAY_ACTION = "com.amlogic.UPNP_PLAY_ACTION";
    public static final String UPNP_STOP_ACTION = "com.amlogic.UPNP_STOP_ACTION";
    public static final String UPNP_PAUSE_ACTION = "com.amlogic.UPNP_PAUSE_ACTION";
    public static final String UPNP_SETVOLUME_ACTION = "com.amlogic.UPNP_SETVOLUME_ACTION";
    public static final String UPNP_SETMUTE_ACTION = "com.amlogic.UPNP_SETMUTE_ACTION";
    public static final String PLAY_POSTION_REFRESH = "com.amlogic.mediacenter.PLAY_POSTION_REFRESH";
    public static final String EXTRA_MEDIA_TYPE = "media_type";
    public static final String EXTRA_MEDIA_URI  = "media_uri";
    public static final String EXTRA_FILE_NAME = "file_name";
    /**
     * Extra key holding a device's friendly name in the added and removed broadcasts.
     */
    public static final String EXTRA_DEV_NAME = "dev_name";
    /**
     * Full service type strings, not service IDs; they are passed to Device.getService when
     * subscribing and when matching event subscription IDs.
     */
    public static final String SERVICE_ID_CM = "urn:schemas-upnp-org:service:ConnectionManager:1";
    public static final String SERVICE_ID_AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String SERVICE_ID_RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    /**
     * upnp:class values that sendCreateObj puts on the item it builds, chosen by the file's media
     * type.
     */
    public static final String UPNP_CLASS_IMAGE = "object.item.imageItem";
    public static final String UPNP_CLASS_AUDIO = "object.item.audioItem";
    public static final String UPNP_CLASS_VIDEO = "object.item.videoItem";
    public static final String UPNP_SERVERLIST_CHANGE = "upnp.serverlist.update";
    /**
     * Sent as the CreateObject ContainerID and also set as the new item's parent ID.
     */
    public static final String CONTAINER_ID = "DLNA.ORG_AnyContainer";

    // Member variables
    private String subscribeId_CM = null;
    /**
     * AVTransport and RenderingControl subscription IDs. Event matching reads the SIDs from
     * mediaRenderer's services instead of these fields.
     */
    private String subscribeId_AVT = null;
    private String subscribeId_RC = null;
    /**
     * Sent as InstanceID by every AVTransport and RenderingControl helper. It starts at "0" and is
     * replaced by the value of a CurrentConnectionIDs event.
     */
    private String instanceId = "0";
    /**
     * Cached RelTime and TrackDuration strings from the last successful GetPositionInfo; null
     * until then or until a clear or sendMediaURI sets them.
     */
    private String mCurPlayPosition = null;
    private String mTrackDuration = null;
    /**
     * Renderer last chosen by sendMediaURI. eventNotifyReceived parses AVTransport and
     * RenderingControl events only while this is non-null.
     */
    public      Device      mediaRenderer = null;
    /**
     * Holds device UDNs, not names; it is what keeps a root device from being processed twice.
     */
    private ArrayList<String> rootDeviceNameList = new ArrayList<String>();
    /**
     * Friendly names of the servers and renderers found. Servers are added only when the name is
     * not already present.
     */
    private ArrayList<String> mediaServerNameList = new ArrayList<String>();
    private ArrayList<String> mediaRendererNameList = new ArrayList<String>();
    Context mContext;
    /**
     * Control response saved by the last successful sendCreateObj, read later by
     * sendCreateObjectContent.
     */
    private ControlResponse mCntlRes;

    // Constructor
    public AmlogicCP(Context context) {
        // The SSDP port comes from the JVM property net.upnp.ssdp.port. It falls back to 8008 when
        // the property is unset, empty or not a number.
        int ssdp_port = 8008;
        String ssdp_port_str = java.lang.System.getProperty("net.upnp.ssdp.port");

        mContext = context;
        if ((null != ssdp_port_str) && (ssdp_port_str.length() != 0)) {
            try {
                ssdp_port = Integer.parseInt(ssdp_port_str);
            } catch (NumberFormatException exp) {
                // do nothing
            }
        }
        // After use, the property is raised by one, so the next instance made in this process
        // picks the following port: first 8008, then 8009.
        setSSDPPort(ssdp_port);
        ssdp_port += 1;
        java.lang.System.setProperty("net.upnp.ssdp.port", String.valueOf(ssdp_port));

        // Same scheme for the HTTP port. The default is 8058, and the property is bumped to 8059
        // after the first instance.
        int http_port = 8058;
        String http_port_str = java.lang.System.getProperty("net.upnp.http.port");
        if ((null != http_port_str) && (http_port_str.length() != 0)) {
            try {
                http_port = Integer.parseInt(http_port_str);
            } catch (NumberFormatException exp) {
               // do nothing
            }
        }
        setHTTPPort(http_port);
        http_port += 1;
        java.lang.System.setProperty("net.upnp.http.port", String.valueOf(http_port));
    }

    ////////////////////////////////////////////////////////////////////
    ///
    /// Basic Control Function
    ///
    ///////////////////////////////////////////////////////////////////
    public boolean start(){
        Debug.d(TAG, "start()");
        // Emptying the name lists makes every device found after a restart count as new again, so
        // its broadcasts and subscriptions are repeated.
        rootDeviceNameList.clear();
        mediaServerNameList.clear();
        mediaRendererNameList.clear();
        // The listeners are registered before the control point starts, so responses and
        // notifications from the first search reach this object.
        addSearchResponseListener(this);
        addEventListener(this);
        addDeviceChangeListener(this);

        // Starts the library control point, searching for the "upnp:rootdevice" target.
        super.start("upnp:rootdevice");

        return true;
    }

    public void search() {
        // Clears both these lists and the library's device list, so every device that answers this
        // search goes through addRootDevice afresh.
        rootDeviceNameList.clear();
        mediaServerNameList.clear();
        mediaRendererNameList.clear();
        clearDeviceList();
        super.search();
    }

    public boolean stop() {
        clearDeviceList();

        return super.stop();
    }

    /**
     * Removes each device in the control point's list through the library's removeDevice.
     */
    private void clearDeviceList() {
        DeviceList devList = getDeviceList();
        for (int n = 0; n < devList.size(); n++)
            removeDevice(devList.getDevice(n));
    }

    public static int get_test_flag() {
        // Reads the persist.net.upnp.test.flag system property. An empty or non-numeric value
        // gives 0; for example "abc" yields 0 and "2" yields 2.
        String test_flag_str = SystemProperties.get("persist.net.upnp.test.flag");
        int test_flag = 0;
        if (test_flag_str.length() != 0) {
            try {
                test_flag = Integer.parseInt(test_flag_str);
            } catch (NumberFormatException exp) {
                // do nothing
            }
        }
        return test_flag;
    }

    ////////////////////////////////////////////////////////////////////
    ///
    /// Debug Function
    ///
    ///////////////////////////////////////////////////////////////////
    public void printDevice(ControlPoint cp) {
        // Logs how many devices the given control point holds and each one's description file
        // path.
        DeviceList childDevList = cp.getDeviceList();
        int nChildDevs = childDevList.size();
        Debug.d(TAG, "printDevice nChildDevs = "+nChildDevs);
        for (int i=0; i<nChildDevs; i++) {
            Device childDev = childDevList.getDevice(i);
            String path = childDev.getDescriptionFilePath();
            Debug.d(TAG, "printDevice path = "+path);
        }
    }

    /**
     * For each service of dev, logs its type and ID. It also logs action names when show_action is
     * true and state variable names when show_sv is true.
     */
    public void printDeviceService(Device dev, boolean show_action, boolean show_sv) {
        ServiceList serviceList = dev.getServiceList();
        int serviceCnt = serviceList.size();

        for (int n = 0; n < serviceCnt; n++) {
            Service service = serviceList.getService(n);
            Debug.d(TAG, "\nSeviceType[" + n + "]" + service.getServiceType());
            Debug.d(TAG, "SeviceId  [" + n + "]" + service.getServiceID());
            ActionList actionList = service.getActionList();
            int actionCnt = actionList.size();

            for (int i = 0; i < actionCnt; i++) {
                Action action = actionList.getAction(i);
                if (show_action) Debug.d(TAG, "action[" + i + "]" + action.getName());
            }

            ServiceStateTable stateTable = service.getServiceStateTable();
            int varCnt = stateTable.size();

            for (int i = 0; i < varCnt; i++) {
                StateVariable stateVar = stateTable.getStateVariable(i);
                if (show_sv) Debug.d(TAG, "stateVar[" + i + "]" + stateVar.getName());
            }
        }
    }

    public void printActionResponseArgs(Action action) {
        // Output arguments are logged only when the system property net.upnp.print_act_resp.flag
        // is exactly "yes". Any other value just logs how to turn this on.
        String print_args_flag = SystemProperties.get("net.upnp.print_act_resp.flag");
        if ( print_args_flag == null)
        	print_args_flag = "no";
        if (! print_args_flag.equals("yes")) {
            Debug.d(TAG, "set net.upnp.print_act_resp.flag as yes to print Action Response");
            return;
        }
        ArgumentList outArgList = action.getOutputArgumentList();
        int nOutArgs = outArgList.size();
        for (int n = 0; n < nOutArgs; n++) {
            Argument outArg = outArgList.getArgument(n);
            String name	= outArg.getName();
            String value = outArg.getValue();
            Debug.d(TAG, "outArg[" + n + "]" + name + "=" + value);
        }
    }

    /**
     * Parses a DIDL-Lite string and logs the name and value of each top-level node and its direct
     * children, two levels deep. A parse error is logged and ignored.
     */
    public void printBrowseResult(String didl_str) {
        if ( didl_str == null) {
        	Debug.d(TAG, "printBrowseResult() string is null");
        	return ;
        }
        try {
            Parser parser = UPnP.getXMLParser();
            Node rootNode = parser.parse(didl_str);
            if (rootNode == null)
            	return;
            int nNodes = rootNode.getNNodes();
            for (int n = 0; n < nNodes; n++) {
                Node node = rootNode.getNode(n);
                String name = node.getName();
                String value = node.getValue();
                Debug.d(TAG, name + " " + value);
                int n_nodes = node.getNNodes();
                for (int m = 0; m < n_nodes; m++) {
                    Node _node = node.getNode(m);
                    String _name = _node.getName();
                    String _value = _node.getValue();
                    Debug.d(TAG, "   " + _name + " " + _value);
                }
            }
        } catch (ParserException pe) {
            Debug.d(TAG, "ParserException");
        }
    }

    /**
     * Turns each top-level DIDL-Lite node into a map appended to the caller's list, then returns
     * that same list. It returns null for null input or an empty parse; after a parse error it
     * returns the list as it stands. item_type and item_type_desc are set only for container and
     * item nodes. item_id comes from the id attribute, and item_sel is copied from resid_select.
     */
    public List<Map<String, Object>> getBrowseResult(String didl_str, List<Map<String, Object>> list, int resid_type, int resid_select) {
        if ( didl_str == null) {
        	Debug.d(TAG, "getBrowseResult() string is null");
        	return null ;
        }
        try {
            Parser parser = UPnP.getXMLParser();
            Node rootNode = parser.parse(didl_str);
            if (rootNode == null)
            	return null;
            Debug.d(TAG, "Browser:" + rootNode.toString());
            int nNodes = rootNode.getNNodes();
            for (int n = 0; n < nNodes; n++) {
                Node node = rootNode.getNode(n);
                String name = node.getName();
                String item_id = node.getAttributeValue("id");//xml attribute
                Map<String, Object> map = new HashMap<String, Object>();
                if ( name != null && (name.equals("container") || name.equals("item")) ) {
                    map.put("item_type", resid_type);
                    map.put("item_type_desc", name);
                }
                map.put("item_id", item_id);
                map.put("item_sel", resid_select);
                int n_nodes = node.getNNodes();
                for (int m = 0; m < n_nodes; m++) {
                    Node _node = node.getNode(m);
                    String _name = _node.getName();
                    String _value = _node.getValue();
                    // dc:title gives item_name and upnp:class gives item_upnp_class. A later
                    // duplicate child overwrites the earlier value.
                    if (_name != null && _name.equals("dc:title")) {
                        map.put("item_name", _value);
                    }

                    if (_name != null && _name.equals("upnp:class")) {
                        map.put("item_upnp_class", _value);
                    } else
                    if (_name != null && _name.equals("res") && _value != null && -1 == _value.indexOf("127.0.0.")) {
	                    if (name != null && name.equals("item") && map.get("item_uri") == null) {
                            map.put("item_uri", _value);
	                    } else if (name != null && name.equals("item") && map.get("preview_uri") == null) {
                            map.put("preview_uri", _value);
	  	                }
                    }
                }
                list.add(map);
            }
        } catch (ParserException pe) {
            Debug.d(TAG, "ParserException");
        }

        return list;
    }

    /**
     * Posts a ContentDirectory Browse on the server found by getMediaServerByName. It returns null
     * when no server or no Browse action is found.
     */
    public String actionBrowse(String server, String obj_id, String flag) {
        Device dev = getMediaServerByName(server);
        if (dev == null) {
        	Debug.d(TAG, "actionBrowse:  dev is null.");
        	return null;
        }
        Action action = dev.getAction("Browse");
        if (action == null) {
        	Debug.d(TAG, "actionBrowse:  action is null.");
        	return null;
        }
        action.setArgumentValue("ObjectID", obj_id);
        action.setArgumentValue("BrowseFlag", flag);
        action.setArgumentValue("Filter", "*");
        // A StartingIndex of "0" and a RequestedCount of "0" ask for all children from the first
        // one onward. BrowseFlag is passed through from the caller, and Filter "*" requests every
        // property.
        action.setArgumentValue("StartingIndex", "0");
        action.setArgumentValue("RequestedCount", "0");
        action.setArgumentValue("SortCriteria", "");
        Debug.d(TAG, "actionBrowse:  postControlAction.");
        boolean result = action.postControlAction();

        if (result == true) {
            Debug.d(TAG, "actionBrowse:  printActionResponseArgsl.");
            printActionResponseArgs(action);
        } else
            Debug.d(TAG, "actionBrowse failed");

        // The Result argument is read whether or not the post succeeded. On success it holds the
        // DIDL-Lite text that getBrowseResult parses.
        String result_got = action.getArgumentValue("Result");
        return result_got;
    }

    /**
     * Like the helpers that follow, it finds the named action on dev, returns null if there is
     * none, posts it, logs the outputs on success, and returns the "Result" argument value.
     */
    public String actionGetProtocolInfo(Device dev) {
        Action action = dev.getAction("GetProtocolInfo");
        if (action == null)
            return null;

        boolean result = action.postControlAction();
        if (result == true)
            printActionResponseArgs(action);

        String result_got = action.getArgumentValue("Result");
        return result_got;
    }

    public String actionGetCurrentConnectionIDs(Device dev) {
        Action action = dev.getAction("GetCurrentConnectionIDs");
        if (action == null)
            return null;

        boolean result = action.postControlAction();
        if (result == true)
            printActionResponseArgs(action);

        String result_got = action.getArgumentValue("Result");
        return result_got;
    }

    /**
     * connID is sent as ConnectionID. sendMediaURI calls this with "0".
     */
    public String actionGetCurrentConnectionInfo(Device dev, String connID) {
        Action action = dev.getAction("GetCurrentConnectionInfo");
        if (action == null)
            return null;

        action.setArgumentValue("ConnectionID", connID);
        boolean result = action.postControlAction();
        if (result == true)
            printActionResponseArgs(action);

        String result_got = action.getArgumentValue("Result");
        return result_got;
    }

    /**
     * The instanceID parameter is ignored here and in the other AVTransport and RenderingControl
     * calls; the field instanceId is sent instead. That field is 0 until a CurrentConnectionIDs
     * event sets it.
     */
    public String actionGetPositionInfo(Device dev, String instanceID) {
        Action action = dev.getAction("GetPositionInfo");
        if (action == null)
            return null;

        action.setArgumentValue("InstanceID", instanceId);
        boolean result = action.postControlAction();
        if (result == true) {
            printActionResponseArgs(action);
            // On success, RelTime and TrackDuration are cached for getCurPlayPosition and
            // getMediaDuration.
            ArgumentList argList = action.getOutputArgumentList();
            Argument arg = argList.getArgument("RelTime");
            mCurPlayPosition = arg.getValue();
            Argument trackDuration = argList.getArgument("TrackDuration");
            mTrackDuration = trackDuration.getValue();
            Debug.d(TAG,  "****actionGetPositionInfo: " + mCurPlayPosition + "/" + mTrackDuration);
        }
        String result_got = action.getArgumentValue("Result");
        // A non-empty Result is logged as an error and still returned.
        if(result_got != null && !result_got.equals("")){
            Debug.d(TAG,  "&&&&&&&&&&&error : " + result_got);
        }
        return result_got;
    }

    public String actionGetMediaInfo(Device dev, String instanceID) {
        Action action = dev.getAction("GetMediaInfo");
        if (action == null)
            return null;

        action.setArgumentValue("InstanceID", instanceId);
        boolean result = action.postControlAction();
        if (result == true)
            printActionResponseArgs(action);

        String result_got = action.getArgumentValue("Result");
        return result_got;
    }

    public String actionGetTransportInfo(Device dev, String instanceID) {
        Action action = dev.getAction("GetTransportInfo");
        if (action == null)
            return null;

        action.setArgumentValue("InstanceID", instanceId);
        boolean result = action.postControlAction();
        if (result == true)
            printActionResponseArgs(action);

        String result_got = action.getArgumentValue("Result");
        return result_got;
    }

    public String actionGetTransportSettings(Device dev, String instanceID) {
        Action action = dev.getAction("GetTransportSettings");
        if (action == null)
            return null;

        action.setArgumentValue("InstanceID", instanceId);
        boolean result = action.postControlAction();
        if (result == true)
            printActionResponseArgs(action);

        String result_got = action.getArgumentValue("Result");
        return result_got;
    }


    ////////////////////////////////////////////////////////////////////
    ///
    /// Media Function (Set Uri, play, pause, stop, seek)
    ///
    ///////////////////////////////////////////////////////////////////
    public String actionSetAVTransportURI(Device dev, String instanceID, String uri) {
        // Sets the URI the renderer will play. Only CurrentURI is filled here; no metadata
        // argument is set by this method.
        Debug.d(TAG, "++++++actionSetAVTransportURI++++++");
        Action action = dev.getAction("SetAVTransportURI");
        if (action == null) {
        	Debug.d(TAG,  "device does not support SetAVTransportURI");
        	return null;
        }

        action.setArgumentValue("InstanceID", instanceId);
        action.setArgumentValue("CurrentURI", uri);
        boolean result = action.postControlAction();
        if (result == true)
            printActionResponseArgs(action);

        String result_got = action.getArgumentValue("Result");
        return result_got;
    }

    public String actionPlay(Device dev, String instanceID, String speed) {
        Debug.d(TAG, "++++++actionPlay++++++");
        Action action = dev.getAction("Play");
        if (action == null)
            return null;

        // Speed is passed as given; sendMediaURI sends "1".
        action.setArgumentValue("InstanceID", instanceId);
        action.setArgumentValue("Speed", speed);
        boolean result = action.postControlAction();
        if (result == true)
            printActionResponseArgs(action);

        String result_got = action.getArgumentValue("Result");
        return result_got;
    }

    public String actionStop(Device dev, String instanceID) {
        Debug.d(TAG, "++++++actionStop++++++");
        Action action = dev.getAction("Stop");
        if (action == null)
            return null;

        action.setArgumentValue("InstanceID", instanceId);
        boolean result = action.postControlAction();
        if (result == true)
            printActionResponseArgs(action);

        String result_got = action.getArgumentValue("Result");
        return result_got;
    }

    public String actionPause(Device dev, String instanceID) {
        Action action = dev.getAction("Pause");
        if (action == null)
            return null;

        action.setArgumentValue("InstanceID", instanceId);
        boolean result = action.postControlAction();
        if (result == true)
            printActionResponseArgs(action);

        String result_got = action.getArgumentValue("Result");
        return result_got;
    }

    public String actionSeek(Device dev, String instanceID, String relTime) {
        Action action = dev.getAction("Seek");
        if (action == null)
            return null;

        action.setArgumentValue("InstanceID", instanceId);
        // With the REL_TIME unit the target is a time position such as "00:01:30".
        action.setArgumentValue("Unit", "REL_TIME");
        action.setArgumentValue("Target", relTime);
        boolean result = action.postControlAction();
        if (result == true)
            printActionResponseArgs(action);

        String result_got = action.getArgumentValue("Result");
        return result_got;
    }

    public String actionGetVolume(Device dev, String instanceID, String channel) {
        Action action = dev.getAction("GetVolume");
        if (action == null)
            return null;

        // The channel names the audio channel to query, such as "Master".
        action.setArgumentValue("InstanceID", instanceId);
        action.setArgumentValue("Channel", channel);
        boolean result = action.postControlAction();
        if (result == true)
            printActionResponseArgs(action);

        String result_got = action.getArgumentValue("Result");
        return result_got;
    }

    public String actionGetMute(Device dev, String instanceID, String channel) {
        Action action = dev.getAction("GetMute");
        if (action == null)
            return null;

        action.setArgumentValue("InstanceID", instanceId);
        action.setArgumentValue("Channel", channel);
        boolean result = action.postControlAction();
        if (result == true)
            printActionResponseArgs(action);

        String result_got = action.getArgumentValue("Result");
        return result_got;
    }


    /**
     * Unlike the other helpers, this one checks dev for null. The channel is always "Master" and
     * the volume is sent as an int argument.
     */
    public String actionSetVolume(Device dev, String instanceID, int dstVolume) {
        if (dev == null) {
            Debug.d(TAG, "*********dev is null");
            return null;
        }
        Action action = dev.getAction("SetVolume");
        if (action == null) {
            Debug.d(TAG, "*********action is null");
            return null;
        }

        action.setArgumentValue("InstanceID", instanceId);
        action.setArgumentValue("Channel", "Master");
        action.setArgumentValue("DesiredVolume", dstVolume);
        boolean result = action.postControlAction();
        if (result == true)
            printActionResponseArgs(action);

        String result_got = action.getArgumentValue("Result");
        return result_got;
    }

    ////////////////////////////////////////////////////////////////////
    ///
    /// Private Function
    ///
    ///////////////////////////////////////////////////////////////////
    private boolean isMediaServer(Device dev) {
        // Matching on the type prefix accepts any version suffix, such as ":1" or ":2".
        String dev_type = dev.getDeviceType();
        return (dev_type.startsWith("urn:schemas-upnp-org:device:MediaServer:"));
    }

    private boolean isMediaRenderer(Device dev) {
        String dev_type = dev.getDeviceType();
        return (dev_type.startsWith("urn:schemas-upnp-org:device:MediaRenderer:"));
    }

    /**
     * Subscribes to one service of dev by service type. It returns the library's SID on success,
     * and null when the service is missing or the subscription fails.
     */
    private String subscribeEvents(Device dev, String serviceID) {
        String sid = null;
        Service service = dev.getService(serviceID);
        if (null == service) {
            Debug.d(TAG, "failed to Subscribe "+serviceID+": NO SERVICE");
            return null;
        }

        boolean subRet = subscribe(service);
        if (subRet == true) {
            sid = service.getSID();
            Debug.d(TAG, "Subscribe "+serviceID+" OK");
            Debug.d(TAG, "sid = " + sid);
            Debug.d(TAG, "timeout = " + service.getTimeout());
        } else {
            Debug.d(TAG, "failed to Subscribe "+serviceID);
        }

        return sid;
    }

    private void addSubDevice(Device dev) {
        Debug.d(TAG, "add dev type: "+dev.getDeviceType());
        // A server is broadcast only the first time its friendly name appears, so a second server
        // with the same name gets no broadcast.
        if(isMediaServer(dev) && !mediaServerNameList.contains(dev.getFriendlyName())) {
            mediaServerNameList.add(dev.getFriendlyName());
            //Send a broadcast about the new server
            Intent intent = new Intent(AmlogicCP.UPNP_DMS_ADDED_ACTION);
            intent.putExtra(AmlogicCP.EXTRA_DEV_NAME, dev.getFriendlyName());
            mContext.sendBroadcast(intent);
        } else if (isMediaRenderer(dev)) {
	    try {
	        // The host from the renderer's description location is compared with this machine's
	        // interface addresses, looked up by index.
	        String devIp = new URL(dev.getLocation()).getHost();

                Debug.d(TAG, "dev ip: "+devIp);

                // a renderer running on this host is skipped entirely
     	        for (int i = 0; i < 14; i++) {
                    if (devIp.equals(HostInterface.getHostAddress(i))) {
                        return;
                    }
                }

	    } catch (Exception ex) {
	    }

            Debug.d(TAG, "add Renderer[" + dev.getFriendlyName() + "] " + "OK" + dev.getUDN());
	    // Renderers go into the name list without a broadcast.
	    mediaRendererNameList.add(dev.getFriendlyName());
        }

        // This runs for every device, servers included, but only a renderer's IDs are kept, so
        // the last renderer's subscriptions are remembered.
        String sidCM = subscribeEvents(dev, SERVICE_ID_CM);
        String sidAVT = subscribeEvents(dev, SERVICE_ID_AVT);
        String sidRC = subscribeEvents(dev, SERVICE_ID_RC);
        if (isMediaRenderer(dev)) {
            subscribeId_CM = sidCM;
            subscribeId_AVT = sidAVT;
            subscribeId_RC = sidRC;
        }
    }

    /**
     * Ignores a root device whose UDN is already recorded. Otherwise it records the UDN and
     * handles the root and each direct embedded device; deeper levels are not visited.
     */
    private void addRootDevice(Device dev) {
        String udn = dev.getUDN();
        Debug.d(TAG, ">>>>>>deviceAdded rootDeviceNameList.contains(udn)?" + rootDeviceNameList.contains(udn));
        if (rootDeviceNameList.contains(udn) == false) {
            rootDeviceNameList.add(udn);
            addSubDevice(dev);
            DeviceList devList = dev.getDeviceList();
            int nSubDevs = devList.size();
            for (int n=0; n<nSubDevs; n++) {
                Device subDev = devList.getDevice(n);
                addSubDevice(subDev);
            }
        }
    }

    /**
     * Removes the device's UDN and friendly name from the lists. ArrayList.remove(Object) drops
     * only the first matching entry.
     */
    private void removeRootDevice(Device dev) {
        if (rootDeviceNameList.contains(dev.getUDN()))
            rootDeviceNameList.remove(dev.getUDN());

        if (mediaServerNameList.contains(dev.getFriendlyName()))
            mediaServerNameList.remove(dev.getFriendlyName());

        if (mediaRendererNameList.contains(dev.getFriendlyName()))
            mediaRendererNameList.remove(dev.getFriendlyName());
    }

    ////////////////////////////////////////////////////////////////////
    ///
    /// Override Function, callback the event (deviceSearchResponseReceived, eventNotifyReceived, deviceChange)
    ///
    ///////////////////////////////////////////////////////////////////
    public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) {
        // The packet fields are only logged. The device set is taken from the library's list
        // instead.
        String uuid = ssdpPacket.getUSN();
        String target = ssdpPacket.getST();
        String location = ssdpPacket.getLocation();

        Debug.d(TAG, ">>>>>>deviceSearchResponseReceived" +ssdpPacket.toString());
        Debug.d(TAG, "uuid: "+uuid);
        Debug.d(TAG, "target: "+target);
        Debug.d(TAG, "location: "+location);

        Debug.d(TAG, "sync rootDevList from ControlPoint to AmlogicCP");
        // Any response that carries a search target makes every device in the list go through
        // addRootDevice. The UDN check keeps repeats from being re-announced.
        if (null != target) {
            DeviceList rootDevList = getDeviceList();
            int nRootDevs = rootDevList.size();
            for (int n = 0; n < nRootDevs; n++) {
                Device dev = rootDevList.getDevice(n);

                addRootDevice(dev);
            }
        }

        Debug.d(TAG, "<<<<<<deviceSearchResponseReceived");
    }

    /**
     * uuid here is a subscription ID. It is matched against the SIDs of mediaRenderer's
     * AVTransport and RenderingControl services to pick a parser. value is event XML, and stat
     * collects the state that decides the broadcast.
     */
    public void eventNotifyReceived(String uuid, long seq, String varName, String value) {
        Debug.d(TAG, ">>>>>>eventNotifyReceived");
        String stat = null;
        int curVolume = 0;
        int eventType = 0;
        String channel = null;
        Debug.d(TAG, "uuid = " + uuid);
        Debug.d(TAG, "seq  = " + seq);
        Debug.d(TAG, "varName  = " + varName);
        Debug.d(TAG, "value    = " + value);
        Debug.d(TAG, "==================");
        if (mediaRenderer != null)
            Debug.d(TAG, "sid = " + mediaRenderer.getService(SERVICE_ID_AVT).getSID());
        else
            Debug.d(TAG, "mediaRenderer is null");
        Debug.d(TAG, "########################");

        // AVTransport event. For value <Event><InstanceID val="0"><TransportState
        // val="PLAYING"/></InstanceID></Event>, stat becomes "PLAYING" and the playing broadcast
        // follows.
        if (uuid != null && mediaRenderer != null && uuid.equals(mediaRenderer.getService(SERVICE_ID_AVT).getSID())) {
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(new StringReader(value));
                eventType = parser.getEventType();
            } catch (Exception e) {
                Debug.d(TAG, "Exception msg: "+ e.getMessage());
                eventType = XmlPullParser.END_DOCUMENT;
            }

            // A setInput or parser.next() failure ends the parse; a state read before it still
            // counts.
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        Debug.d(TAG, "tagName = " + parser.getName());
                        if ("TransportState".equals(parser.getName())) {
                            // Takes the first attribute whatever its name. If several
                            // TransportState tags appear, the last one wins.
                            stat = parser.getAttributeValue(0);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                    default:
                        break;
                }
                try
                {
                    eventType = parser.next();
                } catch (Exception e) {
                    eventType = XmlPullParser.END_DOCUMENT;
                }

            }
        } else if (uuid != null && mediaRenderer != null && uuid.equals(mediaRenderer.getService(SERVICE_ID_RC).getSID())) {
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(new StringReader(value));
                eventType = parser.getEventType();
            } catch (Exception e) {
                eventType = XmlPullParser.END_DOCUMENT;
            }

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        Debug.d(TAG, "tagName = " + parser.getName());
                        if ("Volume".equals(parser.getName()))
                        {
                            int count = parser.getAttributeCount();
                            Debug.d(TAG, "count = " + count);
                            for (int i = 0; i < count; i++) {
                                // "SetVolume" is a marker set only when the Volume tag has at
                                // least one attribute, so a Volume tag without attributes sends
                                // nothing.
                                stat = "SetVolume";
                                if (("val").equals(parser.getAttributeName(i))) {
                                    curVolume = Integer.parseInt(parser.getAttributeValue(i));
                                } else if (("channel").equals(parser.getAttributeName(i))) {
                                    channel = parser.getAttributeValue(i);
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                    default:
                        break;
                }
                try
                {
                    eventType = parser.next();
                } catch (Exception e)
                {
                    eventType = XmlPullParser.END_DOCUMENT;
                }

            }
        }


        Debug.d(TAG, "DMR stat = "+stat);
        // Only the four recognised states send a broadcast. Any other state, or none, sends
        // nothing.
        if ("PLAYING".equals(stat)) {
            Debug.d(TAG, ">>>>>mediaRenderer Playing");
            Intent intent = new Intent();
            intent.setAction(AmlogicCP.UPNP_REMOTE_DMR_PLAYING);
            mContext.sendBroadcast(intent);
        } else if ("PAUSED_PLAYBACK".equals(stat)) {
            Debug.d(TAG,  ">>>>>mediaRenderer Paused");
            Intent intent = new Intent();
            intent.setAction(AmlogicCP.UPNP_REMOTE_DMR_PAUSED);
            mContext.sendBroadcast(intent);
        } else if ("STOPPED".equals(stat)) {
            Debug.d(TAG,  ">>>>>mediaRenderer stoped");
            Intent intent = new Intent();
            intent.setAction(AmlogicCP.UPNP_REMOTE_DMR_STOPPED);
            mContext.sendBroadcast(intent);
        } else if ("SetVolume".equals(stat)) {
            Debug.d(TAG,  ">>>>>mediaRenderer stoped");
            Intent intent = new Intent();
            intent.setAction(AmlogicCP.UPNP_REMOTE_DMR_SETVOLUME);
            intent.putExtra("volume", curVolume);
            mContext.sendBroadcast(intent);
        }

        // This check is independent of mediaRenderer. A CurrentConnectionIDs event from the
        // subscribed ConnectionManager replaces instanceId, which later actions send as
        // InstanceID.
        if (uuid != null && uuid.equals(subscribeId_CM)) {
            if (varName != null && varName.equals("CurrentConnectionIDs")) {
                if (value != null) {
                    instanceId = value;
                    Debug.d(TAG, "instanceId <== "+value);
                }
            }
        }

        Debug.d(TAG, "<<<<<<eventNotifyReceived");
    }

    public void deviceAdded(Device dev) {
        // Library callback for a newly seen device. It shares the addRootDevice path with search
        // responses, so the UDN check prevents double handling.
        Debug.d(TAG, ">>>>>>deviceAdded("+dev.getFriendlyName()+")"+"isMediaServr?"+isMediaServer(dev) + "Location:" +dev.getLocation());
        addRootDevice(dev);
        Debug.d(TAG, "<<<<<<deviceAdded");
    }

    public  void deviceRemoved(Device dev) {
        Debug.d(TAG, ">>>>>>deviceRemoved("+dev.getFriendlyName()+")"+isMediaServer(dev));
        // Trims the lists for the root device and its direct embedded devices.
        removeRootDevice(dev);
        DeviceList devList = dev.getDeviceList();
        int nSubDevs = devList.size();
        for (int n=0; n<nSubDevs; n++) {
            Device subDev = devList.getDevice(n);
            removeRootDevice(subDev);
        }

        // The broadcast depends only on the root's own type, with the server check winning. A
        // removed root renderer yields UPNP_DMR_REMOVED_ACTION with its friendly name.
        if (isMediaServer(dev) || isMediaRenderer(dev)) {
            String action =  isMediaServer(dev)? UPNP_DMS_REMOVED_ACTION : UPNP_DMR_REMOVED_ACTION;
            Intent intent = new Intent(action);
            intent.putExtra(EXTRA_DEV_NAME, dev.getFriendlyName());
            mContext.sendBroadcast(intent);
        } else
            Debug.d(TAG, "!DMR and !DMS");

        Debug.d(TAG, "<<<<<<deviceRemoved");
    }

    ////////////////////////////////////////////////////////////////////
    ///
    /// Other Function
    ///
    ///////////////////////////////////////////////////////////////////
    public String getInstanceId() { return instanceId; }

    /**
     * These getters return the live fields, not copies, so callers see later changes and any
     * change they make affects this object.
     */
    public ArrayList<String> getRootDevNameList() {
        return rootDeviceNameList;
    }

    /**
     * Compares against recorded UDNs; uuid must be non-null.
     */
    public boolean isRootDevFound(String uuid) {
        for(int i = 0; i < rootDeviceNameList.size(); i++) {
            if(uuid.equals(rootDeviceNameList.get(i)))
                return true;
        }
        return false;
    }

    public ArrayList<String> getMediaServerNameList() {
        return mediaServerNameList;
    }

    public ArrayList<String> getMediaRendererNameList() {
        return mediaRendererNameList;
    }

    /**
     * With a null name and a non-empty list, it returns the first device whose type is exactly
     * MediaRenderer:1. In every other case it defers to the library's getDevice, which does no
     * type check here.
     */
    private Device getMediaRendererByName(String devName) {
        //GetDevice
        int nDevs = getDeviceList().size();
        if ((devName == null) & (nDevs != 0))
        {
            for (int i = 0; i < nDevs; i++) {
                Device dev = (Device)getDeviceList().get(i);
                Debug.d(TAG, "dev type : "+dev.getDeviceType());
                if (dev.getDeviceType().equals("urn:schemas-upnp-org:device:MediaRenderer:1")) {
                    return dev;
                }
            }
        }
        return getDevice(devName);
    }

    /**
     * With a null name, it returns the first device whose type starts with the MediaServer prefix.
     * Otherwise the device must both match isDevice(devName) and have that prefix. It returns null
     * when nothing matches.
     */
    public Device getMediaServerByName(String devName) {
        //GetDevice
        int nDevs = getDeviceList().size();
        for (int i = 0; i < nDevs; i++) {
            Device dev = (Device) getDeviceList().get(i);
            Debug.d(TAG, "dev type= "+dev.getDeviceType());
            if (devName == null && dev.getDeviceType().startsWith("urn:schemas-upnp-org:device:MediaServer")) {
                return dev;
            }
            if (dev.isDevice(devName) &&
                (dev.getDeviceType().startsWith("urn:schemas-upnp-org:device:MediaServer"))) {
                return dev;
            }
        }
        return null;
    }

    /**
     * Resolves the renderer and does nothing if none is found. It stores the renderer first, so
     * later events and the no-argument actionGetPositionInfo refer to it.
     */
    public void sendMediaURI(String rendererName, String uri) {
        Device curRenderer=getMediaRendererByName(rendererName);
        if (curRenderer == null)
            return;
	mediaRenderer = curRenderer;
        Debug.d(TAG,  "Renderer: "+curRenderer.getFriendlyName());
        // The order is stop, set the URI, reset the cached times, query connection 0, then play at
        // speed "1", so the previous item stops before the new URI is sent.
        actionStop(mediaRenderer, instanceId);
        actionSetAVTransportURI(curRenderer, "0", uri);
        mCurPlayPosition = "00:00:00";
        mTrackDuration = "00:00:00";
        actionGetCurrentConnectionInfo(curRenderer, "0");
        actionPlay(curRenderer, instanceId, "1");
    }

    public void sendCommandToDmr(String dmrName, String instanceID, String cmd, int value) {
        // Nothing is sent when no renderer matches. Unknown commands are ignored.
        Device dmr = getMediaRendererByName(dmrName);
        if (dmr == null)
            return;
        if (cmd.equals("Play"))
            actionPlay(dmr, instanceId, String.valueOf(value));
        else if (cmd.equals("Pause"))
            actionPause(dmr, instanceId);
        else if (cmd.equals("Stop"))
            actionStop(dmr, instanceId);
        else if (cmd.equals("SetVolume"))
            actionSetVolume(dmr, instanceId, value);
    }

    /**
     * Only "Seek" is handled here, with value as the REL_TIME target such as "00:02:10". Other
     * commands do nothing.
     */
    public void sendCommandToDmr(String dmrName, String instanceID, String cmd, String value) {
        Device dmr = getMediaRendererByName(dmrName);
        if (dmr == null)
            return;
        if (cmd.equals("Seek"))
            actionSeek(dmr, instanceId, value);
    }

    public String getMediaDuration() {
        // Returns "00:00:00" until a GetPositionInfo succeeds.
        return mTrackDuration == null ? "00:00:00" : mTrackDuration;
    }

    public void clearMediaDuration() {
        mTrackDuration = "00:00:00";
    }

    /**
     * Builds an absolute URL for the first icon of the named server, or returns null when there is
     * no server, no icon or a bad location.
     */
    public String getDeviceIcon(String devName) {
	if ( devName == null) {
        	return null;
	}
        Device dev = getMediaServerByName(devName);
        if (dev == null)
            return null;
        IconList iconList = dev.getIconList();
        if (iconList == null || iconList.size() <= 0)
            return null;
        Icon icon = dev.getIcon(0);
        if (icon == null)
            return null;
        String hostUrl = dev.getLocation();
        URL url = null;
        try {
            url = new URL(hostUrl);
        } catch (Exception ex) {
            Debug.d(TAG, "**********exception : "+ex.getMessage());
            return null;
        }
        int port = url.getPort();
        if (port > 0)
            hostUrl = "http://" + url.getHost() + ":" + url.getPort();
        else
            hostUrl = "http://" + url.getHost();
        if (icon.getURL().startsWith("/")) {
            hostUrl += icon.getURL();
        } else {
            hostUrl += "/" + icon.getURL();
        }

        Debug.d(TAG, "**********hostURL : "+hostUrl);
        return hostUrl;
    }

    public String getCurPlayPosition() {
        // A missing position, or the literal "NOT_IMPLEMENTED" from the renderer, is reported as
        // "00:00:00".
        if (mCurPlayPosition == null || mCurPlayPosition.equals("NOT_IMPLEMENTED"))
            return "00:00:00";
        else
            return mCurPlayPosition;
    }

    public void clearCurPlayPosition() {
        mCurPlayPosition = "00:00:00";
    }

    public String actionGetPositionInfo() {
        // Uses the renderer stored by sendMediaURI, so that method must have run first.
        return actionGetPositionInfo(mediaRenderer, instanceId);
    }

    /**
     * Asks a server to create an item under CONTAINER_ID with a DIDL-Lite description built from
     * the file path and MIME type. It returns false when the action is missing, the file is null,
     * the media type is unrecognised or the post fails.
     */
    public boolean sendCreateObj(Device dev, String file, String type) {
        Debug.d(TAG, "++++++devServer:"+dev.getFriendlyName());
        Action action = dev.getAction("CreateObject");
        if (action == null) {
            return false;
        }

        DIDLLiteNode didlNode = new DIDLLiteNode();
        DcItemNode dcNode = new DcItemNode();
        action.setArgumentValue("ContainerID", CONTAINER_ID);
        dcNode.setParentID(CONTAINER_ID);
        if(file == null)
            return false;
        // The title is the bare file name; for example "/sdcard/Music/song.mp3" gives "song".
        dcNode.setDCTitle(getFileRealName(file));
        String mediaType =  DesUtils.CheckMediaType(file);
        int len = type.length();
        // The DLNA profile comes from the MIME subtype, upper-cased. "audio/mpeg" gives
        // "*:*:audio/mpeg:DLNA.ORG_PN=MPEG", while images always use JPEG_TN.
        int index = type.lastIndexOf("/");
        if("image/*".equals(mediaType))
        {
          dcNode.setClass(UPNP_CLASS_IMAGE);
          dcNode.setResource("*:*:"+type+":DLNA.ORG_PN=JPEG_TN");
        }
        else if("audio/*".equals(mediaType))
        {
          dcNode.setClass(UPNP_CLASS_AUDIO);
          dcNode.setResource("*:*:"+type+":DLNA.ORG_PN="+type.substring(index+1,len).toUpperCase());

        }
        else if("video/*".equals(mediaType))
        {
          dcNode.setClass(UPNP_CLASS_VIDEO);
          dcNode.setResource("*:*:"+type+":DLNA.ORG_PN="+type.substring(index+1,len).toUpperCase());
        }
        else
        {
          Debug.d(TAG, "mediaType unknow");
          return false;
        }
        didlNode.addContentNode(dcNode);

        action.getArgument("Elements").setValue(didlNode.toXMLString());
        action.print();
        boolean result = action.postControlAction();

        if (result == true) {
            Debug.d(TAG,  "action post ok");
	    // The library keeps the control response in the action node's ActionData, and it is saved
	    // here for sendCreateObjectContent.
	    mCntlRes = ((ActionData) action.getActionNode().getUserData()).getControlResponse();
            return true;
        } else {
            Debug.d(TAG, "action post fail");
            return false;
        }
    }

    /**
     * Needs a successful sendCreateObj first, since it reads the saved response. It returns the
     * Result node of the CreateObject response and unescapes it only for the log.
     */
    public Node sendCreateObjectContent() {
        Node res = mCntlRes.getMethodResponseNode("CreateObject");
        Debug.d(TAG, "===CreateObjectResponse="+res.toString());
        Node resNode = res.getNode("Result");
	Debug.d(TAG, "===CreateObjectResponse="+XML.unescapeXMLChars(resNode.toString()));
	return resNode;
    }

    private String getFileRealName(String file)
    {
      // "/a/b.c/file" has its last dot before the last slash, so it gives "file". "noext" gives
      // "noext", and "/x/y.mp4" gives "y".
      int lastslash = file.lastIndexOf("/");
      int lastdot = file.lastIndexOf(".");
      Debug.d(TAG, "===getFileRealname="+file);
      if(lastdot == -1 || lastdot < lastslash)
        return file.substring(lastslash+1,file.length());
      else
        return file.substring(lastslash+1,lastdot);
    }

    /**
     * Looks up the ImportResource action on dev and prints its description; nothing is posted.
     */
    public void postImportContent(Device dev, String impCnt) {
        Action action = dev.getAction("ImportResource");
        action.print();
    }
}
