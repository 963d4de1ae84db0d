/*
 * Stand-in for the HR base library's timeline service interface.
 */
package kd.hr.hbp.business.service.timeline;

import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;

public interface ITimelineService {
    TimelineEntityConf getEntityConfig(String entityNumber);
}
