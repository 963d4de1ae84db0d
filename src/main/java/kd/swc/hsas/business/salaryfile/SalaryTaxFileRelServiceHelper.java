/*
 * Links salary files with personal tax files. pushTaxFilesToItc writes a push record for each
 * input row that names both files and sorts every row into the success or fail list of a
 * BatchResult. afterSaveSalTaxFileRel loads each relation's salary file and stores the relation's
 * tax file on it.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.common.utils.BatchResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案与个税档案关联服务
 */
public final class SalaryTaxFileRelServiceHelper {
    /**
     * 推送个税档案到个税服务：每条推送请求记录到 hsas_taxfilepush；没有个税档案或薪资档案的数据推送失败，写入失败原因。
     */
    public static BatchResult<DynamicObject> pushTaxFilesToItc(List<DynamicObject> taxFiles, String sourceType, String operateType) {
        BatchResult<DynamicObject> result = new BatchResult<>();
        SWCDataServiceHelper pushHelper = new SWCDataServiceHelper("hsas_taxfilepush");
        for (DynamicObject taxFile : taxFiles) {
            // A row missing either file gets failmsg set on the input object itself and joins the
            // fail list. Later rows are still processed.
            if (taxFile.getDynamicObject("taxfile") == null || taxFile.getDynamicObject("salaryfile") == null) {
                taxFile.set("failmsg", ResManager.loadKDString("缺少个税档案或薪资档案，推送失败。", "SalaryTaxFileRelServiceHelper_0", "swc-hsas-business"));
                result.getFailResult().add(taxFile);
                continue;
            }
            DynamicObject push = pushHelper.generateEmptyDynamicObject();
            push.set("taxfile", taxFile.get("taxfile"));
            push.set("salaryfile", taxFile.get("salaryfile"));
            push.set("sourcetype", sourceType);
            push.set("operatetype", operateType);
            // saveOne runs once per valid row, so n valid rows mean n saves, and a row joins the
            // success list only after its save returns.
            pushHelper.saveOne(push);
            result.getSuccessResult().add(taxFile);
        }
        return result;
    }

    /**
     * 关联保存后：薪资档案记下其个税档案
     */
    public static void afterSaveSalTaxFileRel(List<DynamicObject> relations, List<DynamicObject> oldRelations) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        for (DynamicObject relation : relations) {
            // A relation whose salary file doesn't load is passed over without error.
            DynamicObject file = fileHelper.loadSingle(relation.getLong("salaryfile.id"));
            if (file != null) {
                file.set("taxfile", relation.get("taxfile"));
                fileHelper.updateOne(file);
            }
        }
    }
}
