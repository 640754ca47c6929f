/*
 * Entry point of a scheduler application over serializable data D: start, asynchronous stop, and
 * access to its JSON codec, type binder, job executor, data provider and logger factory.
 */
package org.tmatesoft.framework.scheduler;

import java.io.Serializable;
import java.util.concurrent.Future;

import org.tmatesoft.framework.scheduler.json.FwJsonCodec;

public interface IFwSchedulerApp<D extends Serializable> {

    void start();

    Future<Void> stop();

    FwJsonCodec<D> getJsonCodec();

    FwTypeBinder getTypeBinder();

    FwJobExecutor<D> getJobExecutor();

    IFwDataProvider<D> getDataProvider();

    IFwLoggerFactory getLoggerFactory();
}
