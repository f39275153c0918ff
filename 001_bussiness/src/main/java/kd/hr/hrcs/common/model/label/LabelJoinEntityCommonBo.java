/*
 * Adds a boxed mainBo flag to JoinEntityCommonBo. It is null until set, so callers that unbox it
 * must handle null.
 */
package kd.hr.hrcs.common.model.label;

import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;

/**
 * 标签对象的关联实体（是否主业务对象）
 */
public class LabelJoinEntityCommonBo extends JoinEntityCommonBo {

    private static final long serialVersionUID = 1L;

    private Boolean mainBo;

    public Boolean getMainBo() {
        return mainBo;
    }

    public void setMainBo(Boolean mainBo) {
        this.mainBo = mainBo;
    }
}
