/*
 * Runs a git command through Bitbucket's own git process handling against a repository identified
 * by a URL, wiring the caller's streams to the process. start gets the repository id from the URL
 * and loads the repository with admin rights. It builds the command from the inherited argument
 * list and environment, then starts it asynchronously. The handlers publish the live process
 * streams through the inherited input, output and error futures, and copy between those streams
 * and the caller's. pipe chains commands: the upstream command starts first, and its output
 * becomes this command's input. Exit and cancel both settle the inherited exitCode future.
 */
package org.tmatesoft.framework.bitbucket.cmdline;

import com.atlassian.bitbucket.io.BaseCommandHandler;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.scm.CommandErrorHandler;
import com.atlassian.bitbucket.scm.CommandExitHandler;
import com.atlassian.bitbucket.scm.CommandInputHandler;
import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.bitbucket.scm.git.command.GitCommand;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder;
import com.atlassian.bitbucket.user.SecurityService;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.framework.bitbucket.util.GxBitbucketUrl;
import org.tmatesoft.git.cmdline.GxAbstractGitCommand;
import org.tmatesoft.git.cmdline.GxGitCommand;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.util.error.GxExitCodeException;

public class GxBitbucketGitCommand extends GxAbstractGitCommand implements CommandExitHandler {
  private static final Logger log = LoggerFactory.getLogger(GxBitbucketGitCommand.class);
  private final GitCommandBuilderFactory commandBuilderFactory;
  private final RepositoryService repositoryService;
  private final SecurityService securityService;
  private final GxUrl url;

  public GxBitbucketGitCommand(SecurityService securityService, GitCommandBuilderFactory commandBuilderFactory, RepositoryService repositoryService, GxUrl url) {
    this(securityService, commandBuilderFactory, repositoryService, url, null);
  }

  public GxBitbucketGitCommand(SecurityService securityService, GitCommandBuilderFactory commandBuilderFactory, RepositoryService repositoryService, GxUrl url, GxGitCommand pipe) {
    super(pipe);
    this.securityService = securityService;
    this.repositoryService = repositoryService;
    this.url = url;
    this.commandBuilderFactory = commandBuilderFactory;
  }

  @Override
  public GxGitCommand pipe(GxUrl url) {
    return new GxBitbucketGitCommand(securityService, commandBuilderFactory, repositoryService, url, this);
  }

  @Override
  public GxGitCommand start(InputStream stdin, OutputStream stdout, OutputStream stderr) {
    int repositoryId = GxBitbucketUrl.toId(url);
    // The lookup runs with ADMIN permission, so finding the repository does not depend on the
    // current user's access.
    Repository repository = securityService
        .withPermission(Permission.ADMIN, "")
        .call(() -> repositoryService.getById(repositoryId));

    // A null lookup result ends start with GxException naming the URL, before any process is
    // built.
    if (repository == null) {
      throw new GxException("repository '%s' not found", url);
    }

    // With an upstream pipe, that command is started here with the caller's stdin, no stdout and
    // the shared stderr. Its getOutput stream then feeds this command; without a pipe the caller's
    // stdin is fed in directly.
    GitScmCommandBuilder builder = commandBuilderFactory
        .builder(repository)
        .inputHandler(new InputHandler(input, pipe != null ? pipe.start(stdin, null, stderr).getOutput() : stdin))
        .errorHandler(new OutputHandler(error, stderr))
        .exitHandler(this)
        .command(commandWithArguments.get(0));
    for (int i = 1; i < commandWithArguments.size(); i++) {
      builder = builder.argument(commandWithArguments.get(i));
    }
    Map<String, String> envir = getEnvironment();
    for (String key : envir.keySet()) {
      builder = builder.withEnvironment(key, envir.get(key));
    }
    GitCommand<Void> command = builder
        .build(new OutputHandler(output, stdout));
    // Integer.MAX_VALUE seconds is roughly 68 years, which in effect removes the timeout; the
    // handlers also reset the watchdog on every copied chunk.
    command.setTimeout(Duration.of(Integer.MAX_VALUE, ChronoUnit.SECONDS));
    log.debug("git {}", String.join(" ", commandWithArguments));
    // The asynchronous start returns at once. Its handle completes the inherited commandCompleted
    // future, and returning this lets callers read the streams and exit code.
    this.commandCompleted.complete(command.asynchronous().start());
    return this;
  }

  @Override
  public void onCancel(@Nonnull String message, int exitCode, @Nullable String details, @Nullable Throwable throwable) {
    onExit(message, exitCode, details, throwable);
  }

  @Override
  public void onExit(@Nonnull String message, int exitCode, @Nullable String details, @Nullable Throwable throwable) {
    // isExitCodeOk decides success; any other code completes the future with GxExitCodeException
    // holding the code, message and cause.
    if (isExitCodeOk(exitCode)) {
      this.exitCode.complete(exitCode);
    } else {
      this.exitCode.completeExceptionally(new GxExitCodeException(exitCode, message, throwable));
    }
  }

  /**
   * Feeds the process's stdin: it publishes the stream through the result future, copies the given
   * input into it, then blocks until the published stream is closed.
   */
  private static class InputHandler extends BaseCommandHandler implements CommandInputHandler {
    private final CompletableFuture<OutputStream> result;
    private final InputStream input;

    public InputHandler(CompletableFuture<OutputStream> result, InputStream input) {
      this.result = result;
      this.input = input;
    }

    @Override
    public void process(OutputStream commandInput) {
      final CountDownLatch latch = new CountDownLatch(1);
      // The wrapper counts the latch down on close even if closing fails, so process returns only
      // after the stream has been closed.
      final OutputStream latchedStream = new FilterOutputStream(commandInput) {
        @Override
        public void close() throws IOException {
          try {
            super.close();
          } finally {
            latch.countDown();
          }
        }
      };
      this.result.complete(latchedStream);
      // The target is read from the future just completed with the wrapper, so the close at the
      // end of copy releases the latch. If input is null, copy does nothing, and the wait lasts
      // until whoever took the stream from the future closes it.
      copy(this.input, GxBitbucketGitCommand.get(this.result), this::resetWatchdog);
      try {
        // An interrupt ends the wait early and restores the interrupt flag for the calling thread.
        latch.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Serves both stdout and stderr: it publishes the process stream through the result future and
   * copies it to the caller's stream, which may be null for a piped upstream command.
   */
  private static class OutputHandler extends BaseCommandHandler implements CommandOutputHandler<Void>, CommandErrorHandler {
    private final CompletableFuture<InputStream> result;
    private final OutputStream output;

    public OutputHandler(CompletableFuture<InputStream> result, OutputStream output) {
      this.result = result;
      this.output = output;
    }

    @Override
    public Void getOutput() {
      // Output is streamed rather than collected, so the command yields no value.
      return null;
    }

    @Override
    public void process(InputStream commandOutput) {
      final CountDownLatch latch = new CountDownLatch(1);
      final InputStream latchedStream = new FilterInputStream(commandOutput) {
        @Override
        public void close() throws IOException {
          try {
            super.close();
          } finally {
            latch.countDown();
          }
        }
      };
      this.result.complete(latchedStream);
      // When output is null, copy returns without closing, so the wait lasts until the reader that
      // took the stream from the future closes it.
      copy(GxBitbucketGitCommand.get(this.result), this.output, this::resetWatchdog);
      try {
        latch.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    /**
     * If no stream was ever published, readers waiting on the future get GxUtil.DUMMY_IN instead
     * of blocking. If process already completed it, this call has no effect.
     */
    @Override
    public void complete() {
      this.result.complete(GxUtil.DUMMY_IN);
    }
  }

  /**
   * Copies in 4096-byte chunks, running the watchdog before each write and flushing after it so
   * data passes through at once. Both streams are closed in the finally block, even on error, and
   * IOException is rethrown as UncheckedIOException. A null on either side means nothing is copied
   * or closed.
   */
  private static void copy(InputStream is, OutputStream os, Runnable watchdog) {
    if (is == null || os == null) {
      return;
    }
    byte[] buffer = new byte[4096];
    try {
      for (int num; (num = is.read(buffer)) >= 0; ) {
        watchdog.run();
        os.write(buffer, 0, num);
        os.flush();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      GxUtil.close(is);
      GxUtil.close(os);
    }
  }
}
