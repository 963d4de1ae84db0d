/*
 * Checks calculation task templates on submit, audit and enable. The task name built from the
 * template (prefix, body and suffix) must not be empty, and no other enabled template may serve
 * the same payroll group and payroll scene.
 */
package kd.swc.hsas.opplugin.validator.cal.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪酬核算任务模板操作校验器
 */
public class CalTaskNewTplOpValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltasknewtpl");
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject tpl = dataEntity.getDataEntity();
            if (SWCStringUtils.isEmpty(tpl.getString("nameprefix")) && SWCStringUtils.isEmpty(tpl.getString("namebody"))
                && SWCStringUtils.isEmpty(tpl.getString("namesuffix"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请设置任务名称规则。", "CalTaskNewTplOpValidator_0", "swc-hsas-opplugin"));
            }
            QFilter filter = new QFilter("payrollgrp", "=", tpl.getLong("payrollgrp.id"));
            filter.and(new QFilter("payrollscene", "=", tpl.getLong("payrollscene.id")));
            filter.and(new QFilter("enable", "=", "1"));
            filter.and(new QFilter("id", "!=", tpl.getLong("id")));
            DynamicObject other = helper.queryOne("number", new QFilter[] {filter});
            if (other != null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("该薪资核算组和核算场景已存在启用的任务模板“{0}”。",
                    "CalTaskNewTplOpValidator_1", "swc-hsas-opplugin", other.getString("number")));
            }
        }
    }
}
