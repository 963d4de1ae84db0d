/*
 * Stand-in for the host platform's base data control: an org may use a base data record that it
 * created, or one whose control strategy is "5" (shared by all).
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg.id", "=", orgId).or("ctrlstrategy", "=", "5");
    }
}
