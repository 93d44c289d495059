// Stand-in for the DIDLLiteNode of CyberLink's media server package, which no registry serves:
// the DIDL-Lite root that AmlogicCP.sendCreateObj fills with one item.
package org.cybergarage.upnp.media.server.object;

import org.cybergarage.xml.Node;

public class DIDLLiteNode extends Node {
    public DIDLLiteNode() {
        setName("DIDL-Lite");
        setAttribute("xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
        setAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
        setAttribute("xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
    }

    public void addContentNode(Node node) {
        addNode(node);
    }

    /**
     * The document as plain XML text: the SOAP writer escapes it once as an argument value, so the
     * server reads back this same document.
     */
    @Override
    public String toXMLString() {
        return toString();
    }
}
