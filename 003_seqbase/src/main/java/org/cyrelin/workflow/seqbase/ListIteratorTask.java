/*
 * Runs the task's children once for each line of a text file. Each line is stored in the named
 * item variable, and optionally its file name, without directory or last extension, is stored in a
 * second variable. A new child monitor set is then created, initialised with the configuration and
 * run. The list file is closed before the collected sets are passed to waitForMonitorsAndThrow
 * with a failure message. Both the list file and the item variable must be set before execution.
 */
package org.cyrelin.workflow.seqbase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ListIteratorTask extends AbstractJavaTask
{
    private File listFile ;
    private String itemVariable ;
    /**
     * This is optional, and when it is null no basename variable is written.
     */
    private String basenameVariable ;


    @Autowired
    @Qualifier("monitorSet")
    private ObjectFactory<MonitorSet> monitorSetFactory ;




    public File getListFile()
    {
        return listFile ;
    }

    public void setListFile(File listFile)
    {
        this.listFile = listFile;
    }


    public String getItemVariable()
    {
        return itemVariable ;
    }


    public void setItemVariable(String itemVariable)
    {
        this.itemVariable = itemVariable ;
    }


    public String getBasenameVariable()
    {
        return basenameVariable ;
    }


    public void setBasenameVariable(String basenameVariable)
    {
        this.basenameVariable = basenameVariable ;
    }


    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable
    {
        if (listFile == null)
        {
            throw new IllegalStateException("List file is not specified") ;
        }

        if (itemVariable == null)
        {
            throw new IllegalStateException("Item variable is not specified") ;
        }

        BufferedReader reader = new BufferedReader(new FileReader(listFile));

        List<MonitorSet> monitorSets = new ArrayList<MonitorSet>() ;

        String item = null ;
        try
        {
            // Every line, blank ones included, yields its own child set.
            while ((item = reader.readLine()) != null)
            {
                // This is set on the shared configuration just before afterCreation receives it,
                // so each child is initialised with the current line.
                configuration.setVariable(itemVariable, item) ;

                // If required also extract the base name to a variable.
                if (basenameVariable != null)
                {
                    File file = new File(item) ;
                    String basename = file.getName() ;

                    // Only the last dot is removed, and a leading dot is kept: "/data/s1.tar.gz"
                    // gives "s1.tar", while ".hidden" stays ".hidden".
                    int index = basename.lastIndexOf('.') ;
                    if (index > 0)
                    {
                        basename = basename.substring(0, index) ;
                    }

                    configuration.setVariable(basenameVariable, basename) ;
                }

                // Create a new child MonitorSet for this item.
                MonitorSet monitorSet = monitorSetFactory.getObject();

                // Initialise the monitor and its sub-tasks.
                monitorSet.afterCreation(configuration, task);

                // Run the monitor.
                monitorSet.run();

                monitorSets.add(monitorSet);
            }
        }
        finally
        {
            // The reader is closed even if creating or running a child throws, and in that case
            // the wait below is skipped.
            reader.close() ;
        }

        String errorMessage = "One or more subtasks of the " + this.getClass().getName() + " task failed";
        waitForMonitorsAndThrow(errorMessage, monitorSets);
    }
}
