/*
 * Immutable settings for a job executor: log level, pool size and job backlog size. They are
 * created through Builder, and builder() presets INFO, a backlog of 4 and a pool of 4.
 */
package org.tmatesoft.framework.scheduler;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.event.Level;

import lombok.Getter;

public class FwJobExecutorSettings implements Serializable {
  private static final long serialVersionUID = 1L;

  @Getter
  private final Level logLevel;

  @Getter
  private final int poolSize, jobBacklogSize;

  private FwJobExecutorSettings(Level logLevel, int poolSize, int jobBacklogSize) {
    this.logLevel = logLevel;
    this.poolSize = poolSize;
    this.jobBacklogSize = jobBacklogSize;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FwJobExecutorSettings)) {
      return false;
    }
    FwJobExecutorSettings that = (FwJobExecutorSettings) o;
    // Level is an enum, so comparing it by identity is enough.
    return poolSize == that.poolSize
            && jobBacklogSize == that.jobBacklogSize
            && logLevel == that.logLevel;
  }

  @Override
  public int hashCode() {
    return Objects.hash(logLevel, poolSize, jobBacklogSize);
  }

  /**
   * Callers override only what they need; for example, builder().setPoolSize(8).build() keeps INFO
   * and a backlog of 4.
   */
  public static Builder builder() {
    return new Builder().setLogLevel(Level.INFO)
            .setJobBacklogSize(4)
            .setPoolSize(4);
  }

  /**
   * Its implicit public constructor starts with a null level and zero sizes, unlike the preset
   * values from builder().
   */
  public static class Builder {

    private int jobBacklogSize;

    private Level logLevel;

    private int poolSize;

    public Builder setJobBacklogSize(int jobBacklogSize) {
      this.jobBacklogSize = jobBacklogSize;
      return this;
    }

    public Builder setLogLevel(Level logLevel) {
      this.logLevel = logLevel;
      return this;
    }

    public Builder setPoolSize(int poolSize) {
      this.poolSize = poolSize;
      return this;
    }

    public FwJobExecutorSettings build() {
      return new FwJobExecutorSettings(logLevel, poolSize, jobBacklogSize);
    }
  }
}
