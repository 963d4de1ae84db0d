/*
 * Saves four custom import templates against a set of import fields and checks that only the
 * complete template is stored. Templates must keep grouped fields together and use fields of their
 * own match type.
 */
package kd.swc.hsas.opplugin.web.customimport;

import static host.Run.all;
import static host.Run.run;
import static host.Run.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The custom import template save as the host runs it: a JSON input through the start's OperationServiceImpl. */
class CustomImportTplSaveOpTest {
    @Test
    void saveNeedsTheRequiredFieldsAndWholeFieldGroupsOfTheMatchType() {
        // Fields 1 and 2 share group g1 under match type A, field 3 is under A with no group, and
        // field 4 belongs to B. Template 10 has all of A's fields. Template 11 has field 1 without
        // its group partner 2, and template 12 has B's field 4 in its second row. Template 13
        // lacks a number, a match type and rows.
        JSONObject out = run("{'hsbp_bizdataimpfield':[{'id':1,'matchtype':'A','name':'Item','fieldgroup':'g1'},"
                + "{'id':2,'matchtype':'A','name':'Value','fieldgroup':'g1'},{'id':3,'matchtype':'A','name':'Note'},"
                + "{'id':4,'matchtype':'B','name':'Other'}]}", "{'entity':'hsas_customimporttpl','key':'save','rows':["
                + "{'id':10,'number':'C1','name':'Full','matchtype':'A','entryentity':[{'impfield':1},{'impfield':2},{'impfield':3}]},"
                + "{'id':11,'number':'C2','name':'Half','matchtype':'A','entryentity':[{'impfield':1}]},"
                + "{'id':12,'number':'C3','name':'Foreign','matchtype':'A','entryentity':[{'impfield':3},{'impfield':4}]},"
                + "{'id':13,'name':'No number'}]}");
        // Messages here come without a row index; the last three all come from template 13.
        assertEquals(List.of("导入字段“Value”与同组字段须一并添加。", "第2行的导入字段不属于所选的匹配类型。", "请填写“编码”。", "请填写“匹配类型”。",
                "请至少添加一个导入字段。"), texts(out));
        // Only template 10 is stored.
        assertEquals(1, all(out, "hsas_customimporttpl").size());
    }
}
