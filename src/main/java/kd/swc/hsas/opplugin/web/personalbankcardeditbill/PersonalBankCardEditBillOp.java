/*
 * Handles the operations on the personal bank card edit bill. On discard it aborts any running
 * workflow for each bill and drops the bills whose workflow could not be aborted. After submit or
 * a workflow audit it sets the bill status. When an audit passes, it turns each bill's first entry
 * into a bank card value object and sends new and changed cards to the hsbs bank card service
 * under a per-employee distributed lock, writing any failure text into the bill's failmsg. Bills
 * left without a failmsg can then drive a pay setting update, so the end-of-transaction steps must
 * keep their order.
 */
package kd.swc.hsas.opplugin.web.personalbankcardeditbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.modifybankaccount.helper.PerBankCardEditBillHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.UpdatePaySettingService;
import kd.swc.hsas.opplugin.validator.personalbankcardeditbill.PersonalBankCardEditBillValidator;
import kd.swc.hsbp.business.perbankcard.PerBankcardServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.PerBankCardVO;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Module :薪酬福利云-薪资福利管理-银行账户信息管理-个人银行卡信息修改单
 * 
 * 个人银行卡信息修改单（单据操作OP）
 * 
 */
public final class PersonalBankCardEditBillOp extends SWCDataBaseOp {
    
    private static Log LOGGER = LogFactory.getLog(PersonalBankCardEditBillOp.class);
    /**
     * Operation keys that change the bill status; the two workflow keys also cause the bills to be
     * saved again at the end of the transaction.
     */
    private static final Set<String> OPERATION_KEY_SET = ImmutableSetUtil.of("submit", "wfauditpass", "wfauditnotpass");
    
    /**
     * Loads the fields that the transaction handlers read later, such as failmsg, employee.id,
     * edittype and the entry's modify fields. A field read below but not listed here may not be
     * loaded on the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("failmsg");
        e.getFieldKeys().add("billno");

        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.perbankcard");
        
        e.getFieldKeys().add("entryentity.perbankcard.boid");
        e.getFieldKeys().add("entryentity.perbankcard.number");
        
        
        e.getFieldKeys().add("entryentity.modifycardpurposemul");
        e.getFieldKeys().add("entryentity.modifycardpurposemul.fbasedataid_id");
        e.getFieldKeys().add("entryentity.modifybank");
        e.getFieldKeys().add("entryentity.modifybank.id");
        e.getFieldKeys().add("entryentity.modifyreltype");
        e.getFieldKeys().add("entryentity.modifyreltype.id");
        e.getFieldKeys().add("entryentity.modifybankaccount");
        e.getFieldKeys().add("entryentity.description");
        e.getFieldKeys().add("entryentity.modifyreceivername");
        e.getFieldKeys().add("employee.id");
        e.getFieldKeys().add("edittype");

    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Added after the base validators, so both run before the transaction handlers see the
        // bills.
        AbstractValidator createValidator = new PersonalBankCardEditBillValidator();
        args.addValidator(createValidator);
    }

    
    /**
     * Only discard is handled here. Every other operation passes its data entities through
     * unchanged.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        List<DynamicObject> successData = new ArrayList<>(dataEntities.length);
        if ("discard".equals(operationKey)) {
            for (DynamicObject data : dataEntities) {
                // 作废时中止未完成的流程
                boolean handleWorkFlow = handleWorkFlow(data);
                if (handleWorkFlow) {
                    successData.add(data);
                }
            }
            // Replaces the operation's entities with those whose workflow was aborted or had none
            // running. For example, with three bills where one abort throws, only two are
            // discarded and the third gets an error message.
            e.setDataEntities(successData.toArray(new DynamicObject[0]));
        }

    }

    /**
     * The steps run in a fixed order. The status is set first and the bank cards are changed,
     * which may set failmsg. Audit outcomes are then saved, which persists both the status and
     * failmsg. Last, the pay setting update reads failmsg to skip failed bills.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        
        // 不论走流程或者工作流审核，修改单提交后，更改单据状态
        updateBillStatus(operationKey, dataEntities);
        // 修改银行卡
        modifyBankCard(operationKey, dataEntities);
        
        // 工作流审核通过或不通过时，保存单据
        if (OPERATION_KEY_SET.contains(operationKey) && !"submit".equals(operationKey)) {
            // Submit is excluded because updateBillStatus already reloads and saves the submitted
            // bills itself.
            PerBankCardEditBillHelper.savePersonalBankCardEditBill(dataEntities);
        }

        // The pay setting sync runs only when the bank card service setting allows it, and
        // updatePaySetting itself acts only on an audit pass.
        if (PerBankcardServiceHelper.getUpdateSettingStatus()) {// 配置中判断是否自动更新薪资档案
            updatePaySetting(operationKey, dataEntities, getCheckRightAppId("/UHMBBGZQ65X")); // 薪资福利档案更新银行卡信息
        }

    }

    // 提交、审核通过、审核不通过后更新单据状态
    private void updateBillStatus(String operationKey, DynamicObject[] dataEntities) {
        if (OPERATION_KEY_SET.contains(operationKey)) {
            if ("submit".equals(operationKey)) {
                // For submit, the bills are re-read from the database by distinct id, so the
                // status and modify time are written to fresh copies and saved at once, apart from
                // the operation's own entities.
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_perbceditbill");
                DynamicObject[] bills = helper.query(Arrays.stream(dataEntities)
                        .map(dataEntity -> dataEntity.getLong("id")).distinct().toArray());
                
                for (DynamicObject bill : bills) {
                    // 提交后 审核中
                    bill.set("billstatus", "D");
                    // 修改时间更新
                    bill.set("modifytime", new Date());
                }
                PerBankCardEditBillHelper.savePersonalBankCardEditBill(bills);
            } else {
                // For audit outcomes, only the in-memory entities are changed. They are persisted
                // by the save in endOperationTransaction.
                for (DynamicObject bill : dataEntities) {

                    if ("wfauditpass".equals(operationKey)) {// 已审核
                        bill.set("billstatus", "C");
                    } else {// 已驳回
                        bill.set("billstatus", "E");
                    }
                }
            }
        }
    }

    private boolean handleWorkFlow(DynamicObject data) {
        // A separate transaction lets the workflow abort commit or roll back on its own, without
        // undoing the whole discard operation.
        TXHandle txHandle = TX.requiresNew();
        try {
            // The workflow business key is the bill's id as a string.
            String businessKey = data.getString("id");
            if (WorkflowServiceHelper.inProcess(businessKey)) {
                //中止
                WorkflowServiceHelper.abandonByBusienssKey(businessKey);
            }
        } catch (Exception exception) {
            LOGGER.error("abandon workflow error:", exception);
            txHandle.markRollback();
            setErrorMsg(data.getLong("id"), data.getString("billno"));
            // A false result tells beginOperationTransaction to leave this bill out of the
            // discard.
            return false;
        } finally {
            txHandle.close();
        }
        return true;
    }

    /**
     * Reports a bill that could not be discarded. The bill number is formatted into the localized
     * message, and the error is tied to the bill's primary key at Error level.
     */
    private void setErrorMsg(Long id, String billNo) {
        ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
        validationErrorInfo.setMessage(String.format(Locale.ROOT,  ResManager.loadKDString("%s：工作流正在流转，请稍后再试。", "PersonalBankCardEditBillOp_1", "swc-hsas-opplugin", new Object[0]), billNo));
        validationErrorInfo.setPkValue(id);
        validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
        this.operationResult.addErrorInfo(validationErrorInfo);

    }

    /**
     * 修改单审核通过后，调接口新增或修改对应的银行卡，失败原因写入单据
     */
    private void modifyBankCard(String operationKey, DynamicObject[] dataEntities) {
        // Bank cards are created or changed only when the workflow audit passes.
        if (!"wfauditpass".equals(operationKey)) {
            return;
        }

        // Attachments are read up front in their own transaction. Any failure is rolled back and
        // rethrown, which stops the rest of the end-of-transaction work.
        TXHandle txHandle = TX.requiresNew();
        Map<Long, List<Map<String, Object>>> attachmentIdListMap = new HashMap<>(dataEntities.length);
        try {
            // 保存时，先把所有的附件列表缓存下来
            for (DynamicObject data : dataEntities) {
                Long id = data.getLong("id");
                attachmentIdListMap.put(id, getAttachmentList(id));
            }
        } catch (Exception exception) {
            LOGGER.error("saveAttachment error:", exception);
            txHandle.markRollback();
            throw exception;
        } finally {
            txHandle.close();
        }

        // 哪些卡号修改了哪些单据，失败的时候拼失败原因用
        List<PerBankCardVO> addBankCardList = new ArrayList<>(dataEntities.length);
        List<PerBankCardVO> modifyBankCardList = new ArrayList<>(dataEntities.length);
        Map<Long, List<DynamicObject>> bankCardBillMap = new HashMap<>(16);
        // Shared request parameters. dataList is replaced before each service call, so the add
        // call and the modify call each send only their own cards.
        Map<String, Object> bankcardParam = new HashMap<>(16);
        bankcardParam.put("ishasright", "true");
        String employeeId = "";
        // 为每张单据生成银行卡Id
        long[] perBankCards = ORM.create().genLongIds("hsbs_perbankcard", dataEntities.length);
        // One card id is generated per bill, in array order, so perBankCards[index] belongs to
        // dataEntities[index]. A bill with no entries still uses up an id but is skipped.
        for (int index = 0; index < dataEntities.length; index++) {
            DynamicObject data = dataEntities[index];
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entrys)) {
                continue;
            }
            String editType = data.getString("edittype");
            // Only the first entry of each bill is turned into a card request.
            DynamicObject entry = entrys.get(0);
            DynamicObject perBankCard = entry.getDynamicObject("perbankcard");
            PerBankCardVO perBankCardVO = new PerBankCardVO();
            long bankCardId = perBankCards[index];
            // An edittype of "0" creates a new card. Any other value changes the existing card,
            // which is identified by the number and boid of the entry's perbankcard.
            if ("0".equals(editType)) {
                addBankCardList.add(perBankCardVO);
            } else {
                perBankCardVO.setNumber(perBankCard.getString("number"));
                perBankCardVO.setBoid(perBankCard.getLong("boid"));
                modifyBankCardList.add(perBankCardVO);
            }

            // The map is keyed by the generated card id so that error infos from the service,
            // which carry that id as their pk value, can be routed back to the bill.
            List<DynamicObject> billList =  bankCardBillMap.getOrDefault(bankCardId, new ArrayList<>());
            billList.add(data);
            bankCardBillMap.put(bankCardId, billList);
            perBankCardVO.setId(bankCardId);
            perBankCardVO.setBankCardNum(entry.getString("modifybankaccount"));
            perBankCardVO.setUserName(entry.getString("modifyreceivername"));
            perBankCardVO.setBankDepositId(entry.getLong("modifybank.id"));
            List<Long> cardPurposeList = entry.getDynamicObjectCollection("modifycardpurposemul").stream()
                    .map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
            perBankCardVO.setCardPurposeIds(cardPurposeList);
            perBankCardVO.setAccountRelationId(entry.getLong("modifyreltype.id"));
            perBankCardVO.setDescription(entry.getString("description"));
            perBankCardVO.setEmployeeId(data.getLong("employee.id"));
            perBankCardVO.setAttachmentDatas(attachmentIdListMap.get(data.getLong("id")));
            employeeId = data.getString("employee.id");
        }

        // 按员工加锁，做互斥处理
        String lockKey = "_updatePerBankCard_" + employeeId;

        // The lock key has the same prefix as the one in updatePaySetting, so card changes and pay
        // setting updates for one employee exclude each other. If the lock is not gained within
        // 5000 ms, no service call is made.
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(5000)) {
                if (!CollectionUtils.isEmpty(addBankCardList)) {
                    // Value objects that already carry an error message have it written to their
                    // bills. Only the remaining ones are sent to the service as maps.
                    List<Map<String, Object>> addMapList = setBillFailMsg(addBankCardList, bankCardBillMap);
                    if (!addMapList.isEmpty()) {
                        bankcardParam.put("dataList", addMapList);
                        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils
                                .invokeSWCService("hsbs", "IHSBSPerBankCardService", "addPerBankCardResult", new Object[]{bankcardParam});
                        setBillFailMsg(result, bankCardBillMap);
                    }
                }
                if (!CollectionUtils.isEmpty(modifyBankCardList)) {
                    List<Map<String, Object>> modifyMapList = setBillFailMsg(modifyBankCardList, bankCardBillMap);
                    // When no modify request is left after filtering, the method returns from
                    // inside the lock block, and the try-with-resources still releases the lock.
                    if (modifyMapList.isEmpty()) {
                        return;
                    }
                    bankcardParam.put("dataList", modifyMapList);
                    Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils
                            .invokeSWCService("hsbs", "IHSBSPerBankCardService", "modifyPerBankCardResult", new Object[]{bankcardParam});
                    setBillFailMsg(result, bankCardBillMap);
                }
            }
        } catch (Exception e) {
            // Any exception becomes a failmsg on every bill in this call. A null message becomes
            // an empty string, and a message of 250 characters is cut to its first 100.
            String message = e.getMessage() == null ? "" : e.getMessage();
            int length = message.length();
            setBillFailMsg(length > 100 ? message.substring(0, 100) : message, bankCardBillMap);
        }

    }

    /**
     * Returns the attachments of the bill's attachment panel, each passed through SWCURLHelper.
     * When there are none, an empty list is returned so that the value object always gets a list.
     */
    private List<Map<String, Object>> getAttachmentList(Long pkId){
        // 获取附件
        List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments(
                "hsas_perbceditbill", pkId, "attachmentpanel", false);
        if (CollectionUtils.isEmpty(attachmentData)) {
            return new ArrayList<>(0);
        }
        // URL 拼接
        attachmentData.forEach(SWCURLHelper::setAttachmentData);
        return attachmentData;
    }

    /**
     * Splits the card list into two groups. Cards with an error message have it formatted into the
     * failmsg of their bills, and the others are returned as maps ready for the service call.
     */
    private List<Map<String, Object>> setBillFailMsg(List<PerBankCardVO> bankCardList, Map<Long, List<DynamicObject>> bankCardBillMap){

        List<Map<String, Object>> dataMap = new ArrayList<>(10);

        for (PerBankCardVO perBankCard : bankCardList) {
            String errorMsg = perBankCard.getErrorMsg();
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                // Every id in the card list was put into bankCardBillMap while building the list,
                // so this lookup finds the card's bills.
                List<DynamicObject> billList = bankCardBillMap.get(perBankCard.getId());
                for (DynamicObject bill : billList) {
                    errorMsg = String.format(Locale.ROOT,
                            ResManager.loadKDString("更新银行卡失败: %s。", "PersonalBankCardEditBillOp_0", "swc-hsas-opplugin", new Object[0]),
                            errorMsg);
                    bill.set("failmsg", errorMsg);
                }
            } else {
                dataMap.add(perBankCard.toMap());
            }
        }
        return dataMap;

    }

    /**
     * 捕获异常，把异常错误写入到单据字段FailMsg（异常信息）中
     */
    private void setBillFailMsg(String errorMsg, Map<Long, List<DynamicObject>> bankCardBillMap){
        // Writes the same formatted message to every bill that was part of the call, whatever card
        // it belongs to.
        for (List<DynamicObject> billList : bankCardBillMap.values()) {
            for (DynamicObject bill : billList) {
                String failMsg = String.format(Locale.ROOT,
                        ResManager.loadKDString("更新银行卡失败: %s。", "PersonalBankCardEditBillOp_0", "swc-hsas-opplugin", new Object[0]),
                        errorMsg);
                bill.set("failmsg", failMsg);
            }
        }
    }

    private void setBillFailMsg(Map<String, Object> result, Map<Long, List<DynamicObject>> bankCardBillMap){

        // Failures are written only when the service reports success and its OperationResult is
        // unsuccessful. A missing or false success flag leaves the bills unchanged.
        if ((Boolean)result.getOrDefault("success", Boolean.FALSE)) {
            OperationResult operationResult = (OperationResult)result.get("data");
            if(!operationResult.isSuccess()) {
                List<IOperateInfo> infoList = operationResult.getAllErrorOrValidateInfo();
                for (IOperateInfo operateInfo : infoList) {
                    // The pk value of each error info is looked up against the generated card ids.
                    // An info whose pk matches no card is skipped.
                    List<DynamicObject> billList = bankCardBillMap.get(operateInfo.getPkValue());
                    if(billList != null) {
                        billList.forEach(bill ->{
                            String errorCode = String.format(Locale.ROOT, ResManager.loadKDString("更新银行卡失败: %s", "PersonalBankCardEditBillOp_0", "swc-hsas-opplugin", new Object[0]), operateInfo.getMessage());
                            bill.set("failmsg", errorCode);
                        });
                    }
                }
            }
        }
    }

    /*
     * 更新薪资福利档案银行卡信息
     */
    private void updatePaySetting(String operationKey, DynamicObject[] dataEntities, String appId) {
        // Runs only on audit pass. It relies on modifyBankCard having already set failmsg on the
        // bills whose card update failed.
        if (!"wfauditpass".equals(operationKey)) {
            return;
        }
        UpdatePaySettingService updatePaySettingService = new UpdatePaySettingService();
        List<Long> employeeIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            // Only bills with an empty failmsg, meaning a card update that did not fail, have
            // their employee passed on.
            if (SWCStringUtils.isEmpty(data.getString("failmsg"))) {
                Long employeeId = data.getLong("employee.id");
                employeeIds.add(employeeId);
            }
        }
        if (employeeIds.isEmpty()) {
            return;
        }
        // The lock is taken on the first collected employee only, using the same key as the card
        // update for that employee.
        String lockKey = "_updatePerBankCard_" + employeeIds.get(0);
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(5000)) {
                // The employee list, two boolean flags and the app id are passed to
                // synUpdatePaySetting. If the lock is not gained within 5000 ms, nothing is
                // updated.
                updatePaySettingService.synUpdatePaySetting(employeeIds, Boolean.FALSE, Boolean.TRUE, appId);
            }
        } catch (Exception e) {
            LOGGER.info("_updatePerBankCard_error :{}", e.getMessage());
            // The full stack trace is rethrown as a business exception, so a failed pay setting
            // sync fails the operation.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
    }

}
