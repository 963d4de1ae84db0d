/*
 * Handles two operations on the stored key of the hsas_secretkey entity inside the operation
 * transaction: one turns the text the user entered into a key and saves it, the other deletes the
 * stored record. Both paths read the first record with an empty filter, so the entity is treated
 * as holding at most one row.
 */
package kd.swc.hsas.opplugin.web.secret;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.encrypt.MultiEncryptNewService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.EncryptLevelEnum;
import kd.swc.hsbp.common.enums.EncryptTypeEnum;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * description: 更新密钥页面点击保存生成密钥
 */
public final class SecretKeySaveOp extends SWCDataBaseOp {

    private static final String DONOTHING_CLEAR = "donothing_clear";
    private static final String DONOTHING_SAVECONFIRM_YES = "donothing_saveconfirm_yes";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        String opKey = e.getOperationKey();
        // Any other operation key falls through to default and changes nothing.
        switch (opKey) {
            case DONOTHING_SAVECONFIRM_YES:
                refreshSecretKey(e);
                break;
            case DONOTHING_CLEAR:
                this.clearSecretKey();
                break;
            default:
                break;
        }
    }

    private void clearSecretKey() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_secretkey");
        DynamicObject dynamicObject = helper.queryOne("secretkey,modifytime", new QFilter[0]);
        // A null result means no key is stored, so clearing is a no-op.
        if (dynamicObject != null) {
            helper.deleteOne(dynamicObject);
        }
    }

    private void refreshSecretKey(BeginOperationTransactionArgs e) {
        // Only the first data entity is read; any others in the same operation are ignored.
        String secretKey = e.getDataEntities()[0].getString("textfield_secret");
        MultiEncryptNewService service = new MultiEncryptNewService(EncryptTypeEnum.ENCRYPT_TYPE_INTERNATIONAL,
                EncryptLevelEnum.ENCRYPT_LEVEL_HIGH);
        // The value returned by the service, not the entered text, is what gets persisted.
        String dataKey = service.getSecretKey(secretKey);
        saveData(dataKey);
    }


    private void saveData(String dataKey) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_secretkey");
        DynamicObject dynamicObject = helper.queryOne("secretkey,modifytime,modifier", new QFilter[0]);
        Long currUserId = RequestContext.get().getCurrUserId();
        // With no existing row, a new one is inserted with creator fields; otherwise the single
        // existing row is overwritten and only the modifier fields are set.
        if (dynamicObject == null) {
            DynamicObject insertObject = helper.generateEmptyDynamicObject();
            insertObject.set("secretkey", dataKey);
            insertObject.set("creator", currUserId);
            insertObject.set("createtime", new Date());
            helper.saveOne(insertObject);
        } else {
            dynamicObject.set("secretkey", dataKey);
            dynamicObject.set("modifier", currUserId);
            dynamicObject.set("modifytime", new Date());
            helper.updateOne(dynamicObject);
        }

    }
}
