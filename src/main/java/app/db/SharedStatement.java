/*
 * Supplies compiled statements for one SQL string, reusing a single shared compiled statement
 * while it is free. The shared statement is compiled lazily, and an AtomicBoolean marks it as lent
 * out. Callers must pair acquire with release so that later callers can get the shared one again.
 */
package app.db;

import java.util.concurrent.atomic.AtomicBoolean;

import functions.NoArgFunction;

import runtime.LambdaBase;
import runtime.NullChecks;

import sqlite.CompiledStatement;

public abstract class SharedStatement {
    private final Database database;
    private final core.LazyValue cachedStatement;
    private final AtomicBoolean inUse;

    public SharedStatement(Database database) {
        NullChecks.checkParameterNotNull(database, "database");
        this.database = database;
        this.inUse = new AtomicBoolean(false);

        // Compiling is deferred until the shared statement is first needed, rather than done in
        // the constructor.
        cachedStatement = core.Lazies.of(new CachedStatementInitializer());
    }

    private final class CachedStatementInitializer extends LambdaBase implements NoArgFunction {
        CachedStatementInitializer() {
            super(0);
        }

        @Override
        public final CompiledStatement invoke() {
            return createStatement();
        }
    }

    protected abstract String createQuery();

    private CompiledStatement createStatement() {
        String sql = createQuery();
        return database.compileStatement(sql);
    }

    private CompiledStatement getCachedStatement() {
        return (CompiledStatement) cachedStatement.getValue();
    }

    private CompiledStatement getStatement(boolean cached) {
        if (cached) {
            return getCachedStatement();
        } else {
            return createStatement();
        }
    }

    protected void assertNotMainThread() {
        database.assertNotMainThread();
    }

    // Hands out the shared statement if it is free, otherwise a fresh one.
    public CompiledStatement acquire() {
        assertNotMainThread();
        // compareAndSet succeeds only for the caller that flips the flag from false, and that
        // caller gets the shared statement. While it is held, every other caller compiles a new,
        // uncached statement.
        return getStatement(inUse.compareAndSet(false, true));
    }

    public void release(CompiledStatement statement) {
        NullChecks.checkParameterNotNull(statement, "statement");
        // Releasing a freshly compiled statement leaves the flag alone; only handing back the
        // shared instance frees it for reuse.
        if (statement == getCachedStatement()) {
            inUse.set(false);
        }
    }
}
