/*
 * Copies six services from a FormController into typed final fields, fixed at construction.
 */
package app.util;

import app.util.FormController;

public final class ServiceBundle {
   public final DatabaseProvider db;
   public final TaskExecutor executor;
   public final TaskDelete jobQueue;
   public final DataRepository repository;
   public final ClientConfig config;
   public final ActivityPresenter metrics;

   public ServiceBundle(FormController app) {
      // Each cast throws ClassCastException if the source field holds another type, while a null
      // value passes through unchanged.
      this.db = (DatabaseProvider) app.db;
      this.executor = (TaskExecutor) app.executor;
      this.jobQueue = (TaskDelete) app.jobQueue;
      this.repository = (DataRepository) app.repository;
      this.config = (ClientConfig) app.config;
      this.metrics = (ActivityPresenter) app.metrics;
   }
}
