/*
 * Reads a tab-separated table whose first line holds the column headers. For each data row, it
 * copies the chosen columns into configuration variables and builds a MonitorSet from that
 * configuration. No set is run until the whole file has been read and closed. After that, either
 * all the sets are started at once, or at most maxConcurrentIterations run at a time under a
 * polling loop that starts queued sets as running ones complete.
 */
package org.cyrelin.workflow.seqbase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class TableIteratorTask extends AbstractJavaTask
{
    /**
     * Used only in the throttled path, to report how many iterations are running on each poll.
     */
    protected Log logger = LogFactory.getLog( getClass() );

    private File tableFile;
    private String columnHeaders[];
    /**
     * These names pair with columnHeaders by position: the value from column columnHeaders[i] is
     * stored under variableNames[i].
     */
    private String variableNames[];
    /**
     * Zero or a negative value means no limit, and so does any value at or above the number of
     * data rows.
     */
    private int maxConcurrentIterations = -1;
    /**
     * Values below 1 are replaced by 60 when the throttled path starts.
     */
    private int pollingIntervalSeconds = 30;
    
    @Autowired
    @Qualifier("monitorSet")
    private ObjectFactory<MonitorSet> monitorSetFactory;

    public File getTableFile()
    {
        return tableFile;
    }

    public void setTableFile( File tableFile )
    {
        this.tableFile = tableFile;
    }

    public String[] getColumnHeaders()
    {
        return columnHeaders;
    }

    public void setColumnHeaders( String[] columnHeaders )
    {
        this.columnHeaders = columnHeaders;
    }

    public String[] getVariableNames()
    {
        return variableNames;
    }

    public void setVariableNames( String[] variableNames )
    {
        this.variableNames = variableNames;
    }

    public int getMaxConcurrentIterations()
    {
        return maxConcurrentIterations;
    }

    public void setMaxConcurrentIterations( int maxConcurrentIterations )
    {
        this.maxConcurrentIterations = maxConcurrentIterations;
    }

    public int getPollingIntervalSeconds() 
    {
        return pollingIntervalSeconds;
    }

    public void setPollingIntervalSeconds( int pollingIntervalSeconds )
    {
        this.pollingIntervalSeconds = pollingIntervalSeconds;
    }


    @Override
    public void execute( TaskMonitor taskMonitor ) throws Throwable
    {
        if (columnHeaders == null || columnHeaders.length == 0)
        {
            throw new IllegalArgumentException("Must specify at least one column header.");
        }
        
        if (variableNames == null || variableNames.length == 0)
        {
            // The field itself is overwritten, so after the first run the headers also serve as
            // the variable names.
            variableNames = columnHeaders;
        }
        else if (variableNames.length != columnHeaders.length)
        {
            throw new IllegalArgumentException("Number of variable names (if specified) must match the number of column headers.");
        }
        
        // The reader is opened outside the try block, so if opening the file fails there is
        // nothing to close.
        BufferedReader reader = new BufferedReader( new FileReader( tableFile ));

        Map<String,Integer> headerIndices = new HashMap<String,Integer>();
        
        List<MonitorSet> monitorSets = new ArrayList<MonitorSet>();

        try
        {
            String headerLine = reader.readLine();
        
            String[] headers = headerLine.split("\t");

            for (int i = 0; i < headers.length; ++ i )
            {
                // If two columns share a header, the later one wins because put overwrites; for
                // headers "a, b, a" the name "a" maps to index 2.
                headerIndices.put( headers[i], i );
            }
        
            for ( String columnHeader : columnHeaders )
            {
                if ( !headerIndices.containsKey( columnHeader ))
                {
                    throw new IllegalArgumentException("Column header " + columnHeader +
                            " not found in file " + tableFile.getAbsolutePath());
                }
            }

            String line = null;
        
            while ( (line = reader.readLine() ) != null )
            {
                String[] values = line.split("\t");
            
                for ( int i = 0; i < columnHeaders.length; ++i )
                {
                    String columnHeader = columnHeaders[i];
                    int index = headerIndices.get( columnHeader );
                
                    // String.split drops trailing empty strings, so "x\ty\t\t" gives only two
                    // values, and any column past the end reads as "".
                    String value = index < values.length ? values[index] : "";
                
                    String name = variableNames[i];
                
                    // The same variables on the shared configuration are overwritten for every
                    // row, so each MonitorSet must take its values in afterCreation before the
                    // next row is read.
                    configuration.setVariable(name, value);
                }
            
                MonitorSet monitorSet = monitorSetFactory.getObject();
                monitorSet.afterCreation(configuration, task);
            
                // Sets are only created here; starting them waits until reading is finished.
                monitorSets.add( monitorSet );

            }
        }
        finally
        {
            reader.close();
        }

        if ( maxConcurrentIterations <= 0 || maxConcurrentIterations >= monitorSets.size() )
        {
            // Run all now
            for (MonitorSet monitorSet : monitorSets)
            {
                // All sets are started in row order without waiting on each one.
                monitorSet.run();
            }

            // Wait for all subtasks to be completed.
            waitForMonitorsAndThrow("One or more subtasks of the "
                    + getClass().getName() + " task failed", monitorSets);
        }
        else
        {
            if ( pollingIntervalSeconds < 1 )
            {
                pollingIntervalSeconds = 60;
            }
            
            // The queue keeps row order, so rows are started first to last.
            Queue<MonitorSet> queue = new ArrayDeque<MonitorSet>( monitorSets );
            List<MonitorSet> running = new ArrayList<MonitorSet>();
            
            for(;;)
            {
                // Remove completed from running list
                List<MonitorSet> stillRunning = new ArrayList<MonitorSet>();
                // Sets that report isComplete are dropped, which frees slots for queued ones.
                for ( MonitorSet monitorSet : running )
                {
                    if ( !monitorSet.isComplete() )
                    {
                        stillRunning.add( monitorSet );
                    }
                }
                running = stillRunning;
                
                // Add more to running list
                while ( running.size() < maxConcurrentIterations && ! queue.isEmpty() )
                {
                    MonitorSet monitorSet = queue.poll();
                    monitorSet.run();
                    running.add( monitorSet );
                }
                
                // If nothing left in queue or running, break out.
                if (running.isEmpty() && queue.isEmpty()) break;
                
                logger.info("Currently running " + running.size() + " iterations");
                
                // The wait comes after the launch step, so a slot freed during the sleep is filled
                // only on the next pass.
                Thread.sleep( pollingIntervalSeconds * 1000 );
            }

            // All subtasks have completed; check their results.
            checkMonitorsAndThrow("One or more subtasks of the "
                    + getClass().getName() + " task failed", monitorSets);
        }
    }
}
