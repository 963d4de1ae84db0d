/*
 * Stand-in for the payroll base library's bank card request: the card's values, the map that the
 * bank card service takes, and the error that keeps a card without an account number from it.
 */
package kd.swc.hsbp.common.vo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PerBankCardVO {
    private Long id;
    private String number;
    private Long boid;
    private String bankCardNum;
    private String userName;
    private Long bankDepositId;
    private List<Long> cardPurposeIds;
    private Long accountRelationId;
    private String description;
    private Long employeeId;
    private List<Map<String, Object>> attachmentDatas;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setBoid(Long boid) {
        this.boid = boid;
    }

    public void setBankCardNum(String bankCardNum) {
        this.bankCardNum = bankCardNum;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setBankDepositId(Long bankDepositId) {
        this.bankDepositId = bankDepositId;
    }

    public void setCardPurposeIds(List<Long> cardPurposeIds) {
        this.cardPurposeIds = cardPurposeIds;
    }

    public void setAccountRelationId(Long accountRelationId) {
        this.accountRelationId = accountRelationId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public void setAttachmentDatas(List<Map<String, Object>> attachmentDatas) {
        this.attachmentDatas = attachmentDatas;
    }

    /** Why the card can't be sent, or null. */
    public String getErrorMsg() {
        return bankCardNum == null || bankCardNum.trim().isEmpty() ? "银行账号不能为空" : null;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("number", number);
        map.put("boid", boid);
        map.put("bankcardnum", bankCardNum);
        map.put("username", userName);
        map.put("bankdeposit", bankDepositId);
        map.put("cardpurpose", cardPurposeIds);
        map.put("accountrelation", accountRelationId);
        map.put("description", description);
        map.put("employee", employeeId);
        map.put("attachments", attachmentDatas);
        return map;
    }
}
