/*
 * Draws a point-line chart of message counts for the last seven days when the form binds data. One
 * DateTime taken at the start feeds both the x-axis labels and the per-day counts, so both use the
 * same day boundaries. The seven daily counts are queried at the same time on a shared pool of up
 * to seven threads. Each task counts hrcs_msgcenter records by send time, and also by the current
 * user as publisher when the chart is opened from the my-monitor page. Results are collected in
 * day order, and a day that fails shows as zero with an error notice.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

import org.joda.time.DateTime;

public class MsgPubPointLineChartCardPlugin extends HRDataBaseEdit {

    private static final String DATE_FORMAT = "MM-dd";

    /**
     * 执行构造7天每天统计总数的sql 并发线程
     */
    private static final ExecutorService NUM_COUNT_THREAD = ThreadPools.newCachedExecutorService("MsgPubPointLineChart-NumCount-Thread", 7, 7);
    private static final String FIELD_SEND_TIME = "sendtime";
    private static final String FIELD_PUB_ER = "puber";
    /**
     * Parent form id that limits the counts to messages published by the current user.
     */
    private static final String PAGE_MY_MONITOR = "hrcs_msgmymonitor";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initPointLineChart();
    }

    private void initPointLineChart() {
        // Only a PointLineChart control is set up; if the key resolves to anything else, including
        // null, nothing is drawn.
        Control pointLineChart = this.getControl("pointlinechartap");

        if (pointLineChart instanceof PointLineChart) {
            // 初始化折线图组件
            PointLineChart pieChart = (PointLineChart) pointLineChart;
            // 统一当前时间 避免每天计算可能跨天导致数据出现混乱
            DateTime nowTime = new DateTime();
            // 构造x轴
            String[] xCategories = this.getXAxis(nowTime);

            Axis xAxis = pieChart.createXAxis(ResManager.loadKDString("x轴", "TransferReportPlugin_0", "hrmp-hrcs-formplugin"), AxisType.category);
            xAxis.setCategorys(xCategories);

            // 添加y轴
            Axis yAxis = pieChart.createYAxis(ResManager.loadKDString("条", "TransferReportPlugin_1", "hrmp-hrcs-formplugin"), AxisType.value);
            // y轴最小间隔设置为1
            yAxis.setPropValue("minInterval", 1);

            // Text style passed to the y-axis name; only padding is set, with a negative last
            // value.
            Map<String, Object> nameTextStyle = Maps.newHashMapWithExpectedSize(1);
            int[] padding = {0, 0, 0, -28};
            nameTextStyle.put("padding", padding);
            yAxis.setPropValue("nameTextStyle", nameTextStyle);

            // 添加数据系列
            LineSeries msgNumSeries = pieChart.createSeries(ResManager.loadKDString("消息数据量", "TransferReportPlugin_2", "hrmp-hrcs-formplugin"));
            // The counts line up index for index with the x-axis labels, because both use minusDay
            // = 6 - index from the same nowTime.
            Integer[] msgNumYAxisValue = this.getYAxis(nowTime);
            msgNumSeries.setData(msgNumYAxisValue);

            // 不显示图例
            pieChart.setShowLegend(false);
            pieChart.setShowTooltip(true);
            pieChart.setMargin(Position.top, "10%");
        }
    }

    /**
     * Builds seven labels, oldest first: index 0 is six days before nowTime, and index 6 is
     * nowTime itself, which gets the localized "today" text instead of an MM-dd date.
     */
    private String[] getXAxis(DateTime nowTime) {
        int total = 7;
        String[] xAxis = new String[total];
        for (int index = 0; index < total; index++) {
            int minusDay = total - index - 1;
            DateTime day = nowTime.minusDays(minusDay);
            if (minusDay == 0) {
                xAxis[index] = ResManager.loadKDString("今日", "TransferReportPlugin_3", "hrmp-hrcs-formplugin");
            } else {
                xAxis[index] = day.toString(DATE_FORMAT);
            }
        }
        return xAxis;
    }

    /**
     * Submits one counting task per day, then waits on each Future in index order, so the method
     * returns only after all seven queries have finished or failed. All tasks share one helper.
     */
    private Integer[] getYAxis(DateTime nowTime) {
        int total = 7;
        Integer[] yAxisValues = new Integer[total];
        HRBaseServiceHelper msgCenterHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        List<Future<Integer>> results = Lists.newArrayListWithExpectedSize(total);
        for (int index = 0; index < total; index++) {
            // 距今天数，供异步统计任务使用
            int minusDay = total - index - 1;
            // minusDay is a new effectively final local on each pass, so each lambda captures its
            // own day offset; for example, index 2 captures 4 and counts the day four days before
            // nowTime.
            results.add(index, NUM_COUNT_THREAD.submit(() -> {
                DateTime day = nowTime.minusDays(minusDay);
                // 当天开始时间
                DateTime dayStart = day.withTimeAtStartOfDay();
                // 当天最后一毫秒
                DateTime dayEnd = day.millisOfDay().withMaximumValue();
                List<QFilter> filters = Lists.newArrayListWithExpectedSize(3);
                QFilter dayStartFilter = new QFilter(FIELD_SEND_TIME, ">=", dayStart.toDate());
                QFilter dayEndFilter = new QFilter(FIELD_SEND_TIME, "<", dayEnd.toDate());
                filters.add(dayStartFilter);
                filters.add(dayEndFilter);
                // 是否是  我的消息监控页面
                String parentFormId = this.getView().getFormShowParameter().getParentFormId();
                if (PAGE_MY_MONITOR.equals(parentFormId)) {
                    filters.add(new QFilter(FIELD_PUB_ER, "=", RequestContext.get().getCurrUserId()));
                }
                return msgCenterHelper.count("hrcs_msgcenter", filters.toArray(new QFilter[0]));
            }));
        }
        for (int index = 0; index < total; index++) {
            try {
                // get() waits for that day's task. An interruption or task exception is reported
                // with the 1-based column number (index 3 reports column 4), and that column is
                // set to 0 so the series holds no nulls.
                yAxisValues[index] = results.get(index).get();
            } catch (InterruptedException | ExecutionException e) {
                this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("第%1$s列数据获取失败", "TransferReportPlugin_4", "hrmp-hrcs-formplugin"), index + 1));
                yAxisValues[index] = 0;
            }
        }
        return yAxisValues;
    }
}
