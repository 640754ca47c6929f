package org.tmatesoft.framework.scheduler;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class FwScheduleStorage {

  protected FwScheduleStorage() {
    // do nothing
  }

  public <T> T withLock(Callable<T> transaction) throws RuntimeException {
    // lock() is called before the try block, so if lock() throws, unlock() is not called.
    lock();

    try {
      return transaction.call();
    } catch (Exception e) {
      // Runtime exceptions are wrapped too, so callers always see a RuntimeException whose cause
      // is the original.
      throw new RuntimeException(e);
    } finally {
      unlock();
    }
  }

  /**
   * Counts the jobs by query
   * @param query query params
   * @return count of the matched jobs
   */
  public int count(FwScheduleStorageQuery query) {
    // Counting loads every matching descriptor and takes the size of that list.
    return transaction(() -> doQuery(query, null).size());
  }

  /**
   * Query jobs from storage
   * @param query query params
   * @return the list of job descriptors matched
   */
  public List<FwJobDescriptor> query(FwScheduleStorageQuery query) {
    return query(query, null);
  }

  /**
   * Query jobs from storage
   *
   * @param query     query params
   * @param predicate additional predicate of a job to be included into result
   * @return the list of job descriptors matched
   */
  public List<FwJobDescriptor> query(FwScheduleStorageQuery query, Predicate<FwJobDescriptor> predicate) {
    return transaction(() -> doQuery(query, predicate));
  }

  /**
   * Updates the jobs in the storage
   * @param query  select the jobs to update
   * @param update update params
   * @return the list of updated jobs
   */
  public List<FwJobDescriptor> update(FwScheduleStorageQuery query, FwScheduleStorageUpdate update) {
    // The query and all updates run in one transaction. A job for which doUpdate returns null is
    // left out of the result.
    return transaction(() -> doQuery(query, null)
            .stream()
            .map(d -> doUpdate(d, update))
            .filter(Objects::nonNull)
            .collect(Collectors.toList()));
  }

  /**
   * Stores a job descriptor into the storage
   * @param descriptor descriptor to store
   * @return stored descriptor
   */
  public FwJobDescriptor create(FwJobDescriptor descriptor) {
    return transaction(() -> doCreate(descriptor));
  }

  /**
   * Deletes a job in the storage
   * @param descriptor descriptor of a job to delete
   */
  public void delete(FwJobDescriptor descriptor) {
    // The boolean returned by doDelete is discarded.
    transaction(() -> doDelete(descriptor));
  }

  public abstract void lock();

  public abstract void unlock();

  protected abstract <T> T transaction(Callable<T> transaction) throws RuntimeException;

  protected abstract List<FwJobDescriptor> doQuery(FwScheduleStorageQuery query, Predicate<FwJobDescriptor> predicate);

  protected abstract FwJobDescriptor doUpdate(FwJobDescriptor descriptor, FwScheduleStorageUpdate update);

  protected abstract FwJobDescriptor doCreate(FwJobDescriptor descriptor);

  protected abstract boolean doDelete(FwJobDescriptor descriptor);

}
