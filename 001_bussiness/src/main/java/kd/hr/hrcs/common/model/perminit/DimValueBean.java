package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * A dimension value of an imported user role: the dimension, the struct project (0 for an
 * unlimited value), the value id, whether it is unlimited, and the org-team classify of an org-team
 * dimension.
 */
public class DimValueBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimId;
    /**
     * 0 marks an unlimited value.
     */
    private Long structProjectId;
    private String value;
    private boolean all;
    private Long otClassifyId;

    /**
     * The constructors chain, each setting one more field. When a value is not given, all stays
     * false and otClassifyId stays null.
     */
    public DimValueBean(Long dimId, Long structProjectId, String value) {
        this.dimId = dimId;
        this.structProjectId = structProjectId;
        this.value = value;
    }

    public DimValueBean(Long dimId, Long structProjectId, String value, boolean all) {
        this(dimId, structProjectId, value);
        this.all = all;
    }

    /**
     * Only this form sets the org-team classify. It stays null for other dimensions.
     */
    public DimValueBean(Long dimId, Long structProjectId, String value, boolean all, Long otClassifyId) {
        this(dimId, structProjectId, value, all);
        this.otClassifyId = otClassifyId;
    }

    public Long getDimId() {
        return dimId;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public String getValue() {
        return value;
    }

    public boolean isAll() {
        return all;
    }

    public Long getOtClassifyId() {
        return otClassifyId;
    }
}
