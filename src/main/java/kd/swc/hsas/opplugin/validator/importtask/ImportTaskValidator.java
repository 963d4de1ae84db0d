/*
 * Checks data-migration import tasks. On save it rejects records with an empty number. On delete
 * it rejects tasks that still have rows in hsas_temporarydata pointing at them. Other operation
 * keys pass with no checks. The delete check queries all selected ids in one batch, then matches
 * each record against the returned set.
 */
package kd.swc.hsas.opplugin.validator.importtask;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class ImportTaskValidator extends SWCDataBaseValidator {
	@Override
    public void validate()
    {
		String operateKey = this.getOperateKey();
		//保存
        if(SWCStringUtils.equals("save", operateKey)) {
        	this.checkNumber();
        }
        //删除
        else if(SWCStringUtils.equals("delete", operateKey)) {
        	this.checkDelete();
        }
    }
	
	/**
	 * 检查编码
	 */
	private void checkNumber() {
		DynamicObject data = null;
		for (ExtendedDataEntity dataEntity : dataEntities) {
        	data = dataEntity.getDataEntity();
        	// A blank number fails the record. The message points the user at the coding-rule
        	// setup.
        	if(SWCStringUtils.isEmpty(data.getString("number"))) {
        		this.addMessage(dataEntity, ResManager.loadKDString("编码为空，请先检查或配置历史数据迁移任务的编码规则配置。\n", "ImportTaskValidator_0", "swc-hsas-opplugin", new Object[] {}), ErrorLevel.FatalError);
        	}
        }
	}
	
	/**
	 * 检查数据是否被引用
	 */
	private void checkDelete() {
		//是否被外部单据引用
		List<Long> dataIdList = Arrays.stream(dataEntities).map(dataEntitie -> {
            return dataEntitie.getDataEntity().getLong("id");
        }).collect(Collectors.toList());
        // One query covers every selected task instead of one query per record.
        Set<Long> usedDataIdSet = getUsedIdSet("hsas_temporarydata", dataIdList);
        String error = ResManager.loadKDString("该历史数据迁移任务中存在的数据，无法删除。\n", "ImportTaskValidator_1", "swc-hsas-opplugin", new Object[] {});
        for(ExtendedDataEntity dataEntity : dataEntities) {
        	Long id = dataEntity.getDataEntity().getLong("id");
            if (usedDataIdSet.contains(id)) {
            	this.addMessage(dataEntity, error, ErrorLevel.FatalError);
            }
        }
	}
	
	/**
	 * 数据引用检查器
	 * @param entityId 外部单据entityNumber
	 * @param dataIdList 要检查的数据id集合
	 * @return  被引用的数据id集合
	 */
	private  Set<Long> getUsedIdSet(String entityId, List<Long> dataIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
        // Only the importtask.id column is read, filtered with "in" over the selected ids. Several
        // temporary rows for one task collapse into a single set entry.
        DynamicObjectCollection objs = helper.queryOriginalCollection("importtask.id", new QFilter[]{new QFilter("importtask.id","in",dataIdList)});
        Set<Long> dataIdSet = new HashSet<>(objs.size());
        
        for(DynamicObject obj: objs) {
        	dataIdSet.add(obj.getLong("importtask.id"));
        }
        return dataIdSet;
    }
}
