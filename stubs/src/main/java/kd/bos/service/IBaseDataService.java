/*
 * Stand-in for the host platform's base data service: which base data an organization may use.
 */
package kd.bos.service;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface IBaseDataService {
    /** The filter on the entity's base data that the organizations may use. */
    QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeUnassigned);
}
