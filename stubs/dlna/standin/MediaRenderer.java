// Stand-in for a DLNA media renderer on the network (urn:schemas-upnp-org:device:MediaRenderer:1):
// one transport that plays nothing. Its position moves only by Seek, and it reports the track
// duration given at start. Transport state and volume changes are evented in LastChange.
package standin;

import org.cybergarage.upnp.Action;

public class MediaRenderer extends StandInDevice {
    static final String AVT = "AVTransport", RC = "RenderingControl";

    public MediaRenderer(String friendlyName, String host, String trackDuration) throws Exception {
        super("MediaRenderer", friendlyName, host, "", CONNECTION_MANAGER,
                AVT + ": SetAVTransportURI InstanceID CurrentURI=AVTransportURI CurrentURIMetaData=AVTransportURIMetaData; "
                + "Play InstanceID Speed=TransportPlaySpeed; Pause InstanceID; Stop InstanceID; "
                + "Seek InstanceID Unit=A_ARG_TYPE_SeekMode Target=A_ARG_TYPE_SeekTarget; "
                + "GetPositionInfo InstanceID >Track=CurrentTrack >TrackDuration=CurrentTrackDuration "
                + ">TrackMetaData=CurrentTrackMetaData >TrackURI=CurrentTrackURI >RelTime=RelativeTimePosition "
                + ">AbsTime=AbsoluteTimePosition >RelCount=RelativeCounterPosition >AbsCount=AbsoluteCounterPosition; "
                + "GetMediaInfo InstanceID >NrTracks=NumberOfTracks >MediaDuration=CurrentMediaDuration "
                + ">CurrentURI=AVTransportURI >CurrentURIMetaData=AVTransportURIMetaData >NextURI=NextAVTransportURI "
                + ">NextURIMetaData=NextAVTransportURIMetaData >PlayMedium=PlaybackStorageMedium "
                + ">RecordMedium=RecordStorageMedium >WriteStatus=RecordMediumWriteStatus; "
                + "GetTransportInfo InstanceID >CurrentTransportState=TransportState "
                + ">CurrentTransportStatus=TransportStatus >CurrentSpeed=TransportPlaySpeed; "
                + "GetTransportSettings InstanceID >PlayMode=CurrentPlayMode >RecQualityMode=CurrentRecordQualityMode; "
                + "+LastChange",
                RC + ": GetVolume InstanceID Channel >CurrentVolume=Volume; SetVolume InstanceID Channel DesiredVolume=Volume; "
                + "GetMute InstanceID Channel >CurrentMute=Mute; +LastChange");
        setConnection("SinkProtocolInfo", "0", "Input");
        set(AVT, "CurrentTrackDuration", trackDuration);
        set(AVT, "CurrentMediaDuration", trackDuration);
        set(AVT, "TransportStatus", "OK");
        set(AVT, "TransportPlaySpeed", "1");
        set(AVT, "CurrentPlayMode", "NORMAL");
        set(AVT, "CurrentRecordQualityMode", "NOT_IMPLEMENTED");
        set(AVT, "PlaybackStorageMedium", "NETWORK");
        set(AVT, "RecordStorageMedium", "NOT_IMPLEMENTED");
        set(AVT, "RecordMediumWriteStatus", "NOT_IMPLEMENTED");
        set(RC, "Volume", "50");
        set(RC, "Mute", "0");
        position("0:00:00");
        transport("NO_MEDIA_PRESENT");
        lastChange(RC, "<Volume channel=\"Master\" val=\"50\"/>");
    }

    boolean act(Action action) {
        String name = action.getName();
        if (name.equals("SetAVTransportURI")) {
            set(AVT, "CurrentTrackURI", action.getArgumentValue("CurrentURI"));
            set(AVT, "NumberOfTracks", "1");
            set(AVT, "CurrentTrack", "1");
            position("0:00:00");
            transport("STOPPED");
        } else if (name.equals("Play")) {
            // Play ignores its Speed argument; TransportPlaySpeed stays "1".
            transport("PLAYING");
        } else if (name.equals("Pause")) {
            transport("PAUSED_PLAYBACK");
        } else if (name.equals("Stop")) {
            transport("STOPPED");
        } else if (name.equals("Seek")) {
            // The Unit argument is ignored, and Target is stored as both relative and absolute
            // time whatever unit is asked; an AVTransport renderer reads a TRACK_NR target as a
            // track number instead.
            position(action.getArgumentValue("Target"));
        } else if (name.equals("SetVolume")) {
            lastChange(RC, "<Volume channel=\"Master\" val=\"" + get(RC, "Volume") + "\"/>");
        }
        return true;
    }

    private void position(String time) {
        set(AVT, "RelativeTimePosition", time);
        set(AVT, "AbsoluteTimePosition", time);
    }

    private void transport(String state) {
        set(AVT, "TransportState", state);
        lastChange(AVT, "<TransportState val=\"" + state + "\"/>");
    }

    private void lastChange(String service, String change) {
        set(service, "LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/" + (service.equals(AVT) ? "AVT" : "RCS")
                + "/\"><InstanceID val=\"0\">" + change + "</InstanceID></Event>");
    }
}
