/*
 * Checks a payroll scene's fields when it is saved, submitted or has a change confirmed, and adds
 * a fatal error to each entity that fails. The service reports error codes for each entity, and a
 * map turns each code into a message. Codes with no message in the map are skipped. When a single
 * scene is validated and the option's isDetail lookup succeeds, its JSON rule groups are parsed.
 * Each group must have at least one rule, and each rule whose attach condition is "1" must list
 * business items.
 */
package kd.swc.hsas.opplugin.validator.payrollscene;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.payrollscene.errorinfo.PayRollSceneErrorInfo;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.vo.SceneGroupVO;
import kd.swc.hsbp.common.vo.SceneRuleVO;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @description 保存/提交时校验字段
 */
public class PayRollSceneSaveValidator extends SWCDataBaseValidator {

    /** 需要校验的操作类型 **/
    private static final Set<String> NEED_CHECK_OP_FIELDS = ImmutableSetUtil
            .of("changesave", "save", "submit", "confirmchange");

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        OperateOption operateOption = this.getOption();
        // Any other operation key returns before any entity is read, so it produces no messages.
        if (!NEED_CHECK_OP_FIELDS.contains(this.getOperateKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntitie : dataEntities) {
            DynamicObject payrollSceneInfo = dataEntitie.getDataEntity();
            // 错误码-错误提示
            Map<String, String> errMsgMap = PayRollSceneErrorInfo.getErrMsgMap();
            SWCPayRollSceneService swcPayRollSceneService = SWCPayRollSceneService.createInstance();
            // Every returned code is checked on its own, so one scene can get several fatal
            // messages.
            List<String> errFields = swcPayRollSceneService.checkFieldsAuditAndEnable(payrollSceneInfo);
            for (String errField : errFields) {
                String errMsg = errMsgMap.get(errField);
                if (errMsg != null) {
                    this.addFatalErrorMessage(dataEntitie, errMsg);
                }
            }
            // This needs exactly one entity, so this stage does not run for a batch of scenes.
            if (dataEntities.length == 1 && operateOption.tryGetVariableValue("isDetail", new RefObject<>(
                    Boolean.TRUE.toString()))) {
                String groupcontent = payrollSceneInfo.getString("groupcontent");
                // The groupcontent string holds a JSON array of groups, which is parsed into typed
                // group objects through the anonymous TypeReference.
                List<SceneGroupVO> sceneGroupVOS = JSON.parseObject(groupcontent,
                        new TypeReference<List<SceneGroupVO>>() {
                        });
                if (SWCListUtils.isEmpty(sceneGroupVOS)) {
                    this.addFatalErrorMessage(dataEntitie,
                            ResManager.loadKDString("“规则分组”不允许为空，请至少维护一组规则。",
                                    "PayRollSceneSaveValidator_0", "swc-hsas-opplugin",
                                    new Object[0]));
                    // Returning here ends validate. Only one entity reaches this branch, so no
                    // other scene goes unchecked.
                    return;
                }
                for (SceneGroupVO groupVO : sceneGroupVOS) {
                    List<SceneRuleVO> rules = groupVO.getRules();
                    // An empty group is reported and the loop goes on, so every faulty group gets
                    // its own message.
                    if (SWCListUtils.isEmpty(rules)) {
                        this.addFatalErrorMessage(dataEntitie,
                                ResManager.loadKDString("规则分组“{0}”中，常用筛选不允许为空，请至少填写一行数据。",
                                        "PayRollSceneSaveValidator_1", "swc-hsas-opplugin",
                                        groupVO.getName().getLocaleValue()));
                    } else {
                        // The message shows the 1-based row number i + 1, so the third rule is
                        // reported as row 3.
                        for (int i = 0; i < rules.size(); i++) {
                            SceneRuleVO rule = rules.get(i);
                            // Business items are required only when the attach condition is
                            // exactly "1". Rules with any other value pass even with no items.
                            if ("1".equals(rule.getAttachcondition()) && SWCListUtils.isEmpty(rule.getBizItems())) {
                                this.addFatalErrorMessage(dataEntitie,
                                        ResManager.loadKDString("规则分组“{0}”的核算名单筛选第{1}行“业务项目”不允许为空。",
                                                "PayRollSceneSaveValidator_2", "swc-hsas-opplugin",
                                                groupVO.getName().getLocaleValue(), String.valueOf(i + 1)));
                            }

                        }

                    }
                }

            }
        }
    }
}
