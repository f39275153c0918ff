package kd.hr.hrcs.bussiness.service.label;

/**
 * 标签任务服务
 */
public interface ILabelTaskService {

    /**
     * 执行标签任务
     */
    void execute();
}
