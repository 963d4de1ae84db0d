/*
 * Groups the selected pay-detail records into agency-pay bills during the operation transaction,
 * either creating new bills or appending entry rows to bills created by an earlier call from the
 * same page. Grouping state is shared through the page cache named by the "pageid" variable: a
 * split table (split key to bill id to AgencyPaySplitDTO) and a set of bill ids are read at the
 * start and written back at the end. New bills go through a local "save" operation, while rows for
 * existing bills are written by batch SQL. Details whose bill failed to save get an error and are
 * dropped from the operation. The rest are stamped with their bill and state and saved.
 * onReturnOperation releases the pay-detail lock afterwards.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.agencypay.AgencyPayGenerator;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.common.dto.AgencyPaySplitDTO;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsas.opplugin.validator.agencypay.PaydetailCreateBillValitor;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

public final class PaydetailCreateBillOp extends AbstractOperationServicePlugIn {
    private Log log = LogFactory.getLog(PaydetailCreateBillOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every field that grouping, entry building and state updates read later, so they
        // are present on the data entities in beginOperationTransaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("paycurrency.id");
        fieldKeys.add("org.id");
        fieldKeys.add("paysubjecthis");
        fieldKeys.add("agentpayorg.id");
        fieldKeys.add("paystate");
        fieldKeys.add("agencypaystate");
        fieldKeys.add("agencypaybill");
        fieldKeys.add("caltableid");
        fieldKeys.add("calpersonid");
        fieldKeys.add("ismustbankcard");
        fieldKeys.add("salaryfilehis.number");
        fieldKeys.add("salaryfilehis.employee.name");
        fieldKeys.add("salaryfilehis.employee.empnumber");
        fieldKeys.add("calperiod");
        fieldKeys.add("salaryitem.name");
        fieldKeys.add("onholdstatus");
        fieldKeys.add("abandonedstatus");
        fieldKeys.add("empgroup.id");
        fieldKeys.add("caltask.payrollgroup.id");
        fieldKeys.add("perbankcard");
        fieldKeys.add("paytype");
        fieldKeys.add("acctmodifybill");
        fieldKeys.add("bankofferstatus");
        fieldKeys.add("payrollgroup");

        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        // A comma-separated list of extra field keys; each part is loaded here so getKey can read
        // it when it is used as a split key.
        String extSplit = variables.getOrDefault("extSplit", "");
        if (!SWCStringUtils.isEmpty(extSplit)) {
            String[] temp = extSplit.split(",");
            fieldKeys.addAll(Arrays.asList(temp));
        }
    }

    /**
     * Registers the validator that screens the selected details before the transaction runs.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PaydetailCreateBillValitor());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The bill's main type is used both to create new bill instances and to find the entry
        // entity type, which supplies ids for rows inserted by SQL.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_agencypaybill");
        EntityType entType = getAgencyBillEntDataType(mainType);
        DynamicObject[] dataEntities = e.getDataEntities();

        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        String pageId = variables.get("pageid");
        // The cache is scoped by page id, so successive invocations from the same page see one
        // split table and can keep filling the same bills.
        IAppCache cache = AppCache.get(pageId);
        String splitTableString = cache.get("splitTable", String.class);
        Map<String, Map<Long, AgencyPaySplitDTO>> splitTable;
        // An empty cache means no bill has been planned yet for this page, so grouping starts from
        // an empty table.
        if (SWCStringUtils.isEmpty(splitTableString)) {
            splitTable = new HashMap<>(16);
        } else {
            splitTable = JSON.parseObject(splitTableString, new TypeReference<Map<String, Map<Long, AgencyPaySplitDTO>>>() {
            });
        }

        // Split fields are ordered as extSplit fields, then payroll group, then currency; getKey
        // concatenates values in this order, so the order fixes the key text.
        Boolean isSplitCur = Boolean.parseBoolean(variables.getOrDefault("issplitcur", "false"));
        Boolean isSplitPayRoll = Boolean.parseBoolean(variables.getOrDefault("issplitpayrollgrp", "false"));
        String extSplit = variables.getOrDefault("extSplit", "");
        List<String> keySplit = new ArrayList<>(10);
        if (!SWCStringUtils.isEmpty(extSplit)) {
            keySplit.addAll(Arrays.asList(extSplit.split(",")));
            // Drops empty parts, such as the one left by a trailing comma, so they never become
            // split fields.
            keySplit.removeIf(String::isEmpty);
        }
        if (isSplitPayRoll) {
            keySplit.add("caltask.payrollgroup.id");
        }
        if (isSplitCur) {
            keySplit.add("paycurrency.id");
        }
        // Holds bill ids as strings for every bill created through this page; ids of bills that
        // fail to save are removed below.
        Set<String> billIdSet = cache.get("billIdSet", Set.class);
        if (billIdSet == null) {
            billIdSet = Sets.newHashSetWithExpectedSize(16);
        }
        // Row is the split key, column is the bill id and cell is the list of details assigned to
        // that bill.
        HashBasedTable<String, Long, List<DynamicObject>> detailTable = buildSplitDetailTable(dataEntities, splitTable, keySplit);
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        List<Object[]> insertParamsList = Lists.newArrayListWithExpectedSize(10);
        // updateBillTotalNum maps an existing bill id to its last entry seq after appending;
        // detailBillMap maps a pay-detail id to the bill it was placed on.
        Map<Long, Integer> updateBillTotalNum = new HashMap<>(16);
        Map<Long, Long> detailBillMap = Maps.newHashMapWithExpectedSize(16);

        List<Object[]> insertPayRollParamsList = Lists.newArrayListWithExpectedSize(10);
        ORM orm = ORM.create();
        DynamicObjectCollection saveBill = new DynamicObjectCollection();
        Map<String, Map<Long, List<DynamicObject>>> detailMap = detailTable.rowMap();
        for (Map.Entry<String, Map<Long, List<DynamicObject>>> detailEntryInfo : detailMap.entrySet()) {
            String ruleKey = detailEntryInfo.getKey();
            Map<Long, List<DynamicObject>> detailInfo = detailEntryInfo.getValue();
            for (Map.Entry<Long, List<DynamicObject>> detailEntry : detailInfo.entrySet()) {
                Long billId = detailEntry.getKey();
                List<DynamicObject> details = detailEntry.getValue();
                // A group with no DTO is logged and skipped, so its details never enter
                // detailBillMap.
                Map<Long, AgencyPaySplitDTO> dtoMap = splitTable.getOrDefault(ruleKey, new HashMap<>(16));
                AgencyPaySplitDTO paySplitDTO = dtoMap.get(billId);
                if (paySplitDTO == null) {
                    log.error("ruleKey is null :", ruleKey);
                    continue;
                }
                // A new DTO means the bill is not yet stored, so the whole bill with its entries
                // is built and saved; otherwise only entry rows are appended by SQL.
                if (paySplitDTO.getNew()) {
                    log.info("第1种情况，直接新增代发单");
                    DynamicObject agencyPayBill = (DynamicObject) mainType.createInstance();
                    DynamicObjectCollection ents = agencyPayBill.getDynamicObjectCollection("entryentity");
                    // Clears any default rows so the entries built by setBillData start at seq 1.
                    ents.clear();
                    log.info("before: {}", ents.size());
                    setBillData(agencyPayBill, ents, details, userId, nowDate, paySplitDTO, detailBillMap, billIdSet);
                    log.info("after: {}", ents.size());

                    saveBill.add(agencyPayBill);
                } else {
                    log.info("第2种情况，已有代发单数据上写入");
                    int size = details.size();
                    // One entry id per detail, taken from the ORM id generator for the entry
                    // entity.
                    long[] entryIds = genLongIds(orm, entType, size);
                    // The first seq is getSeq() minus the number of details plus one, so the last
                    // appended row gets getSeq(); for example getSeq() 12 with 3 details gives
                    // rows 10, 11 and 12.
                    List<Object[]> objList = buildInsertEntParm(billId, entryIds, paySplitDTO.getSeq() - size + 1, details, userId, nowDate, updateBillTotalNum, detailBillMap);
                    insertParamsList.addAll(objList);
                    // Payroll groups newly added to an existing bill each get a row in the bill's
                    // payroll-group multi-select table with a freshly generated key.
                    Set<Long> payRollGroupIdAddSet = paySplitDTO.getPayRollGroupIdAddSet();
                    if (!payRollGroupIdAddSet.isEmpty()) {
                        List<Object[]> insertParam = new ArrayList<>(10);
                        long[] mulIds = genPayRollLongIds(payRollGroupIdAddSet.size());
                        int i = 0;
                        for (Long payRollGroupId : payRollGroupIdAddSet) {
                            List<Object> insertParm = new ArrayList<>(10);
                            insertParm.add(mulIds[i++]);
                            insertParm.add(billId);
                            insertParm.add(payRollGroupId);
                            insertParam.add(insertParm.toArray());
                        }
                        insertPayRollParamsList.addAll(insertParam);
                        // Called only after the rows are queued, matching what setBillData does
                        // for a new bill.
                        paySplitDTO.addPayRollGroupIdAllSet();
                    }
                }
            }
        }

        // Maps a bill id to the save error message for bills the save operation rejected.
        Map<Long, String> failBillIdMap = new HashMap<>(16);
        if (!saveBill.isEmpty()) {
            DynamicObject[] array = saveBill.toArray(new DynamicObject[0]);
            // Fills referenced base data on the new bills before they are saved.
            BusinessDataServiceHelper.loadRefence(array, mainType);

            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("skipCheckDataPermission", "true");
            operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
            operateOption.setVariableValue("iswriteback", "false");
            operateOption.setVariableValue("issetname", "true");
            OperationServiceImpl opImpl = new OperationServiceImpl();
            // Save errors are read from the returned result and mapped by bill primary key rather
            // than ending this method.
            OperationResult operationResult = opImpl.localInvokeOperation("save", array, operateOption);
            List<IOperateInfo> allErrorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : allErrorOrValidateInfos) {
                Long pkId = (Long) operateInfo.getPkValue();
                failBillIdMap.put(pkId, operateInfo.getMessage());
            }
            // Every rule's map gets a null entry for each failed bill id, so the cached table
            // holds no DTO for a bill that was never stored, and a later call skips that group.
            splitTable.forEach((ruleKey, map) -> {
                for (Long billId : failBillIdMap.keySet()) {
                    map.put(billId, null);
                }
            });

            log.info("saveBill的长度：{}", saveBill.size());
        }

        // Rows for existing bills are inserted in one batch; bill totals are updated only when
        // rows were inserted.
        if (!insertParamsList.isEmpty()) {
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, getInsertEntSql(), insertParamsList);
            if (!updateBillTotalNum.isEmpty()) {
                updateBillTotalNum(updateBillTotalNum);
            }
        }

        if (!insertPayRollParamsList.isEmpty()) {
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, getInsertPayRollMul(), insertPayRollParamsList);
        }


        Set<Long> calPersonIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        List<DynamicObject> successData = new ArrayList<>(dataEntities.length);
        for (DynamicObject entity : dataEntities) {
            // A detail whose bill failed gets the save message as its error, and that bill id
            // leaves billIdSet so the cache no longer lists it.
            Long billId = detailBillMap.get(entity.getLong("id"));
            String msg = failBillIdMap.get(billId);
            if (SWCStringUtils.isNotEmpty(msg)) {
                setErrorMsg(entity.getLong("id"), msg);

                billIdSet.remove(String.valueOf(billId));
            } else {
                successData.add(entity);
                calPersonIdSet.add(entity.getLong("calpersonid"));
                // Successful details are linked to their bill and marked generated and unpaid;
                // they also feed the calc-person set used for the write-back below.
                entity.set("agencypaybill", billId);
                entity.set("agencypaystate", AgencyPayStateEnum.GENERATED.getCode());
                entity.set("paystate", PayStateEnum.UNPAY.getCode());
            }
        }
        // The split table and bill id set go back to the page cache only after all saves, so the
        // next call sees new bills as existing and failed ones as null.
        cache.put("splitTable", JSON.toJSONString(splitTable));
        cache.put("billIdSet", billIdSet);
        // All data entities are saved, but only the successful ones were changed above.
        new SWCDataServiceHelper("hsas_paydetail").save(dataEntities);
        AgencyPayWriteBackService writeBackService = new AgencyPayWriteBackService();
        writeBackService.updateCaltablePayState(calPersonIdSet);
        // Narrows the operation's data entities to the successes, so later stages of the operation
        // handle only details that got a bill.
        e.setDataEntities(successData.toArray(new DynamicObject[0]));
    }


    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // Releases the pay-detail lock identified by the lock uuid, operation and batch id carried
        // in the operation options.
        OperateOption option = this.getOption();
        PayDetailLockHelper.unlockData(PayDetailLockHelper.getLockUuid(option),
                PayDetailLockHelper.getOperate(option),
                Lists.newArrayList(PayDetailLockHelper.getBatchId(option)));
    }

    /**
     * Records an error for one pay detail on the operation result, keyed by the detail's primary
     * key.
     */
    private void setErrorMsg(Long id, String msg) {
        ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
        validationErrorInfo.setMessage(msg);
        validationErrorInfo.setPkValue(id);
        validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
        operationResult.addErrorInfo(validationErrorInfo);
    }

    /**
     * Fills a new bill from the DTO: id, org, creator, status "A" for agency-pay and bill status,
     * payroll groups and one entry per detail numbered from 1. It records each detail's bill in
     * detailBillMap, sets totalcount to the number of details with zero unpaid and paid counts,
     * and adds the bill id to billIdSet.
     */
    private void setBillData(DynamicObject agencyPayBill, DynamicObjectCollection agencyPayBillEnt, List<DynamicObject> details, long userId, Date nowDate, AgencyPaySplitDTO agencyPaySplitDTO, Map<Long, Long> detailBillMap, Set<String> billIdSet) {
        Long billId = agencyPaySplitDTO.getBillId();
        Long orgId = agencyPaySplitDTO.getOrgId();
        String orgNumber = String.valueOf(orgId);
        String orgName = agencyPaySplitDTO.getOrgName();

        agencyPayBill.set("id", billId);
        agencyPayBill.set("org_id", orgId);
        agencyPayBill.set("creator_id", userId);
        agencyPayBill.set("createtime", nowDate);
        agencyPayBill.set("agencypaystatus", "A");
        agencyPayBill.set("billstatus", "A");
        // The cash integration system is taken from the first detail only.
        if (!details.isEmpty() && details.get(0) != null) {
            agencyPayBill.set("cashintergrationsys_id", details.get(0).getLong("paysubjecthis.cashintergrationsys.id"));
        }
        AgencyPayHelper.setPayRollGroups(agencyPayBill, agencyPaySplitDTO.getPayRollGroupIdAddSet());

        int size = details.size();
        DynamicObject ent = null;
        int i = 1;
        for (DynamicObject detail : details) {
            ent = agencyPayBillEnt.addNew();
            ent.set("seq", i++);
            setBillEnt(ent, detail, userId, nowDate);

            detailBillMap.put(detail.getLong("id"), billId);
        }
        agencyPayBill.set("totalcount", size);
        agencyPayBill.set("unpaycount", 0);
        agencyPayBill.set("paidcount", 0);

        billIdSet.add(String.valueOf(billId));
        // Clearing the new flag makes later calls that reuse this DTO from the cache append rows
        // by SQL instead of creating the bill again.
        agencyPaySplitDTO.setNew(Boolean.FALSE);
        agencyPaySplitDTO.addPayRollGroupIdAllSet();
    }

    /**
     * Copies the detail's references onto a bill entry and starts its pay state at "0", the same
     * value the SQL path inserts.
     */
    private void setBillEnt(DynamicObject ent, DynamicObject detail, long userId, Date nowDate) {
        DynamicObject paySubjectv = detail.getDynamicObject("paysubjecthis");
        DynamicObject agentPayOrg = detail.getDynamicObject("agentpayorg");
        DynamicObject perBankCard = detail.getDynamicObject("perbankcard");
        DynamicObject payType = detail.getDynamicObject("paytype");
        ent.set("salaryfilehis", detail.getDynamicObject("salaryfilehis"));
        ent.set("paydetail", detail);
        ent.set("paysubjectv", paySubjectv);
        ent.set("agentpayorg", agentPayOrg);
        ent.set("operator_id", userId);
        ent.set("operatedate", nowDate);
        ent.set("payrollgroup", detail.getDynamicObject("payrollgroup"));
        ent.set("paystate", "0");
        ent.set("perbankcardv", perBankCard);
        ent.set("paytype", payType);
    }

    private EntityType getAgencyBillEntDataType(MainEntityType mainType) {
        EntityType entType = mainType.getAllEntities().get("entryentity");
        return entType;
    }

    private long[] genLongIds(ORM orm, EntityType type, int count) {
        return orm.genLongIds(type, count);
    }

    private long[] genPayRollLongIds(int count) {
        return DB.genLongIds("t_hsas_agencypayrollmul", count);
    }


    /**
     * Builds one parameter array per detail in the column order of getInsertEntSql, and records
     * each detail's bill in detailBillMap. The payroll group column is taken from
     * caltask.payrollgroup.id.
     */
    private List<Object[]> buildInsertEntParm(long billId, long[] entryIds, int seqBegin, List<DynamicObject> details, long userId, Date nowDate, Map<Long, Integer> updateBillTotalNum, Map<Long, Long> detailBillMap) {
        List<Object[]> insertParmList = Lists.newArrayListWithExpectedSize(details.size());
        int i = 0;
        int seq = seqBegin;
        for (DynamicObject detail : details) {
            List<Object> insertParm = Lists.newArrayListWithExpectedSize(details.size());
            long paySubjectId = detail.getLong("paysubjecthis.id");
            long agentPayOrgId = detail.getLong("agentpayorg.id");
            long detailId = detail.getLong("id");
            detailBillMap.put(detailId, billId);

            insertParm.add(billId);
            insertParm.add(entryIds[i++]);
            insertParm.add(seq++);
            insertParm.add(detailId);
            insertParm.add(detail.getLong("salaryfilehis.id"));
            insertParm.add(paySubjectId);
            insertParm.add(agentPayOrgId);
            insertParm.add(userId);
            insertParm.add(nowDate);
            insertParm.add(detail.getLong("caltask.payrollgroup.id"));
            insertParm.add(detail.getLong("perbankcard.id"));
            insertParm.add(detail.getLong("paytype.id"));
            insertParm.add("0");
            insertParmList.add(insertParm.toArray());
        }
        // After the loop seq is one past the last row, so the pre-decrement stores the last seq;
        // seqBegin 10 with 3 details leaves seq at 13 and stores 12 as the bill's total.
        updateBillTotalNum.put(billId, --seq);
        return insertParmList;
    }

    /**
     * Thirteen placeholders, filled by buildInsertEntParm in the listed column order.
     */
    private String getInsertEntSql() {
        return "insert into t_hsas_agencypayent(FID, FENTRYID, FSEQ, FPAYDETAILID, FSALARYFILEVID, FPAYSUBJECTVID, " +
                "FAGENTPAYORGID, FOPERATORID, FOPERATEDATE, FPAYROLLGROUPID, FPERBANKCARDVID, FPAYTYPEID, FPAYSTATE) " +
                "values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    private String getInsertPayRollMul() {
        return "insert into t_hsas_agencypayrollmul(fpkid,fid,fbasedataid) values(?,?,?)";
    }

    /**
     * For each detail it builds the split key and looks for the first cached DTO under that key
     * whose isCanAddBill accepts the detail. If none accepts it, a new DTO with the detail's org
     * is created and stored in the split table. The detail is then added to the cell for that key
     * and the chosen DTO's bill id.
     */
    private HashBasedTable<String, Long, List<DynamicObject>> buildSplitDetailTable(DynamicObject[] details, Map<String, Map<Long, AgencyPaySplitDTO>> splitTable, List<String> keySplit) {
        HashBasedTable<String, Long, List<DynamicObject>> basedTable = HashBasedTable.create();
        AgencyPaySplitDTO splitDTO;
        for (DynamicObject detail : details) {
            // A copy is passed because addKeySplit may replace or extend the list per detail, and
            // the shared list must stay the same for every detail.
            String key = this.getKey(detail, new ArrayList<>(keySplit));
            Map<Long, AgencyPaySplitDTO> paySplitDTOMap = splitTable.get(key);
            splitDTO = null;
            if (paySplitDTOMap != null) {
                Optional<AgencyPaySplitDTO> optional = paySplitDTOMap.values().stream()
                        .filter(data -> data.isCanAddBill(detail))
                        .findFirst();
                if (optional.isPresent()) {
                    splitDTO = optional.get();
                }
            } else {
                // This fresh map is stored in the split table only when a new DTO is created
                // below.
                paySplitDTOMap = new HashMap<>(16);
            }
            if (splitDTO == null) {
                splitDTO = new AgencyPaySplitDTO(key);
                splitDTO.setOrgId(detail.getLong("org.id"));
                splitDTO.setOrgName(detail.getString("org.name"));
                // The return value is ignored here; the call runs the first detail through the
                // same check that later details face.
                splitDTO.isCanAddBill(detail);
                paySplitDTOMap.put(splitDTO.getBillId(), splitDTO);
                splitTable.put(key, paySplitDTOMap);
            }
            List<DynamicObject> tempList = basedTable.get(key, splitDTO.getBillId());
            if (tempList == null) {
                tempList = Lists.newArrayListWithExpectedSize(10);
                basedTable.put(key, splitDTO.getBillId(), tempList);
            }
            tempList.add(detail);
        }
        return basedTable;
    }

    /**
     * Joins each field's string value with a trailing '-'; for example fields
     * caltask.payrollgroup.id 5 and paycurrency.id 1 give "5-1-", and no fields give an empty key.
     */
    private String getKey(DynamicObject detail, List<String> keySplit) {
        StringBuilder key = new StringBuilder();
        List<String> split = this.addKeySplit(detail, keySplit);
        for (String field : split) {
            key.append(detail.getString(field)).append('-');
        }
        return key.toString();
    }

    /**
     * Extra split fields come from the generator of the cash integration system on the detail's
     * pay subject. When there is no such system or the generator cannot be created, the fields are
     * returned unchanged. Otherwise the generator's list is returned with duplicates removed,
     * keeping the first occurrence.
     */
    private List<String> addKeySplit(DynamicObject detail, List<String> keySplit) {
        Long cashInterGrationId = detail.getLong("paysubjecthis.cashintergrationsys.id");
        DynamicObject cashInterGration = AgencyPayHelper.getCashInterGration(cashInterGrationId);
        if (cashInterGration == null) {
            return keySplit;
        }
        BaseResult<AgencyPayGenerator> generatorBaseResult = AgencyPayGenerator.generateWith(cashInterGration.getString("classpatch"));
        if (!generatorBaseResult.isSuccess()) {
            return keySplit;
        }
        AgencyPayGenerator generator = generatorBaseResult.getData();
        keySplit = generator.getSplitProperty(keySplit);
        return keySplit.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Loads the listed bills and sets totalcount to the last seq recorded for each; ids that are
     * not found are ignored.
     */
    private void updateBillTotalNum(Map<Long, Integer> updateBillTotalNum) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_agencypaybill");
        QFilter filter = new QFilter("id", "in", updateBillTotalNum.keySet());
        DynamicObject[] query = helper.query("id,totalcount", filter.toArray());
        for (DynamicObject billData : query) {
            Integer totalNum = updateBillTotalNum.get(billData.getLong("id"));
            if (totalNum != null) {
                billData.set("totalcount", totalNum);
            }
        }
        helper.update(query);
    }
}
