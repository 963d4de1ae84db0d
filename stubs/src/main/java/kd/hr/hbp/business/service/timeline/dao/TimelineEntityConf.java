/*
 * Stand-in for the HR base library's timeline settings of an entity: whether it is a timeline
 * entity, the fields whose equal values make one timeline, its date fields, and whether a removed
 * version is only marked deleted.
 */
package kd.hr.hbp.business.service.timeline.dao;

import java.util.ArrayList;
import java.util.List;

public class TimelineEntityConf {
    private boolean timeline;
    private boolean logicDelete;
    private List<String> keys = new ArrayList<>();
    private String startField = "bsed";
    private String endField = "bsled";

    public boolean isTimeline() {
        return timeline;
    }

    public void setTimeline(boolean timeline) {
        this.timeline = timeline;
    }

    public boolean getLogicDelete() {
        return logicDelete;
    }

    public void setLogicDelete(boolean logicDelete) {
        this.logicDelete = logicDelete;
    }

    public List<String> getKeys() {
        return keys;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }

    public String getStartField() {
        return startField;
    }

    public void setStartField(String startField) {
        this.startField = startField;
    }

    public String getEndField() {
        return endField;
    }

    public void setEndField(String endField) {
        this.endField = endField;
    }
}
