/*
 * Checks an item group before it is saved: it needs at least one salary item (slitementry) or
 * salary item type (slitemtypeentry) row, and neither entry may name the same item or type twice.
 */
package kd.swc.hsas.opplugin.validator.itemgroup;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 组参数项目保存校验
 */
public class ItemGroupSaveValidator extends SWCDataBaseValidator {

    /**
     * A group with no row in either entry gets one message, and continue skips the repeat checks.
     * Otherwise each entry is checked for repeats on its own.
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection items = data.getDynamicObjectCollection("slitementry");
            DynamicObjectCollection itemTypes = data.getDynamicObjectCollection("slitemtypeentry");
            if (items.isEmpty() && itemTypes.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请至少填写一个薪酬项目或薪酬项目类型。",
                        "ItemGroupSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
                continue;
            }
            // The loaded message has {0} and {1} placeholders, which checkRepeat fills with the
            // repeating row and the row where the value first appeared.
            checkRepeat(dataEntity, items, "salaryitem.id", ResManager.loadKDString("薪酬项目第{0}行与第{1}行重复。",
                    "ItemGroupSaveValidator_1", "swc-hsas-opplugin", new Object[0]));
            checkRepeat(dataEntity, itemTypes, "salaryitemtype.id", ResManager.loadKDString("薪酬项目类型第{0}行与第{1}行重复。",
                    "ItemGroupSaveValidator_2", "swc-hsas-opplugin", new Object[0]));
        }
    }

    /**
     * Reports each row whose field value was already seen earlier in rows. Rows are counted from
     * 1, and every repeat is paired with the first row that held the value.
     */
    private void checkRepeat(ExtendedDataEntity dataEntity, DynamicObjectCollection rows, String field, String msg) {
        Map<Long, Integer> firstRow = new HashMap<>(rows.size());
        int index = 0;
        for (DynamicObject row : rows) {
            index++;
            // putIfAbsent returns the earlier row number when the value was seen before; otherwise
            // it returns null and records the current row. For example, ids 7, 8, 7 give first = 1
            // at row 3, so the message names row 3 and row 1.
            Integer first = firstRow.putIfAbsent(row.getLong(field), index);
            if (first != null) {
                addErrorMessage(dataEntity, MessageFormat.format(msg, index, first));
            }
        }
    }
}
