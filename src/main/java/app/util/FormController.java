package app.util;

/**
 * The builder of one logged event (the logging code names it FormController): its parts, set
 * one by one; ServiceBundle and OptionsBlock are made from it.
 */
public final class FormController {
    public Object db;
    public Object executor;
    public Object jobQueue;
    public Object repository;
    public Object config;
    public Object metrics;
    public Object holder;
}
