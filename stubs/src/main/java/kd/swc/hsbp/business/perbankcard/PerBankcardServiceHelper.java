/*
 * Stand-in for the payroll base library's bank card settings: whether a bank card change also
 * updates the salary files' pay settings, read from the store's hsbs_perbankcardconfig
 * (autoupdatepaysetting); on when no setting is stored.
 */
package kd.swc.hsbp.business.perbankcard;

import java.util.List;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;

public final class PerBankcardServiceHelper {
    public static boolean getUpdateSettingStatus() {
        List<DynamicObject> settings = Query.records("hsbs_perbankcardconfig", null, "id");
        return settings.isEmpty() || settings.get(0).get("autoupdatepaysetting") == null
                || settings.get(0).getBoolean("autoupdatepaysetting");
    }
}
