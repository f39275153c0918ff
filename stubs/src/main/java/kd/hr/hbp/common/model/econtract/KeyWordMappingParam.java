// Stand-in for the host's HR base layer: the keywords of a contract template mapped to variables.
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class KeyWordMappingParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
