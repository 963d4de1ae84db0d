package kd.swc.hsas.opplugin.web.cal.task;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSONObject;

import host.Run;

/** The task template's submit, audit, enable and delete ops as the host runs them. */
class CalTaskNewTemplateOpsTest {
    private static final String DATA = "{'hsas_caltasknewtpl':[{'id':1,'number':'T1','status':'A','payrollgrp':{'id':10},'payrollscene':{'id':20},'namebody':'Pay','enable':'1'},"
        + "{'id':2,'number':'T2','status':'A','payrollgrp':{'id':10},'payrollscene':{'id':20},'namebody':'Pay'},"
        + "{'id':3,'number':'T3','status':'A','payrollgrp':{'id':10},'payrollscene':{'id':21}},"
        + "{'id':4,'number':'T4','status':'A','payrollgrp':{'id':11},'payrollscene':{'id':20},'nameprefix':'M'}]}";

    private static JSONObject run(String key) {
        return Run.run(DATA, "{'entity':'hsas_caltasknewtpl','key':'" + key + "','ids':[2,3,4]}");
    }

    /** Submit, audit and enable each refuse a second template of the group and scene and an empty name, and do their action. */
    @ParameterizedTest
    @CsvSource({"submit,status,B", "audit,status,C", "enable,enable,1"})
    void refuseASecondTemplateOfTheGroupAndSceneAndAnEmptyName(String key, String field, String value) {
        JSONObject r = run(key);
        assertEquals(List.of("0:该薪资核算组和核算场景已存在启用的任务模板“T1”。", "1:请设置任务名称规则。"), indexed(r));
        assertEquals(value, stored(r, "hsas_caltasknewtpl", 4).getString(field));
        assertEquals("A", stored(r, "hsas_caltasknewtpl", 2).getString("status"));
    }

    @Test
    void deleteRemovesTheTemplates() {
        assertEquals(1, all(run("delete"), "hsas_caltasknewtpl").size());
    }
}
