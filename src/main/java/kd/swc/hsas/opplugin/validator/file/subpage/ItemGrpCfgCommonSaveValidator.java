/*
 * Validates an item qualification group change request from the salary file edit page before save,
 * running three checks in order. The group is required when type is "1". The group must also be in
 * force on the request's bsed and match the salary file's payroll region country. Finally, bsed
 * must not precede the salary file's effective start. All failures are fatal errors, and each
 * check walks the whole batch, so one record can collect several messages. The third check loads
 * salary files and their history versions once for the batch, then resolves each record against
 * in-memory maps.
 */
package kd.swc.hsas.opplugin.validator.file.subpage;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 薪酬档案编辑页-项目资格组变更申请保存校验
 */
public class ItemGrpCfgCommonSaveValidator  extends AbstractValidator {

    @Override
    public void validate() {
        // 1、“项目资格组”如果为必录
        this.validateMustHaveValue();
        // 2、“生效日期”不能小于项目资格组的”最早准用时间“
        this.validateItemGrpCfgBsedAndCountry();
        // 3、“生效日期”如果早于薪资档案的“生效日期”，则不允许保存
        this.validateDate();
    }

    /**
     * 1、“项目资格组”如果为必录
     */
    private void validateMustHaveValue() {
        String errorMsg = ResManager.loadKDString("请填写“项目资格组”。",
                "ItemGrpCfgCommonSaveValidator_0", "swc-hsas-formplugin", new Object[0]);
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        DynamicObject itemgrpObj;
        String type;
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            itemgrpObj = dataEntity.getDataEntity();
            type = itemgrpObj.getString("type");
            DynamicObject itemgrp = itemgrpObj.getDynamicObject("itemgrp");
            // 为变更时，必录项目资格组
            if (SWCStringUtils.equals(type, "1") && itemgrp == null) {
                // Only type "1" requires a group; with any other type an empty itemgrp passes
                // here.
                this.addFatalErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    /**
     * 2、“生效日期”不能小于项目资格组的”最早准用时间“
     */
    private void validateItemGrpCfgBsedAndCountry() {
        String errorMsg = ResManager.loadKDString("该项目资格组在当前日期未生效，请重新填写。",
                "ItemGrpCfgCommonSaveValidator_1", "swc-hsas-formplugin", new Object[0]);
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        DynamicObject itemgrpEntity;
        String pointType;
        Date itemGrpCfgBsed;
        Date itemGrpHisFirstBsed;
        long payRegion;
        String areaType;
        long country;
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            itemgrpEntity = dataEntity.getDataEntity();
            pointType = itemgrpEntity.getString("type");
            DynamicObject itemGrpObj = itemgrpEntity.getDynamicObject("itemgrp");
            if (SWCStringUtils.equals(pointType, "0") || itemGrpObj == null) {
                // Type "0" records and records without a group skip both the date and country
                // checks; a type "1" record with no group was already reported by
                // validateMustHaveValue.
                continue;
            }
            itemGrpCfgBsed = itemgrpEntity.getDate("bsed");
            // 当为变更时，且项目资格组的“生效日期”还没生效时，不允许保存
            if (SWCStringUtils.equals(pointType, "1") && itemGrpCfgBsed != null) {
                // A missing firstbsed fails as well, while a bsed equal to firstbsed passes
                // because before is strict.
                itemGrpHisFirstBsed = itemGrpObj.getDate("firstbsed");
                if (itemGrpHisFirstBsed == null || itemGrpCfgBsed.before(itemGrpHisFirstBsed)) {
                    this.addFatalErrorMessage(dataEntity, errorMsg);
                }
            }
            // 国家校验
            payRegion = itemgrpEntity.getLong("salaryfile.payrollregion.id");
            // The country rule below applies only when the group's areatype is "2"; otherwise any
            // payroll region is accepted.
            areaType = itemGrpObj.getString("areatype");
            country = itemGrpObj.getLong("country.id");
            // 国家必须和薪资档案上的发薪管理属地国家必须相等
            if ("2".equals(areaType) && country != payRegion) {
                // For example, a group whose country id is 100 on a salary file whose payroll
                // region id is 200 fails, and the message shows both names.
                String countryErrorMsg =
                        MessageFormat.format(ResManager.loadKDString("项目资格组上的国家/地区为“{0}”，与您录入的薪资档案的发薪管理属地“{1}”不匹配。",
                                "ItemGrpCfgCommonSaveValidator_4", "swc-hsas-formplugin", new Object[0]),
                                itemGrpObj.getString("country.name"),
                                itemgrpEntity.getString("salaryfile.payrollregion.name"));

                this.addFatalErrorMessage(dataEntity, countryErrorMsg);
            }
        }
    }

    /**
     * 3、“生效日期”如果早于薪资档案的“生效日期”，则不允许保存
     */
    private void validateDate() {
        String message = ResManager.loadKDString("该薪资档案不存在或已被删除，不能保存。",
                "ItemGrpCfgCommonSaveValidator_2", "swc-hsas-formplugin", new Object[0]);
        String messageOut = ResManager.loadKDString("项目资格组的生效日期{0}不允许超出薪资档案的生效日期范围“{1} - {2}”，请重新填写日期或更新薪资档案。",
                "ItemGrpCfgCommonSaveValidator_3", "swc-hsas-formplugin", new Object[0]);

        // Ids go into a set so several records on the same salary file share one lookup.
        Set<Long> salaryfileIdSet = Arrays.stream(this.getDataEntities())
                .map(item -> item.getDataEntity().getLong("salaryfile.id")).collect(Collectors.toSet());
        SWCDataServiceHelper salaryFileHisOrm = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter qFilter = new QFilter("id", "in", salaryfileIdSet);
        // Current salary file rows supply bsed, bsled and status and are keyed by id in
        // salaryFileObjMap below.
        DynamicObject[] salaryFileArr = salaryFileHisOrm.load("bsed,bsled,status",
                new QFilter[]{qFilter});
        Map<Long, DynamicObject> salaryFileObjMap = Arrays.stream(salaryFileArr).collect(Collectors
                .toMap(item -> item.getLong("id"), item -> item));
        QFilter qFilterBo = new QFilter("boid", "in", salaryfileIdSet);
        // History rows are matched by boid against the same id set, narrowed by addHisVerFilter
        // and the valid data statuses, then grouped per boid for status "C" files.
        BaseDataHisHelper.addHisVerFilter(qFilterBo);
        // 数据状态字段
        QFilter datastatusFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        DynamicObject[] salaryFileHisArr = salaryFileHisOrm.query("boid,bsed,bsled",
                new QFilter[]{qFilterBo, datastatusFilter});
        Map<Long, List<DynamicObject>> salaryFileHisMap = Arrays.stream(salaryFileHisArr).collect(Collectors
                .groupingBy(item -> item.getLong("boid"), Collectors.toList()));

        for (ExtendedDataEntity dataEntity : this.getDataEntities()){
            DynamicObject itemgrpObj = dataEntity.getDataEntity();
            Long salaryFileId = itemgrpObj.getLong("salaryfile.id");
            // A zero salary file id gets the not-found message without consulting the loaded maps.
            if (salaryFileId == null || salaryFileId == 0) {
                addFatalErrorMessage(dataEntity, message);
            } else if ("B".equals(itemgrpObj.getString("salaryfile.status"))) {
                // This "B" status is read from the record's own salaryfile reference, while the
                // "C" status below comes from the freshly loaded row.
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("该档案已提交，不能修改。", "PaySettingImportDataValidator_13", "swc-hsas-business", new Object[0]));
            } else {
                DynamicObject salaryFileObj = salaryFileObjMap.get(salaryFileId);
                if (null == salaryFileObj) {
                    // An id that loaded no row gets the same not-found message.
                    addFatalErrorMessage(dataEntity, message);
                } else {
                    Date startDate = null;
                    Date endDate = null;
                    // 状态为C时，取所有历史版本中最早的生效日期和最晚的失效日期
                    if ("C".equals(salaryFileObj.getString("status"))) {
                        // Versions covering day 10 to 19 and day 20 to 40 give a range of day 10
                        // to 40, so a request bsed of day 8 fails; a file with no valid versions
                        // gets the not-found message.
                        List<DynamicObject> salaryFileHis = salaryFileHisMap.get(salaryFileId);
                        if (null == salaryFileHis || salaryFileHis.size() < 1) {
                            addFatalErrorMessage(dataEntity, message);
                            continue;
                        } else {
                            for (int i = 0; i < salaryFileHis.size(); i ++) {
                                DynamicObject obj = salaryFileHis.get(i);
                                Date start = obj.getDate("bsed");
                                Date end = obj.getDate("bsled");
                                if (null == startDate || startDate.compareTo(start) > 0) {
                                    startDate = start;
                                }
                                if (null == endDate || endDate.compareTo(end) < 0) {
                                    endDate = end;
                                }
                            }
                        }
                    } else {
                        // Any status other than "C" uses the current row's own range.
                        startDate = salaryFileObj.getDate("bsed");
                        endDate = salaryFileObj.getDate("bsled");
                    }
                    // A missing start or end date is reported with the not-found message, not as
                    // an out-of-range error.
                    if (null != startDate && null != endDate) {
                        Date bsed = itemgrpObj.getDate("bsed");
                        // Only a bsed before startDate raises the error; endDate appears only in
                        // the message text, and a null request bsed passes.
                        if (bsed != null && bsed.compareTo(startDate) < 0) {
                            addFatalErrorMessage(dataEntity, MessageFormat.format(messageOut,
                                    SWCDateTimeUtils.formatDate(bsed),
                                    SWCDateTimeUtils.formatDate(startDate),
                                    SWCDateTimeUtils.formatDate(endDate)));
                        }
                    } else {
                        addFatalErrorMessage(dataEntity, message);
                    }
                }
            }
        }
    }
}
