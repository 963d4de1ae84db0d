/*
 * Stand-in for the host platform's event before the operation's transaction: the records that
 * passed validation, which a plug-in may narrow, and a flag that cancels the operation.
 */
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationArgs {
    private final List<ExtendedDataEntity> validExtDataEntities;
    public boolean cancel;

    public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        super(operationKey, null);
        this.validExtDataEntities = validExtDataEntities;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }

    @Override
    public DynamicObject[] getDataEntities() {
        return validExtDataEntities.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    @Override
    public void setDataEntities(DynamicObject[] dataEntities) {
        List<ExtendedDataEntity> kept = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            kept.add(validExtDataEntities.stream().filter(e -> e.getDataEntity() == data).findFirst()
                    .orElseGet(() -> new ExtendedDataEntity(data, kept.size())));
        }
        validExtDataEntities.clear();
        validExtDataEntities.addAll(kept);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
