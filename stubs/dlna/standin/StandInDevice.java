// Base of the stand-in DLNA media server and renderer that the tests and the example run on the
// stand-in network: a CyberLink Device bound to one address, whose services are built from a
// short list of actions. Each in argument sets its related state variable (A_ARG_TYPE_ ones
// excepted), the subclass acts, and each out argument answers from its related state variable.
package standin;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.control.ActionListener;

public abstract class StandInDevice extends Device implements ActionListener {
    static final String CONNECTION_MANAGER = "ConnectionManager: "
            + "GetProtocolInfo >Source=SourceProtocolInfo >Sink=SinkProtocolInfo; "
            + "GetCurrentConnectionIDs >ConnectionIDs=CurrentConnectionIDs; "
            + "GetCurrentConnectionInfo ConnectionID >RcsID >AVTransportID >ProtocolInfo "
            + ">PeerConnectionManager=A_ARG_TYPE_ConnectionManager >PeerConnectionID=A_ARG_TYPE_ConnectionID "
            + ">Direction >Status=A_ARG_TYPE_ConnectionStatus";

    final String host;

    /**
     * Each service is "Name: Action arg >outArg=Var; ...". An argument without "=Var" relates to
     * A_ARG_TYPE_ and its name; "+Var" declares a variable that no argument uses.
     */
    StandInDevice(String deviceType, String friendlyName, String host, String extraXml, String... services)
            throws Exception {
        this.host = host;
        StringBuilder list = new StringBuilder();
        for (String spec : services) {
            String name = spec.substring(0, spec.indexOf(':'));
            list.append("<service><serviceType>urn:schemas-upnp-org:service:").append(name)
                    .append(":1</serviceType><serviceId>urn:upnp-org:serviceId:").append(name)
                    .append("</serviceId><SCPDURL>/").append(name).append("/scpd.xml</SCPDURL><controlURL>/")
                    .append(name).append("/control</controlURL><eventSubURL>/").append(name)
                    .append("/event</eventSubURL></service>");
        }
        loadDescription("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:" + deviceType + ":1</deviceType>"
                + "<friendlyName>" + friendlyName + "</friendlyName><manufacturer>stand-in</manufacturer>"
                + "<modelName>stand-in</modelName><UDN>uuid:" + UUID.randomUUID() + "</UDN>" + extraXml
                + "<serviceList>" + list + "</serviceList></device></root>");
        for (String spec : services)
            service(spec.substring(0, spec.indexOf(':'))).loadSCPD(scpd(spec.substring(spec.indexOf(':') + 1)));
        InetAddress[] bind = {InetAddress.getByName(host)};
        setSSDPBindAddress(bind);
        setHTTPBindAddress(bind);
        setActionListener(this);
        set("ConnectionManager", "CurrentConnectionIDs", "0");
    }

    private static String scpd(String actions) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        List<String> vars = new ArrayList<String>();
        for (String action : actions.split(";")) {
            String[] words = action.trim().split(" ");
            if (words[0].startsWith("+")) {
                vars.add(words[0].substring(1));
                continue;
            }
            xml.append("<action><name>").append(words[0]).append("</name><argumentList>");
            for (int n = 1; n < words.length; n++) {
                boolean out = words[n].startsWith(">");
                String[] arg = words[n].substring(out ? 1 : 0).split("=");
                String var = arg.length > 1 ? arg[1] : "A_ARG_TYPE_" + arg[0];
                if (!vars.contains(var))
                    vars.add(var);
                xml.append("<argument><name>").append(arg[0]).append("</name><direction>").append(out ? "out" : "in")
                        .append("</direction><relatedStateVariable>").append(var).append("</relatedStateVariable></argument>");
            }
            xml.append("</argumentList></action>");
        }
        xml.append("</actionList><serviceStateTable>");
        for (String var : vars) {
            // Every state variable is declared as a string, unlike the UPnP service templates,
            // which give counts, indexes and ids numeric types such as ui4.
            boolean evented = var.equals("LastChange") || var.equals("CurrentConnectionIDs");
            xml.append("<stateVariable sendEvents=\"").append(evented ? "yes" : "no").append("\"><name>").append(var)
                    .append("</name><dataType>string</dataType></stateVariable>");
        }
        return xml.append("</serviceStateTable></scpd>").toString();
    }

    Service service(String name) {
        return getService("urn:schemas-upnp-org:service:" + name + ":1");
    }

    /** Answers GetCurrentConnectionInfo for connection 0; the ids are -1 where the device lacks that service. */
    void setConnection(String protocolInfoVar, String serviceIds, String direction) {
        set("ConnectionManager", protocolInfoVar, "http-get:*:*:*");
        set("ConnectionManager", "A_ARG_TYPE_RcsID", serviceIds);
        set("ConnectionManager", "A_ARG_TYPE_AVTransportID", serviceIds);
        set("ConnectionManager", "A_ARG_TYPE_ConnectionID", "-1");
        set("ConnectionManager", "A_ARG_TYPE_Direction", direction);
        set("ConnectionManager", "A_ARG_TYPE_ConnectionStatus", "OK");
    }

    /** Sets a state variable of a service; an evented one is sent to its subscribers. */
    void set(String service, String var, String value) {
        service(service).getStateVariable(var).setValue(value);
    }

    String get(String service, String var) {
        return service(service).getStateVariable(var).getValue();
    }

    /** Acts on an action whose in arguments are already in their state variables. */
    abstract boolean act(Action action);

    public boolean actionControlReceived(Action action) {
        // The one instance is 0; another InstanceID is refused as a renderer would.
        Argument instance = action.getArgument("InstanceID");
        if (instance != null && !"0".equals(instance.getValue())) {
            action.setStatus(718, "Invalid InstanceID");
            return false;
        }
        ArgumentList args = action.getArgumentList();
        for (int n = 0; n < args.size(); n++) {
            Argument arg = args.getArgument(n);
            if (arg.isInDirection() && !arg.getRelatedStateVariableName().startsWith("A_ARG_TYPE_"))
                arg.getRelatedStateVariable().setValue(arg.getValue());
        }
        if (!act(action))
            return false;
        for (int n = 0; n < args.size(); n++) {
            Argument arg = args.getArgument(n);
            if (arg.isOutDirection())
                arg.setValue(arg.getRelatedStateVariable().getValue());
        }
        return true;
    }
}
