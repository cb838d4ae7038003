/*
 * Test helpers that turn the app's calls toward JS into values a test can wait on. resolved runs a
 * call with a Promise and blocks until it settles. event and sent scan context.jsCalls, the
 * recorded argument arrays of every call made to JS.
 */
package com.prilerix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Waits for what the app hands to JS: promise values (a rejection throws) and events. */
public final class JsCalls {
  private JsCalls() {
  }

  /**
   * A rejection surfaces from get as an ExecutionException that wraps the throwable, and getting
   * no answer within 30 s raises a TimeoutException; if the promise is settled twice, only the
   * first outcome counts.
   */
  public static Object resolved(Consumer<Promise> call) throws Exception {
    CompletableFuture<Object> value = new CompletableFuture<>();
    call.accept(new Promise() {
      @Override
      public void resolve(Object result) {
        value.complete(result);
      }

      @Override
      public void reject(Throwable throwable) {
        value.completeExceptionally(throwable);
      }
    });
    return value.get(30, TimeUnit.SECONDS);
  }

  /** The payload of the first event of that name sent to JS that matches, waiting up to 20 s for it. */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> event(ReactContext context, String name, Predicate<Map<String, Object>> match)
    throws InterruptedException {
    // Polls every 50 ms until 20 s have passed, rescanning every recorded call each round, so an
    // event sent before the wait began also matches.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      // Iterates over a copy, so calls that other threads record during the scan cannot break the
      // iteration.
      for (Object[] args : new ArrayList<>(context.jsCalls)) {
        // A call matches when any of its arguments equals the name, and its last argument is then
        // taken as the payload map; a call whose last argument isn't a Map throws
        // ClassCastException.
        if (Arrays.asList(args).contains(name) && match.test((Map<String, Object>) args[args.length - 1])) {
          return (Map<String, Object>) args[args.length - 1];
        }
      }
    }
    throw new AssertionError("no " + name + " event sent to JS");
  }

  public static boolean sent(ReactContext context, String name) {
    // Checks once and never waits, so it only sees calls recorded up to this moment.
    return new ArrayList<>(context.jsCalls).stream().anyMatch(args -> Arrays.asList(args).contains(name));
  }

  @SuppressWarnings("unchecked")
  public static Object field(Map<String, Object> map, String... path) {
    Object value = map;
    // Walks nested maps one key at a time; for example, field(e, "message", "name") returns
    // e.get("message").get("name"). A missing key in the middle of the path throws
    // NullPointerException on the next step.
    for (String key : path) value = ((Map<String, Object>) value).get(key);
    return value;
  }
}
