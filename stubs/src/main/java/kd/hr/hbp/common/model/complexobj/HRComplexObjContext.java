// Stand-in for the host platform: a complex-object query: the main entity, output fields, joins and filters.
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class HRComplexObjContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String entityTable;
    private List<HRComplexObjFieldInfo> complexObjFieldInfoList = new ArrayList<>();
    private List<HRComplexObjJoinRelation> joinRelationList = new ArrayList<>();
    private List<QFilter> qfilterList = new ArrayList<>();
    private boolean algoXDetailOptimize;
    private boolean transferField;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityTable() {
        return entityTable;
    }

    public void setEntityTable(String entityTable) {
        this.entityTable = entityTable;
    }

    public List<HRComplexObjFieldInfo> getComplexObjFieldInfoList() {
        return complexObjFieldInfoList;
    }

    public void setComplexObjFieldInfoList(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
        this.complexObjFieldInfoList = complexObjFieldInfoList;
    }

    public List<HRComplexObjJoinRelation> getJoinRelationList() {
        return joinRelationList;
    }

    public void setJoinRelationList(List<HRComplexObjJoinRelation> joinRelationList) {
        this.joinRelationList = joinRelationList;
    }

    public List<QFilter> getQfilterList() {
        return qfilterList;
    }

    public void setQfilterList(List<QFilter> qfilterList) {
        this.qfilterList = qfilterList;
    }

    public boolean getAlgoXDetailOptimize() {
        return algoXDetailOptimize;
    }

    public void setAlgoXDetailOptimize(boolean algoXDetailOptimize) {
        this.algoXDetailOptimize = algoXDetailOptimize;
    }

    public boolean getTransferField() {
        return transferField;
    }

    public void setTransferField(boolean transferField) {
        this.transferField = transferField;
    }

}
