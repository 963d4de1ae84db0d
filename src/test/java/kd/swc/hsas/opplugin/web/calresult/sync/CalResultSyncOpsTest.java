package kd.swc.hsas.opplugin.web.calresult.sync;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.run;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** Saving and deleting synced calculation results, as the host runs them. */
class CalResultSyncOpsTest {
    private static final String KEY = "'org':{'id':100},'payrollscene':{'id':300},'periodtype':{'id':4},'calrule':{'id':5},"
        + "'calfrequency':{'id':6},'calcount':1,'startdate':'2024-01-01','enddate':'2024-01-31'";

    @Test
    void saveGroupsResultsIntoTasksWithPersonsAndMappedItems() {
        JSONObject r = run("{'hsas_payrollgrp':[{'id':201,'org':{'id':100}}]}", "{'entity':'hsas_calresultsync','key':'save','rows':["
            + "{'id':11," + KEY + ",'payrollgroup':{'id':200},'salaryfile':{'id':1},'basesalary':5000,'tax':300},"
            + "{'id':12," + KEY + ",'payrollgroup':{'id':200},'salaryfile':{'id':2},'bonus':800},"
            + "{'id':13," + KEY + ",'salaryfile':{'id':3},'basesalary':4000}]}");
        JSONObject person = stored(r, "hsas_calperson", 11);
        JSONObject task = stored(r, "hsas_calpayrolltask", person.getJSONObject("caltask").getLongValue("id"));
        assertEquals(200L, task.getLongValue("payrollgroup"));
        assertEquals(2, task.getIntValue("calpersoncount"));
        assertEquals(201L, stored(r, "hsas_calpayrolltask", stored(r, "hsas_calperson", 13).getJSONObject("caltask").getLongValue("id")).getLongValue("payrollgroup"));
        List<String> items = stored(r, "hsas_caltable", person.getLongValue("calresultid")).getJSONArray("caltableentry").stream()
            .map(i -> ((JSONObject) i).getString("item") + "=" + ((JSONObject) i).getString("calamountvalue")).sorted().toList();
        assertEquals(List.of("SI0001=5000", "SI0101=300"), items);
        assertEquals(3, all(r, "hsas_calresultsync").size());
    }

    @Test
    void deleteRemovesTheResultsPersonsAndTasksOfTheSelectedRecords() {
        JSONObject r = run("{'hsas_calresultsync':[{'id':11},{'id':12}],'hsas_calpayrolltask':[{'id':7},{'id':8}],"
            + "'hsas_caltable':[{'id':21},{'id':22}],'hsas_calperson':[{'id':11,'caltask':{'id':7,'$entity':'hsas_calpayrolltask'},'calresultid':21,"
            + "'calstatus':'3'},{'id':12,'caltask':{'id':8,'$entity':'hsas_calpayrolltask'},'calresultid':22}]}",
            "{'entity':'hsas_calresultsync','key':'delete','ids':[11]}");
        assertEquals(List.of(), indexed(r));
        assertNull(stored(r, "hsas_calperson", 11));
        assertNull(stored(r, "hsas_caltable", 21));
        assertEquals(1, all(r, "hsas_calresultsync").size());
        assertEquals(1, all(r, "hsas_calpayrolltask").size());
        assertEquals(8L, all(r, "hsas_calpayrolltask").getJSONObject(0).getLongValue("id"));
    }
}
