// Stand-in for the host's designer: reads the design of a form's controls of one model type.
package kd.bos.designer.dao;

import java.util.Map;

public interface IFormTemplate {

    /** The design-time control a designer item (map of its properties) describes. */
    Object deserializeFromMap(Map<String, Object> item, Object option);
}
