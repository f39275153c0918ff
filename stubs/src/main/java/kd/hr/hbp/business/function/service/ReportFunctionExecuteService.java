// Stand-in for the host's HR base layer: the service that runs the functions of a report's
// function editor; callers only pass its class name to the editor.
package kd.hr.hbp.business.function.service;

public class ReportFunctionExecuteService {
}
