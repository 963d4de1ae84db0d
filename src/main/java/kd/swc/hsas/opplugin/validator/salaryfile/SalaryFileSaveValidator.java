/*
 * Checks a batch of salary-file records before they are saved and attaches error messages to each
 * record that breaks a rule; some messages are fatal and the rest are ordinary. validate first
 * runs the base-class checks and then a fixed sequence of checks. These cover the stored status,
 * the employment-relation link, code-rule availability for blank numbers, duplicate keys and
 * numbers within the batch and in stored data, and the payroll group's country and organization.
 * They also cover the calculation style's applicability, the group's business field, and the
 * effective date. The payroll-group ids gathered during the region check feed one SQL query. Its
 * group-to-organization map is shared by the organization check and the calculation-style check. A
 * failing check does not stop later checks, so a record collects every message that applies to it.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>薪资档案保存校验器。</p>
 *
 */
public class SalaryFileSaveValidator extends SWCDataBaseValidator {

    /**
     * Used only for the timing line written at the end of validate.
     */
    private static final Log LOGGER = LogFactory.getLog(SalaryFileSaveValidator.class);

    private static final String QUESTION_MARK = "?";
    private static final String FUSEORGID = "fuseorgid";
    private static final String FDATAID = "fdataid";
    /**
     * These field paths are shared by getUniqKey and the stored-data filters in
     * validateExcelUniqueKey, so batch keys and stored keys are built from the same four
     * references.
     */
    private static final String EMPLOYEE_ID = "employee.id";
    private static final String ASSIGNMENT_ID = "assignment.id";
    private static final String PAYROLLGROUP_ID = "payrollgroup.id";
    private static final String ORG_ID = "org.id";
    private static final String PAYROLLREGION_ID = "payrollregion.id";

    @Override
    public void validate() {
        // Start time for the cost entry logged after all checks have run.
        long startTime = System.currentTimeMillis();
        // 调用基类全量校验
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // An empty batch returns here, so none of the queries below run with an empty id list.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 校验薪资档案状态不为已提交或已废弃
        validateStatus(dataEntities);

        // 校验薪资档案绑定的雇佣关系数据是否有效
        validateEmpOwner(dataEntities);

        // 校验是否存在可用的编码规则
        this.validateExistsCodeRule(dataEntities);

        // 校验同批次内是否重复
        this.validateExcelUniqueKey(dataEntities);

        // This runs after the key check, so one record can receive both a duplicate-key message
        // and a number message.
        this.validateExcelUniqueNumber(dataEntities);

        // 校验薪资档案的薪资核算组是否在发薪管理属地范围内
        List<Long> payrollgroupIds = this.validatePayrollGroupWithinPayrollregion(dataEntities);

        // 批量查询核算组上的算薪组织
        Map<Long, Long> payrollGroupUseOrgMap = this.queryPayrollGroupUseOrgs(payrollgroupIds);

        // 校验算薪组织是否与核算组上的算薪组织一致
        this.validateOrgIsEqualPayrollGroupUseOrg(dataEntities, payrollGroupUseOrgMap);

        // 校验薪资档案是否为算薪方式的适用组织
        validateSalaryCalStyle(dataEntities, payrollGroupUseOrgMap);

        // 校验薪资档案分组的所属业务类型是否为算发薪管理
        validateEmpGroup(dataEntities);

        // The effective-date check runs last and only compares dates already loaded on each
        // record.
        validatePayRollGroupBsed(dataEntities);

        // The size argument is the batch length; the empty case has already returned above.
        LOGGER.info("SWC_HSAS_SALARYFILE, SalaryFileSaveValidator.validate, cost time = {}, size = {}",
            System.currentTimeMillis() - startTime,
            (dataEntities == null ? 0 : dataEntities.length));
    }

    /**
     * Only the save and saveafteraudit operations are checked; any other operate key skips the
     * status check entirely.
     */
    private void validateStatus(ExtendedDataEntity[] dataEntities) {
        String operateKey = getOperateKey();
        if ("save".equals(operateKey) || "saveafteraudit".equals(operateKey)) {
            // Each record contributes its boid value. Records that share a boid collapse into one
            // entry of the set.
            Set<Long> salaryFileBoIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity -> dataEntity.getLong("boid")).collect(Collectors.toSet());
            // Stored ids are matched against the batch boid values, and only rows with status B or
            // E are loaded. Rows in any other status never reach the map, so those records pass.
            QFilter filter = new QFilter("id", "in", salaryFileBoIds);
            filter.and("status", "in", new String[]{"B", "E"});
            DynamicObjectCollection salaryFileDyObjsInDb =
                HRBaseServiceHelper.create("hsas_salaryfile").queryOriginalCollection("boid,status", filter.toArray());

            // A stored row is keyed by its own boid. When two rows share a boid, the first one
            // read is kept.
            Map<Long, String> salaryFileInfoMap =
                salaryFileDyObjsInDb.stream().collect(Collectors.toMap(salaryFileDyObj -> salaryFileDyObj.getLong("boid"),
                        salaryFileDyObj -> salaryFileDyObj.getString("status"), (oldVal, newVal) -> oldVal));

            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                DynamicObject salaryFileDyObj = extendedDataEntity.getDataEntity();
                String status = salaryFileInfoMap.get(salaryFileDyObj.getLong("boid"));

                // Status B triggers the fatal submitted-file message and status E the fatal
                // discarded-data message. A record with no matching stored row gets null here and
                // passes.
                if ("B".equals(status)) {
                    addFatalErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("该档案已提交，不能修改。", "SalaryFileImportPlugin_16",
                            "swc-hsas-business", new Object[0]));
                } else if ("E".equals(status)) {
                    addFatalErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("无法修改废弃状态的数据。", "SalaryFileSubTableServiceHelper_4",
                                    "swc-hsas-business", new Object[0]));
                }
            }
        }
    }

    /**
     * Compares each record's bsed with the payroll group's firstbsed. A record missing either date
     * is skipped.
     */
    private void validatePayRollGroupBsed(ExtendedDataEntity[] dataEntities){
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject data = dataEntity.getDataEntity();
            Date date = data.getDate("payrollgroup.firstbsed");
            Date bsed = data.getDate("bsed");
            if (bsed == null || date == null){
                continue;
            }
            // before is strict, so equal dates pass. Example: bsed of 1 March against a firstbsed
            // of 1 April adds the fatal message.
            if (bsed.before(date)){
                addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("薪资档案的生效日期不允许早于薪资核算组的最早生效日期，请重新选择。",
                                "SalaryFileSaveValidator_17",
                                "swc-hsas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Runs two independent passes over the batch. A record can get both messages, and each one is
     * an ordinary error rather than a fatal one.
     */
    private void validateEmpOwner(ExtendedDataEntity[] dataEntities) {
        String msgEmpG = ResManager.loadKDString("该计薪人员不存在业务编码为“{0}”的任职经历，请修改后再试。", "SalaryFileSaveValidator_13",
            "swc-hsas-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject fileDy = dataEntity.getDataEntity();
            long empPersonId = fileDy.getLong("empposorgrel.employee.id");
            long salaryFileEmployeeId = fileDy.getLong("employee.id");
            // The employee reached through the linked relation must be the record's own employee.
            // Example: relation employee 100 against file employee 200 adds the message with the
            // relation's number.
            if (empPersonId != salaryFileEmployeeId) {
                this.addErrorMessage(dataEntity,
                    MessageFormat.format(msgEmpG, new Object[] {fileDy.getString("empposorgrel.number")}));
            }
        }

        // The second pass applies the same comparison to the assignment, and its message names
        // both the relation number and the record's assignment number.
        String msgEmpAssignment =
            ResManager.loadKDString("任职（{0}）不在当前组织分配（{1}）下，不支持在当前档案上更新，需要新增档案。", "SalaryFileSaveValidator_18",
                "swc-hsas-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject fileDy = dataEntity.getDataEntity();
            long empAssignmentId = fileDy.getLong("empposorgrel.assignment.id");
            long salaryFileAssignmentId = fileDy.getLong("assignment.id");
            if (empAssignmentId != salaryFileAssignmentId) {
                this.addErrorMessage(dataEntity, MessageFormat.format(msgEmpAssignment,
                    fileDy.getString("empposorgrel.number"), fileDy.getString("assignment.number")));
            }
        }
    }

    /**
     * Only the single value 107010 is accepted. Every other value fails, including 0 when neither
     * path yields an id.
     */
    private void validateEmpGroup(ExtendedDataEntity[] dataEntities) {
        String msgEmpG = ResManager.loadKDString("所填写的“薪资档案分组”的所属业务类型不是算发薪管理，请重新填写。",
            "SalaryFileSaveServiceHelper_10", "swc-hsas-business", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject fileDy = dataEntity.getDataEntity();
            long empgroupBussiId = fileDy.getLong("empgroup.bussinessfield.id");
            // When the reference path gives 0, the raw id field is read instead, so a record
            // holding only the stored id is still checked.
            if (empgroupBussiId == 0) {
                empgroupBussiId = fileDy.getLong("empgroup.bussinessfield_id");
            }
            if (empgroupBussiId != 107010) {
                this.addErrorMessage(dataEntity, msgEmpG);
            }
        }
    }

    /**
     * Collects payroll-group ids for the later organization query while running the
     * country-against-region check on each record in the same loop.
     */
    private List<Long> validatePayrollGroupWithinPayrollregion(ExtendedDataEntity[] dataEntities) {
        List<Long> payrollgroupIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyobj = dataEntity.getDataEntity();
            payrollgroupIds.add(dyobj.getLong("payrollgroup.id"));

            this.validateIsPayrollGroupWithinPayrollregion(dataEntity, dyobj);
        }

        return payrollgroupIds;
    }

    /**
     * 校验薪资档案编号：编号已存在的档案，其薪资核算组、算发薪管理组织、发薪管理属地不允许修改；
     * 新编号在同批次内不允许重复。
     *
     * @param dataEntities 待校验的数据
     */
    private void validateExcelUniqueNumber(ExtendedDataEntity[] dataEntities) {
        // The number check never sees an empty batch from validate, but it still guards itself.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Blank numbers may enter this set and the query. Such records are skipped in the loop
        // below.
        Set<String> numbers = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getString("number"))
            .collect(Collectors.toSet());
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter numberFilter = new QFilter("number", "in", numbers);
        // The history helper adds its current-version condition to the enable filter, so only
        // enabled, non-discarded current rows are matched.
        BaseDataHisHelper.addHisCurrFilter(enableFilter);
        DynamicObject[] dbResult = salaryFileOrm.query(
            "id,employee,assignment,payrollgroup,empposorgrel,org,payrollregion", new QFilter[] {statusFilter, enableFilter, numberFilter});
        Map<String, DynamicObject> dbNumberMap;
        if (dbResult != null && dbResult.length > 0) {
            // When two stored rows share a number, the merge keeps the one read later.
            dbNumberMap = Arrays.stream(dbResult)
                .collect(Collectors.toMap(item -> item.getString("number"), Function.identity(), (first, second) -> second));
        } else {
            dbNumberMap = new HashMap<>(16);
        }
        Set<String> existNumber = new HashSet<>(dataEntities.length);
        // validator is just this. Both names address the same instance.
        SalaryFileSaveValidator validator = this;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String number = data.getString("number");
            if (SWCStringUtils.isEmpty(number)) {
                continue;
            }
            // If the number is already stored, the record's key must equal the stored row's key of
            // assignment, group, organization and region. Two empty keys also count as equal. If
            // the number is not stored, only its first occurrence in the batch is accepted.
            DynamicObject dbData = dbNumberMap.get(number);
            if (dbData != null) {
                if (!SWCStringUtils.equals(validator.getUniqKey(dbData), validator.getUniqKey(data))) {
                    validator.addErrorMessage(dataEntity,
                        ResManager.loadKDString("已建档案的薪资核算组、算发薪管理组织、发薪管理属地不允许修改，若需新增请修改档案编号。",
                            "SalaryFileSaveValidator_16", "swc-hsas-opplugin", new Object[] {}));
                }
            } else if (!existNumber.add(number)) {
                // Example: two new records both numbered F1. The first add succeeds, and the
                // second add returns false, so only the second record gets the message.
                validator.addErrorMessage(dataEntity,
                    ResManager.loadKDString("“档案编号” 值 “{0}” 已存在，请输入其他值。", "SalaryFileSaveValidator_11",
                        "swc-hsas-opplugin", new Object[] {number}));
            }
        }
        return;
    }

    /**
     * The organization-and-style map is built once for the whole batch, and then each record is
     * checked against it.
     */
    private void validateSalaryCalStyle(ExtendedDataEntity[] dataEntities, Map<Long, Long> payrollGroupUseOrgMap) {
        Map<Long, Set<Long>> useableSalaryCalsList = getUseableSalaryCalsList(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateSalaryCountry(dataEntity, useableSalaryCalsList);
        }
    }


    /**
     * Only non-zero organization and style ids are sent to the helper. getCondition reads the
     * result as style id mapped to the set of organization ids that may use that style.
     */
    private Map<Long, Set<Long>> getUseableSalaryCalsList(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return Collections.emptyMap();
        }

        Set<Long> orgSet = new HashSet<>(16);
        Set<Long> styleSet = new HashSet<>(16);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject temp = dataEntity.getDataEntity();
            long orgId = temp.getLong("org.id");
            if (orgId != 0) {
                orgSet.add(orgId);
            }

            long styleId = temp.getLong("salarycalcstyle.id");
            if (styleId != 0) {
                styleSet.add(styleId);
            }
        }

        return SalaryFileHelper.getUseableSalaryCalsList(orgSet, styleSet);
    }


    /**
     * Loads the record's calculation style and adds an ordinary error when getCondition rejects
     * the combination.
     */
    private void validateSalaryCountry(ExtendedDataEntity dataEntity, Map<Long, Set<Long>> useableSalaryCalsList) {
        DynamicObject salaryFileDyobj = dataEntity.getDataEntity();
        DynamicObject salaryStyle = salaryFileDyobj.getDynamicObject("salarycalcstyle");
        boolean condition = getCondition(salaryStyle, useableSalaryCalsList, salaryFileDyobj);
        if (!condition) {
            this.addErrorMessage(dataEntity,
                ResManager.loadKDString("算发薪方式的使用组织和国家/地区与档案不一致。", "SalaryFileSaveValidator_9",
                    "swc-hsas-opplugin", new Object[0]));
        }
    }

    /**
     * A record without a calculation style always passes.
     */
    private boolean getCondition(DynamicObject salaryStyle, Map<Long, Set<Long>> useableSalaryCalsList,
        DynamicObject dynamicObject) {
        if (salaryStyle == null) {
            return true;
        }
        boolean condition = true;
        long payRollRegionId = dynamicObject.getLong("payrollregion.id");
        long key = dynamicObject.getLong("salarycalcstyle.id");
        String countryType = salaryStyle.getString("countrytype");
        long countryId = salaryStyle.getLong("country.id");
        long orgId = dynamicObject.getLong("org.id");
        Set<Long> useableSalarySet = useableSalaryCalsList.get(key);
        // With countrytype "0", the record's payroll region must equal the style's country.
        // Example: region 10 with a style country of 20 fails. Any other countrytype falls through
        // to the strategy branch.
        if (payRollRegionId != countryId && "0".equals(countryType)) {
            condition = false;
        } else {
            String controlStrategy = salaryStyle.getString("ctrlstrategy");
            // With ctrlstrategy "5", the record passes regardless of organization. Otherwise the
            // record's organization must be in the set for its style id, and a style absent from
            // the map fails.
            if ("5".equals(controlStrategy)) {
                return true;
            }
            if (useableSalarySet == null || !useableSalarySet.contains(orgId)) {
                condition = false;
            }
        }
        return condition;
    }

    /**
     * Works in two phases. The first finds key repeats among new records in the batch. The second
     * finds new records whose key already belongs to a stored, enabled, non-discarded file outside
     * the batch.
     */
    private void validateExcelUniqueKey(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");

        // 导入的人员数据库是否已存在
        Set<Long> fileIdSet =
            Arrays.asList(dataEntities).stream().map(data -> data.getDataEntity().getLong("id")).collect(Collectors.toSet());
        QFilter idFilter = new QFilter("id", "in", fileIdSet);
        DynamicObject[] fileArr = salaryFileOrm.query("id", new QFilter[] {idFilter});
        Set<Long> dbFileIdSet = Arrays.asList(fileArr).stream().map(data -> data.getLong("id")).collect(Collectors.toSet());

        List<Long> assignmentIds = new ArrayList<>(dataEntities.length);
        List<Long> payRollGroupIds = new ArrayList<>(dataEntities.length);
        List<Long> orgIds = new ArrayList<>(dataEntities.length);
        List<Long> payRollRegionIds = new ArrayList<>(dataEntities.length);
        List<Long> salaryFileIds = new ArrayList<>(dataEntities.length);

        // 已存在的薪资档案
        Map<String, DynamicObject> existKeys = null;
        DynamicObject existFile = null;
        DynamicObject dataEntity = null;
        String uniquekey = null;

        // excel重复判重集合
        Set<String> excelKeys = new HashSet<>(dataEntities.length);
        // 同批次内按组织分配+核算组+算发薪管理组织+发薪管理属地记录已出现的档案
        Map<String, DynamicObject> existKeysBatch = new HashMap<>(dataEntities.length);

        // Each pass collects the four key fields and the id for the stored-data query, then runs
        // the in-batch check.
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            dataEntity = extendedDataEntity.getDataEntity();
            assignmentIds.add(dataEntity.getLong("assignment.id"));
            payRollGroupIds.add(dataEntity.getLong("payrollgroup.id"));
            orgIds.add(dataEntity.getLong("org.id"));
            payRollRegionIds.add(dataEntity.getLong("payrollregion.id"));
            salaryFileIds.add(dataEntity.getLong("id"));

            // 导入的数据之间是否存在重复
            uniquekey = getUniqKey(dataEntity);
            // A record is compared only when its status is A, it is not already stored, and it has
            // all four key fields.
            if ("A".equals(dataEntity.getString("status"))
                && !dbFileIdSet.contains(dataEntity.getPkValue()) && SWCStringUtils.isNotEmpty(uniquekey)) {
                // A failed add means an earlier gated record carries the same key. Its group name,
                // and its number when one is present, go into the message.
                if (!excelKeys.add(uniquekey)) {
                    Object fileNumber = existKeysBatch.get(uniquekey).get("number");
                    String msg = null;
                    // A non-empty string number chooses the message that cites the earlier file's
                    // number. Otherwise the message leaves the number out.
                    if (fileNumber instanceof String && SWCStringUtils.isNotEmpty((String)fileNumber)) {
                        msg = ResManager.loadKDString(
                            "{0}（{1}）：同批次内已存在薪资核算组为“{2}”的薪资档案（{3}），不允许新增，请修改薪资档案。",
                            "SalaryFileSaveValidator_14", "swc-hsas-opplugin", new Object[] {
                                dataEntity.get("employee.name"), dataEntity.get("employee.empnumber"),
                                existKeysBatch.get(uniquekey).get("payrollgroup.name"), fileNumber});
                    } else {
                        msg = ResManager.loadKDString("{0}（{1}）：同批次内已存在薪资核算组为“{2}”的薪资档案，不允许新增，请修改薪资档案。",
                            "SalaryFileSaveValidator_15", "swc-hsas-opplugin", new Object[] {
                                dataEntity.get("employee.name"), dataEntity.get("employee.empnumber"),
                                existKeysBatch.get(uniquekey).get("payrollgroup.name")});
                    }
                    this.addErrorMessage(extendedDataEntity, msg);
                }
            }
            // This runs for every record, gated or not. The map therefore holds the latest record
            // seen with each key, and that record is what a later duplicate's message describes.
            existKeysBatch.put(uniquekey, dataEntity);
        }

        // 数据库中已存在的人员
        QFilter assignmentFilter = new QFilter(ASSIGNMENT_ID, "in", assignmentIds);
        QFilter payRollGroupFilter = new QFilter(PAYROLLGROUP_ID, "in", payRollGroupIds);
        QFilter orgFilter = new QFilter(ORG_ID, "in", orgIds);
        QFilter payRollRegionFilter = new QFilter(PAYROLLREGION_ID, "in", payRollRegionIds);
        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 排除当前批次的档案自身，避免自身改变了关键字段时与自身进行唯一性判断
        QFilter salaryFilter = new QFilter("id", "not in", salaryFileIds);
        // The history helper's current-version condition is attached to the assignment filter.
        BaseDataHisHelper.addHisCurrFilter(assignmentFilter);
        DynamicObject[] queryResult = salaryFileOrm.query(
            "id,employee,employee.id,,assignment,assignment.id,payrollgroup,empposorgrel,org,payrollregion",
            new QFilter[] {assignmentFilter, payRollGroupFilter, orgFilter, payRollRegionFilter, enableFilter,
                statusFilter, salaryFilter});
        // No stored candidates means no conflicts with stored data, so the second phase ends here.
        if (queryResult == null || queryResult.length == 0) {
            return;
        }

        // Stored rows without a complete key are dropped. When rows share a key, the last one read
        // wins.
        existKeys = new HashMap<>(queryResult.length);
        for (int i = 0; i < queryResult.length; i++) {
            DynamicObject dynamicObject = queryResult[i];
            uniquekey = getUniqKey(dynamicObject);
            if (!SWCStringUtils.isEmpty(uniquekey)) {
                existKeys.put(uniquekey, dynamicObject);
            }
        }

        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            dataEntity = extendedDataEntity.getDataEntity();
            uniquekey = getUniqKey(dataEntity);
            if (SWCStringUtils.isEmpty(uniquekey)) {
                continue;
            }

            existFile = existKeys.get(uniquekey);

            // The same gate as the first phase applies: only new records with status A are
            // reported. The message cites the stored file's number.
            if (existFile != null && !dbFileIdSet.contains(dataEntity.getPkValue())
                && "A".equals(dataEntity.getString("status"))) {
                String msg = ResManager.loadKDString(
                    "{0}（{1}）：组织分配在当前薪资核算组下已存在非“废弃”状态的档案（{2}），不能新增。", "SalaryFileSaveValidator_10",
                    "swc-hsas-opplugin", new Object[] {dataEntity.get("employee.name"),
                        dataEntity.get("employee.empnumber"), existFile.get("number")});
                this.addErrorMessage(extendedDataEntity, msg);
            }
        }
    }

    /**
     * Returns an empty string when the object is null or any of the four ids is 0. Callers treat
     * that as having no key to compare.
     */
    private String getUniqKey(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return "";
        }

        long assignmentId = dynamicObject.getLong(ASSIGNMENT_ID);
        long payRollGroupId = dynamicObject.getLong(PAYROLLGROUP_ID);
        long orgId = dynamicObject.getLong(ORG_ID);
        long payRollRegionId = dynamicObject.getLong(PAYROLLREGION_ID);

        if (assignmentId == 0 || payRollGroupId == 0 || orgId == 0 || payRollRegionId == 0) {
            return "";
        }

        // The decimal ids are joined with no separator. Example: assignment 11, group 22,
        // organization 33 and region 44 give "11223344".
        StringBuilder result = new StringBuilder().append(assignmentId).append(payRollGroupId).append(orgId).append(payRollRegionId);
        return result.toString();
    }

    /**
     * The comparison work is done per record in validateOrgAndPayrollGroup, using the map loaded
     * once in validate.
     */
    private void validateOrgIsEqualPayrollGroupUseOrg(ExtendedDataEntity[] dataEntities,
        Map<Long, Long> payrollGroupUseOrgMap) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyobj = dataEntity.getDataEntity();
            this.validateOrgAndPayrollGroup(dataEntity, dyobj, payrollGroupUseOrgMap);
        }
    }

    /**
     * Reads FID and FORGID from the payroll-group table for the given ids and returns a map of
     * group id to organization id.
     */
    private Map<Long, Long> queryPayrollGroupUseOrgs(List<Long> payrollgroupIds) {
        Map<Long, Long> payrollGroupUseOrgMap = new HashMap<>(payrollgroupIds.size());

        StringBuilder sqlBuilder = new StringBuilder().append("SELECT ").append("FID, FORGID ")
            .append("FROM T_HSAS_PAYROLLGRP ").append("WHERE FID IN (");
        int paramSize = payrollgroupIds.size();
        // Writes one placeholder per id, with commas between them. Example: three ids produce
        // "WHERE FID IN (?,?,?)", and the ids are bound in list order.
        for (int i = 0; i < paramSize; i++) {
            if (i != paramSize - 1) {
                sqlBuilder.append('?').append(',');
            } else {
                sqlBuilder.append('?');
            }
        }
        sqlBuilder.append(')');
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet dateSet = SWCDbUtil.queryDataSet("queryPayrollGroupUseOrgs", SWCConstants.SWC_ROUETE,
            sqlBuilder.toString(), payrollgroupIds.toArray(new Object[0]))) {
            while (dateSet.hasNext()) {
                Row row = dateSet.next();
                Long payrollGroupId = row.getLong("FID");
                // Repeated ids in the list yield the same row, so the later put just overwrites an
                // equal value.
                payrollGroupUseOrgMap.put(payrollGroupId, row.getLong("FORGID"));
            }
        }
        return payrollGroupUseOrgMap;
    }

    /**
     * A record missing either its organization or its payroll group is not checked here.
     */
    private void validateOrgAndPayrollGroup(ExtendedDataEntity dataEntity, DynamicObject dyobj,
        Map<Long, Long> payrollGroupUseOrgMap) {
        DynamicObject orgDyObj = dyobj.getDynamicObject("org");
        DynamicObject payrollGroupDyobj = dyobj.getDynamicObject("payrollgroup");
        if (null == orgDyObj || null == payrollGroupDyobj) {
            return;
        }

        Long payrollGroupUseOrgId = payrollGroupUseOrgMap.get(payrollGroupDyobj.getLong("id"));
        this.validateIsOrgEqualsPayrollGroup(dataEntity, orgDyObj, payrollGroupDyobj, payrollGroupUseOrgId);
    }

    private void validateIsOrgEqualsPayrollGroup(ExtendedDataEntity dataEntity, DynamicObject orgDyObj,
        DynamicObject payrollGroupDyobj, Long payrollGroupUseOrgId) {
        Long orgId = orgDyObj.getLong("id");
        // Compares the record's organization id with the group's organization id. On a mismatch,
        // the group organization's name is loaded for the message, and a fatal error is added.
        if (!orgId.equals(payrollGroupUseOrgId)) {
            Map<String, Object> bosOrgMap = getOrgProperty(payrollGroupUseOrgId, Collections.singletonList("name"));
            String errorMsg = ResManager.loadKDString("薪资核算组上的算发薪管理组织为{0}，与您录入的算发薪管理组织{1}不匹配。",
                "SalaryFileSaveValidator_6", "swc-hsas-opplugin",
                new Object[] {bosOrgMap.get("name"), orgDyObj.getString("name")});
            addFatalErrorMessage(dataEntity, errorMsg);
        }
    }

    /**
     * 查询组织的指定属性。
     */
    public static Map<String, Object> getOrgProperty(long orgId, List<String> propertyNameList) {
        // Returns an empty map when the organization id is 0 or no property names are given,
        // without touching storage.
        if (orgId == 0L || propertyNameList.isEmpty()) {
            return new HashMap<>(0);
        }
        StringBuilder selectProperties = new StringBuilder();
        boolean isFirstProperty = true;
        int proCount = propertyNameList.size();
        List<String> noRepeatList = new ArrayList<>(proCount);
        // Blank names and repeats are dropped while first-seen order is kept. Example: name,
        // blank, name, number selects "name,number".
        for (String property : propertyNameList) {
            if (!StringUtils.isBlank(property) && !noRepeatList.contains(property)) {
                if (isFirstProperty) {
                    isFirstProperty = false;
                } else {
                    selectProperties.append(',');
                }
                noRepeatList.add(property);
                selectProperties.append(property);
            }
        }
        // If every name was blank, nothing is selectable, so an empty map is returned.
        if (StringUtils.isBlank(selectProperties)) {
            return new HashMap<>(0);
        }
        QFilter idFilter = new QFilter("id", "=", orgId);
        QFilter[] filters = {idFilter};
        // Loads the single organization row through the cache, fetching only the selected
        // properties.
        DynamicObject orgObj =
            BusinessDataServiceHelper.loadSingleFromCache("bos_org", selectProperties.toString(), filters);
        if (orgObj == null) {
            return new HashMap<>(0);
        }

        // The result always holds "id" plus each distinct requested property. An organization that
        // is not found gives an empty map instead.
        HashMap<String, Object> propertyMap = new HashMap<>(proCount + 1);
        propertyMap.put("id", orgId);
        for (String propertyName : noRepeatList) {
            propertyMap.put(propertyName, orgObj.get(propertyName));
        }
        return propertyMap;
    }

    /**
     * Skipped when the record has no payroll group or its payroll region is 0.
     */
    private void validateIsPayrollGroupWithinPayrollregion(ExtendedDataEntity dataEntity, DynamicObject dyobj) {
        DynamicObject payrollGroupDyobj = dyobj.getDynamicObject("payrollgroup");
        long payrollregionId = dyobj.getLong("payrollregion.id");
        if (null == payrollGroupDyobj || payrollregionId == 0) {
            return;
        }
        long payrollGroupCountryId = payrollGroupDyobj.getLong("country.id");
        // When the country reference yields 0, the raw country id field is read instead.
        if (payrollGroupCountryId == 0) {
            payrollGroupCountryId = payrollGroupDyobj.getLong("country_id");
        }
        // The group's country must equal the record's payroll region. A mismatch adds a fatal
        // error naming both.
        if (payrollGroupCountryId != payrollregionId) {
            String errorMsg = ResManager.loadKDString("薪资核算组上的国家/地区为{0}，与您录入的发薪管理属地{1}不匹配。",
                "SalaryFileSaveValidator_7", "swc-hsas-opplugin", new Object[] {payrollGroupDyobj.get("country.name"),
                    dyobj.getString("payrollregion.name")});
            addFatalErrorMessage(dataEntity, errorMsg);
        }
    }

    /**
     * Only records with a blank number are checked, because those need a code rule to receive one.
     * Records that already have a number never query the code rule.
     */
    private void validateExistsCodeRule(ExtendedDataEntity[] dataEntities) {
        String errorMsg = ResManager.loadKDString("薪资档案缺少可用的编码规则，请检查“编码规则配置”。",
            "SalaryFileSaveValidator_12", "swc-hsas-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            if (SWCStringUtils.isEmpty(dy.getString("number"))) {
                // The code rule is looked up for hsas_salaryfile using the record itself. An empty
                // result adds an ordinary error to that record.
                CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("hsas_salaryfile", dy, null);
                if (SWCObjectUtils.isEmpty(codeRuleInfo)) {
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }

}
