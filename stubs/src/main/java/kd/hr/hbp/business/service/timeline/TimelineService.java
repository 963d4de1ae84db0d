/*
 * Stand-in for the HR base library's timeline service: an entity listed in timeline.json keeps
 * dated versions of one thing (the records with equal key fields). Saving a version cuts the
 * stored versions it overlaps and removes those it covers; with logical delete a removed or
 * deleted version stays in the store marked isdeleted.
 */
package kd.hr.hbp.business.service.timeline;

import java.util.Date;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import host.Resources;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.timeline.TimelineChangeIdInfo;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public final class TimelineService implements ITimelineService {
    private static final TimelineService INSTANCE = new TimelineService();
    private JSONObject configs;

    private TimelineService() {
    }

    public static ITimelineService getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized TimelineEntityConf getEntityConfig(String entityNumber) {
        if (configs == null) {
            configs = Resources.json("timeline.json");
        }
        JSONObject config = configs.getJSONObject(entityNumber);
        if (config == null) {
            return new TimelineEntityConf();
        }
        TimelineEntityConf conf = config.toJavaObject(TimelineEntityConf.class);
        conf.setTimeline(true);
        return conf;
    }

    /** Host: before the records of a timeline entity are stored, fits the stored versions around them. */
    public static TimelineChangeIdInfo save(String entity, DynamicObject[] records) {
        TimelineEntityConf conf = INSTANCE.getEntityConfig(entity);
        if (!conf.isTimeline()) {
            return null;
        }
        TimelineChangeIdInfo info = new TimelineChangeIdInfo();
        for (DynamicObject record : records) {
            Date start = record.getDate(conf.getStartField());
            Date end = record.getDate(conf.getEndField());
            for (DynamicObject version : Store.all(entity)) {
                if (!sameTimeline(conf, record, version) || start == null) {
                    continue;
                }
                Date vStart = version.getDate(conf.getStartField());
                Date vEnd = version.getDate(conf.getEndField());
                boolean overlaps = (end == null || vStart == null || !end.before(vStart)) && (vEnd == null || !vEnd.before(start));
                if (!overlaps) {
                    continue;
                }
                if ((vStart == null || !start.after(vStart)) && (end == null || vEnd != null && !end.before(vEnd))) {
                    info.getRemoveDataIds().add(Store.toId(version.getPkValue()));
                    remove(entity, conf, version);
                    continue;
                }
                if (vStart == null || !start.after(vStart)) {
                    version.set(conf.getStartField(), SWCDateTimeUtils.addDay(end, 1L));
                } else {
                    version.set(conf.getEndField(), SWCDateTimeUtils.addDay(start, -1L));
                }
                Store.save(version);
            }
        }
        return info;
    }

    /** Host: deletes a record; a version of an entity with logical delete is only marked. */
    public static void delete(String entity, DynamicObject record) {
        TimelineEntityConf conf = INSTANCE.getEntityConfig(entity);
        DynamicObject stored = Store.load(entity, record.getPkValue());
        if (stored == null) {
            return;
        }
        remove(entity, conf, stored);
    }

    private static void remove(String entity, TimelineEntityConf conf, DynamicObject version) {
        if (conf.getLogicDelete()) {
            version.set("isdeleted", true);
            Store.save(version);
        } else {
            Store.delete(entity, version.getPkValue());
        }
    }

    private static boolean sameTimeline(TimelineEntityConf conf, DynamicObject record, DynamicObject version) {
        if (version.getBoolean("isdeleted") || Store.toId(version.getPkValue()) == Store.toId(record.getPkValue())) {
            return false;
        }
        for (String key : conf.getKeys()) {
            if (!Objects.equals(plain(record.get(key)), plain(version.get(key)))) {
                return false;
            }
        }
        return true;
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? Store.toId(value) : value;
    }
}
