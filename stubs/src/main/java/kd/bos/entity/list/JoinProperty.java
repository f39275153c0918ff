// Stand-in for the host platform: a field of a query entity that refers to a joined entity's row.
package kd.bos.entity.list;

import kd.bos.entity.property.BasedataProp;

public class JoinProperty extends BasedataProp {
}
