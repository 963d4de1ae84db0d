/*
 * Checks agency pay bills before saving. Each bill must have between one and 10,000 entry rows.
 * When write-back is on, every row's pay detail must still be one the bill may hold. The set of
 * allowed details is built by querying hsas_paydetail with the filter from
 * AgencyPayHelper.getQFilterByCashSystem, OR-ed with details already linked to this bill. Each row
 * whose detail ID is not in that set gets an error that carries its one-based row number.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 代发单-保存
 */
public class AgencyPaySaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        // A missing iswriteback variable defaults to "true". Any value that does not parse as true
        // turns off the pay detail check while keeping the row-count checks.
        String isWriteBackStr = variables.getOrDefault("iswriteback", "true");
        boolean isWriteBack = Boolean.parseBoolean(isWriteBackStr);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject data = entity.getDataEntity();
            DynamicObjectCollection ents = data.getDynamicObjectCollection("entryentity");
            // A bill with no entries gets one error and moves to the next bill, so the later
            // checks never see an empty collection.
            if (ents == null || ents.isEmpty()) {
                String content = ResManager.loadKDString("代发分录不能为空。", "AgencyPaySaveValidator_0", "swc-hsas-opplugin", new Object[]{});
                this.addErrorMessage(entity, content);
                continue;
            }
            // The limit is inclusive: 10,000 rows pass and 10,001 are rejected before any query is
            // run.
            if (ents.size() > 10000) {
                String content = ResManager.loadKDString("保存失败，代发单分录行超过限额10,000。", "AgencyPaySaveValidator_2", "swc-hsas-opplugin", new Object[]{});
                this.addErrorMessage(entity, content);
                continue;
            }
            if (!isWriteBack) {
                continue;
            }
            Set<Long> detailIds = new HashSet<>(ents.size());
            for (DynamicObject ent : ents) {
                // Using a set means duplicate pay detail references are only sent to the filter
                // once.
                detailIds.add(ent.getLong("paydetail.id"));
            }
            long billId = data.getLong("id");
            DynamicObjectCollection payrollgrpmul = data.getDynamicObjectCollection("payrollgrpmul");
            if (payrollgrpmul == null) {
                payrollgrpmul = new DynamicObjectCollection();
            }
            // A missing payroll group collection becomes an empty list, so the filter builder
            // always receives a non-null list.
            List<Long> payrollGroupIds = payrollgrpmul.stream().map(billData -> billData.getLong("fbasedataid_id")).collect(Collectors.toList());
            long orgId = data.getLong("org.id");
            QFilter filter = AgencyPayHelper.getQFilterByCashSystem(billId, detailIds, payrollGroupIds, orgId, data);
            QFilter billIdFilter = new QFilter("agencypaybill.id", "=", billId);
            // Details already bound to this bill through agencypaybill.id stay acceptable, even if
            // the cash-system filter alone would no longer select them.
            filter.or(billIdFilter);
            DynamicObjectCollection detailDys = new SWCDataServiceHelper("hsas_paydetail").queryOriginalCollection("id", filter.toArray());
            Set<Long> enableDetailIds = new HashSet<>(detailDys.size());
            for (DynamicObject detailDy : detailDys) {
                enableDetailIds.add(detailDy.getLong("id"));
            }
            // The counter goes up for every row, passing or failing, so a message points at the
            // row's position. For example, a failing third row reports "3".
            int index = 1;
            for (DynamicObject ent : ents) {
                if (!enableDetailIds.contains(ent.getLong("paydetail.id"))) {
                    String content = String.format(Locale.ROOT, ResManager.loadKDString("代发分录第%s行：数据发生变化，不符合添加条件，请确认调整。", "AgencyPaySaveValidator_1", "swc-hsas-opplugin", new Object[]{})
                            , index);
                    this.addErrorMessage(entity, content);
                }
                index++;
            }
        }
    }
}
