/*
 * Ensures the configured directory exists and creates any missing parent directories. An existing
 * directory is accepted as it is, while an unset directory or a failed creation ends the task with
 * an exception.
 */
package org.cyrelin.workflow.seqbase;

import java.io.File;
import java.io.IOException;

import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;

public class CreateDirectoryTask extends AbstractJavaTask
{
    private File directory ;

    public File getDirectory()
    {
        return directory ;
    }

    public void setDirectory(File directory)
    {
        this.directory = directory;
    }


    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable
    {
        if (directory == null)
        {
            throw new IllegalStateException("Directory to be created is not specified") ;
        }

        // An existing directory counts as success, so running the task again changes nothing.
        if (directory.isDirectory())
        {
            return ;
        }

        boolean success = directory.mkdirs() ;

        // mkdirs also returns false when the path is an existing regular file, so that case fails
        // here too.
        if (! success)
        {
            throw new IOException("Failed to create the directory: " + directory.getAbsolutePath()) ;
        }
    }
}
