/*
 * Stand-in for the host platform's service factory. The base data service lets an organization
 * use a base data record whose useorg is that organization, and, when asked, one with no useorg.
 */
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public final class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IBaseDataService.class) {
            IBaseDataService service = (entity, orgIds, includeUnassigned) -> {
                QFilter filter = new QFilter("useorg.id", "in", orgIds);
                return includeUnassigned ? filter.or(new QFilter("useorg", "is null", null)) : filter;
            };
            return (T) service;
        }
        throw new IllegalArgumentException("no service stand-in for " + type.getName());
    }
}
