package com.tm.quota;

import com.tm.async.Schedulers;
import com.tm.connectivity.SystemStats;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.usage.UsageAggregator;
import com.tm.timeutil.DateUtil;
import com.tm.timeutil.TimeSpan;
import com.tm.network.TrafficCounter;
import com.tm.traffic.usage.TrafficDataProvider;
import com.tm.traffic.usage.TrafficSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks data and voice usage.
 */
public class PlanTracker
{
    // How often should we update our values.
    private final static int UPDATE_PERIOD_MSEC = 30000;

    // Properties
    private List<DataPlan> dataPlans = new ArrayList<>();
    private List<VoicePlan> voicePlans = new ArrayList<>();
    private long lastDataCheck = 0;
    private long lastVoiceCheck = 0;
    private PlanStorage storage = new PlanStorage();

    /**
     * Loads plans from the preferences.
     */
    public synchronized void reload()
    {
        this.dataPlans = storage.loadDataPlans();
        this.voicePlans = storage.loadVoicePlans();
    }

    /**
     * Applies the current usage data to limits.
     */
    public void checkAll()
    {
        checkDataPlans();
        checkVoicePlans();
    }

    /**
     * Runs at most once per UPDATE_PERIOD_MSEC. abs() also lets a clock that moved backwards by
     * more than the period trigger an update.
     */
    public void checkVoicePlans()
    {
        // Are we due for processing?
        long now = SystemStats.getCurrentTimeMillis();
        if (Math.abs(now - lastVoiceCheck) <= UPDATE_PERIOD_MSEC)
        {
            return;
        }

        updateVoicePlans();
        // Recorded even though the work runs asynchronously and may not have finished.
        lastVoiceCheck = now;
    }

    public void updateVoicePlans()
    {
        // Are there any voice plans to process?
        if (voicePlans.isEmpty())
        {
            return;
        }
        UsageAggregator aggregator = new UsageAggregator();
        // Update the counters once per UPDATE_PERIOD_MSEC and store a copy of them
        var scheduler = Schedulers.getComputationScheduler();
        // Work runs on the computation scheduler and reads voicePlans there; reload() may swap the
        // list concurrently.
        scheduler.execute(() -> applyVoiceUsage(aggregator));
    }

    /**
     * Applies usage to voice plans.
     */
    private synchronized void applyVoiceUsage(UsageAggregator aggregator)
    {
        // Usage history covers the last 40 days, so a plan period longer than that is
        // undercounted.
        TimeSpan span = TimeSpan.ofDaysAgo(40);
        // The series is built per plan with that plan's counter.

        // Update any watched plans
        boolean plansChanged = false;
        for (VoicePlan plan : voicePlans)
        {
            if (plan == null || plan.getPeriodType() == Plan.PeriodType.DISABLED)
            {
                continue;
            }
            // Expired plans roll forward before usage is measured, so the new period is evaluated.
            plansChanged |= resetExpiredPlan(plan);
            List<UsageAggregator.Bucket> series = aggregator.buildSeries(span, plan.getCounter());

            // Update plan status
            VoicePlan.CallDirection call = plan.getCallDirection();

            UsageAggregator.Bucket filteredInSpan = aggregator.mergeRange(series, plan.getStartTime(), plan.getEndTime());

            var aggregated = aggregator.selectCounter(filteredInSpan, call);
            // Get total secs of activity since plan start
            long totalSec = aggregated.getReceived();
            // Integer division drops partial minutes: 119 s counts as 1 minute.
            long totalMins = totalSec / 60;

            // The remaining quota, not the raw limit, is the threshold; for a limit of 100 and
            // offset 30 the threshold is 70.
            plansChanged |= updateWarningState(plan, totalMins, plan.getRemaining());
            plansChanged |= updateLimitState(plan, totalMins, plan.getRemaining());
        }

        if (plansChanged)
        {
            storage.saveVoicePlans(voicePlans);
        }
    }

    /**
     * Checks the data usage plans and if necessary resets and recalculates.
     */
    public void checkDataPlans()
    {
        // Are we due for processing?
        long now = SystemStats.getCurrentTimeMillis();
        if (Math.abs(now - lastDataCheck) <= UPDATE_PERIOD_MSEC)
        {
            return;
        }

        updateDataPlans();

        lastDataCheck = now;
    }

    public void updateDataPlans()
    {
        // Are there any data plans to process?
        if (dataPlans.isEmpty())
        {
            return;
        }

        TrafficDataProvider provider = TrafficDataProvider.getInstance();
        // Window is 40 days back from the end of today, evaluated when scheduled, not when run.
        long endTime = DateUtil.getEndOfDay(SystemStats.getCurrentTimeMillis());
        long startTime = endTime - 40 * 86400000L;

        var scheduler = Schedulers.getComputationScheduler();
        scheduler.execute(() -> applyDataUsage(provider, startTime, endTime));
    }

    /**
     * Applies usage to all data plans.
     */
    private synchronized void applyDataUsage(TrafficDataProvider provider, long startTime, long endTime)
    {
        for (DataPlan plan : dataPlans)
        {
            // Summaries are fetched per plan, including disabled plans that are skipped
            // afterwards.
            List<TrafficSummary> dailySummaries = provider.getDailySummaries(startTime, endTime, plan.getSubscriberId());

            boolean storeChanges = false;
            if (plan.getPeriodType() == Plan.PeriodType.DISABLED)
            {
                continue;
            }

            storeChanges |= resetExpiredPlan(plan);

            DataPlan.TrafficDirection direction = plan.getDirection();
            DataPlan.NetworkType network = plan.getNetwork();
            // Only mobile-side traffic summaries are used; network then picks mobile or wifi
            // counters within them.
            var inRange = TrafficDataProvider.sumBetween(dailySummaries, plan.getStartTime(), plan.getEndTime());

            long totalTraffic = selectTraffic(inRange.getMobileTraffic(), direction, network);

            storeChanges |= updateWarningState(plan, totalTraffic, plan.getRemaining());
            storeChanges |= updateLimitState(plan, totalTraffic, plan.getRemaining());

            // Saves the whole list once per changed plan, inside the loop.
            if (storeChanges)
                storage.saveDataPlans(dataPlans);
        }
    }

    /**
     * SUMOF adds receive and transmit for the chosen network.
     */
    private static long selectTraffic(TrafficCounter counter, DataPlan.TrafficDirection direction, DataPlan.NetworkType network)
    {
        long total;
        if (direction == DataPlan.TrafficDirection.RX)
            total = network == DataPlan.NetworkType.MOBILE ? counter.mobileRx : counter.wifiRx;
        else if (direction == DataPlan.TrafficDirection.TX)
            total = network == DataPlan.NetworkType.MOBILE ? counter.mobileTx : counter.wifiTx;
        else
        {
            long rxTraffic = network == DataPlan.NetworkType.MOBILE ? counter.mobileRx : counter.wifiRx;
            long txTraffic = network == DataPlan.NetworkType.MOBILE ? counter.mobileTx : counter.wifiTx;
            total = rxTraffic + txTraffic;
        }
        return total;
    }

    /**
     * Returns true if plans were reset because they expired.
     */
    private boolean resetExpiredPlan(Plan plan)
    {
        // Reset plans if expired
        long now = SystemStats.getCurrentTimeMillis();
        long end = plan.getEndTime();
        // Rolls forward only one period per call; a plan many periods stale advances one step per
        // update cycle.
        if (now >= end)
        {
            // The next period starts the day after the previous end; end + one day then snaps to
            // that day's start.
            plan.setStartTime(end + Plan.DAY_MILLIS);
            plan.setLimitReached(false);
            plan.setWarnReached(false);
            plan.reset();
            return true;
        }

        return false;
    }

    // returns true if a change was detected
    boolean updateLimitState(Plan plan, long totalTraffic, long limitBytes)
    {
        // Plan not yet under control and has not been exhausted? Check if it needs to be flagged
        if (!plan.isLimitReached() && !plan.isExhausted() && totalTraffic >= limitBytes)
        {
            notifyLimitReached(plan);
            plan.setLimitReached(true);
            return true;
        }

        // Plan under control? Check if it should be released
        if (plan.isLimitReached() && limitBytes > 0 && totalTraffic > 0 && totalTraffic < limitBytes)
        {
            plan.setLimitReached(false);
            return true;
        }

        return false;
    }

    // returns true if a change was detected
    boolean updateWarningState(Plan plan, long totalTraffic, long limitBytes)
    {
        // Plan not yet under control and has not been exhausted? Check if it needs to be flagged
        if (!plan.isWarnReached() && !plan.isExhausted() &&
                plan.getWarnPercent() > 0 && totalTraffic >= (plan.getWarnPercent() * limitBytes) / 100)
        {
            notifyWarning(plan);
            plan.setWarnReached(true);
            return true;
        }

        // Plan under control? Check if it should be released
        if (plan.isWarnReached() && plan.getWarnPercent() > 0 && limitBytes > 0 && totalTraffic > 0 && totalTraffic < ((plan.getWarnPercent() * limitBytes) / 100))
        {
            plan.setWarnReached(false);
            return true;
        }

        return false;
    }

    public List<VoicePlan> getVoicePlans()
    {
        return voicePlans;
    }

    public List<DataPlan> getDataPlans()
    {
        return dataPlans;
    }

    private void notifyWarning(Plan plan)
    {
        Monitor.getMonitoringListeners().onTaskStarted(plan);
    }

    private void notifyLimitReached(Plan plan)
    {
        Monitor.getMonitoringListeners().onTaskFinished(plan);
    }
}
