package kd.swc.hsas.opplugin.web.cal.task;

import static host.Run.all;
import static host.Run.indexed;
import static host.Run.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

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

    @Test
    void submitAuditAndEnableRefuseASecondTemplateOfTheGroupAndSceneAndAnEmptyName() {
        List<String> expected = List.of("0:该薪资核算组和核算场景已存在启用的任务模板“T1”。", "1:请设置任务名称规则。");
        JSONObject r = run("submit");
        assertEquals(expected, indexed(r));
        assertEquals("B", stored(r, "hsas_caltasknewtpl", 4).getString("status"));
        r = run("audit");
        assertEquals(expected, indexed(r));
        assertEquals("C", stored(r, "hsas_caltasknewtpl", 4).getString("status"));
        r = run("enable");
        assertEquals(expected, indexed(r));
        assertEquals("1", stored(r, "hsas_caltasknewtpl", 4).getString("enable"));
        assertEquals("A", stored(r, "hsas_caltasknewtpl", 2).getString("status"));
    }

    @Test
    void deleteRemovesTheTemplates() {
        assertEquals(1, all(run("delete"), "hsas_caltasknewtpl").size());
    }
}
