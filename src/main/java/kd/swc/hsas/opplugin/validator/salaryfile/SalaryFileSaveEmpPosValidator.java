/*
 * Rejects saving a salary file whose paystatus is "1" when another salary file on the same
 * employee position relation already covers an overlapping effective period. validate keeps only
 * entities with paystatus "1". querySalaryFileVer then loads the matching existing file versions
 * for all their empposorgrel IDs in one query and groups them by that ID. validateEmpPosOrgRel
 * compares each entity's bsed to bsled span against its group. preparePropertys must list the
 * fields these steps read from the data entities.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;

public class SalaryFileSaveEmpPosValidator extends AbstractHRBizRuleBaseValidator {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileSaveEmpPosValidator.class);

    /**
     * Extends the parent's field set rather than replacing it. The fields validate reads from each
     * data entity, such as paystatus, bsed, bsled, empposorgrel and boid, are among these keys.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> fieldKeys = super.preparePropertys();
        fieldKeys.add("status");
        fieldKeys.add("paystatus");
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("salarycalcstyle.ctrlstrategy");
        fieldKeys.add("useorg");
        fieldKeys.add("employee");
        fieldKeys.add("employee.globalperson.id");
        fieldKeys.add("assignment");
        fieldKeys.add("empposorgrel");
        fieldKeys.add("empposorgrel.startdate");
        fieldKeys.add("empposorgrel.enddate");
        fieldKeys.add("empposorgrel.adminorg");
        fieldKeys.add("empposorgrel.adminorgvid");
        fieldKeys.add("payrollgroup");
        fieldKeys.add("payrollgroup.firstbsed");
        fieldKeys.add("payrollregion");
        fieldKeys.add("empgroup.bussinessfield");
        fieldKeys.add("adminorg");
        fieldKeys.add("boid");
        return fieldKeys;
    }

    @Override
    public void validate() {

        LOGGER.info("SalaryFileSaveEmpPosValidator.validate begin.......");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        List<ExtendedDataEntity> payDataEntities = Arrays.stream(dataEntities)
                .filter(item -> "1".equals(item.getDataEntity().getString("paystatus")))
                .collect(Collectors.toList());

        // Returning here when no entity has paystatus "1" skips the database query entirely.
        if (CollectionUtils.isEmpty(payDataEntities)) {
            return;
        }
        LOGGER.info("SalaryFileSaveEmpPosValidator.validate ing...1...");
        // key-任职ID，value-已存在的档案
        Map<Long, List<DynamicObject>> fileVerMap = this.querySalaryFileVer(payDataEntities);

        LOGGER.info("SalaryFileSaveEmpPosValidator.validate ing...2...");
        // 校验正常算薪档案归属的相同任职下是否已存在正常算薪的档案
        // 注: "有效未生效"也算
        this.validateEmpPosOrgRel(payDataEntities, fileVerMap);
        LOGGER.info("SalaryFileSaveEmpPosValidator.validate end...1...");
    }

    /**
     * 校验
     * 1) 档案生效日期至失效日期与相同任职下已存在的档案版本有重叠且boid不同则报错，如果失效日期为空，则为系统最大日期
     *
     * @param payDataEntities {@link List< ExtendedDataEntity >} 薪酬档案（支付状态为正常支付）
     * @param fileVerMap      已存在档案任职ID+档案有效版本Map
     */
    private void validateEmpPosOrgRel(List<ExtendedDataEntity> payDataEntities, Map<Long, List<DynamicObject>> fileVerMap) {
        // Each entity is checked on its own. One entity can collect several fatal errors, one per
        // conflicting existing version.
        for (ExtendedDataEntity dataEntity : payDataEntities) {
            DynamicObject dyobj = dataEntity.getDataEntity();
            LOGGER.info("SalaryFileSaveEmpPosValidator.validate ing...3.validateEmpPosOrgRel...1...");
            // 未查到记录，不处理。
            // 以当前记录的empposorgrelid去已存在有效档案map中查询是否存在同样的empposorgrelid,为了说明已存在同样的生效的算薪档案
            List<DynamicObject> fileVerList = fileVerMap.get(dyobj.getLong("empposorgrel.id"));
            // Entities whose position relation has no matching existing version pass without
            // further checks.
            if (SWCListUtils.isEmpty(fileVerList)) {
                continue;
            }
            LOGGER.info("SalaryFileSaveEmpPosValidator.validate ing...3.validateEmpPosOrgRel...2...");
            Date bsed = dyobj.getDate("bsed");
            Date bsled = dyobj.getDate("bsled");
            // An open-ended new file is treated as running to the system maximum end date, so it
            // overlaps every existing version that has not ended before its bsed.
            if (bsled == null) {
                // 如果失效日期为空，则为系统最大日期
                bsled = HisModelServiceHelper.getSysMaxEffEndDate();
            }
            LOGGER.info("SalaryFileSaveEmpPosValidator.validate ing...3.validateEmpPosOrgRel...3...bsed={}", SWCDateTimeUtils.format(bsed));
            LOGGER.info("SalaryFileSaveEmpPosValidator.validate ing...3.validateEmpPosOrgRel...4...bsled={}", SWCDateTimeUtils.format(bsled));
            for (DynamicObject fileVer : fileVerList) {
                Date bsedVer = fileVer.getDate("bsed");
                Date bsledVer = fileVer.getDate("bsled");
                LOGGER.info("SalaryFileSaveEmpPosValidator.validate ing...3.validateEmpPosOrgRel...5...bsedVer={}", SWCDateTimeUtils.format(bsedVer));
                LOGGER.info("SalaryFileSaveEmpPosValidator.validate ing...3.validateEmpPosOrgRel...6...bsledVer={}", SWCDateTimeUtils.format(bsledVer));
                // 与已存在有效版本生效日期或失效日期有重叠且boid不同
                if (!bsed.after(bsledVer) && !bsled.before(bsedVer) && dyobj.getLong("boid") != fileVer.getLong("boid")) {
                    LOGGER.info("SalaryFileSaveEmpPosValidator.validate ing...3.validateEmpPosOrgRel...7...before={}", SWCDateTimeUtils.format(bsedVer));
                    String bsedVerStr = HRInteDateTimeUtil.formatDate("hsas_salaryfile", "bsed", bsedVer);
                    String bsledVerStr = HRInteDateTimeUtil.formatDate("hsas_salaryfile", "bsled", bsledVer);
                    String errorMsg = null;
                    // A current version is reported as an existing file and any other version as
                    // an existing file version. Both messages carry the position number, the
                    // version's formatted span and its number.
                    if (fileVer.getBoolean("iscurrentversion")) {
                        errorMsg = ResManager.loadKDString("任职（{0}）在{1}至{2}内已存在正常算薪的档案（{3}）。", "SalaryFileSaveEmpPosValidator_1", "swc-hsas-opplugin", dyobj.getString("empposorgrel.number"),
                                bsedVerStr, bsledVerStr, fileVer.get("number"));
                    } else {
                        errorMsg = ResManager.loadKDString("任职（{0}）在{1}至{2}内已存在正常算薪的档案版本（{3}）。", "SalaryFileSaveEmpPosValidator_0", "swc-hsas-opplugin", dyobj.getString("empposorgrel.number"),
                                bsedVerStr, bsledVerStr, fileVer.get("number"));
                    }
                    addFatalErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }

    /**
     * 查询相同任职下正常算薪的有效档案版本，按任职ID分组
     *
     * @param payDataEntities {@link List< ExtendedDataEntity > } 薪酬档案（支付状态为正常支付）
     */
    private Map<Long, List<DynamicObject>> querySalaryFileVer(List<ExtendedDataEntity> payDataEntities) {
        // Collecting into a set means each position relation is queried once, even when several
        // entities share it.
        Set<Long> empposorgrelIdSet = payDataEntities.stream()
                .map(item -> item.getDataEntity().getLong("empposorgrel.id"))
                .collect(Collectors.toSet());

        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        // 任职ID
        QFilter empposorgrelIdFilter = new QFilter("empposorgrel.id", "in", empposorgrelIdSet);
        // 有效和有效未生效的薪酬档案版本
        ArrayList<String> dataValidStatus = SWCHisBaseConstants.getValidStatus();
        // 有效未生效
        dataValidStatus.add("-3");
        QFilter validStatusFilter = new QFilter("datastatus", "in", dataValidStatus);

        // Versions whose parent salary file has status "E" are excluded whatever their own data
        // status.
        QFilter statusFilter = new QFilter("salaryfile.status", "!=", "E");

        // 支付状态正常
        QFilter paystatusFilter = new QFilter("paystatus", "=", "1");

        // Results are sorted by bsled, then bsed, both descending. groupingBy keeps this encounter
        // order within each list, so conflicts are reported latest version first.
        DynamicObject[] fileVerArr = salaryFileOrm.query(
                "id,boid,number,status,iscurrentversion,empposorgrel,empposorgrel.number,bsed,bsled",
                new QFilter[]{empposorgrelIdFilter, validStatusFilter, statusFilter
                        , paystatusFilter}, "bsled desc,bsed desc");
        // Keeps a version only when exactly one of two things holds: its status is "C", or it is
        // the current version. A current version with status "C" and a non-current version with
        // any other status are both dropped.
        Map<Long, List<DynamicObject>> fileVerMap = Arrays.stream(fileVerArr)
                .filter(item -> item.getString("status").equals("C") && !item.getBoolean("iscurrentversion")
                        || !item.getString("status").equals("C") && item.getBoolean("iscurrentversion"))
                .collect(Collectors.groupingBy(item -> item.getLong("empposorgrel.id")));
        return fileVerMap;
    }
}
