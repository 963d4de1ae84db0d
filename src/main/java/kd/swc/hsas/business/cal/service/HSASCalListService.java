/*
 * Moves calculation records (hsas_calperson) through audit and unaudit while keeping their pay
 * details (hsas_paydetail) in step, and decides what happens to pay details when they are deleted.
 * A pay detail's bank offer state is the pivot: a detail being exported or already exported is
 * abandoned and kept, and any other is removed. queryPayDetailsForDelete gathers the non-abandoned
 * details, and deleteAndAbandonedPayDetailByCalPersonDeleteDetail then sorts them this way.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * Services of the calculation record list (hsas_calperson).
 */
public class HSASCalListService {
    /** Bank offer states of a pay detail whose offer file is being exported or has been exported. */
    private static final List<String> EXPORTED_STATES = Arrays.asList(BankOfferEnum.EXPORTING.getCode(), BankOfferEnum.EXPORTED.getCode());

    /** The records that have a pay detail whose bank offer is being exported or has been exported. */
    public Set<Long> getBankOfferExportedIds(List<Long> calPersonIds) {
        Set<Long> ids = new HashSet<>(16);
        // Both filters apply together, so only details in an exporting or exported state count; a
        // record with several such details appears once because the result is a set.
        DynamicObject[] payDetails = new SWCDataServiceHelper("hsas_paydetail").query("calpersonid",
                new QFilter[] {new QFilter("calpersonid", "in", calPersonIds), new QFilter("bankofferstatus", "in", EXPORTED_STATES)});
        for (DynamicObject payDetail : payDetails) {
            ids.add(payDetail.getLong("calpersonid"));
        }
        return ids;
    }

    /**
     * 审核：核算人员置为已审核；needCreate 为 "1" 时为未生成发放明细的人员生成发放明细（未付款）
     */
    public void doAudit(DynamicObject[] calPersons, Boolean taxCalEnable, String needCreate) {
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("calstatus", CalStateEnum.AUDIT.getCode());
            // needCreate is compared with the string "1", so null or any other value skips
            // creation; a record whose paystatus is not the uncreated code keeps its existing
            // details and gets no second one.
            if ("1".equals(needCreate) && PayStateEnum.UNCREATE.getCode().equals(calPerson.getString("paystatus"))) {
                DynamicObject payDetail = payDetailHelper.generateEmptyDynamicObject();
                payDetail.set("calpersonid", calPerson.getLong("id"));
                payDetail.set("caltask", calPerson.getDynamicObject("caltask"));
                payDetail.set("salaryfilehis", calPerson.getDynamicObject("salaryfile"));
                payDetail.set("paystate", PayStateEnum.UNPAY.getCode());
                payDetail.set("abandonedstatus", Boolean.FALSE);
                // Details are saved one by one here, and the records are written only afterwards
                // in one batch update.
                payDetailHelper.saveOne(payDetail);
                // Marking the record unpaid keeps its paystatus in line with the new detail, so a
                // later audit will not create another.
                calPerson.set("paystatus", PayStateEnum.UNPAY.getCode());
            }
        }
        new SWCDataServiceHelper("hsas_calperson").update(calPersons);
    }

    /**
     * 反审核：核算人员回到已计算、发放明细未生成，删除其未作废的发放明细；删除分配明细全部未引用的核算结果的分配明细
     */
    public void doUnAudit(DynamicObject[] calPersons, String[] allotCalResultIds, Boolean taxCalEnable) {
        // An empty array returns before any delete, so no filter with an empty id list is sent.
        if (calPersons.length == 0) {
            return;
        }
        List<Long> calPersonIds = new ArrayList<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("calstatus", CalStateEnum.CALED.getCode());
            calPerson.set("paystatus", PayStateEnum.UNCREATE.getCode());
            calPersonIds.add(calPerson.getLong("id"));
        }
        // Abandoned details stay, since they are the kept rows of exported bank offers; only live
        // ones are deleted.
        new SWCDataServiceHelper("hsas_paydetail").deleteByFilter(new QFilter[] {new QFilter("calpersonid", "in", calPersonIds),
            new QFilter("abandonedstatus", "=", Boolean.FALSE)});
        // A null array skips the allocation cleanup; each string must parse as a long, or
        // Long.valueOf throws before the allocation details or records are touched, though the pay
        // details are already deleted by then.
        if (allotCalResultIds != null) {
            List<Long> calResultIds = new ArrayList<>(allotCalResultIds.length);
            for (String id : allotCalResultIds) {
                calResultIds.add(Long.valueOf(id));
            }
            new SWCDataServiceHelper("pcs_allotdetail").deleteByFilter(new QFilter[] {new QFilter("caltableid", "in", calResultIds)});
        }
        new SWCDataServiceHelper("hsas_calperson").update(calPersons);
    }

    /** The pay details, not abandoned, of the calculation records whose pay details are deleted. */
    public DynamicObject[] queryPayDetailsForDelete(Set<Long> calPersonIds) {
        return new SWCDataServiceHelper("hsas_paydetail").query("id,calpersonid,ismustbankcard,perbankcard,bankofferstatus",
            new QFilter[] {new QFilter("calpersonid", "in", calPersonIds), new QFilter("abandonedstatus", "=", Boolean.FALSE)});
    }

    /**
     * 作废或删除发放明细：银行报盘已导出（或导出中）的发放明细作废保留，其余删除
     */
    public void deleteAndAbandonedPayDetailByCalPersonDeleteDetail(DynamicObject[] payDetails) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        for (DynamicObject payDetail : payDetails) {
            // For example, a detail in the exported state stays with abandonedstatus true, while
            // one never exported is deleted by its primary key.
            if (EXPORTED_STATES.contains(payDetail.getString("bankofferstatus"))) {
                payDetail.set("abandonedstatus", Boolean.TRUE);
                helper.updateOne(payDetail);
            } else {
                helper.deleteOne(payDetail.getPkValue());
            }
        }
    }
}
