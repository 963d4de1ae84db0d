/*
 * Builds one person change record for each salary file that has an employee and saves them all in
 * a single call. It reports success only when no file was skipped, and lists the skipped file
 * numbers in a message. Each record points at an empty salary file object that carries only a
 * chosen id.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案服务
 */
public final class SalaryFileServiceHelper {
    /**
     * 为档案生成人员变动记录（hsas_personchange，变动日期取档案生效日期）。没有员工的档案不生成，结果为失败并提示其编号。
     */
    public static Map<String, Object> genPersonChangeForSalaryFile(List<DynamicObject> files) {
        SWCDataServiceHelper changeHelper = new SWCDataServiceHelper("hsas_personchange");
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        List<DynamicObject> changes = new ArrayList<>(files.size());
        List<String> failNumbers = new ArrayList<>();
        for (DynamicObject file : files) {
            // A file without an employee is skipped and its number kept for the message. The other
            // files are still saved, so a false success doesn't mean nothing was written.
            if (file.getLong("employee.id") == 0L) {
                failNumbers.add(file.getString("number"));
                continue;
            }
            DynamicObject fileDy = fileHelper.generateEmptyDynamicObject();
            // Example: boid 0 with id 501 gives 501, and boid 300 gives 300 whatever the id.
            fileDy.set("id", file.getLong("boid") == 0L ? file.getLong("id") : file.getLong("boid"));
            DynamicObject change = changeHelper.generateEmptyDynamicObject();
            change.set("salaryfile", fileDy);
            change.set("employee", file.get("employee"));
            change.set("changedate", file.get("bsed"));
            change.set("createtime", new Date());
            changes.add(change);
        }
        // One save covers every built record, and when all files were skipped the array is empty.
        changeHelper.save(changes.toArray(new DynamicObject[0]));
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", failNumbers.isEmpty());
        // The skipped numbers are joined with commas into {0}, for example "F001,F002".
        if (!failNumbers.isEmpty()) {
            result.put("message", ResManager.loadKDString("档案（{0}）没有员工，未生成人员变动。", "SalaryFileServiceHelper_0",
                "swc-hsas-business", String.join(",", failNumbers)));
        }
        return result;
    }
}
