// Stand-in for a DLNA media server on the network (urn:schemas-upnp-org:device:MediaServer:1):
// its ContentDirectory shares one folder, whose ObjectID is "0", and keeps the items that
// CreateObject gives it. It lists http URLs of its files but does not serve them.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.media.server.object.DIDLLiteNode;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;

public class MediaServer extends StandInDevice {
    static final String CDS = "ContentDirectory";

    private final File folder;
    private final Map<String, Node> created = new LinkedHashMap<String, Node>();

    public MediaServer(String friendlyName, String host, File folder) throws Exception {
        super("MediaServer", friendlyName, host, "<iconList><icon><mimetype>image/png</mimetype><width>48</width>"
                + "<height>48</height><depth>24</depth><url>/icon/server.png</url></icon></iconList>", CONNECTION_MANAGER,
                CDS + ": Browse ObjectID BrowseFlag Filter StartingIndex=A_ARG_TYPE_Index RequestedCount=A_ARG_TYPE_Count "
                + "SortCriteria >Result >NumberReturned=A_ARG_TYPE_Count >TotalMatches=A_ARG_TYPE_Count >UpdateID; "
                + "CreateObject ContainerID=A_ARG_TYPE_ObjectID Elements=A_ARG_TYPE_Result >ObjectID >Result; "
                + "ImportResource SourceURI=A_ARG_TYPE_URI DestinationURI=A_ARG_TYPE_URI >TransferID");
        this.folder = folder;
        setConnection("SourceProtocolInfo", "-1", "Output");
        set(CDS, "A_ARG_TYPE_UpdateID", "0");
    }

    boolean act(Action action) {
        if (action.getName().equals("Browse")) {
            String id = action.getArgumentValue("ObjectID");
            Node object = object(id);
            if (object == null) {
                action.setStatus(701, "No such object");
                return false;
            }
            // Browse ignores StartingIndex, RequestedCount, Filter and SortCriteria and returns
            // every match at once, so NumberReturned and TotalMatches always match, whereas a UPnP
            // ContentDirectory returns a page starting at StartingIndex and holding at most
            // RequestedCount entries.
            List<Node> result = new ArrayList<Node>();
            if (action.getArgumentValue("BrowseFlag").equals("BrowseMetadata")) {
                result.add(object);
            } else if (object.getName().equals("container")) {
                File[] files = file(id).listFiles();
                Arrays.sort(files);
                for (File child : files)
                    result.add(object(id + "/" + child.getName()));
                for (Node item : created.values())
                    if (id.equals(item.getAttributeValue("parentID")))
                        result.add(item);
            }
            set(CDS, "A_ARG_TYPE_Result", didl(result));
            set(CDS, "A_ARG_TYPE_Count", String.valueOf(result.size()));
        } else if (action.getName().equals("CreateObject")) {
            String container = action.getArgumentValue("ContainerID");
            if (container.equals("DLNA.ORG_AnyContainer"))
                container = "0";
            Node parent = object(container);
            if (parent == null || !parent.getName().equals("container")) {
                action.setStatus(710, "No such container");
                return false;
            }
            Node item;
            try {
                item = UPnP.getXMLParser().parse(action.getArgumentValue("Elements")).getNode("item");
            } catch (ParserException e) {
                item = null;
            }
            if (item == null) {
                action.setStatus(712, "Bad metadata");
                return false;
            }
            String id = "created" + (created.size() + 1);
            item.setAttribute("id", id);
            item.setAttribute("parentID", container);
            // The UpdateID stays at 0 after CreateObject, unlike a ContentDirectory, whose update
            // ids change when a container's contents change.
            created.put(id, item);
            set(CDS, "A_ARG_TYPE_ObjectID", id);
            set(CDS, "A_ARG_TYPE_Result", didl(Arrays.asList(item)));
        }
        // ImportResource also lands here and reports success without fetching anything, where a
        // media server would start a transfer from SourceURI.
        return true;
    }

    /** The shared file of an ObjectID: "0" is the folder, "0/a/b" a file under it. */
    private File file(String id) {
        if (id.equals("0"))
            return folder;
        return id.startsWith("0/") && !id.contains("..") ? new File(folder, id.substring(2)) : null;
    }

    /** The DIDL-Lite object of an ObjectID, or null when there is none. */
    private Node object(String id) {
        if (created.containsKey(id))
            return created.get(id);
        File file = file(id);
        if (file == null || !file.exists())
            return null;
        Node object = new Node(file.isDirectory() ? "container" : "item");
        object.setAttribute("id", id);
        object.setAttribute("parentID", id.equals("0") ? "-1" : id.substring(0, id.lastIndexOf('/')));
        object.setAttribute("restricted", "1");
        object.setNode("dc:title", file.getName());
        if (file.isDirectory()) {
            object.setNode("upnp:class", "object.container.storageFolder");
            return object;
        }
        String name = file.getName().toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String mime = ext.equals("mp3") ? "audio/mpeg" : ext.equals("jpg") ? "image/jpeg" : ext.equals("png") ? "image/png"
                : ext.equals("mp4") ? "video/mp4" : "application/octet-stream";
        object.setNode("upnp:class", mime.startsWith("application") ? "object.item" : "object.item." + mime.substring(0, 5) + "Item");
        Node res = new Node("res");
        res.setAttribute("protocolInfo", "http-get:*:" + mime + ":*");
        res.setValue("http://" + host + ":" + getHTTPPort() + "/content/" + id.substring(2));
        object.addNode(res);
        return object;
    }

    private static String didl(List<Node> objects) {
        DIDLLiteNode didl = new DIDLLiteNode();
        for (Node object : objects)
            didl.addContentNode(object);
        return didl.toXMLString();
    }
}
