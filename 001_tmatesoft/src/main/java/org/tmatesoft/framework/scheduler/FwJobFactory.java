package org.tmatesoft.framework.scheduler;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;

/**
 * Subclasses supply the job instances, the key that selects an executor for a descriptor, and the
 * executor for each key.
 */
public abstract class FwJobFactory<D extends Serializable> {

  /**
   * Instantiates a job
   * @param dataProvider data loader/saver
   * @param owner a job control from a manager
   * @return a job instance
   */
  public abstract FwJob<D> createJob(IFwDataProvider<D> dataProvider, IFwJobOwner owner);

  /**
   * Returns the executor id
   * @param descriptor job descriptor to compute the executor id from
   * @return executor id
   */
  public abstract Object getExecutorId(FwJobDescriptor descriptor);

  /**
   * Produces an executor service
   * @param executorId executor id to create a service for
   * @return a service the jobs may run on
   */
  public abstract ExecutorService createExecutor(Object executorId);

}
