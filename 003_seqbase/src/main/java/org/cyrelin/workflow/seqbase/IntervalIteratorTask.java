/*
 * Runs the task's children once per interval read from an interval file. For each interval it
 * publishes the interval's name and location as configuration variables, then obtains a fresh
 * child monitor set, initialises it and runs it. Once every interval has been handled, the
 * collected sets and a failure message are passed to waitForMonitorsAndThrow.
 */
package org.cyrelin.workflow.seqbase;

import htsjdk.samtools.util.Interval;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cyrelin.pixie.interval.IntervalUtils;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class IntervalIteratorTask extends AbstractJavaTask
{
    private File intervalFile ;


    /**
     * Spring resolves this from the bean named monitorSet, and getObject is called once per
     * interval to obtain that interval's child set.
     */
    @Autowired
    @Qualifier("monitorSet")
    private ObjectFactory<MonitorSet> monitorSetFactory ;




    public File getIntervalFile()
    {
        return intervalFile ;
    }

    public void setIntervalFile(File intervalFile)
    {
        this.intervalFile = intervalFile;
    }


    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable
    {
        List<Interval> intervals = new ArrayList<Interval>() ;
        IntervalUtils.readIntervalFile(intervalFile, intervals) ;

        List<MonitorSet> monitorSets = new ArrayList<MonitorSet>() ;

        for (Interval interval : intervals)
        {
            // The variables are written to the shared configuration before afterCreation receives
            // it, so at that point they hold this interval's values. For example, chr1 from 1000
            // to 2000 gives interval "chr1:1000-2000".
            configuration.setVariable("intervalName", interval.getName()) ;
            configuration.setVariable("interval", 
                    interval.getSequence() + ":" + interval.getStart() + "-" + interval.getEnd());

            // Create a new child MonitorSet for this interval.
            MonitorSet monitorSet = monitorSetFactory.getObject();

            // Initialise the monitor and its sub-tasks.
            monitorSet.afterCreation(configuration, task);

            // Run the monitor.
            monitorSet.run();

            // The sets are kept so that the final wait covers the child set of every interval.
            monitorSets.add(monitorSet);
        }

        String errorMessage = "One or more subtasks of the " + this.getClass().getName() + " task failed";
        waitForMonitorsAndThrow(errorMessage, monitorSets);
    }
}
