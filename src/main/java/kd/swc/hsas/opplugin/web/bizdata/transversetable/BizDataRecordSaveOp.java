/*
 * Fills each record's employee, assignment and admin-org references from its
 * organisation-personnel assignment relation when a "save" runs, before the save transaction. All
 * relation ids in the batch are resolved with one query against hsbs_empposorgrel, and the results
 * are mapped by id. Each record then copies the non-zero ids from its matching relation.
 */
package kd.swc.hsas.opplugin.web.bizdata.transversetable;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪福云数据保存, 根据任职关系设置员工、任职经历和行政组织
 */
public final class BizDataRecordSaveOp extends SWCDataBaseOp {

    /**
     * Loads the relation that drives the lookup and the three reference fields that the lookup may
     * overwrite.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs event) {
        // 组织人员任职关系
        event.getFieldKeys().add("empposorgrel");
        // 人员
        event.getFieldKeys().add("employee");
        // 任职经历
        event.getFieldKeys().add("assignment");
        // 行政组织
        event.getFieldKeys().add("adminorg");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        String operationKey = event.getOperationKey();
        // Other operation keys that reach this plugin leave the references unchanged.
        if ("save".equals(operationKey)) {
            DynamicObject[] dataEntities = event.getDataEntities();
            buildEmpPosOrgRel(dataEntities);
        }
    }

    /**
     * 通过任职关系找到对应的人员、任职经历和行政组织
     */
    private void buildEmpPosOrgRel(DynamicObject[] dataEntities) {
        // Collecting into a set means relations shared by several records are queried only once.
        Set<Long> empPosOrgRelIds = Arrays.stream(dataEntities).map(data -> data.getLong("empposorgrel.id")).collect(Collectors.toSet());
        // An empty entity array gives an empty set, and the method returns without querying.
        if (empPosOrgRelIds == null || empPosOrgRelIds.size() == 0) {
            return;
        }
        // 根据任职关系id查找人员、任职经历和行政组织
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrel");
        QFilter filter = new QFilter("id", "in", empPosOrgRelIds);
        // Only the ids of the relation and its three references are read, as a flat collection
        // keyed by field path.
        DynamicObjectCollection empPosOrgRelColl = helper.queryOriginalCollection("id,employee.id,assignment.id,adminorg.id", new QFilter[]{filter});
        if (empPosOrgRelColl == null || empPosOrgRelColl.size() == 0) {
            return;
        }
        // Each key is unique because the query filters on the relation's own id, so toMap never
        // sees a duplicate key.
        Map<Long, DynamicObject> empPosOrgRelMap = empPosOrgRelColl.stream().collect(Collectors.toMap(empPosOrgRel -> empPosOrgRel.getLong("id"), empPosOrgRel -> empPosOrgRel));

        for (DynamicObject data : dataEntities) {
            Long empPosOrgRelId = data.getLong("empposorgrel.id");
            DynamicObject queryEmpPosOrgRel = empPosOrgRelMap.get(empPosOrgRelId);
            // If no relation is found for a record, its existing employee, assignment and org
            // values are kept.
            if (SWCObjectUtils.isEmpty(queryEmpPosOrgRel)) {
                continue;
            }
            long employeeId = queryEmpPosOrgRel.getLong("employee.id");
            // A zero id means the relation has no value for that reference, so the record keeps
            // its current reference instead of being cleared; for example, a relation with
            // employee 101 and assignment 0 updates only employee_id.
            if (employeeId != 0) {
                data.set("employee_id", employeeId);
            }
            long assignmentId = queryEmpPosOrgRel.getLong("assignment.id");
            if (assignmentId != 0) {
                data.set("assignment_id", assignmentId);
            }
            long adminOrgId = queryEmpPosOrgRel.getLong("adminorg.id");
            if (adminOrgId != 0) {
                data.set("adminorg_id", adminOrgId);
            }
        }
    }
}
