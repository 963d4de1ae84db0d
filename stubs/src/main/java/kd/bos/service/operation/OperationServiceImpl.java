/*
 * Stand-in for the host platform's operation service: runs an operation through host.Operations,
 * on the records given or on the stored records with the ids given.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import host.Operations;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        if (dataEntities.length == 0) {
            return new OperationResult();
        }
        return Operations.run(dataEntities[0].getDataEntityType().getName(), operationKey, dataEntities, option);
    }

    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : pkIds) {
            DynamicObject record = Store.load(entityNumber, id);
            if (record != null) {
                records.add(record);
            }
        }
        return Operations.run(entityNumber, operationKey, records.toArray(new DynamicObject[0]), option);
    }
}
