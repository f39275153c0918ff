// Stand-in for the host platform's workflow engine: the kinds of conditional rules an expression
// is written for.
package kd.bos.workflow.engine.enumeration;

public enum ConditionalRuleType {
    skip, sequenceFlow
}
