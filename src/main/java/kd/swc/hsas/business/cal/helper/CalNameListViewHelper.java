/*
 * Name list view configurations: keeps the column entry rows (columnentryentity) of a view in step
 * with the name list field configurations (hsbs_callistfieldcfg) that the view may show. A row
 * stands for the configuration whose number is its fieldkey.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class CalNameListViewHelper {

    /**
     * 同步列表字段：为没有列的配置追加一列（黑色字体、显示、不冻结），返回追加的列（"add"）和配置已不存在的列（"del"）；
     * "del" 的列由调用方移除
     */
    public Map<String, List<DynamicObject>> synEntryForListOp(String opType, DynamicObjectCollection columns,
        DynamicObject[] fieldCfgs, long blackId) {
        // The configuration numbers are collected first so that each column's fieldkey can be
        // checked against them in a single pass.
        Set<String> cfgNumbers = new HashSet<>(16);
        for (DynamicObject fieldCfg : fieldCfgs) {
            cfgNumbers.add(fieldCfg.getString("number"));
        }
        List<DynamicObject> delList = new ArrayList<>(10);
        Set<String> columnKeys = new HashSet<>(16);
        for (DynamicObject column : columns) {
            columnKeys.add(column.getString("fieldkey"));
            // A column whose fieldkey matches no configuration number is only listed here; this
            // method leaves it in the collection.
            if (!cfgNumbers.contains(column.getString("fieldkey"))) {
                delList.add(column);
            }
        }
        List<DynamicObject> addList = new ArrayList<>(10);
        for (DynamicObject fieldCfg : fieldCfgs) {
            // A configuration that already has a column keeps that column untouched, so any name,
            // color or display setting edited on it survives. With columns a and b and
            // configurations b and c, only c is added and a goes into del.
            if (columnKeys.contains(fieldCfg.getString("number"))) {
                continue;
            }
            // addNew appends the row to the passed collection itself, so each row returned under
            // add is already part of the view's entry.
            DynamicObject column = columns.addNew();
            column.set("fieldkey", fieldCfg.getString("number"));
            column.set("fieldname", fieldCfg.getString("name"));
            column.set("sourcekey", fieldCfg.getString("perruleobj.number"));
            column.set("field", fieldCfg.getString("field"));
            column.set("calcolor", blackId);
            column.set("isdisplay", Boolean.TRUE);
            column.set("isfreezecolumn", Boolean.FALSE);
            addList.add(column);
        }
        Map<String, List<DynamicObject>> result = new HashMap<>(4);
        result.put("add", addList);
        result.put("del", delList);
        return result;
    }
}
