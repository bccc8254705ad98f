// Working replacement for the analytics library's ADMS_MediaMeasurement (the maker's, not
// served), written from its callers: media tracking on top of ADMS_Measurement. The first play of
// an opened media sends a view hit; a stop sends the time played and the milestones passed; a
// close sends a complete hit when the end was reached. Each hit's context data is also put under
// the variables that contextDataMapping names ("eVar8,prop8", or an event such as "event37").
package com.adobe.adms.mediameasurement;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ADMS_MediaMeasurement {
    private static ADMS_MediaMeasurement sharedInstance;

    /** Percentages of the length, such as "25,50,75". */
    public String trackMilestones;
    public boolean segmentByMilestones;
    /** Context data key to the variables it fills, comma separated. */
    public Hashtable<String, Object> contextDataMapping;
    public String trackVars;

    private final Map<String, Media> media = new HashMap<String, Media>();

    private static class Media {
        final double length;
        final String playerName;
        boolean viewed;
        double playingFrom = -1;
        double furthest;

        Media(double length, String playerName) {
            this.length = length;
            this.playerName = playerName;
        }
    }

    public static ADMS_MediaMeasurement sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ADMS_MediaMeasurement();
        }
        return sharedInstance;
    }

    public void open(String name, double length, String playerName) {
        media.put(name, new Media(length, playerName));
    }

    public void play(String name, double offset) {
        Media item = media.get(name);
        if (item == null) {
            return;
        }
        item.playingFrom = offset;
        if (!item.viewed) {
            item.viewed = true;
            Hashtable<String, Object> data = contextData(name, item, offset);
            data.put("a.media.view", "true");
            send(data);
        }
    }

    public void stop(String name, double offset) {
        Media item = media.get(name);
        if (item == null || item.playingFrom < 0) {
            return;
        }
        Hashtable<String, Object> data = contextData(name, item, item.playingFrom);
        data.put("a.media.timePlayed", Double.toString(Math.max(0, offset - item.playingFrom)));
        String passed = "";
        if (trackMilestones != null && item.length > 0) {
            for (String milestone : trackMilestones.split(",")) {
                double at = item.length * Integer.parseInt(milestone.trim()) / 100.0;
                if (at > item.playingFrom && at <= offset) {
                    passed += (passed.length() > 0 ? "," : "") + milestone.trim();
                }
            }
        }
        if (passed.length() > 0) {
            data.put("a.media.milestones", passed);
        }
        item.furthest = Math.max(item.furthest, offset);
        item.playingFrom = -1;
        send(data);
    }

    public void close(String name) {
        Media item = media.remove(name);
        if (item != null && item.length > 0 && item.furthest >= item.length) {
            Hashtable<String, Object> data = contextData(name, item, item.furthest);
            data.put("a.media.complete", "true");
            send(data);
        }
    }

    private Hashtable<String, Object> contextData(String name, Media item, double offset) {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("a.media.name", name);
        data.put("a.media.playerName", item.playerName);
        data.put("a.contentType", "video");
        if (segmentByMilestones && trackMilestones != null && item.length > 0) {
            int segment = 1;
            for (String milestone : trackMilestones.split(",")) {
                if (offset >= item.length * Integer.parseInt(milestone.trim()) / 100.0) {
                    segment++;
                }
            }
            data.put("a.media.segment", Integer.toString(segment));
        }
        return data;
    }

    // Events get the value of a time, and count one otherwise.
    private void send(Hashtable<String, Object> data) {
        Hashtable<String, Object> variables = new Hashtable<String, Object>();
        String events = "";
        if (contextDataMapping != null) {
            for (Map.Entry<String, Object> mapping : contextDataMapping.entrySet()) {
                Object value = data.get(mapping.getKey());
                if (value == null) {
                    continue;
                }
                for (String variable : String.valueOf(mapping.getValue()).split(",")) {
                    if (variable.startsWith("event")) {
                        events += (events.length() > 0 ? "," : "") + variable
                                + (mapping.getKey().equals("a.media.timePlayed") ? "=" + value : "");
                    } else {
                        variables.put(variable, value);
                    }
                }
            }
        }
        if (events.length() > 0) {
            variables.put("events", events);
        }
        ADMS_Measurement.sharedInstance().trackLink(null, "m", "Media", data, variables);
    }
}
