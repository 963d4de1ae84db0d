/*
 * Validates imported pay-setting rows of salary files. validate first walks every entity. A row
 * whose salary file status is "B" gets a fatal error and nothing more in that loop. Other rows
 * have their payroll group collected, their entry pay subjects matched against the subjects usable
 * for the file's org and payroll region, and each entry's payment way, pay type and salary-item
 * fields checked for consistency. Two later passes cover all entities: bank card numbers required
 * by the pay category, and designated salary items matched against the items
 * PaySalarySettingHelper returns in one batch for the collected payroll groups.
 */
package kd.swc.hsas.opplugin.validator.salaryfile.paysetting;

import com.google.common.collect.HashBasedTable;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 薪资发放设置导入校验
 */
public class PaySettingImportDataValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Set<Long> employeeIdList = new HashSet<>(16);
        Set<Long> payRollGroupIdList = new HashSet<>(16);

        // Cache for this call only: the row key is the salary file's org ID, the column key its
        // payrollregion ID, and the value the IDs of usable pay subjects. Rows sharing an org and
        // region therefore trigger a single query. The cache is cleared once the loop ends.
        HashBasedTable<Long, Long, Set<Long>> orgCountryTable = HashBasedTable.create();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if ("B".equals(dataEntity.getString("salaryfile.status"))) {
                addFatalErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("该档案已提交，不能修改。", "PaySettingImportDataValidator_13", "swc-hsas-business"));
            } else {
                addIdToList(employeeIdList, extendedDataEntity, "salaryfile.employee.id");
                addIdToList(payRollGroupIdList, extendedDataEntity, "salaryfile.payrollgroup.id");

                queryPaySubjectBySalaryFile(orgCountryTable, extendedDataEntity);
                validatePaySettingEntry(extendedDataEntity);
            }
        }
        orgCountryTable.clear();

        validatePersonBankCardNumber(dataEntities);

        // Only the payroll groups of rows that passed the status check are in this map. The lookup
        // in validateImportSalaryItem returns null for any other group, and the isEmpty check
        // there treats that like an empty item set.
        Map<Long, Set<Long>> payRollGroupAndItemMap = PaySalarySettingHelper.getPayRollGroupAndItemMap(payRollGroupIdList);
        validateImportSalaryItem(dataEntities, payRollGroupAndItemMap);

    }

    /**
     * Duplicates collapse because the target is a set, so each ID reaches the batch lookup once.
     */
    private void addIdToList(Set<Long> idSet, ExtendedDataEntity extendedDataEntity, String idKey) {
        DynamicObject paySettingImportDy = extendedDataEntity.getDataEntity();
        long id = paySettingImportDy.getLong(idKey);
        idSet.add(id);
    }

    /**
     * Looks up the cached pay subject set for the file's org and region, queries only on a cache
     * miss, then hands the set to validateSalaryFilePaySubject.
     */
    private void queryPaySubjectBySalaryFile(HashBasedTable<Long, Long, Set<Long>> orgCountryTable, ExtendedDataEntity extendedDataEntity) {
        DynamicObject paySettingImportDy = extendedDataEntity.getDataEntity();
        DynamicObject salaryFile = paySettingImportDy.getDynamicObject("salaryfile");
        Long orgId = salaryFile.getLong("org.id");
        Long countryId = salaryFile.getLong("payrollregion.id");
        // HashBasedTable.get returns null for an unseen pair. An empty query result is still
        // stored, so a pair with no subjects is not queried again.
        Set<Long> paySubjectSet = orgCountryTable.get(orgId, countryId);
        if (paySubjectSet == null) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_paysubject");
            // The query combines the region match, the current-history filter from
            // BaseDataHisHelper, the base-data filter for the org and the fixed status "C" and
            // enable "1" values, and fetches only IDs.
            QFilter filter = new QFilter("country.id", "=", countryId);
            BaseDataHisHelper.addHisCurrFilter(filter);
            filter.and(BaseDataServiceHelper.getBaseDataFilter("hsbs_paysubject", orgId));
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObjectCollection paySubjectCol = helper.queryOriginalCollection("id",
                    new QFilter[]{filter, statusFilter, enableFilter});
            paySubjectSet = paySubjectCol.stream()
                    .map(data -> data.getLong("id"))
                    .collect(Collectors.toSet());
            orgCountryTable.put(orgId, countryId, paySubjectSet);
        }
        validateSalaryFilePaySubject(extendedDataEntity, paySubjectSet);
    }

    /**
     * Adds one fatal error, naming the subject number, for each entry whose pay subject is filled
     * in but absent from idSet. Entries with pay subject ID 0 are left alone, so an empty subject
     * is not rejected here.
     */
    private void validateSalaryFilePaySubject(ExtendedDataEntity dataEntity, Set<Long> idSet) {
        DynamicObject paySettingImportDy = dataEntity.getDataEntity();
        DynamicObjectCollection entryCollection = paySettingImportDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryCollection) {
            long paySubjectId = entry.getLong("paysubject.id");
            if (paySubjectId != 0 && !idSet.contains(paySubjectId)) {
                String paySubjectNumber = entry.getString("paysubject.number");
                addFatalErrorMessage(dataEntity,
                        String.format(Locale.ROOT, ResManager.loadKDString("基础资料(支付主体)数据不存在或者不符合字段筛选条件：“%s”。",
                                        "PaySettingImportDataValidator_12", "swc-hsas-opplugin"),
                                paySubjectNumber)
                );
            }
        }
    }

    /**
     * 薪资发放设置验证
     */
    private void validatePaySettingEntry(ExtendedDataEntity extendedDataEntity) {
        DynamicObject paySettingImportDy = extendedDataEntity.getDataEntity();
        DynamicObjectCollection dynamicObjectCollection = paySettingImportDy.getDynamicObjectCollection("entryentity");
        // An empty entry collection adds this error, and the loop below then does nothing, so such
        // a row gets exactly one message from this method.
        if (dynamicObjectCollection.isEmpty()) {
            addFatalErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请填写薪资发放设置。", "PaySettingImportDataValidator_11", "swc-hsas-opplugin"));
        }

        for (DynamicObject paySettingImportEntryDy : dynamicObjectCollection) {
            // 发放方式
            validatePaymentWay(extendedDataEntity, paySettingImportEntryDy);

            // 支付形式类别
            validatePayType(extendedDataEntity, paySettingImportEntryDy);

            // 薪酬项目
            validateSalaryItemType(extendedDataEntity, paySettingImportEntryDy);
        }
    }

    /**
     * 校验薪酬项目
     */
    private void validateSalaryItemType(ExtendedDataEntity extendedDataEntity, DynamicObject paySettingImportEntryDy) {
        // 薪酬实发项目
        String salaryItemMark = paySettingImportEntryDy.getString("salaryitemmark");
        // 不为指定时 指定项目字段不允许新增数据
        if ("0".equals(salaryItemMark)
                || "2".equals(salaryItemMark)) {
            // Marks "0" and "2" must leave salaryitem empty (ID 0). Mark "1" is the reverse case
            // and is checked in validateImportSalaryItem after the payroll group items are loaded.
            Long salaryItemId = paySettingImportEntryDy.getLong("salaryitem.id");
            if (salaryItemId != 0L) {
                String errorMsg = ResManager.loadKDString("薪酬实发项目为“其他”或“全部”时，无需填写“指定实发项目”，请调整。"
                        , "PaySettingImportDataValidator_4", "swc-hsas-opplugin");
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

    /**
     * 校验支付形式
     *
     * @param extendedDataEntity 实体
     * @param paySettingImportEntryDy 实体
     */
    private void validatePayType(ExtendedDataEntity extendedDataEntity, DynamicObject paySettingImportEntryDy) {
        // 支付形式
        String payType = paySettingImportEntryDy.getString("paytype.paycategory.id");
        // 如果支付形式类别不是银行转账和电汇
        if (!"1010".equals(payType) && !"1020".equals(payType)) {
            // 银行账号不为空
            String bankCardNum = paySettingImportEntryDy.getString("perbankcard.bankcardnum");
            // Together with validatePersonBankCardNumber, this requires a card number exactly when
            // the pay category ID is "1010" or "1020". This method rejects a number outside those
            // categories; the other method rejects a missing one inside them.
            if (SWCStringUtils.isNotEmpty(bankCardNum)) {
                String errorMsg = ResManager.loadKDString("支付形式类别不为“银行转账”或“电汇”，无需填写银行账号，请调整。"
                        , "PaySettingImportDataValidator_3", "swc-hsas-opplugin");
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

    /**
     * 校验金额比例
     *
     * @param extendedDataEntity 实体
     * @param paySettingImportEntryDy 实体
     */
    private void validatePaymentWay(ExtendedDataEntity extendedDataEntity, DynamicObject paySettingImportEntryDy) {
        // 发放方式
        String paymentWay = paySettingImportEntryDy.getString("paymentway");
        // 指定比例
        if ("0".equals(paymentWay)) {
            // 指定金额
            BigDecimal payAmount = paySettingImportEntryDy.getBigDecimal("payamount");
            // compareTo ignores scale, so 0 and 0.00 both count as not filled. Way "0" requires
            // amount zero and rate nonzero, and way "1" mirrors this. Any other paymentway value
            // skips both checks. For example, way "0" with payamount 0.00 and payrate 0 passes the
            // amount check but fails the rate check, giving one error.
            if (BigDecimal.ZERO.compareTo(payAmount) != 0) {
                String errorMsg = ResManager.loadKDString("发放方式为“指定比例”时，无需填写“指定金额”，请调整。"
                        , "PaySettingImportDataValidator_1", "swc-hsas-opplugin");
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
            BigDecimal payRate = paySettingImportEntryDy.getBigDecimal("payrate").stripTrailingZeros();
            if (BigDecimal.ZERO.compareTo(payRate) == 0) {
                String errorMsg = ResManager.loadKDString("发放方式为“指定比例”时，“发放比例”必填，请调整。"
                        , "PaySettingImportDataValidator_8", "swc-hsas-opplugin");
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }else if("1".equals(paymentWay)){
            // 发放比例
            BigDecimal payRate = paySettingImportEntryDy.getBigDecimal("payrate");
            if (BigDecimal.ZERO.compareTo(payRate) != 0) {
                String errorMsg = ResManager.loadKDString("发放方式为“指定金额”时，无需填写“发放比例”，请调整。"
                        , "PaySettingImportDataValidator_2", "swc-hsas-opplugin");
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
            BigDecimal payAmount = paySettingImportEntryDy.getBigDecimal("payamount").stripTrailingZeros();
            if (BigDecimal.ZERO.compareTo(payAmount) == 0) {
                String errorMsg = ResManager.loadKDString("发放方式为“指定金额”时，“发放金额”必填，请调整。"
                        , "PaySettingImportDataValidator_9", "swc-hsas-opplugin");
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

    /**
     * 校验银行账号
     *
     * @param dataEntities 实体
     */
    private void validatePersonBankCardNumber(ExtendedDataEntity[] dataEntities) {
        // Runs over all entities, including rows already given the status "B" error, so such rows
        // can collect further messages.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject paySettingImportDy = extendedDataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = paySettingImportDy.getDynamicObjectCollection("entryentity");
            //支付形式类别为银行转账或电汇时，银行卡账号必填
            for (DynamicObject paySettingImportEntryDy : dynamicObjectCollection) {
                String payType = paySettingImportEntryDy.getString("paytype.paycategory.id");
                // 支付形式类别不是银行转账和电汇时跳过
                if (!"1010".equals(payType) && !"1020".equals(payType)) {
                    continue;
                }
                String importBankCardNum = paySettingImportEntryDy.getString("perbankcard.bankcardnum");
                if (SWCStringUtils.isEmpty(importBankCardNum)) {
                    String errorMsg = ResManager.loadKDString("请填写银行卡账号。"
                            , "PaySettingImportDataValidator_10", "swc-hsas-opplugin");
                    addFatalErrorMessage(extendedDataEntity, errorMsg);
                }
            }
        }
    }

    /**
     * 校验指定的实发项目
     *
     * @param dataEntities 实体
     * @param payRollGroupAndItemMap 薪资组对应的薪资项目
     */
    private void validateImportSalaryItem(ExtendedDataEntity[] dataEntities, Map<Long, Set<Long>> payRollGroupAndItemMap) {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject paySettingImportDy = extendedDataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = paySettingImportDy.getDynamicObjectCollection("entryentity");
            long payrollGroupId = paySettingImportDy.getLong("salaryfile.payrollgroup.id");
            // The item set is looked up once per row and shared by its entries; it is null when
            // the group is not in the map.
            Set<Long> itemList = payRollGroupAndItemMap.get(payrollGroupId);
            for (DynamicObject paySettingImportEntryDy : dynamicObjectCollection) {
                // 薪酬实发项目
                String salaryItemMark = paySettingImportEntryDy.getString("salaryitemmark");
                // 当薪酬实发项目为指定项目时
                if ("1".equals(salaryItemMark)) {
                    Long salaryItemId = paySettingImportEntryDy.getLong("salaryitem.id");
                    // 当指定实发项目为空
                    if(salaryItemId == 0L){
                        String errorMsg = ResManager.loadKDString("薪酬实发项目为指定项目时，指定实发项目编码必填，请调整。"
                                , "PaySettingImportDataValidator_6", "swc-hsas-opplugin");
                        addFatalErrorMessage(extendedDataEntity, errorMsg);
                        // continue skips the membership check, so an entry with no item gets only
                        // the required-field message.
                        continue;
                    }

                    // 指定的实发项目不在档案对应的薪资核算组
                    if(CollectionUtils.isEmpty(itemList) || !itemList.contains(salaryItemId)){
                        String errorMsg = ResManager.loadKDString("只可填写档案所属薪资核算组中，计算规则所有版本中标记为“实发”的薪酬项目。"
                                , "PaySettingImportDataValidator_7", "swc-hsas-opplugin");
                        addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                }
            }
        }
    }
}
