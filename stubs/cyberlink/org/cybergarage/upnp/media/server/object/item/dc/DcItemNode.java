// Stand-in for the DcItemNode of CyberLink's media server package, which no registry serves:
// a DIDL-Lite item with its dc:title, upnp:class and res.
package org.cybergarage.upnp.media.server.object.item.dc;

import org.cybergarage.xml.Node;

public class DcItemNode extends Node {
    public DcItemNode() {
        setName("item");
        setAttribute("id", "");
        setAttribute("parentID", "");
        setAttribute("restricted", "0");
    }

    public void setParentID(String parentId) {
        setAttribute("parentID", parentId);
    }

    public void setDCTitle(String title) {
        setNode("dc:title", title);
    }

    public void setClass(String upnpClass) {
        setNode("upnp:class", upnpClass);
    }

    public void setResource(String protocolInfo) {
        Node res = getNode("res");
        if (res == null) {
            res = new Node("res");
            addNode(res);
        }
        res.setAttribute("protocolInfo", protocolInfo);
    }
}
