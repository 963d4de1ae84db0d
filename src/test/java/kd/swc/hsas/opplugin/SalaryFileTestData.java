package kd.swc.hsas.opplugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Main;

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
        JSONObject all;
        try (InputStream in = SalaryFileTestData.class.getResourceAsStream("/salaryfile/seed.json")) {
            all = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        JSONObject extra = JSON.parseObject(data.replace('\'', '"'));
        extra.forEach((entity, rows) -> {
            JSONArray list = all.containsKey(entity) ? all.getJSONArray(entity) : new JSONArray();
            list.addAll((JSONArray) rows);
            all.put(entity, list);
        });
        JSONObject input = new JSONObject();
        input.put("data", all);
        input.put("operate", JSON.parseObject(operate.replace('\'', '"')));
        return Main.run(input);
    }

    public static JSONObject result(JSONObject out) {
        return out.getJSONObject("result");
    }

    /** The messages as "index:text". */
    public static String messages(JSONObject out) {
        StringBuilder sb = new StringBuilder();
        for (Object m : result(out).getJSONArray("messages")) {
            JSONObject msg = (JSONObject) m;
            sb.append(sb.length() == 0 ? "" : "|").append(msg.getIntValue("index")).append(':').append(msg.getString("message"));
        }
        return sb.toString();
    }

    public static JSONArray stored(JSONObject out, String entity) {
        JSONArray rows = out.getJSONObject("store").getJSONArray(entity);
        return rows == null ? new JSONArray() : rows;
    }

    public static JSONObject stored(JSONObject out, String entity, long id) {
        for (Object row : stored(out, entity)) {
            if (((JSONObject) row).getLongValue("id") == id) {
                return (JSONObject) row;
            }
        }
        return null;
    }
}
