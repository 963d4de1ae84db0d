/*
 * On save, submit, audit or confirm change, enforces that a proration scheme's entry rows agree
 * with its proration type. Type 2 must have at least one entry, and type 1 must have none.
 * Failures are added as fatal errors. Other operations, and type values other than 1 and 2, pass
 * without checks.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 分段方案-保存校验器
 */
public class ProrationSchemeSaveValidator extends SWCDataBaseValidator {

    /** 分段类型 */
    private static final String PRORATION_TYPE = "prorationtype";

    /** 分段类型：期间分段 */
    private static final String PRORATION_TYPE_PERIOD = "1";

    /** 分段类型：项目分段 */
    private static final String PRORATION_TYPE_ITEM = "2";

    /** 分录属性 */
    private static final String ENTRY = "entryentity";
    
    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        // Any other operation key returns before the data entities are read.
        if (!StringUtils.equals("save", operateKey) && !StringUtils.equals("submit", operateKey)
                && !StringUtils.equals("audit", operateKey) && !"confirmchange".equals(operateKey)  && !"confirmchange".equals(getOperateKey()) ) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkEntryData(dataEntity);
        }
    }
    
    /**
     * 分录校验：分段类型为期间分段时：不存在分录；分段类型为项目分段时：存在分录
     */
    private void checkEntryData(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String prorationType = dynamicObject.getString(PRORATION_TYPE);
        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection(ENTRY);
        // Type 2 fails when the entry collection is empty or absent, and type 1 fails when it has
        // any row. Any other type value, including null, is not checked.
        if (StringUtils.equals(PRORATION_TYPE_ITEM, prorationType) && CollectionUtils.isEmpty(entrys)) {
            this.addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("分段类型为项目分段时，必须存在一个分段处理项目。", "ProrationSchemeSaveValidator_1", "swc-hsas-opplugin", new Object[0]));
        }
        else if (StringUtils.equals(PRORATION_TYPE_PERIOD, prorationType) && !CollectionUtils.isEmpty(entrys)) {
            this.addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("分段类型为期间分段时，不可存在分段处理项目。", "ProrationSchemeSaveValidator_2", "swc-hsas-opplugin", new Object[0]));
        }
    }
}
