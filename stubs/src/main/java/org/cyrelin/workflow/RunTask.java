/*
 * Stand-in for the workflow engine's part (org.cyrelin.workflow), which is not in this repository:
 * runs one task, job-naming service or metadata validator from the command line as the engine
 * would. Started by stubs/run-task:
 *
 *   run-task CLASS [--var NAME=VALUE]... [--subtasks A,B] [PROPERTY=VALUE]...
 *
 * A task gets the variables, a definition named after its class with the given subtasks, its
 * properties through its setters (arrays from comma-separated values), the engine's Spring
 * wiring, and is executed. A JobNamingService prints the job name of each subtask (or of the
 * class's own task without subtasks) for the variables; a MetaDataValidator validates the
 * variables and prints them, or the errors it found.
 */
package org.cyrelin.workflow;

import java.beans.PropertyEditorSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cyrelin.workflow.assembly.MetaDataException;
import org.cyrelin.workflow.assembly.MetaDataValidator;
import org.cyrelin.workflow.execution.JobNamingService;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.execution.TaskRunner;
import org.cyrelin.workflow.tasks.AbstractJavaTask;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.annotation.QualifierAnnotationAutowireCandidateResolver;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

public class RunTask {

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Runs as main does and returns the exit code: 0 on success, 1 when the task fails, 2 on a
     * wrong command line.
     */
    public static int run(String[] args) {
        if (args.length == 0) {
            System.err.println("Usage: run-task CLASS [--var NAME=VALUE]... [--subtasks A,B] [PROPERTY=VALUE]...");
            return 2;
        }
        try {
            Class<?> type = Class.forName(args[0]);
            PipelineConfig configuration = new PipelineConfig();
            List<Task> subtasks = new ArrayList<Task>();
            BeanWrapperImpl properties = null;
            Object target = type.getDeclaredConstructor().newInstance();
            if (target instanceof AbstractJavaTask) {
                properties = new BeanWrapperImpl(target);
                properties.registerCustomEditor(File.class, new PropertyEditorSupport() {
                    @Override
                    public void setAsText(String text) {
                        setValue(text.isEmpty() ? null : new File(text));
                    }
                });
            }
            for (int i = 1; i < args.length; i++) {
                if (args[i].equals("--subtasks") && i + 1 < args.length) {
                    for (String name : args[++i].split(",")) {
                        subtasks.add(new Task(name.trim()));
                    }
                    continue;
                }
                boolean variable = args[i].equals("--var") && i + 1 < args.length;
                String setting = variable ? args[++i] : args[i];
                int equalsIndex = setting.indexOf('=');
                if (equalsIndex < 1 || (!variable && properties == null)) {
                    System.err.println("Not understood: " + setting);
                    return 2;
                }
                String name = setting.substring(0, equalsIndex);
                String value = setting.substring(equalsIndex + 1);
                if (variable) {
                    configuration.setVariable(name, value);
                } else {
                    Class<?> propertyType = properties.getPropertyType(name);
                    properties.setPropertyValue(name, propertyType != null && propertyType.isArray()
                            ? value.split("\\s*,\\s*") : value);
                }
            }
            Task definition = new Task(type.getSimpleName(), subtasks.toArray(new Task[subtasks.size()]));

            if (target instanceof JobNamingService) {
                for (Task named : subtasks.isEmpty() ? Arrays.asList(definition) : subtasks) {
                    System.out.println(((JobNamingService) target).getDefaultName(configuration, named));
                }
            } else if (target instanceof MetaDataValidator) {
                try {
                    ((MetaDataValidator) target).validateMetaData(configuration, definition);
                    System.out.println(configuration);
                } catch (MetaDataException e) {
                    System.err.println(e.getMessage());
                    for (Map.Entry<String, String> error : e.getVariableErrors().entrySet()) {
                        System.err.println(error.getKey() + ": " + error.getValue());
                    }
                    return 1;
                }
            } else {
                AbstractJavaTask task = (AbstractJavaTask) target;
                wire(task, MonitorSet.class, TaskRunner.class);
                task.afterCreation(configuration, definition);
                TaskMonitor monitor = new TaskMonitor();
                task.execute(monitor);
                monitor.finish(false);
            }
            return 0;
        } catch (Throwable t) {
            System.err.println(t);
            return 1;
        }
    }

    /**
     * Wires a task as the engine does: a new MonitorSet of the given class for each getObject()
     * of its "monitorSet" factory, and a TaskRunner of the given class.
     */
    public static void wire(Object task, Class<? extends MonitorSet> monitorSetClass,
            Class<? extends TaskRunner> taskRunnerClass) {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        factory.setAutowireCandidateResolver(new QualifierAnnotationAutowireCandidateResolver());
        AutowiredAnnotationBeanPostProcessor processor = new AutowiredAnnotationBeanPostProcessor();
        processor.setBeanFactory(factory);
        factory.addBeanPostProcessor(processor);
        RootBeanDefinition monitorSet = new RootBeanDefinition(monitorSetClass);
        monitorSet.setScope(BeanDefinition.SCOPE_PROTOTYPE);
        factory.registerBeanDefinition("monitorSet", monitorSet);
        factory.registerBeanDefinition("taskRunner", new RootBeanDefinition(taskRunnerClass));
        factory.autowireBean(task);
    }
}
