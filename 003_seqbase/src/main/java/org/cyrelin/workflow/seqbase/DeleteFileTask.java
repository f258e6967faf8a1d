/*
 * Deletes the configured file or directory, and when that fails it only logs the likely cause
 * rather than failing the task. For a non-empty directory it lists the entries that remain. An
 * unset file makes the task do nothing.
 */
package org.cyrelin.workflow.seqbase;

import java.io.File;

import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;

public class DeleteFileTask extends AbstractJavaTask
{
    private File file ;

    public File getFile()
    {
        return file ;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable
    {
        if (file != null)
        {
            boolean succeeded = file.delete() ;

            if (! succeeded)
            {
                // list returns null for anything that is not a readable directory, so a failed
                // deletion of a plain or missing file falls through to the generic message.
                String [] files = file.list() ;

                if (file.isDirectory() && files != null && files.length != 0)
                {
                    logger.error("Directory " + file.getAbsolutePath() + " is not empty so could not be deleted.") ;
                    for (String f : files)
                    {
                        logger.error(f) ;
                    }
                }
                else
                {
                    logger.error("Deletion of " + file.getAbsolutePath() + " failed; reason unknown") ;
                }
            }
        }
    }
}
