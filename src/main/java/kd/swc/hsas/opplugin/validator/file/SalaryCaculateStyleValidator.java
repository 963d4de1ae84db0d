/*
 * Checks salary calculation styles before they are saved: a style whose country type is "0" must
 * name a country, and a filled number must not be taken by another stored style. Both checks run
 * for each record, so one record can collect two messages.
 */
package kd.swc.hsas.opplugin.validator.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 算发薪方式保存校验：编码唯一；国家/地区类型为指定国家（0）时必须填写国家/地区
 */
public class SalaryCaculateStyleValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalcstyle");
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject style = extendedDataEntity.getDataEntity();
            // A country id of 0 counts as no country chosen; other country types skip this check.
            if ("0".equals(style.getString("countrytype")) && style.getLong("country.id") == 0L) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("国家/地区类型为指定国家/地区时，请填写“国家/地区”。",
                    "SalaryCaculateStyleValidator_0", "swc-hsas-opplugin"));
            }
            String number = style.getString("number");
            // An empty number is not looked up at all, so no query runs for it.
            if (SWCStringUtils.isNotEmpty(number)) {
                // Excluding the record's own id lets an already stored style be saved again under
                // its unchanged number.
                QFilter filter = new QFilter("number", "=", number).and("id", "!=", style.getLong("id"));
                if (helper.isExists(filter.toArray())) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("编码“{0}”已存在，请修改。",
                        "SalaryCaculateStyleValidator_1", "swc-hsas-opplugin", number));
                }
            }
        }
    }
}
