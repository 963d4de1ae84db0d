/*
 * Rejects recurring business data whose date range lies strictly inside the range of another
 * stored record with the same assignment and business item. It then prefixes the record's
 * identifying number to one specific message already in the validation results. The caller passes
 * a table to the constructor, and timeLineCheck copies the queried timeline data into it, so the
 * caller can reuse the query result after validate. validate runs the overlap check first and the
 * message rewrite second, so the rewrite also sees messages this validator just added.
 */
package kd.swc.hsas.opplugin.validator.bizdata.recurbizdata;

import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 循环项业务数据-时间轴校验
 * 做业务校验时，从业务数据表查询
 */
public class RecurBizDataTimeLineValidator extends SWCDataBaseValidator {

    /**
     * 接收查询结果
     */
    private Table<Long, Long, List<DynamicObject>> retRecurBizData;

    /**
     * 传入一个非null的变量来接收查询结果
     * @param recurBizData
     */
    public RecurBizDataTimeLineValidator(Table<Long, Long, List<DynamicObject>> recurBizData) {
        // Keeps the caller's table by reference. timeLineCheck later calls putAll on it, so a null
        // argument makes validate throw.
        this.retRecurBizData = recurBizData;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        timeLineCheck(dataEntities);
        // The rewrite scans every error in the validate context, not only those from this
        // validator, and must run after the check to see its messages.
        rebuildTimeLineErrorMessage(dataEntities);
    }

    /**
     * 重新组装提示信息
     * @param dataEntities
     */
    private void rebuildTimeLineErrorMessage(ExtendedDataEntity[] dataEntities) {
        // Maps each entity id to its identifynumber. Only errors whose primary key belongs to an
        // entity in this batch are rewritten.
        Map<Long, String> bizDataIdToIdentifyNumberMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject dataObj = dataEntity.getDataEntity();
            bizDataIdToIdentifyNumberMap.put(dataObj.getLong("id"), dataObj.getString("identifynumber"));
        }
        ValidateContext validateContext = getValidateContext();
        if (null == validateContext) {
            return;
        }
        ValidateResultCollection validateResultCollection = validateContext.getValidateResults();
        if (null == validateResultCollection) {
            return;
        }
        List<ValidateResult> validateResults = validateResultCollection.getValidateErrors();
        if (null == validateResults || validateResults.size() == 0) {
            return;
        }
        // Only messages exactly equal to this loaded text are prefixed. For example, an error for
        // id 100 whose entity number is "X" becomes "X：" followed by the text.
        String errorMsg = ResManager.loadKDString("失效日期应晚于或等于生效日期。", "RecurBizDataTimeLineValidator_0", "swc-hsas-opplugin");
        for (ValidateResult validateResult : validateResults) {
            List<OperateErrorInfo> operateErrorInfos = validateResult.getAllErrorInfo();
            if (null == operateErrorInfos || operateErrorInfos.size() == 0) {
                continue;
            }
            for (OperateErrorInfo operateErrorInfo : operateErrorInfos) {
                Object pkValue = operateErrorInfo.getPkValue();
                // Errors whose primary key is not a Long are left untouched.
                if (!(pkValue instanceof Long)) {
                    continue;
                }
                Long bizDataId = (Long) pkValue;
                String identifyNumber = bizDataIdToIdentifyNumberMap.get(bizDataId);
                // Entities with an empty identifynumber keep their message unchanged.
                if (SWCStringUtils.isEmpty(identifyNumber)) {
                    continue;
                }
                String msg = operateErrorInfo.getMessage();
                if (!SWCStringUtils.equals(msg, errorMsg)) {
                    continue;
                }
                msg = identifyNumber + "：" + msg;
                // The error object is changed in place. The prefixed text no longer equals
                // errorMsg, so a repeated pass leaves it alone.
                operateErrorInfo.setMessage(msg);
            }
        }
    }


    /**
     * 循环项业务数据，时间轴校验
     *
     * @param dataEntities
     */
    private void timeLineCheck(ExtendedDataEntity[] dataEntities) {
        Set<Long> assignmentIdSet = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("assignment.id"))
                .collect(HashSet::new, HashSet::add, HashSet::addAll);
        Set<Long> bizItemIdSet = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("bizitem.id"))
                .collect(HashSet::new, HashSet::add, HashSet::addAll);
        // One query covers every id pair in the batch. putAll copies the same mappings into the
        // caller's table, replacing any cell with the same keys.
        Table<Long, Long, List<DynamicObject>> recurBizData = BizDataHelper.getTimeLineRecurBizData(assignmentIdSet, bizItemIdSet);
        this.retRecurBizData.putAll(recurBizData);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObj = dataEntity.getDataEntity();
            Long assignmentId = dataObj.getLong("assignment.id");
            Long bizItemId = dataObj.getLong("bizitem.id");
            String identifyNumber = dataObj.getString("identifynumber");
            List<DynamicObject> queryBizDataList = recurBizData.get(assignmentId, bizItemId);
            if (null == queryBizDataList || queryBizDataList.size() == 0) {
                continue;
            }
            final Date startDate = dataObj.getDate("startdate");
            final Date endDate = dataObj.getDate("enddate");
            // The text is loaded inside the loop, once for each entity that has stored data.
            String errorMessage = ResManager.loadKDString("已存在业务数据（{0}）生失效日期（{1}~{2}），暂不支持在中间插入。",
                    "RecurBizDataTimeLineValidator_1", "swc-hsas-opplugin");
            for (DynamicObject queryBizDataObj : queryBizDataList) {
                String queryIdentifyNumber = queryBizDataObj.getString("identifynumber");
                if (SWCStringUtils.equals(identifyNumber, queryIdentifyNumber)) {
                    continue;
                }
                final Date queryStartDate = queryBizDataObj.getDate("startdate");
                final Date queryEndDate = queryBizDataObj.getDate("enddate");
                // If either range has a null date, the pair is skipped, so open-ended ranges never
                // trigger this check.
                if (null != startDate && null != endDate && null != queryStartDate && null != queryEndDate) {
                    // The bounds are strict. With a stored range of days 1–31, a new range of
                    // 10–20 is reported. A new range of 1–20 or 10–31 is not, because it touches a
                    // stored bound.
                    if (startDate.after(queryStartDate) && endDate.before(queryEndDate)) {
                        // The message names the stored record and its range. Both dates use the
                        // format of the startdate field of "hsas_recurbizdata".
                        addMessage(dataEntity, MessageFormat.format(errorMessage,
                                queryIdentifyNumber,
                                SWCInteDateTimeUtil.formatDate("hsas_recurbizdata", "startdate", queryStartDate),
                                SWCInteDateTimeUtil.formatDate("hsas_recurbizdata", "startdate", queryEndDate)), ErrorLevel.FatalError);
                    }
                }
            }
        }
    }
}
