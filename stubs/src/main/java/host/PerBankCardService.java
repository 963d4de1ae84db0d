/*
 * Host stand-in for the payroll base application's bank card service (hsbs IHSBSPerBankCardService):
 * adds and changes the store's hsbs_perbankcard records from the request's dataList. A card whose
 * account number another employee's card holds, or a change whose card isn't stored, is refused
 * with an error on the card's id. The answer is {"success": true, "data": OperationResult}.
 */
package host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;

public final class PerBankCardService {
    private static final String ENTITY = "hsbs_perbankcard";

    @SuppressWarnings("unchecked")
    public static Map<String, Object> save(Object request, boolean add) {
        OperationResult result = new OperationResult();
        for (Map<String, Object> card : (List<Map<String, Object>>) ((Map<String, Object>) request).get("dataList")) {
            Object id = card.get("id");
            DynamicObject stored = add ? new DynamicObject(new DynamicObjectType(ENTITY))
                    : first(new QFilter("boid", "=", card.get("boid")).and("iscurrentversion", "=", "1"));
            QFilter sameNumber = new QFilter("bankcardnum", "=", card.get("bankcardnum")).and("employee", "!=", card.get("employee"));
            String error = stored == null ? "银行卡不存在" : first(sameNumber) != null ? "银行账号已被其他员工使用" : null;
            if (error != null) {
                result.setSuccess(false);
                result.addErrorInfo(new ValidationErrorInfo(id, ErrorLevel.Error.toString(), error));
                continue;
            }
            card.forEach((name, value) -> {
                if (!"id".equals(name) && !"boid".equals(name) && !"number".equals(name)) {
                    stored.set(name, value);
                }
            });
            if (add) {
                stored.setPkValue(id);
                stored.set("boid", id);
                stored.set("number", "BC" + id);
                stored.set("iscurrentversion", "1");
                stored.set("enable", "1");
            }
            Store.save(stored);
        }
        Map<String, Object> answer = new HashMap<>(2);
        answer.put("success", Boolean.TRUE);
        answer.put("data", result);
        return answer;
    }

    private static DynamicObject first(QFilter filter) {
        List<DynamicObject> found = Query.records(ENTITY, new QFilter[] {filter}, "id");
        return found.isEmpty() ? null : found.get(0);
    }
}
