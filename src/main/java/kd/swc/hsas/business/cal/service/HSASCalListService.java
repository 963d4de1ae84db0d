package kd.swc.hsas.business.cal.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Services of the calculation record list (hsas_calperson).
 */
public class HSASCalListService {
    /** Bank offer states of a pay detail whose offer file has been exported. */
    private static final List<String> EXPORTED_STATES = Arrays.asList("1");

    /** The records that have a pay detail whose bank offer has been exported (bankofferstatus 1). */
    public Set<Long> getBankOfferExportedIds(List<Long> calPersonIds) {
        Set<Long> ids = new HashSet<>(16);
        DynamicObject[] payDetails = new SWCDataServiceHelper("hsas_paydetail").query("calpersonid",
                new QFilter[] {new QFilter("calpersonid", "in", calPersonIds), new QFilter("bankofferstatus", "in", EXPORTED_STATES)});
        for (DynamicObject payDetail : payDetails) {
            ids.add(payDetail.getLong("calpersonid"));
        }
        return ids;
    }
}
