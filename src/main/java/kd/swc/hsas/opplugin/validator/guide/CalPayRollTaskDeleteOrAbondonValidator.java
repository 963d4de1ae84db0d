/*
 * Stops delete and abandon operations on payroll calculation tasks whose state does not allow
 * them, adding a fatal error against each offending record. The operation key and the sync-source
 * flag are read once, then every selected task is checked against the rules for that key. Any key
 * other than delete or abandon passes with no checks.
 */
package kd.swc.hsas.opplugin.validator.guide;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/** 
 * 功能：薪酬核算工作台-删除、废弃 校验器
*/
public class CalPayRollTaskDeleteOrAbondonValidator extends SWCDataBaseValidator{
    @Override
    public void validate() {
    	
    	ExtendedDataEntity[] dataEntities = this.getDataEntities();
    	
    	String operateKey = this.getOperateKey();
    	
    	Map<String, String> variablesMap = this.getOption().getVariables();
    	// The flag turns true only when the option variable holds the text "true". A missing
    	// variable or any other value leaves it false.
    	boolean isSyncData = false; //是否是同步数据源
    	String syncDataOp = variablesMap.get("hr_hrdmsynctag_of_datasource");//同步字段
    	
    	if(syncDataOp != null && SWCStringUtils.equals(syncDataOp, (Boolean.TRUE).toString())) {
    		isSyncData = true;
    	}
    	
    	for(ExtendedDataEntity dataEntity:dataEntities) {
    		DynamicObject calPayRollTask = dataEntity.getDataEntity();
    		
    		String taskStatus = calPayRollTask.getString("taskstatus");
    		
    		// For delete, the state check applies only when the request is not synced data. A
    		// synced request still gets the person-count check, so one record can receive both
    		// errors or just the second.
    		if(CalPersonOperationEnum.OP_DELETE.getOperationKey().equals(operateKey)){
    			//判断任务单状态：已创建，未计算，已废弃 
    			if(!SWCStringUtils.equals(CalPayrollTaskStateEnum.CREATE.getCode(), taskStatus) && 
    					!SWCStringUtils.equals(CalPayrollTaskStateEnum.UNCAL.getCode(), taskStatus) &&
    					!SWCStringUtils.equals(CalPayrollTaskStateEnum.DISUSED.getCode(), taskStatus) &&
    					!isSyncData){
    				
    				String errMsg =  ResManager.loadKDString("核算任务状态不为“已创建”、“未计算”、“已废弃”，不符合删除条件。", "CalPayRollTaskDeleteOrAbondonValidator_0", "swc-hsas-opplugin", new Object[0]);
    				this.addFatalErrorMessage(dataEntity, errMsg);
    			}  			
    			//判断任务单中是否包含计薪人员
    			int calPersonCount=calPayRollTask.getInt("calpersoncount");
    			// Any count of 1 or more blocks deletion whatever the task state or sync flag.
    			if(calPersonCount > 0 ) {
    				
    				String errMsg =  ResManager.loadKDString("该任务中包含计薪人员，无法删除。", "CalPayRollTaskDeleteOrAbondonValidator_1", "swc-hsas-opplugin", new Object[0]);
    				this.addFatalErrorMessage(dataEntity, errMsg);
    			}
    		}else if(CalPersonOperationEnum.OP_ABANDON.getOperationKey().equals(operateKey)) {
    			//判断任务单状态：已创建，未计算 
    			if(!SWCStringUtils.equals(CalPayrollTaskStateEnum.CREATE.getCode(), taskStatus) && 
    					!SWCStringUtils.equals(CalPayrollTaskStateEnum.UNCAL.getCode(), taskStatus)) {
    				
    				// Abandon accepts only created and uncalculated tasks and ignores the sync
    				// flag. A disused task can therefore be deleted but not abandoned again.
    				String errMsg =  ResManager.loadKDString("核算任务状态不为“已创建”、“未计算”，不符合废弃条件。", "CalPayRollTaskDeleteOrAbondonValidator_2", "swc-hsas-opplugin", new Object[0]);
    				this.addFatalErrorMessage(dataEntity, errMsg);
    			}
    			
    		}
    	}
    }
}
