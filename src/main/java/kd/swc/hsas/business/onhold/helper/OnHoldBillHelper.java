package kd.swc.hsas.business.onhold.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * On-hold bills (hsas_onholdbill) and the on-hold status they put on the pay details
 * (hsas_paydetail) and cost allocation details (pcs_allotdetail) of calculation records, both
 * linked to their record by calpersonid; on-hold file data (hsas_onholdfile) kept in step with its
 * salary file.
 */
public final class OnHoldBillHelper {
    /** Bank offer state of a pay detail whose offer file has been exported. */
    private static final String BANK_OFFER_EXPORTED = BankOfferEnum.EXPORTED.getCode();

    public static DynamicObject[] queryOnHoldByDataByIdSet(Set<Long> onHoldIds) {
        return new SWCDataServiceHelper("hsas_onholdbill").query("id,status,caltableid,salaryfile,employee,caltask",
                new QFilter[] {new QFilter("id", "in", onHoldIds)});
    }

    /** Gives the bills the status and actual release date, and stores them. */
    public static void updateOnHoldReleaseStatus(DynamicObject[] onHoldBills, int status, Date actualReleaseDate) {
        Date now = new Date();
        for (DynamicObject onHoldBill : onHoldBills) {
            onHoldBill.set("status", String.valueOf(status));
            onHoldBill.set("actualreleasedate", actualReleaseDate);
            onHoldBill.set("modifytime", now);
        }
        new SWCDataServiceHelper("hsas_onholdbill").update(onHoldBills);
    }

    /** Gives the records' pay details that are in the given on-hold status the record's new status. */
    public static void updatePayDetailStatusByCalPerson(Map<Long, String> calPersonStatusMap, Date modifyTime, Long modifierId, int onHoldStatus) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", calPersonStatusMap.keySet()).and("onholdstatus", "=", String.valueOf(onHoldStatus));
        DynamicObject[] payDetails = helper.query("id,calpersonid,onholdstatus", new QFilter[] {filter});
        setStatus(payDetails, calPersonStatusMap, modifyTime, modifierId);
        helper.update(payDetails);
    }

    /** Gives the records' cost allocation details the record's new on-hold status. */
    public static void updateAllotDetailStatusByCalPerson(Map<Long, String> calPersonStatusMap, Date modifyTime, Long modifierId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        DynamicObject[] allotDetails = helper.query("id,calpersonid,onholdstatus",
                new QFilter[] {new QFilter("calpersonid", "in", calPersonStatusMap.keySet())});
        setStatus(allotDetails, calPersonStatusMap, modifyTime, modifierId);
        helper.update(allotDetails);
    }

    private static void setStatus(DynamicObject[] details, Map<Long, String> calPersonStatusMap, Date modifyTime, Long modifierId) {
        for (DynamicObject detail : details) {
            detail.set("onholdstatus", calPersonStatusMap.get(detail.getLong("calpersonid")));
            detail.set("modifytime", modifyTime);
            detail.set("modifier", modifierId);
        }
    }

    /** The ids (as text) of the calculation records with a pay detail, not abandoned, whose bank offer has been exported. */
    public static Set<String> validateSalaryFilePayDetail(List<Long> calPersonIds) {
        Set<String> ids = new HashSet<>(16);
        DynamicObject[] payDetails = new SWCDataServiceHelper("hsas_paydetail").query("calpersonid,bankofferstatus,abandonedstatus",
                new QFilter[] {new QFilter("calpersonid", "in", calPersonIds), new QFilter("bankofferstatus", "=", BANK_OFFER_EXPORTED)});
        for (DynamicObject payDetail : payDetails) {
            if (!payDetail.getBoolean("abandonedstatus")) {
                ids.add(String.valueOf(payDetail.getLong("calpersonid")));
            }
        }
        return ids;
    }

    /**
     * 按薪资档案同步待定档案数据（hsas_onholdfile）的员工和薪资核算组
     */
    public static void updateOnHoldDataBySalaryFileBoId(List<Long> salaryFileBoIds) {
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] onHoldFiles = onHoldFileHelper.query("salaryfile,employee,payrollgroup",
            new QFilter("salaryfile.id", "in", salaryFileBoIds).toArray());
        for (DynamicObject onHoldFile : onHoldFiles) {
            DynamicObject file = fileHelper.loadSingle(onHoldFile.getLong("salaryfile.id"));
            if (file != null) {
                onHoldFile.set("employee", file.get("employee"));
                onHoldFile.set("payrollgroup", file.get("payrollgroup"));
            }
        }
        onHoldFileHelper.update(onHoldFiles);
    }
}
