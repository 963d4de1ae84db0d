/*
 * Prepares migration templates when they are saved or submitted. The listed fields are loaded and
 * MigrationTemplateValidator runs. Before the transaction, each template then gets a start line
 * based on whether it has a description. Each hsas_migrationtplent entry also gets a match column
 * derived from its position in the entry list.
 */
package kd.swc.hsas.opplugin.web.migrationtpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.business.migrationtpl.MigrationTemplateHelper;
import kd.swc.hsas.opplugin.validator.migrationtpl.MigrationTemplateValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class MigrationTemplateSaveOp extends SWCDataBaseOp {

    /**
     * Static and shared by every instance. It is filled once in the static block and appended to
     * the field keys on each preparation, so startline and matchcolumn are loaded and can be
     * written back later.
     */
    private static List<String> PREPARED_FIELD_LIST = new ArrayList<>(16);

    static {
        PREPARED_FIELD_LIST.add("startline");
        PREPARED_FIELD_LIST.add("itemtype");
        PREPARED_FIELD_LIST.add("hsas_migrationtplent");
        PREPARED_FIELD_LIST.add("org.id");
        PREPARED_FIELD_LIST.add("writetasktype");
        PREPARED_FIELD_LIST.add("itemid");
        PREPARED_FIELD_LIST.add("seq");
        PREPARED_FIELD_LIST.add("ismultimeoneperiod");
        PREPARED_FIELD_LIST.add("mustinput");
        PREPARED_FIELD_LIST.add("templatedesc");
        PREPARED_FIELD_LIST.add("salaryitem.number");
        PREPARED_FIELD_LIST.add("fixedfield.number");
        PREPARED_FIELD_LIST.add("fetchitem.number");
        PREPARED_FIELD_LIST.add("supportitem.number");
        PREPARED_FIELD_LIST.add("bizitem.number");
        PREPARED_FIELD_LIST.add("matchcolumn");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(PREPARED_FIELD_LIST);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MigrationTemplateValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Only the save and submit keys recompute these values; any other operation key leaves the
        // entities untouched.
        if("save".equals(e.getOperationKey()) ||
                SWCStringUtils.equals("submit", e.getOperationKey())) {
            // 根据模板说明，匹配行首位置
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                if(SWCStringUtils.isEmpty(dataEntity.getString("templatedesc"))) {
                    dataEntity.set("startline", 2);
                }else{
                    dataEntity.set("startline", 3);
                }

                // 根据序号确定导入模板的excel对应的列
                this.updateMatchColumnBySeq(dataEntity);
            }
        }
    }

    /**
     * 根据数据顺序给excel列赋值
     * @param dataEntity
     */
    private void updateMatchColumnBySeq(DynamicObject dataEntity) {
        DynamicObjectCollection entryDatas = dataEntity.getDynamicObjectCollection("hsas_migrationtplent");
        // A template without entries has no columns to assign and is left as it is.
        if(entryDatas == null || entryDatas.isEmpty()){
            return;
        }

        for (int i = 0; i < entryDatas.size(); i++) {
            DynamicObject entry = entryDatas.get(i);
            // Columns follow the current entry order, not any stored value: the first entry gets
            // indexToLetter(0) and the second indexToLetter(1). Reordering or removing entries
            // therefore reassigns every later column on the next save.
            String matchColumn = MigrationTemplateHelper.indexToLetter(i);
            entry.set("matchcolumn", matchColumn);
        }
    }

}
