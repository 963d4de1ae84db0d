package kd.swc.hsas.opplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Run;

/** Salary file test data: the seeded people, relations and payroll base data, and salary file records. */
public final class SalaryFileTestData {
    private SalaryFileTestData() {
    }

    /**
     * A salary file of employee emp (11 Li Lei with a certificate, 12 Han Mei without, 13 Wang Wu
     * revoked), its assignment (emp + 30), on relation rel (51, 52 valid, 53 discarded); more
     * adds or overrides fields. Id 0 makes a new record.
     */
    public static String file(long id, String number, long emp, long rel, String status, String more) {
        return String.format("{'id':%d,'boid':%d,'number':'%s','status':'%s','enable':'1','iscurrentversion':'1',"
                + "'datastatus':'1','paystatus':'1','bsed':'2024-03-01','bsled':'2999-12-31',"
                + "'employee':{'id':%d,'$entity':'hsbs_employee'},'assignment':{'id':%d,'$entity':'hsbs_assignment'},"
                + "'empposorgrel':{'id':%d,'$entity':'hsbs_empposorgrel'},'payrollgroup':{'id':91,'$entity':'hsas_payrollgrp'},"
                + "'org':{'id':71,'$entity':'bos_org'},'payrollregion':{'id':81,'$entity':'bd_country'},"
                + "'salarycalcstyle':{'id':101,'$entity':'hsas_salarycalcstyle'},'empgroup':{'id':111,'$entity':'hsbs_empgroup'},"
                + "'salaryfile':{'id':%d,'$entity':'hsas_salaryfile'}%s}", id, id, number, status, emp, emp + 30, rel, id, more);
    }

    public static String ref(long id, String entity) {
        return "{'id':" + id + ",'$entity':'" + entity + "'}";
    }

    /** Runs the operation on the seed plus data (each entity's records added to the seed's). */
    public static JSONObject run(String data, String operate) {
        JSONObject all = Run.resource("/salaryfile/seed.json");
        JSONObject.parseObject(data.replace('\'', '"')).forEach((entity, rows) -> {
            JSONArray list = all.containsKey(entity) ? all.getJSONArray(entity) : new JSONArray();
            list.addAll((JSONArray) rows);
            all.put(entity, list);
        });
        return Run.run(all.toJSONString(), operate);
    }
}
