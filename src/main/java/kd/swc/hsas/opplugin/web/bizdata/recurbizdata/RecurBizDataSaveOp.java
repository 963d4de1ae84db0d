/*
 * Prepares, logs and finalizes saves of recurring-payment business data rows (entity
 * "hsas_recurbizdata"). Before the transaction, a save rebuilds each row's extended-property
 * entry: blank values are dropped and a readable summary is written to propval. Inside the
 * transaction, a save first logs start and end date changes when the operateType variable marks a
 * date update. It then logs how the saved rows cut into existing rows of the same assignment and
 * business item, and turns off iscurrentdata on deleted rows. The overlap step reads the shared
 * recurBizData table, which is handed only to the timeline validator, so that validator must run
 * before the transaction begins. After the transaction, if the timeline configuration uses logical
 * delete, rows that the timeline operation removed are switched from available to deleted.
 */
package kd.swc.hsas.opplugin.web.bizdata.recurbizdata;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.timeline.TimelineChangeIdInfo;
import kd.hr.hbp.business.service.timeline.ITimelineService;
import kd.hr.hbp.business.service.timeline.TimelineService;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.opplugin.validator.bizdata.recurbizdata.RecurBizDataSaveValidator;
import kd.swc.hsas.opplugin.validator.bizdata.recurbizdata.RecurBizDataTimeLineValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataRecordDataSourceEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 *
 * 重复发放业务数据保存插件
 */
public final class RecurBizDataSaveOp extends SWCDataBaseOp {

	public static final Log log = LogFactory.getLog(RecurBizDataSaveOp.class);

	/**
	 * 时间轴实体配置
	 */
	private TimelineEntityConf entityConfig = null;
	
	/**
	 * 按兼职ID、业务项目ID分组的已有重复发放业务数据，由时间轴校验器填充
	 */
	private Table<Long, Long, List<DynamicObject>> recurBizData = HashBasedTable.create();
	
	/**
	 * Every field read later must be listed here or the loaded data entities will not carry it:
	 * identifynumber, datasources, startdate, enddate and empposorgrel.adminorg.id feed the change
	 * logs, and the recurbizpropentry keys and propval feed doSaveBizDataProp.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("bizitem");
        e.getFieldKeys().add("bizitem.isminvalnull");
        e.getFieldKeys().add("bizitem.ismaxvalnull");
        e.getFieldKeys().add("bizitem.ctrlstrategy");
        e.getFieldKeys().add("bizitem.isextprop");
        e.getFieldKeys().add("bizitem.bizitempropentry.bizitemprop");
        e.getFieldKeys().add("employee"); // 员工
        e.getFieldKeys().add("employee.id");
        e.getFieldKeys().add("org.id"); // 组织
        e.getFieldKeys().add("calperiodtype");
        e.getFieldKeys().add("calperiod");
        e.getFieldKeys().add("startdate"); // 开始日期
        e.getFieldKeys().add("enddate"); // 结束日期
        e.getFieldKeys().add("datavalue"); // 业务项目数据的值
        e.getFieldKeys().add("datasources"); // 重复业务项目数据来源
        e.getFieldKeys().add("decimalvalue");
        e.getFieldKeys().add("datevalue");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("currency.amtprecision");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("identifynumber");

        // The extended-property entry and its property metadata; doSaveBizDataProp reads
        // bizitemprop.name and propdatavalue to build the propval summary.
        e.getFieldKeys().add("recurbizpropentry.bizitemprop");//业务项目扩展属性
		e.getFieldKeys().add("recurbizpropentry.bizitemprop.datatype");
		e.getFieldKeys().add("recurbizpropentry.bizitemprop.datalength");
		e.getFieldKeys().add("recurbizpropentry.bizitemprop.scalelimit");
		e.getFieldKeys().add("recurbizpropentry.bizitemprop.isminvalnull");
		e.getFieldKeys().add("recurbizpropentry.bizitemprop.minvalue");
		e.getFieldKeys().add("recurbizpropentry.bizitemprop.ismaxvalnull");
		e.getFieldKeys().add("recurbizpropentry.bizitemprop.maxvalue");
		e.getFieldKeys().add("recurbizpropentry.bizitemprop.earliestdate");
		e.getFieldKeys().add("recurbizpropentry.bizitemprop.lastdate");
		e.getFieldKeys().add("recurbizpropentry.bizitemprop.name");
		e.getFieldKeys().add("recurbizpropentry.propdatavalue");
		e.getFieldKeys().add("propval");

        e.getFieldKeys().add("assignment");// 兼职
        e.getFieldKeys().add("assignment.number");// 兼职号码
        e.getFieldKeys().add("payrollgroup");// 工资组

        // 组织内人员信息
        e.getFieldKeys().add("empposorgrel.adminorg.id");
        // reSetIsCurrentDataVal reads isdeleted and writes iscurrentdata, so both must be loaded.
        e.getFieldKeys().add("isdeleted");
        e.getFieldKeys().add("iscurrentdata");
    }

	/**
	 * Validators run in the order they are added, so the basic checks (required fields and
	 * dropdowns) run before the timeline check.
	 */
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {

		log.info("start validate recurbizdata,time:{}",System.currentTimeMillis());
		//基础校验（非空、下拉选择必填）先于时间轴校验
		e.addValidator(new RecurBizDataSaveValidator());
		// The shared table is passed by reference, so whatever the timeline validator stores in it
		// is what timeLineResetBsedBsledEvent reads later. No other code here ever fills it.
		e.addValidator(new RecurBizDataTimeLineValidator(recurBizData));
	}

	/**
	 * Runs before the save transaction opens. Only the "save" key touches the data, and it only
	 * reshapes the property entry and propval on the in-memory entities.
	 */
	@Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
		
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        
        switch (operationKey) {
        // 保存时
        case "save":
            // 处理重复发放业务项目扩展属性及属性填值
            doSaveBizDataProp(dataEntities);
            break;
        default:
            break;
        }
    }
	
	/**
	 * Order inside the transaction matters: the date-change log queries the stored start and end
	 * dates before this save overwrites them, and the overlap log needs the validator's table.
	 */
	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		
        String operationKey = e.getOperationKey();
        Map<String, String> variables = this.getOption().getVariables();
        DynamicObject[] dataEntities = e.getDataEntities();
        
        switch (operationKey) {
        // 保存时
        case "save":
        	
        	// Three operateType values mark a start/end date update: "updatebsedbsled",
        	// "updatebsed" and "updatebsled". updateMsg becomes the description of each log entry.
        	String operateType = variables.get("operateType");
			String updateMsg = variables.get("updateMsg");
        	if(SWCStringUtils.equals(operateType, "updatebsedbsled") ||
        			SWCStringUtils.equals(operateType, "updatebsed") ||
        			SWCStringUtils.equals(operateType, "updatebsled")) {
        		//处理PB修改引起的日志记录
        		updateBsedBsledSaveEvent(dataEntities,updateMsg);
        	}
            // 业务数据时间轴处理
			timeLineResetBsedBsledEvent(dataEntities);

			// 如果状态是作废，则isCurrentData=false
			reSetIsCurrentDataVal(dataEntities);
        	
            break;
        default:
            break;
        }
	}
	
	/**
	 * Any row flagged isdeleted is forced to iscurrentdata=false. Rows not flagged deleted keep
	 * whatever value they already had.
	 */
	private void reSetIsCurrentDataVal(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			boolean isDeleted = dataEntity.getBoolean("isdeleted");
			if (isDeleted) {
				dataEntity.set("iscurrentdata", false);
			}
		}
	}
	
	/**
	 * Returns the subset of the given ids that are already stored, so new rows whose ids are not
	 * yet in the table are absent. Returns an empty set when nothing matches.
	 */
	private Set<Long> checkIdExists(List<Long> idList) {
		//待返回的id集合
		Set<Long> idExistSet = new HashSet<>(idList.size());
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
		QFilter filter = new QFilter("id", "in", idList);
		DynamicObject[] recurBizData = helper.queryOriginalArray("id", filter.toArray());
		if(recurBizData == null || recurBizData.length == 0) {
			return idExistSet;
		}
		//获得数据ID，转换成Set集合，需要保证ID不重复
		idExistSet = Arrays.stream(recurBizData).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
		return idExistSet;
	}
	
	/**
	 * PB保存事件时时间轴重新处理
	 * 
	 * @param bizDataObjs 修改的数据
	 */
	private void timeLineResetBsedBsledEvent(DynamicObject[] bizDataObjs) {
		
		// An empty table means the validator found no existing rows for any assignment and
		// business item pair, so there is nothing to log.
		if (recurBizData == null || recurBizData.size() == 0) {
			return;
		}
		
		List<BizDataModifyRecEntity> dataModifyRecEntitys = new ArrayList<>(10);
		//判断数据ID是否已存在于库中
		List<Long> idList = Arrays.stream(bizDataObjs)
				.map(obj->obj.getLong("id"))
				.collect(Collectors.toList());
		// Whether the saved row already exists decides whether getBizDataOperate reports a
		// recalculation change (CALMODIFY) or an add.
		Set<Long> idExistSet = checkIdExists(idList);
		
		for(DynamicObject dataObj : bizDataObjs) {
			Long assignmentId = dataObj.getLong("assignment.id");
			Long bizItemId = dataObj.getLong("bizitem.id");
			
			String identifyNumber = dataObj.getString("identifynumber");
			// Table.get returns null when this assignment and business item pair has no existing
			// rows.
			List<DynamicObject> queryBizDataList = recurBizData.get(assignmentId, bizItemId);
			if(queryBizDataList == null || queryBizDataList.size() == 0) {
				continue;
			}
			
			Date startDate = dataObj.getDate("startdate");
			Date endDate = dataObj.getDate("enddate");
			
			Map<String, String> variables = this.getOption().getVariables();
			String operateType = variables.get("operateType");
			// Same three operateType values as in beginOperationTransaction. The flag makes
			// getBizDataOperate report an update instead of an add.
			boolean isUpdateBsedBsled = SWCStringUtils.equals(operateType, "updatebsedbsled") || 
	        		SWCStringUtils.equals(operateType, "updatebsed") ||
	        		SWCStringUtils.equals(operateType, "updatebsled");
			String dataSources = dataObj.getString("datasources");
			for(DynamicObject queryBizDataObj : queryBizDataList) {
				String queryIdentifyNumber = queryBizDataObj.
						getString("identifynumber");
				
				// Rows with the same identify number are the saved row itself, so they must not be
				// compared against it.
				if(SWCStringUtils.equals(identifyNumber, queryIdentifyNumber)) {
					continue;
				}
				
				Date queryStartDate = queryBizDataObj.getDate("startdate");
				Date queryEndDate = queryBizDataObj.getDate("enddate");
				// Rows with an open start or end date are skipped and never logged.
				if(startDate == null || endDate == null || 
						queryStartDate == null || queryEndDate == null) {
					continue;
				}
				
				// Rows whose range lies wholly before or after the saved range are not cut.
				if(endDate.getTime() < queryStartDate.getTime() || 
						startDate.getTime() > queryEndDate.getTime()) {
					continue;
				}
				
				String beforeUpdate,afterUpdate,operate;
				//场景1 完全覆盖，记录作废日志
				if(startDate.getTime() <= queryStartDate.getTime() && 
						endDate.getTime() >= queryEndDate.getTime()) {
					beforeUpdate = BizDataNewStatusEnum.AVAILABLE.getDesc();
					afterUpdate = BizDataNewStatusEnum.DELETED.getDesc();
					operate = BizDataOperateEnum.OPERATE_MANUAL_ABANDON.getCode();
					dataModifyRecEntitys.add(buildBizDataModifyRecEntity(queryBizDataObj, BizDataUpdateFieldEnum.STATUS.getCode(), 
							beforeUpdate, afterUpdate, operate, identifyNumber, null));
					continue;
				}
				
				//场景2 儿子时间轴原 始日期<爹时间轴原 始日期,并且 儿子时间轴原 结束日期<爹时间轴结束日期
				if(startDate.getTime() <= queryStartDate.getTime() && 
						endDate.getTime() <= queryEndDate.getTime()) {
					beforeUpdate = SWCDateTimeUtils.format(queryStartDate, "yyyy-MM-dd");
					afterUpdate = SWCDateTimeUtils.format(SWCDateTimeUtils.addDay(endDate, 1L),"yyyy-MM-dd");
					
					// Equal formatted dates mean the existing start is already the day after the
					// saved end, so there is no change to record.
					if(SWCStringUtils.equals(beforeUpdate, afterUpdate)) {
						continue;
					}
					// Looks up the saved row's id, not the existing row's id, when choosing the
					// operation code.
					boolean isIdExist = idExistSet.contains(dataObj.getLong("id"));
					operate = getBizDataOperate(isUpdateBsedBsled, true,variables,dataSources,isIdExist);
					dataModifyRecEntitys.add(buildBizDataModifyRecEntity(queryBizDataObj, BizDataUpdateFieldEnum.STARTDATE.getCode(), 
							beforeUpdate, afterUpdate, operate, identifyNumber, null));
					continue;
				}
				
				//场景3 儿子时间轴原 始日期>爹时间轴原 始日期,并且 儿子时间轴原 结束日期>爹时间轴结束日期
				if(startDate.getTime() >= queryStartDate.getTime() && 
						endDate.getTime() >= queryEndDate.getTime()) {
					beforeUpdate = SWCDateTimeUtils.format(queryEndDate, "yyyy-MM-dd");
					afterUpdate = SWCDateTimeUtils.format(SWCDateTimeUtils.addDay(startDate, -1L),"yyyy-MM-dd");
					
					if(SWCStringUtils.equals(beforeUpdate, afterUpdate)) {
						continue;
					}
					boolean isIdExist = idExistSet.contains(dataObj.getLong("id"));
					operate = getBizDataOperate(isUpdateBsedBsled, false,variables,dataSources,isIdExist);
					dataModifyRecEntitys.add(buildBizDataModifyRecEntity(queryBizDataObj, BizDataUpdateFieldEnum.ENDDATE.getCode(), 
							beforeUpdate, afterUpdate, operate, identifyNumber, null));
					continue;
				}
				//场景4 儿子时间轴原 始日期>爹时间轴原 始日期,并且 儿子时间轴原 结束日期<爹时间轴结束日期
				//不记录日志
			}	
		}
		// All overlap log entries for the batch are written in a single call.
		if(dataModifyRecEntitys.size() > 0) {
			BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecEntitys);
		}
	}
	
	/**
	 * 场景保存时，获得操作的状态，根据页面PB修改，还是更新历史修改或者
	 * 写入修改
	 */
	private String getBizDataOperate(boolean isUpdateBsedBsled,boolean isUpdateBsed,
			Map<String, String> variables,String dataSources, boolean isIdExist) {
		// Precedence: manual add by default, then overridden by the data source (integration or
		// front-end submit), then by a date update (start update or manual update) or, failing
		// that, by an already-stored id (CALMODIFY). Example: an integration-sourced row, no date
		// update, whose id is stored ends as CALMODIFY.
		String operate = BizDataOperateEnum.OPERATE_MANUAL_ADD.getCode();
		//表单提交来源于数据集成
		if(SWCStringUtils.equals(dataSources, BizDataRecordDataSourceEnum.FRONT_END_INTEGRATION.getCode())) {
			operate = BizDataOperateEnum.OPERATE_ITF_ADD.getCode();
		}else if(SWCStringUtils.equals(dataSources, BizDataRecordDataSourceEnum.FRONT_END_SUBMIT.getCode())) {
			//表单提交来源于前端提交
			operate = BizDataOperateEnum.OPERATE_ADD.getCode();
		}
		if(isUpdateBsedBsled) {
			if(isUpdateBsed) {
				operate = BizDataOperateEnum.OPERATE_UPDATEBSED.getCode();
			}else {
				operate = BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode();
			}
		}else {
			if(isIdExist) {
				operate = BizDataOperateEnum.OPERATE_CALMODIFY.getCode();
			}
		}
		return operate;
	}
	
	/**
	 * PB保存事件
	 * @param dataEntities 修改的数据
	 */
	private void updateBsedBsledSaveEvent(DynamicObject[] dataEntities,String updateMsg) {
		// 分别比较原数据与新数据的开始日期和结束日期，变更后记日志
		Set<Long> bizDataIdSet = Arrays.stream(dataEntities)
				.map(dataEntity -> dataEntity.getLong("id"))
				.collect(HashSet::new, HashSet::add, HashSet::addAll);
		// The collector never yields null, so this only stops when no entities were passed.
		if(bizDataIdSet == null || bizDataIdSet.size() == 0) {
			return;
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper(
				"hsas_recurbizdata");
		QFilter filter = new QFilter("id", "in", bizDataIdSet);
		// Reads the stored values, which are still the pre-save dates because this runs inside the
		// transaction before the save is written.
		DynamicObjectCollection bizDataObjs = helper.queryOriginalCollection("id,startdate,enddate", new QFilter[] {filter});
		if(bizDataObjs == null || bizDataObjs.size() == 0) {
			return;
		}
		
		// The keys are the ids from the id filter, so no key repeats.
		Map<Long, DynamicObject> queryRecurBizDataMap = bizDataObjs
				.stream()
				.collect(
						Collectors.toMap(dataEntity -> dataEntity.getLong("id"),
								dataEntity -> dataEntity));
		
		List<BizDataModifyRecEntity> dataModifyRecEntitys = new ArrayList<>(10);
		for(DynamicObject dataEntity : dataEntities) {
			Long bizDataId = dataEntity.getLong("id");
			DynamicObject queryRecurBizData = queryRecurBizDataMap.get(bizDataId);
			// Rows not yet stored have no earlier dates and produce no log entry.
			if(!SWCObjectUtils.isEmpty(queryRecurBizData)){
				Date queryStartDate = queryRecurBizData.getDate("startdate");
				Date startDate = dataEntity.getDate("startdate");
				// A start change is logged as UPDATEBSED and an end change as MANUAL_UPDATE. One
				// row can produce both entries.
				if(queryStartDate != null && startDate != null && !queryStartDate.equals(startDate)) {
					String beforeUpdate = SWCDateTimeUtils.format(queryStartDate, "yyyy-MM-dd");
					String afterUpdate = SWCDateTimeUtils.format(startDate, "yyyy-MM-dd");
					String operate = BizDataOperateEnum.OPERATE_UPDATEBSED.getCode();
					dataModifyRecEntitys.add(buildBizDataModifyRecEntity(dataEntity, BizDataUpdateFieldEnum.STARTDATE.getCode(), 
							beforeUpdate, afterUpdate, operate, null, updateMsg));
				}
				
				Date queryEndDate = queryRecurBizData.getDate("enddate");
				Date endDate = dataEntity.getDate("enddate");
				
				if(queryEndDate != null && endDate != null &&  !queryEndDate.equals(endDate)) {
					String beforeUpdate = SWCDateTimeUtils.format(queryEndDate, "yyyy-MM-dd");
					String afterUpdate = SWCDateTimeUtils.format(endDate, "yyyy-MM-dd");
					String operate = BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode();
					dataModifyRecEntitys.add(buildBizDataModifyRecEntity(dataEntity, BizDataUpdateFieldEnum.ENDDATE.getCode(), 
							beforeUpdate, afterUpdate, operate, null, updateMsg));
				}
			}
		}
		if(dataModifyRecEntitys.size() > 0) {
			BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecEntitys);
		}
	}
	
	/**
	 * 构建日志实体
	 */
	private BizDataModifyRecEntity buildBizDataModifyRecEntity(DynamicObject dataEntity, 
			String updateField, String beforeUpdate, String afterUpdate, String operate, String opBizDataNum, 
			String updateMsg) {
		// The given entity supplies the logged row's keys. In the overlap log this is the existing
		// row, and opBizDataNum carries the identify number of the saved row that cut into it.
		BizDataModifyRecEntity bizDataModifyRecEntity = new BizDataModifyRecEntity();
		bizDataModifyRecEntity.setAssignmentId(dataEntity.getLong("assignment.id"));
		bizDataModifyRecEntity.setAdminOrgId(dataEntity.getLong("empposorgrel.adminorg.id"));
		bizDataModifyRecEntity.setBizDataNum(dataEntity.getString("identifynumber"));
		if(SWCStringUtils.isNotEmpty(opBizDataNum)) {
			bizDataModifyRecEntity.setOpBizDataNum(opBizDataNum);
		}
		bizDataModifyRecEntity.setBizItemId(dataEntity.getLong("bizitem.id"));
		bizDataModifyRecEntity.setUpdateField(updateField);
		bizDataModifyRecEntity.setBeforeUpdate(beforeUpdate);
		bizDataModifyRecEntity.setAfterUpdate(afterUpdate);
		bizDataModifyRecEntity.setDataSources(dataEntity.getString("datasources"));
		bizDataModifyRecEntity.setOperate(operate);
		bizDataModifyRecEntity.setDataId(dataEntity.getLong("id"));
		bizDataModifyRecEntity.setModelType("1");
		//描述内容
		if(SWCStringUtils.isNotEmpty(updateMsg)) {
			bizDataModifyRecEntity.setDescription(updateMsg);
		}
		
		return bizDataModifyRecEntity;
	}

	/**
	 * Runs once the transaction's writes are done, so the timeline change info set during the
	 * operation is available.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs args){

		updateDeleteBizDataStatus(args);
	}

	/**
	 * 根据时间轴的删除id，更新删除状态
	 */
	private void updateDeleteBizDataStatus(EndOperationTransactionArgs args) {

		TimelineEntityConf entityConfig = getEntityConfig();
		
		// With physical delete the timeline has already removed the rows, so there is no status to
		// flip.
		boolean logicDelete = entityConfig.getLogicDelete();
		//不是逻辑删除，直接返回
		if(!logicDelete) {
			return;
		}
		
		// JSON form of TimelineChangeIdInfo. It is absent when the save did not go through the
		// timeline.
		String timeLineOpChangeInfoStr = this.getOption().getVariableValue("timeLineOpChangeInfo");
		
		//时间轴修改信息为空，非时间轴操作，直接返回
		if(SWCStringUtils.isEmpty(timeLineOpChangeInfoStr)) {
			return;
		}
		TimelineChangeIdInfo changeInfo = (TimelineChangeIdInfo)SerializationUtils.fromJsonString(timeLineOpChangeInfoStr,
                TimelineChangeIdInfo.class);
		//时间轴修改信息
		if(changeInfo == null) {
			return;
		}
		List<Long> removeDataIds = changeInfo.getRemoveDataIds();
		if(removeDataIds == null || removeDataIds.size() == 0) {
			return;
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
		QFilter filter = new QFilter("id","in",removeDataIds);
		// Restricting to available rows leaves rows that are already deleted untouched, so a
		// repeated run changes nothing.
		filter.and("status","=",BizDataNewStatusEnum.AVAILABLE.getCode());
		//只处理有效状态的数据
		DynamicObject[] bizDataColl = helper.query("id,status", new QFilter[] {filter});
		if(bizDataColl == null || bizDataColl.length == 0) {
			return;
		}
		for(DynamicObject bizData : bizDataColl) {
			bizData.set("status", BizDataNewStatusEnum.DELETED.getCode());
		}
		// Written through the same helper that queried the rows, with only status changed.
		helper.update(bizDataColl);
	}
	
	/**
	 * 获取时间轴实体配置信息
	 */
	private TimelineEntityConf getEntityConfig() {
		// Cached per plugin instance after the first lookup by the bill entity name.
		if(entityConfig == null) {
			String entityNumber = this.billEntityType.getName();
	        ITimelineService iTimeLineService = TimelineService.getInstance();
	        entityConfig = iTimeLineService.getEntityConfig(entityNumber);
		}
		return entityConfig;
	}

    /**
     * 处理重复发放业务项目扩展属性及属性填值
     */
    private void doSaveBizDataProp(DynamicObject[] dataEntities) {
        // For each row, a missing or empty entry clears propval. Otherwise the entry is replaced
        // by a new one holding only rows with a non-blank value.
        for (DynamicObject data : dataEntities) {
        	
            DynamicObjectCollection entryColl = data.getDynamicObjectCollection("recurbizpropentry");
            if(entryColl == null || entryColl.size() == 0) {
            	//未填写属性值时清空propval
            	data.set("propval", null);
                continue;
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
            // Kept rows go into a fresh collection rather than being removed from the original
            // while it is being iterated.
            DynamicObjectCollection newEntryColl = helper.generateEmptyEntryCollection(data, "recurbizpropentry");
            // 值为空的不处理
            for(DynamicObject entryObj : entryColl) {
            	String propVal = entryObj.getString("propdatavalue");
            	//去掉两端空格后为空的也不处理
            	if(SWCStringUtils.isNotEmpty(propVal) && SWCStringUtils.isNotEmpty(propVal.trim())) {
                    newEntryColl.add(entryObj);
                }
            }
            
            StringBuilder propSb = new StringBuilder();
            if(newEntryColl != null && newEntryColl.size() > 0) {
            	//保存填写值
                data.set("recurbizpropentry", newEntryColl);
                int size = newEntryColl.size();
                for(int i=0;i<size;i++) {
                	DynamicObject newEntryObj = newEntryColl.get(i);
                	String propName = newEntryObj.getString("bizitemprop.name");
            		String propVal = newEntryObj.getString("propdatavalue");
            		// Uses full-width separators. For example, properties A=1 and B=x give
            		// "A：1；B：x", with no separator after the last pair.
            		propSb.append(propName).append('：').append(propVal);
            		if(i != size - 1) {
            			propSb.append('；');
            		}
                }
                data.set("propval", propSb.toString());
            } else {
                // 如果属性值都没填写，那么保存属性值也清空
                data.set("propval", null);
            }
        }
    }



}
