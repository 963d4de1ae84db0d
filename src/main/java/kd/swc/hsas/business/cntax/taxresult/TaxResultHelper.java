/*
 * Groups personal tax results (hsas_taxresult) by a key built from employee, tax unit, tax
 * category and period, loads stored results by that key or by id, and formats values of
 * third-party tax fields. The string from buildBusinessKey names the given results and also sorts
 * stored rows into groups, so both sides must come from the same four fields.
 */
package kd.swc.hsas.business.cntax.taxresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 个税结果（hsas_taxresult）：业务key分组、数值格式化、按id查询
 */
public final class TaxResultHelper {

    private static final String ENTITY = "hsas_taxresult";

    /**
     * 业务key：员工、扣缴单位、个税种类、所属期间
     */
    public static String buildBusinessKey(DynamicObject taxResult) {
        // The ids are joined with underscores; for example, employee 11, unit 22, category 33 and
        // period 44 give 11_22_33_44.
        return taxResult.getLong("employee.id") + "_" + taxResult.getLong("taxunit.id") + "_"
                + taxResult.getLong("taxcategory.id") + "_" + taxResult.getLong("belongperiod.id");
    }

    /**
     * 查询与给定个税结果业务key相同的库中个税结果，按业务key分组，每组按id从新到旧。
     *
     * @param taxResults 个税结果
     * @param excludeSelf 是否排除给定的个税结果本身
     * @param extFilter 附加条件，可为空
     */
    public static Map<String, List<DynamicObject>> queryBizKeyToTaxResultDynMap(List<DynamicObject> taxResults,
            boolean excludeSelf, QFilter extFilter) {
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>(16);
        if (taxResults == null || taxResults.isEmpty()) {
            return result;
        }
        Set<String> bizKeys = new HashSet<>(taxResults.size());
        Set<Long> employeeIds = new HashSet<>(taxResults.size());
        Set<Long> selfIds = new HashSet<>(taxResults.size());
        for (DynamicObject taxResult : taxResults) {
            bizKeys.add(buildBusinessKey(taxResult));
            employeeIds.add(taxResult.getLong("employee.id"));
            selfIds.add(taxResult.getLong("id"));
        }
        // The query filters only by employee, which is a coarse cut; the exact four-part key is
        // matched afterwards in memory.
        QFilter filter = new QFilter("employee.id", "in", employeeIds);
        if (excludeSelf) {
            filter.and(new QFilter("id", "not in", selfIds));
        }
        DynamicObject[] stored = new SWCDataServiceHelper(ENTITY).query(
                "id,employee,taxunit,taxcategory,belongperiod,isnewest,usestatus", new QFilter[] {filter, extFilter}, "id desc");
        for (DynamicObject dyn : stored) {
            String key = buildBusinessKey(dyn);
            // Rows with another key of the same employee are dropped, and a key with no stored row
            // gets no group, so a missing key means none is stored.
            if (bizKeys.contains(key)) {
                result.computeIfAbsent(key, k -> new ArrayList<>(10)).add(dyn);
            }
        }
        return result;
    }

    /**
     * 按id查询库中的个税结果
     */
    public static Map<Long, DynamicObject> queryTaxResultById(Collection<Long> ids) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        for (DynamicObject dyn : new SWCDataServiceHelper(ENTITY).query("id,usestatus",
                new QFilter[] {new QFilter("id", "in", ids)})) {
            result.put(dyn.getLong("id"), dyn);
        }
        return result;
    }

    /**
     * 按第三方个税字段的数据类型格式化值：金额保留两位小数，整数去掉小数，其它原样返回；非数值时抛出异常
     */
    public static String formatValue(String value, DynamicObject trdTaxField) {
        // A blank or null value, or a missing field description, returns the value unchanged.
        if (value == null || value.trim().isEmpty() || trdTaxField == null) {
            return value;
        }
        String dataType = trdTaxField.getString("datatype");
        if (!"amount".equals(dataType) && !"int".equals(dataType)) {
            return value;
        }
        BigDecimal number;
        try {
            number = new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            // The message names the field and the raw value, and the parse error is kept as the
            // cause.
            throw new IllegalArgumentException(ResManager.loadKDString("“{0}”的值“{1}”不是数值。", "TaxResultHelper_0",
                    "swc-hsas-business", trdTaxField.getString("name"), value), e);
        }
        // HALF_UP rounding turns amount 12.345 into 12.35, int 7.5 into 8 and int -7.5 into -8;
        // toPlainString avoids exponent form, so 1E+3 as an int gives 1000.
        return number.setScale("amount".equals(dataType) ? 2 : 0, RoundingMode.HALF_UP).toPlainString();
    }
}
