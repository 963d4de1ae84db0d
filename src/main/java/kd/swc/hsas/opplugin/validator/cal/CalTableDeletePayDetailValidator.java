/*
 * Checks that the pay details generated from calculation records may be deleted, and does nothing
 * for an empty selection. A first pass rejects records by payment status, using one bulk lookup of
 * bank-offer exports. A second pass rejects any record whose id is referenced by a pay detail that
 * is not abandoned and whose approval bill status is not "F". Both passes use the same ids and add
 * non-fatal errors, so one record can collect messages from both.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 核算数据删除生成的发放明细数据校验器
 */
public class CalTableDeletePayDetailValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (!SWCArrayUtils.isEmpty(dataEntities)) {
            // Calling checkStatus only for a non-empty array also keeps the "in" filters and the
            // bulk export lookup from running with an empty id list.
            checkStatus(dataEntities);
        }

    }

    /**
     * 校验付款状态
     * 
     * @param dataEntities
     */
    private void checkStatus(ExtendedDataEntity[] dataEntities) {
        // 核算人员ID
        List<Long> calPersonIds =
            Arrays.stream(dataEntities).map((e) -> e.getDataEntity().getLong("id")).collect(Collectors.toList());
        HSASCalListService calService = new HSASCalListService();
        // Export status is fetched once for all ids, so the loop below makes no per-record
        // queries.
        Set<Long> bankOfferExportedIds = calService.getBankOfferExportedIds(calPersonIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String payState = data.getString("paystatus");
            String fileNumber = data.getString("salaryfile.number");
            // The status code is matched against enum codes; a null or unknown status matches no
            // branch and adds no error in this pass.
            if (PayStateEnum.UNCREATE.getCode().equals(payState)) {
                String failMessage =
                    String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：未生成发放明细，无法删除发放明细。",
                        "CalTableDeletePayDetailValidator_0", "swc-hsas-opplugin"), fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
            } else if (PayStateEnum.PREPAREPAY.getCode().equals(payState)) {
                // 已解除停发且未导出银行报盘的记录允许删除
                boolean isSkip =
                    String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(data.getString("onholdstatus"))
                        && !bankOfferExportedIds.contains(data.getLong("id"));
                if (!isSkip) {
                    String failMessage =
                        String.format(Locale.ROOT,
                            ResManager.loadKDString("编号为%s的档案：生成的发放明细已进入付款准备，无法删除发放明细。",
                                "CalTableDeletePayDetailValidator_1", "swc-hsas-opplugin"),
                            fileNumber);
                    this.addErrorMessage(dataEntity, failMessage);
                    // After this error the paid and paying checks are skipped; when isSkip is true
                    // they are still reached but cannot match, because the status is payment
                    // preparation.
                    continue;
                }
            }
            if (PayStateEnum.PAID.getCode().equals(payState)) {
                String failMessage =
                    String.format(Locale.ROOT,
                        ResManager.loadKDString("编号为%s的档案：生成的发放明细已付款，无法删除发放明细。",
                            "CalTableDeletePayDetailValidator_2", "swc-hsas-opplugin"),
                        fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
            } else if (PayStateEnum.PAYING.getCode().equals(payState)) {
                String failMessage =
                    String.format(Locale.ROOT,
                        ResManager.loadKDString("编号为%s的档案：生成的发放明细付款中，无法删除发放明细。",
                            "CalTableDeletePayDetailValidator_3", "swc-hsas-opplugin"),
                        fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
            }

        }

        // 判断核算数据是否已存在于活动的或者已生效的发放审批单，如果已存在，不允许删除
        getApproveCalPersonIds(dataEntities, calPersonIds);
    }

    /**
     * 判断核算数据是否已存在于活动的或者已生效的发放审批单，如果已存在，不允许删除
     * 
     * @param dataEntities
     * @param calPersonIds
     */
    private void getApproveCalPersonIds(ExtendedDataEntity[] dataEntities, List<Long> calPersonIds) {
        // Pay details are matched by their calpersonid field, not their own id, so one query
        // covers every selected calculation record.
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter idFilter = new QFilter("calpersonid", "in", calPersonIds);
        // Both filters must hold: the detail's abandonedstatus must be "0" and its approval bill
        // status must not be "F". Only details that pass count as blocking.
        QFilter abandonedStatusFilter = new QFilter("abandonedstatus", "=", "0");
        QFilter approveBillStatusFilter = new QFilter("approvebill.billstatus", "!=", "F");
        DynamicObjectCollection payDetailCol =
            payDetailHelper.queryOriginalCollection("id, calpersonid",
                new QFilter[] {idFilter, abandonedStatusFilter, approveBillStatusFilter});
        // Only the calpersonid values matter here; several pay details for one record collapse
        // into a single set entry.
        Set<Long> calPersonPayDetailSet = payDetailCol.stream().map(payDetail -> payDetail.getLong("calpersonid"))
            .collect(Collectors.toSet());
        for (ExtendedDataEntity extendedData : dataEntities) {
            DynamicObject data = extendedData.getDataEntity();
            Long id = data.getLong("id");
            // The lookup uses the boxed id from getLong, and set membership compares by value.
            if (calPersonPayDetailSet.contains(id)) {
                String fileNumber = data.getString("salaryfile.number");
                String errorMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算记录关联的发放明细已在审批单中，无法删除发放明细。", "CalTableDeletePayDetailValidator_6",
                        "swc-hsas-opplugin"),
                    fileNumber);
                this.addErrorMessage(extendedData, errorMsg);
            }
        }
    }

}
