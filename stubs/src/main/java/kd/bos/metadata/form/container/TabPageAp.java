// Stand-in for the host platform: the layout of a tab page built at run time.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class TabPageAp extends ControlAp {
}
