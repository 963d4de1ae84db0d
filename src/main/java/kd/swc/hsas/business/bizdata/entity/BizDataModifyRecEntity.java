/*
 * Carries one change to a business data row as plain getter and setter pairs, with no checks and
 * no defaults. BizDataModifyRecHelper.saveBizDataModifyRec reads each property into the
 * hsas_bizdatamodifyrecord column of the same lowercase name, with ids going into their _id
 * columns. That helper adds the creator, the modifier and both times itself, so the entity holds
 * none of those.
 */
package kd.swc.hsas.business.bizdata.entity;

/**
 * One change to a business data row, as written to its modify record (hsas_bizdatamodifyrecord):
 * the row and its owner, the changed field with its value before and after, and the operation.
 */
public class BizDataModifyRecEntity {
    /**
     * Every id is a boxed Long, so an id that is never set reaches its column as null rather than
     * 0.
     */
    private Long assignmentId;
    private Long adminOrgId;
    private String bizDataNum;
    private String opBizDataNum;
    private Long bizItemId;
    private Long bizItemGroupId;
    /**
     * The field name and its before and after values are all text, so dates or numbers are turned
     * into strings before they are set. Nothing here checks that beforeUpdate differs from
     * afterUpdate.
     */
    private String updateField;
    private String beforeUpdate;
    private String afterUpdate;
    private String description;
    private String dataSources;
    private String operate;
    /**
     * Saved to dataid, the same column that the retro events of BizDataModifyRecHelper fill with a
     * business data row's id.
     */
    private Long dataId;
    /**
     * Copied to modeltype unchanged. The retro events built beside these records use "1" for rows
     * and "2" for business data records, but this class sets no value of its own.
     */
    private String modelType;

    public Long getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(Long assignmentId) {
        this.assignmentId = assignmentId;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public String getBizDataNum() {
        return bizDataNum;
    }

    public void setBizDataNum(String bizDataNum) {
        this.bizDataNum = bizDataNum;
    }

    public String getOpBizDataNum() {
        return opBizDataNum;
    }

    public void setOpBizDataNum(String opBizDataNum) {
        this.opBizDataNum = opBizDataNum;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public Long getBizItemGroupId() {
        return bizItemGroupId;
    }

    public void setBizItemGroupId(Long bizItemGroupId) {
        this.bizItemGroupId = bizItemGroupId;
    }

    public String getUpdateField() {
        return updateField;
    }

    public void setUpdateField(String updateField) {
        this.updateField = updateField;
    }

    public String getBeforeUpdate() {
        return beforeUpdate;
    }

    public void setBeforeUpdate(String beforeUpdate) {
        this.beforeUpdate = beforeUpdate;
    }

    public String getAfterUpdate() {
        return afterUpdate;
    }

    public void setAfterUpdate(String afterUpdate) {
        this.afterUpdate = afterUpdate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDataSources() {
        return dataSources;
    }

    public void setDataSources(String dataSources) {
        this.dataSources = dataSources;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
