package kd.hr.hrcs.bussiness.md;

import java.io.Serializable;

/**
 * A user role's field permission.
 */
public class UserRoleFieldPermInfo implements Serializable {

    /**
     * A fixed version id keeps serialized instances compatible while the class keeps its shape.
     */
    private static final long serialVersionUID = 1L;
}
